/*
 * Stand-in for the charting host ("Shamu") that serves the applet's page and its real-time data;
 * the real host cannot be had. Each answer is worked out afresh from a data file of
 * TYPE,epochSeconds,value lines, with the markers, delimiters and strings that the page sets.
 * Run from the project's root as:
 *   java stubs/ChartingHost.java <data file> [port, default 7021]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartingHost {
  private static final Path PAGES = Paths.get("src/main/html");

  public static void main(String[] args) throws IOException {
    Path dataFile = Paths.get(args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 7021;
    Map<String, String> page = new HashMap<String, String>();
    Matcher m = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"")
        .matcher(Files.readString(PAGES.resolve("MessageCharter.html")));
    while (m.find()) page.put(m.group(1), m.group(2));

    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/real_time_charting_data", exchange -> {
      String body = realTimeData(dataFile, page, System.currentTimeMillis());
      String line = page.get("real_time_data_regex").replace("\\s*", "").replace("(.*)", body);
      send(exchange, 200, ("<html><body>\n" + line + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/", exchange -> {
      Path file = PAGES.resolve(exchange.getRequestURI().getPath().substring(1));
      if (Files.isRegularFile(file)) send(exchange, 200, Files.readAllBytes(file));
      else send(exchange, 404, new byte[0]);
    });
    server.start();
    System.out.println("Charting host stand-in on http://localhost:" + port + "/MessageCharter.html");
  }

  /** The body between the markers, for the host's clock at nowMillis. */
  private static String realTimeData(Path dataFile, Map<String, String> page, long nowMillis) {
    List<String> rows;
    try {
      rows = Files.readAllLines(dataFile);
    } catch (IOException e) {
      return page.get("database_error_string");
    }
    long lastMinute = nowMillis / 60000 * 60 - 60;
    Map<String, Map<Long, String>> values = new LinkedHashMap<String, Map<Long, String>>();
    boolean current = false;
    for (String row : rows) {
      String[] field = row.split(",");
      if (field.length < 3) continue;
      long second = Long.parseLong(field[1].trim());
      current |= second >= lastMinute;
      values.computeIfAbsent(field[0].trim(), type -> new HashMap<Long, String>()).put(second, field[2].trim());
    }
    if (!current) return page.get("terminate_string");
    StringJoiner types = new StringJoiner(page.get("real_time_data_type_delimeter").replace("\\", ""));
    for (Map.Entry<String, Map<Long, String>> type : values.entrySet()) {
      StringBuilder section = new StringBuilder(type.getKey());
      for (long second = lastMinute; second < lastMinute + 60; second++)
        section.append(',').append(second).append(',').append(type.getValue().getOrDefault(second, "0"));
      types.add(section);
    }
    return types + page.get("real_time_oracle_time_delimeter") + (nowMillis % 60000) / 1000.0;
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
