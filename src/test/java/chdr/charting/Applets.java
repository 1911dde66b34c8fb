/*
 * Test helper that builds applets as a host would. The shipped page's param tags become a map that
 * a test may edit, and the map backs an uninitialized applet's stub. After the test calls init,
 * the chart panel can be fetched and conditions can be polled with a 15-second limit.
 */
package chdr.charting;

import static org.junit.Assert.fail;

import chdr.charting.realtime.MessageCharter;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jfree.chart.ChartPanel;

/**
 * Builds applets as their host does: the parameters of the shipped page, handed over through an
 * AppletStub.
 */
public final class Applets {
  /**
   * The path is relative to the working directory, so tests must run from the project root.
   */
  private static final Path PAGE = Paths.get("src/main/html/MessageCharter.html");

  /** The page's parameters, with the charting host's URLs pointed at the page's own folder. */
  public static Map<String, String> page() throws IOException {
    Map<String, String> params = new HashMap<String, String>();
    Matcher m = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"").matcher(Files.readString(PAGE));
    while (m.find()) params.put(m.group(1), m.group(2).replace("http://localhost:7021/", PAGE.getParent().toUri().toString()));
    return params;
  }

  /** An applet with its stub, not yet initialized. */
  public static MessageCharter applet(Map<String, String> params) {
    MessageCharter charter = new MessageCharter();
    charter.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      // Document and code base are null here, unlike the example host, which gives the page URL.
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      // The stub reads the live map, so a change made after applet() still shows.
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    return charter;
  }

  public static ChartPanel panel(MessageCharter charter) {
    // Valid only after init, which must have put the ChartPanel first in the content pane.
    return (ChartPanel) charter.getContentPane().getComponent(0);
  }

  public static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms. Once 15 seconds pass with the condition still false, it fails with the
    // description.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
      Thread.sleep(20);
    }
  }
}
