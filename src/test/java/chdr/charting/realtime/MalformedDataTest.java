/*
 * Checks that a fetch whose VA section has an even field count is dropped whole. The well-formed
 * DoD section of the same answer is not plotted either.
 */
package chdr.charting.realtime;

import static chdr.charting.realtime.DataServer.data;
import static chdr.charting.realtime.DataServer.points;
import static org.junit.Assert.assertTrue;

import chdr.charting.Applets;
import chdr.charting.utilities.ChartHelper;

import java.util.Date;

import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.junit.Test;

public class MalformedDataTest {
  @Test
  public void aSectionWithAnEvenFieldCountIsRefused() throws Exception {
    long t = System.currentTimeMillis() / 1000 - 120;
    // The second fetch's VA section lacks its last value; its DoD section is well formed.
    try (DataServer server = new DataServer(n -> data("2.0", points("DOD_TOTALS", t + 2 * n, 2),
        n == 1 ? "VA_TOTALS," + (t + 2) + ",1," + (t + 3) : points("VA_TOTALS", t + 2 * n, 2)))) {
      MessageCharter charter = server.applet();
      charter.start();
      Applets.await("the malformed data", () -> server.fetchTimes.size() >= 2);
      // Gives the loop time to plot anything taken from fetch 1 before stopping.
      Thread.sleep(1500);
      charter.stop();
      for (TimeSeries series : ChartHelper.instance(charter).getTimeSeries().values()) {
        // Fetch 0 only aligns (t, t+1) and fetch 2 starts at t+4, so t+2 and t+3 could only come
        // from the refused fetch.
        assertTrue(series.getIndex(new Second(new Date((t + 2) * 1000))) < 0);
        assertTrue(series.getIndex(new Second(new Date((t + 3) * 1000))) < 0);
      }
    }
  }
}
