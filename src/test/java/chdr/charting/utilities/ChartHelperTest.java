/*
 * Checks how ChartHelper, reached through an applet that is never initialized, reads the page's
 * parameters. It covers lookup order, colours, seconds scaled to milliseconds with fallbacks, the
 * one-shot start delay and the pen switch on the line strokes.
 */
package chdr.charting.utilities;

import static org.junit.Assert.assertEquals;

import chdr.charting.Applets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Map;

import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.junit.Test;

public class ChartHelperTest {
  /**
   * Each call builds a new applet whose stub answers from the map as it stands.
   */
  private static ChartHelper helper(Map<String, String> params) {
    return ChartHelper.instance(Applets.applet(params));
  }

  @Test
  public void parametersComeFromThePageThenTestPropsThenTheKeyItself() throws Exception {
    Map<String, String> params = Applets.page();
    params.put("chart_title", "From the page");
    params.remove("number_axis");
    ChartHelper helper = helper(params);
    assertEquals("From the page", helper.getParameter("chart_title"));
    // With number_axis gone from the map, the value comes from the test props. An unknown key
    // comes back as itself.
    assertEquals("Message Counts", helper.getParameter("number_axis"));
    assertEquals("no_such_parameter", helper.getParameter("no_such_parameter"));
  }

  @Test
  public void getColorReadsRgbAndFallsBackToBlack() throws Exception {
    Map<String, String> params = Applets.page();
    // Spaces around the numbers are allowed. "white" is not an r,g,b triple, so it gives black, as
    // a missing key does.
    params.put("x_grid_color", " 1, 2 ,3");
    params.put("y_grid_color", "white");
    ChartHelper helper = helper(params);
    assertEquals(new Color(1, 2, 3), helper.getColor("x_grid_color"));
    assertEquals(Color.black, helper.getColor("y_grid_color"));
    assertEquals(Color.black, helper.getColor("no_such_color"));
  }

  @Test
  public void numericGettersScaleSecondsAndFallBackToTheirDefaults() throws Exception {
    Map<String, String> params = Applets.page();
    params.put("update_time", "60");
    params.put("min_time_between_fetches", "2");
    ChartHelper helper = helper(params);
    // The page's plot_time of 1 second gives 1000 ms. History stays in seconds, so 600 and not
    // 600000.
    assertEquals(1000, helper.getPlotTime());
    assertEquals(60000, helper.getUpdateTime());
    assertEquals(2000, helper.getMinTimeBetweenFetches());
    assertEquals(600, helper.getHistory());

    for (String key : new String[] {"plot_time", "update_time", "min_time_between_fetches", "history"})
      params.put(key, "soon");
    helper = helper(params);
    // Values that are not numbers fall back to 5000, 50000 and 1000 ms, and to 300 seconds of
    // history.
    assertEquals(5000, helper.getPlotTime());
    assertEquals(50000, helper.getUpdateTime());
    assertEquals(1000, helper.getMinTimeBetweenFetches());
    assertEquals(300, helper.getHistory());
  }

  @Test
  public void theStartDelayIsHandedOutOnce() throws Exception {
    Map<String, String> params = Applets.page();
    params.put("start_delay", "3");
    ChartHelper helper = helper(params);
    assertEquals(3000, helper.getStartDelay());
    // The second call gives 0, so a helper applies the delay only once.
    assertEquals(0, helper.getStartDelay());
  }

  @Test
  public void enablePenSwitchesEveryLineBetweenItsStrokes() throws Exception {
    ChartHelper helper = helper(Applets.page());
    XYItemRenderer renderer = helper.getXYPlotter().getRenderer();
    helper.enablePen(false);
    // With the pen off, each series has a zero-width stroke. Turning it on restores 1.5.
    assertEquals(0f, ((BasicStroke) renderer.getSeriesStroke(0)).getLineWidth(), 0f);
    assertEquals(0f, ((BasicStroke) renderer.getSeriesStroke(1)).getLineWidth(), 0f);
    helper.enablePen(true);
    assertEquals(1.5f, ((BasicStroke) renderer.getSeriesStroke(0)).getLineWidth(), 0f);
    assertEquals(1.5f, ((BasicStroke) renderer.getSeriesStroke(1)).getLineWidth(), 0f);
  }
}
