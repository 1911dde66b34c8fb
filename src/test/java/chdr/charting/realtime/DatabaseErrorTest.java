/*
 * Runs TerminateTest's end-of-plotting check with the page's database error body and the title
 * that body must produce.
 */
package chdr.charting.realtime;

import org.junit.Test;

public class DatabaseErrorTest {
  @Test
  public void theDatabaseErrorStringSetsItsTitleAndPlottingStops() throws Exception {
    TerminateTest.assertEndsPlotting("DATABASE_ERROR", "Real Time Message Flow (database error)");
  }
}
