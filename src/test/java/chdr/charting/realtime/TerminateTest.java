/*
 * Checks that the terminate body ends plotting. It also holds the shared check that
 * DatabaseErrorTest runs with its own body and title.
 */
package chdr.charting.realtime;

import static chdr.charting.realtime.DataServer.data;
import static chdr.charting.realtime.DataServer.points;
import static org.junit.Assert.assertEquals;

import chdr.charting.Applets;
import chdr.charting.utilities.ChartHelper;

import org.jfree.data.time.TimeSeries;
import org.junit.Test;

public class TerminateTest {
  @Test
  public void theTerminateStringSetsItsTitleAndPlottingStops() throws Exception {
    assertEndsPlotting("TERMINATE", "Real Time Message Flow (terminated)");
  }

  /** Two points a type, then the body on every later fetch: its title shows, and neither a point nor a fetch follows. */
  static void assertEndsPlotting(String body, String title) throws Exception {
    long t = System.currentTimeMillis() / 1000 - 120;
    // Fetches 0 and 1 answer the same points at t and t+1. Fetch 0 only aligns, fetch 1 plots
    // them, and fetch 2 onward gets the body.
    try (DataServer server = new DataServer(n -> n < 2 ? data("2.0", points("VA_TOTALS", t, 2), points("DOD_TOTALS", t, 2)) : body)) {
      // One second between fetches leaves room, within the 1.5-second sleep, for a fetch after the
      // body if the loop went on.
      MessageCharter charter = server.applet("min_time_between_fetches", "1");
      TimeSeries va = ChartHelper.instance(charter).getTimeSeries().get("VA_TOTALS");
      charter.start();
      Applets.await(title, () -> charter.getTitle().equals(title));
      Thread.sleep(1500);
      charter.stop();
      // Two points, both from fetch 1.
      assertEquals(2, va.getItemCount());
      // Three fetches: none followed the body.
      assertEquals(3, server.fetchTimes.size());
    }
  }
}
