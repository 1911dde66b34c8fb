/*
 * Checks that init alone, with the shipped page's parameters and no fetching, builds the chart. It
 * covers the title, legend, axes, one series per type with its title and colour, and the age
 * limit.
 */
package chdr.charting.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import chdr.charting.Applets;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

public class MessageCharterTest {
  @Test
  public void initBuildsTheChartFromThePageParameters() throws Exception {
    // Without start no fetch is made, so this needs no server.
    MessageCharter charter = Applets.applet(Applets.page());
    charter.init();
    JFreeChart chart = Applets.panel(charter).getChart();
    XYPlot plot = chart.getXYPlot();
    TimeSeriesCollection series = (TimeSeriesCollection) plot.getDataset();

    // The expected values follow the page, or ChartHelper's fallback lookup where the page is
    // silent.
    assertEquals(18, chart.getTitle().getFont().getSize());
    assertNotNull(chart.getLegend());
    assertEquals("Time", plot.getDomainAxis().getLabel());
    assertEquals("Message Counts", plot.getRangeAxis().getLabel());
    // One series per data type, in the order of data_types, titled and coloured from the page.
    assertEquals(2, series.getSeriesCount());
    assertEquals("VA total Z-Messages", series.getSeries(0).getKey());
    assertEquals("DoD total Z-Messages", series.getSeries(1).getKey());
    // Paint indexes follow data_types order: VA first in black, DoD second in (255, 200, 0).
    assertEquals(new Color(0, 0, 0), plot.getRenderer().getSeriesPaint(0));
    assertEquals(new Color(255, 200, 0), plot.getRenderer().getSeriesPaint(1));
    // Points older than history seconds are dropped.
    assertEquals(600, series.getSeries(0).getMaximumItemAge());
  }
}
