package chdr.charting.realtime;

import chdr.charting.Applets;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntFunction;

/**
 * The charting host for the tests, on this machine: answers the n-th fetch (from 0) of the
 * real-time data with the body that the test computes for n, between the page's markers.
 */
final class DataServer implements AutoCloseable {
  final List<Long> fetchTimes = new CopyOnWriteArrayList<Long>();
  private final HttpServer server;

  DataServer(IntFunction<String> answer) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/real_time_charting_data", exchange -> {
      byte[] page = ("<html><body>\nRTD_BEGIN" + answer.apply(fetchTimes.size()) + "RTD_END\n</body></html>\n")
          .getBytes(StandardCharsets.UTF_8);
      fetchTimes.add(System.currentTimeMillis());
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page);
      }
    });
    server.start();
  }

  /** An initialized applet of the page fetching from this server, with no wait between fetches. */
  MessageCharter applet(String... overrides) throws IOException {
    Map<String, String> params = Applets.page();
    params.put("real_time_data_url", "http://localhost:" + server.getAddress().getPort() + "/real_time_charting_data");
    params.put("min_time_between_fetches", "0");
    for (int i = 0; i < overrides.length; i += 2) params.put(overrides[i], overrides[i + 1]);
    MessageCharter charter = Applets.applet(params);
    charter.init();
    return charter;
  }

  public void close() {
    server.stop(0);
  }

  /** The type sections joined by the page's type delimiter, then the server's seconds into its minute. */
  static String data(String seconds, String... sections) {
    return String.join("|", sections) + ";" + seconds;
  }

  /** A type's section of count points, one a second from the epoch second from, valued 1, 2, ... */
  static String points(String type, long from, int count) {
    StringBuilder section = new StringBuilder(type);
    for (int i = 0; i < count; i++) section.append(',').append(from + i).append(',').append(i + 1);
    return section.toString();
  }
}
