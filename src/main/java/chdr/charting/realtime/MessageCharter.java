/*
 * Hosts a live chart as an applet: init builds a JFreeChart around the plot that ChartHelper
 * prepares and attaches its per-type popup menu, then start and stop register and release the
 * helper with DataPlottingService.
 */
package chdr.charting.realtime;

import chdr.charting.utilities.ChartHelper;

import java.awt.Font;

import javax.swing.JApplet;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class MessageCharter extends JApplet {
  private static final long serialVersionUID = 1L;
  private ChartHelper helper;
  private JFreeChart chart;
  private DataPlottingService plotter;
  public void init() {
    // ChartHelper keeps one helper per applet, so a repeated init reuses the same plot and time
    // series.
    helper = ChartHelper.instance(this);
    XYPlot plot = helper.getXYPlotter();   
    // A non-numeric chart_title_font_size makes getParameterAsInt throw NumberFormatException out
    // of init.
    chart = new JFreeChart("",  // empty title
        new Font("SansSerif", Font.BOLD, helper.getParameterAsInt("chart_title_font_size")),  // font for title
        plot,  // plot
        true); // include legend
    
    // default colors
    chart.setBackgroundPaint(helper.getColor("chart_background_color"));
    ChartPanel chartPanel = new ChartPanel(chart);
    chartPanel.setPopupMenu(helper.getTypeStatePopupMenu());
    
    this.getContentPane().add(chartPanel);    
  }
  
  public void start() {
    // Registers the helper with the one shared service, which starts plotting for its first observer.
    plotter = DataPlottingService.startService(helper);
  }
  
  public void stop() {
    // Needs start to have run first, since plotter is assigned only there.
    plotter.stopService(helper);
  }
  
  public void setTitle(String title) {
    chart.setTitle(title);
  }
  
  public String getTitle() {
    return chart.getTitle().getText();
  }
}
