/*
 * Checks the fetching service shared by two applets of one page. Stopping one while the other runs
 * only detaches the stopped one, the last stop halts fetching, and a restart aligns with the
 * server minute again. The first two answers put the server 58.4 seconds into its minute, which
 * forces a wait before plotting.
 */
package chdr.charting.realtime;

import static chdr.charting.realtime.DataServer.data;
import static chdr.charting.realtime.DataServer.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chdr.charting.Applets;
import chdr.charting.utilities.ChartHelper;

import java.util.Date;

import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.junit.Test;

public class StopStartTest {
  private static final String SYNCHRONIZING = "Real Time Message Flow (synchronizing)";

  @Test
  public void appletsShareTheServiceUntilTheLastStopsAndARestartAlignsAgain() throws Exception {
    long t = System.currentTimeMillis() / 1000 - 120;
    // 58.4 seconds into the server minute, each of the first two fetches waits 2 seconds for the next minute.
    try (DataServer server = new DataServer(n -> data(n < 2 ? "58.4" : "2.0", points("VA_TOTALS", t + 2 * n, 2), points("DOD_TOTALS", t + 2 * n, 2)))) {
      MessageCharter first = server.applet(), second = server.applet();
      TimeSeries firstVa = ChartHelper.instance(first).getTimeSeries().get("VA_TOTALS");
      TimeSeries secondVa = ChartHelper.instance(second).getTimeSeries().get("VA_TOTALS");
      // A stop while the first fetch waits ends that fetch.
      first.start();
      Applets.await("the synchronizing title", () -> first.getTitle().equals(SYNCHRONIZING));
      first.stop();
      Thread.sleep(3000);
      // Exactly one fetch after three seconds: the stopped wait made no further request.
      assertEquals(1, server.fetchTimes.size());

      // The restart's fetch is fetch 1, also at 58.4, so the synchronizing wait repeats and the
      // second applet has a waiting service to join.
      first.start();
      Applets.await("the synchronizing title", () -> first.getTitle().equals(SYNCHRONIZING));
      second.start();
      // The second applet takes the shared service's synchronizing title as soon as it starts.
      assertEquals(SYNCHRONIZING, second.getTitle());
      Applets.await("points on both", () -> firstVa.getItemCount() > 0 && secondVa.getItemCount() > 0);
      assertEquals("Real Time Message Flow", second.getTitle());

      first.stop();
      // After the first applet stops, its series stays fixed while the second's gains at least two
      // points.
      int detached = firstVa.getItemCount(), shared = secondVa.getItemCount();
      Applets.await("points on the second", () -> secondVa.getItemCount() >= shared + 2);
      assertEquals(detached, firstVa.getItemCount());

      second.stop();
      int stopped = secondVa.getItemCount();
      Thread.sleep(1500);
      // After the last stop nothing more is plotted.
      assertEquals(stopped, secondVa.getItemCount());

      // A restart aligns with the server minute again: its first answer is not plotted.
      int aligning = server.fetchTimes.size();
      second.start();
      Applets.await("points after the restart", () -> secondVa.getItemCount() > stopped);
      second.stop();
      assertTrue(secondVa.getIndex(new Second(new Date((t + 2 * aligning) * 1000))) < 0);
    }
  }
}
