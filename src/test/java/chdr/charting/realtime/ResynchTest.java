/*
 * Checks the resynch note. A five-second gap between fetches puts the first second after the gap
 * into the title, and the note leaves once that second is older than history. A listener on the
 * chart title records each title shown.
 */
package chdr.charting.realtime;

import static chdr.charting.realtime.DataServer.data;
import static chdr.charting.realtime.DataServer.points;
import static org.junit.Assert.assertTrue;

import chdr.charting.Applets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ResynchTest {
  private static final String TITLE = "Real Time Message Flow";

  @Test
  public void aGapOfTheThresholdNotesTheResynchTimeUntilHistoryPasses() throws Exception {
    // Going 66 seconds back makes the note's second, t + 13, about 53 seconds old at the start. It
    // therefore passes the 60-second history soon after appearing.
    long t = System.currentTimeMillis() / 1000 - 66;
    // Two points a fetch: after the first fetch 4 seconds are missing, then 5 (the threshold), then none.
    long[] from = {t, t, t + 6, t + 13};
    try (DataServer server = new DataServer(n -> {
      // From fetch 4 the points run on without a gap: fetch 4 starts at t + 15, right after fetch
      // 3's t + 14.
      long first = n < from.length ? from[n] : t + 13 + 2 * (n - 3);
      return data("2.0", points("VA_TOTALS", first, 2), points("DOD_TOTALS", first, 2));
    })) {
      MessageCharter charter = server.applet("history", "60");
      List<String> titles = new CopyOnWriteArrayList<String>();
      Applets.panel(charter).getChart().getTitle().addChangeListener(e -> titles.add(charter.getTitle()));
      charter.start();
      // Formatted in the default time zone, with no leading zero on the hour.
      String note = TITLE + " (Last resynch (HH24:MI:SS): " + new SimpleDateFormat("H:mm:ss").format(new Date((t + 13) * 1000)) + ")";
      Applets.await("the resynch note", () -> titles.contains(note));
      // The note's time is about 60 seconds old by now: the title returns after history.
      Applets.await("the title without the note", () -> charter.getTitle().equals(TITLE));
      charter.stop();
      // Every recorded title is one of the two. With the server 2.0 seconds into its minute, no
      // synchronizing wait happens.
      for (String title : titles) assertTrue(title, title.equals(note) || title.equals(TITLE));
    }
  }
}
