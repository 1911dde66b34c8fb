/*
 * Checks the real-time loop against a local DataServer. A listener on the VA series records each
 * newest second and when it arrived. Answer n carries three points a type from t + 3n, after an
 * empty type section that must not upset parsing.
 */
package chdr.charting.realtime;

import static chdr.charting.realtime.DataServer.data;
import static chdr.charting.realtime.DataServer.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chdr.charting.Applets;
import chdr.charting.utilities.ChartHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jfree.data.time.TimeSeries;
import org.junit.Test;

public class LivePlottingTest {
  @Test
  public void eachFetchIsPlottedInTimeOrderOnePointATickThenRefetched() throws Exception {
    long t = System.currentTimeMillis() / 1000 - 120;
    // A type with no points this minute leads each answer.
    try (DataServer server = new DataServer(n -> data("2.0", "OTHER_TOTALS", points("VA_TOTALS", t + 3 * n, 3), points("DOD_TOTALS", t + 3 * n, 3)))) {
      // Overrides the 0 that DataServer sets, so fetches are at least a second apart.
      MessageCharter charter = server.applet("min_time_between_fetches", "1");
      TimeSeries va = ChartHelper.instance(charter).getTimeSeries().get("VA_TOTALS");
      List<Long> newest = new CopyOnWriteArrayList<Long>(), when = new CopyOnWriteArrayList<Long>();
      va.addChangeListener(e -> {
        newest.add(va.getTimePeriod(va.getItemCount() - 1).getFirstMillisecond() / 1000);
        when.add(System.currentTimeMillis());
      });
      charter.start();
      Applets.await("two fetches plotted", () -> newest.size() >= 6);
      charter.stop();

      // The first fetch only aligns with the server minute; each point after it is the newest.
      assertEquals(Arrays.asList(t + 3, t + 4, t + 5, t + 6, t + 7, t + 8), newest.subList(0, 6));
      // Events 0 and 2 are two ticks apart. With the page's 1000 ms plot_time, at least 900 ms
      // allows 100 ms of timer slack.
      assertTrue("one point a tick", when.get(2) - when.get(0) >= 900);
      assertTrue("fetches spaced", server.fetchTimes.get(1) - server.fetchTimes.get(0) >= 1000);
    }
  }
}
