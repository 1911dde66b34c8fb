package chdr.charting.utilities;

import chdr.charting.realtime.DataPlottingService;
import chdr.charting.realtime.MessageCharter;
import chdr.charting.utilities.testing.TestProps;

import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * One helper per applet, built through instance(); it also observes the plotting service and
 * listens to its own popup menu items.
 */
public final class ChartHelper implements ActionListener, Observer {
  /**
   * Static, so one lock is shared by every applet's helper in the same class loader.
   */
  public static Object chartLock = new Object(); // user locks in for charting to ensure consistency
  private static Map<Applet, ChartHelper> instances = new HashMap<Applet, ChartHelper>();
  private static final Stroke STROKE = new BasicStroke(1.5f);
  private static final Stroke INVISIBLE_STROKE = new BasicStroke(0f);
  /**
   * Defaults are in milliseconds, matching the parameter getters after they multiply seconds by
   * 1000.
   */
  private static final int DEFAULT_PLOT_TIME = 5000;
  private static final int DEFAULT_UPDATE_TIME = 50000;
  private static final int DEFAULT_START_DELAY = 0;
  private static final int DEFAULT_MIN_FETCH_TIME = 1000;
  private static final long DEFAULT_HISTORY = 300;
  private static final String VISIBLE = "Visible";
  private static final String CHARTING = "Charting";
  private static final String CHOOSE_COLOR = "Change color";
  
  private MessageCharter delegate;
  
  private ImageIcon enabledIcon, disabledIcon, colorIcon;
  
  private Map<String, TimeSeries> timeSeriesMap = new HashMap<String, TimeSeries>();
  private Map<JMenuItem, String> colorChangerToType = new HashMap<JMenuItem, String>();
  private Map<JMenuItem, String> colorChangerToTitle = new HashMap<JMenuItem, String>();
  private Map<String, Color> timeSeriesColor = new HashMap<String, Color>();
  private Map<String, Boolean> timeSeriesVisible = new HashMap<String, Boolean>();
  private Map<JMenuItem, JMenuItem> chartMenuToVisibleMenu = new HashMap<JMenuItem, JMenuItem>();
  private Map<JMenuItem, JMenuItem> visibleMenuToChartMenu = new HashMap<JMenuItem, JMenuItem>();
  private Map<JMenuItem, Boolean> chartMenuState = new HashMap<JMenuItem, Boolean>();
  private Map<JMenuItem, Boolean> visibleMenuState = new HashMap<JMenuItem, Boolean>();
  private XYPlot xyPlot;
  private TimeSeriesCollection timeSeriesCollection;
  private DateAxis dateAxis;
  private NumberAxis numberAxis;
  private XYLineAndShapeRenderer renderer;
  private String[] types, typeTitles;
  private boolean delayed = false;
  private ChartHelper(MessageCharter delegate) {
    this.delegate = delegate;
    loadImageIcons();
    createChart();  
  }
  /**
   * Keyed by the applet, so repeated calls for the same applet return the same helper and never
   * rebuild the chart.
   */
  public static synchronized ChartHelper instance(MessageCharter charter) {
    ChartHelper helper = instances.get(charter);
    if (helper == null) {
      helper = new ChartHelper(charter);
      instances.put(charter, helper);
    }
    return helper;
  }
  public String getParameter(String key) {
    String rVal = delegate.getParameter(key);
    if (rVal == null)
      rVal = TestProps.getParameter(key);
    // A parameter missing from both sources comes back as its own key. Numeric getters then fail
    // to parse it and fall back to their defaults, and getColor falls back to black.
    return (rVal == null) ? key : rVal;
  }
  /**
   * Retrieve a specific color from the chart parameters.
   * 
   * @param color A string indicating the color record to retrieve.
   * @return A color based on RGB values.
   */
  public Color getColor(String color) {
    // Expects "r,g,b" with each part from 0 to 255; for example "255, 128, 0" gives orange.
    String[] pallete = getParameter(color).split(",");
    try { return new Color(Integer.parseInt(pallete[0].trim()), Integer.parseInt(pallete[1].trim()), Integer.parseInt(pallete[2].trim())); }
    catch (NumberFormatException e) { e.printStackTrace(); }
    return Color.black;    
  }
  
  /**
   * Set the title of the applet
   * 
   * @param title The title into which the applet should be changed.
   */
  public void setChartTitle(String title) {
    delegate.setTitle(title);
  }
  
  /**
   * Get the current title of the applet
   * 
   * @return The current title of the applet.
   */
  public String getChartTitle() {
    return delegate.getTitle();
  }
  
  /**
   * Get the original title of the applet from the paramaters
   * 
   * @return The original title of the applet.
   */
  public String getOriginalChartTitle() {
    // Reads the applet directly without the test fallback, so this is null when the page does not
    // supply chart_title.
    return delegate.getParameter("chart_title");
  }
  
  /**
   * Retrieves the chart parameters and creates the XYPlot.
   * 
   * @return The XYPlot chart
   */
  private XYPlot createChart() {
    types = getParameter("data_types").split(",");
    typeTitles = new String[types.length];
    
    // ROOT renderer to plot data
    renderer = new XYLineAndShapeRenderer(true, false);

    // time axis
    dateAxis = new DateAxis(getParameter("date_axis"));
    
    // number axis
    numberAxis = new NumberAxis(getParameter("number_axis"));
    
    // collection sets
    timeSeriesCollection = new TimeSeriesCollection();
    
    // x, y axis
    xyPlot = new XYPlot(timeSeriesCollection, dateAxis, numberAxis, renderer);
    
    // set the look and feel of the chart
    xyPlot.setBackgroundPaint(getColor("xy_background_color"));// overall background
    xyPlot.setDomainGridlinePaint(getColor("x_grid_color"));   // vert lines
    xyPlot.setRangeGridlinePaint(getColor("y_grid_color"));    // horiz lines
    xyPlot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
    
    // setup axis attributes
    dateAxis.setAutoRange(true);
    // Zero margins make the time axis span exactly the oldest to newest point.
    dateAxis.setLowerMargin(0.0);
    dateAxis.setUpperMargin(0.0);
    dateAxis.setTickLabelsVisible(true);
    // Tick labels on the value axis are whole numbers only.
    numberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        
    // create TimeSeries and renderer for each data type
    for (int i=0; i < types.length; ++i) {
      String type = types[i].trim();
      // The menu's action commands carry types[i], so it must match the map's key.
      types[i] = type;
      String typeTitle = getParameter(type + "_title");
      typeTitles[i] = typeTitle;
      TimeSeries ts = new TimeSeries(typeTitle);
      timeSeriesMap.put(type, ts);
      timeSeriesCollection.addSeries(ts);
      // The age counts in the series' time periods, so points older than history periods are
      // dropped as new ones arrive.
      ts.setMaximumItemAge(getHistory());
      // set the line paint color
      Color tsColor = getColor(type + "_color");
      // Series index i equals the order added here, which only holds until a series is removed
      // from the collection.
      renderer.setSeriesPaint(i, tsColor);
      renderer.setSeriesStroke(i, STROKE);
      timeSeriesColor.put(type, tsColor);
    }
    
    return xyPlot;
  }
  public void enablePen(boolean enabled) {
    Stroke stroke = (enabled) ? STROKE : INVISIBLE_STROKE;
    for (int i=0; i < types.length; ++i)
      renderer.setSeriesStroke(i, stroke);
  }
  /**
   * @return A map containing the time series for each data type.
   */
  public Map<String, TimeSeries> getTimeSeries() {
    return Collections.unmodifiableMap(timeSeriesMap);
  }
  
  /**
   * Toggle the visibility of a specific data type in the chart.
   * 
   * @param type The data type whose line is shown or hidden.
   * @param visible Whether to make the type visible in the chart or not.
   */
  private void setTypeVisible(String type, boolean visible) {
    TimeSeries series = timeSeriesMap.get(type);
    if (series == null) throw new IllegalArgumentException("The type passed in does not have an associated TimeSeries object!");
    // The index is looked up on each call because removing and re-adding series shifts the
    // indexes.
    int seriesIndex = timeSeriesCollection.indexOf(series);
    renderer.setSeriesLinesVisible(seriesIndex, visible);
    timeSeriesVisible.put(type, visible);
  }
  private void setCharting(String type, boolean charting) {
    TimeSeries series = timeSeriesMap.get(type);
    // Re-adding appends at the end, and removal shifts every later series down one index. The
    // renderer keys paint and line visibility by index, so both must be reapplied.
    if (charting) timeSeriesCollection.addSeries(series);
    else timeSeriesCollection.removeSeries(series);
    resetColors(); // every change to the TimeSeriesCollection resets the colors, so reset 'em!
  }
  private void resetColors() {
    for (Map.Entry<String, TimeSeries> entry : timeSeriesMap.entrySet()) {
      String type = entry.getKey();
      TimeSeries series = entry.getValue();
      int seriesIndex = timeSeriesCollection.indexOf(series);
      // Series not currently in the collection have no index and keep their stored colour and
      // visibility for when they return.
      if (seriesIndex < 0) continue;
      Color c = timeSeriesColor.get(type);
      renderer.setSeriesPaint(seriesIndex, c);
      renderer.setSeriesLinesVisible(seriesIndex, timeSeriesVisible.get(type));
    }
  }
  private void changeColor(String type, Color c) {
    TimeSeries series = timeSeriesMap.get(type);
    int seriesIndex = timeSeriesCollection.indexOf(series);
    // A colour chosen while a series is not charted is stored and applied when it returns.
    timeSeriesColor.put(type, c);
    if (seriesIndex >= 0) {
      renderer.setSeriesPaint(seriesIndex, c);
    }
  }
  /**
   * Specifies the plot time of the chart applet.
   * 
   * @return The plot time.
   */
  public int getPlotTime() {
    // The parameter is in seconds; "5" gives 5000 ms.
    try { return getParameterAsInt("plot_time") * 1000; }
    catch (NumberFormatException e) { e.printStackTrace(); }
    return DEFAULT_PLOT_TIME;
  }
  
  public int getUpdateTime() { 
    try { return getParameterAsInt("update_time") * 1000; }
    catch (NumberFormatException e) { e.printStackTrace(); }
    return DEFAULT_UPDATE_TIME;
  }
  public int getParameterAsInt(String parm) {
    // Throws NumberFormatException when the parameter is absent, since the key name itself is
    // parsed.
    return Integer.parseInt(getParameter(parm).trim());
  }
  /**
   * Not scaled: the value is passed straight on as the series' maximum item age.
   */
  public long getHistory() { 
    try { return Long.parseLong(getParameter("history").trim()); }
    catch (NumberFormatException e) { return DEFAULT_HISTORY; }
  }
  
  /**
   * Only the first call to this method will return an actual delay time; all
   * subsequent calls will return 0.  The delay is taken from the property
   * start_delay.
   * 
   * @return The delay time or 0 if the delay has already been handed out.
   */
  public int getStartDelay() {
    if (delayed) return 0;
    try {
      // Set before parsing, so even an unparsable value uses up the one-time delay, and that first
      // call returns the 0 ms default.
      delayed = true;
      return getParameterAsInt("start_delay") * 1000;
    }
    catch (NumberFormatException e) { e.printStackTrace(); }
    return DEFAULT_START_DELAY;
  }
  public int getMinTimeBetweenFetches() {
    try { return getParameterAsInt("min_time_between_fetches") * 1000; }
    catch (NumberFormatException e) { e.printStackTrace(); }
    return DEFAULT_MIN_FETCH_TIME;
  }
  public XYPlot getXYPlotter() {
    return xyPlot;
  }
  /**
   * Each call builds fresh items and adds them to the state maps; the type is carried after the
   * comma in the action command.
   */
  public JPopupMenu getTypeStatePopupMenu() {
    JPopupMenu result = new JPopupMenu();
    for (int i=0; i<typeTitles.length; ++i) {
      JMenu submenu = new JMenu(typeTitles[i]);
      JMenuItem visible = new JMenuItem(VISIBLE, enabledIcon);
      JMenuItem charting = new JMenuItem(CHARTING, enabledIcon);
      submenu.add(visible);
      submenu.add(charting);
      visible.setActionCommand(VISIBLE + "," + types[i]); // defaults to selected
      visible.addActionListener(this);
      visible.setToolTipText("Click to toggle the visibility of this line.");
      visibleMenuState.put(visible, true);
      charting.setActionCommand(CHARTING + "," + types[i]); // defaults to selected
      charting.addActionListener(this);
      charting.setToolTipText("Click to toggle the charting of this line (affects autoscaling).");
      chartMenuState.put(charting, true);
      chartMenuToVisibleMenu.put(charting, visible);
      visibleMenuToChartMenu.put(visible, charting);
      submenu.addSeparator();
      JMenuItem chooseColor = new JMenuItem(CHOOSE_COLOR, colorIcon);
      chooseColor.addActionListener(this);
      chooseColor.setActionCommand(CHOOSE_COLOR);
      submenu.add(chooseColor);
      colorChangerToType.put(chooseColor, types[i]);
      colorChangerToTitle.put(chooseColor, typeTitles[i]);
      result.add(submenu);
    }
    return result;
  }
  public void actionPerformed(ActionEvent e) {
    // Toggles hold chartLock so they cannot interleave with other code that locks it while
    // changing the chart.
    synchronized(chartLock) {
      JMenuItem item = (JMenuItem)e.getSource();
      Boolean enabled = null;
      ImageIcon iconicState = null;
      String[] actions = e.getActionCommand().split(",");    
      if (actions[0].equals(VISIBLE)) {
        // The state maps, not the items' selection, hold the current on/off state; each click
        // flips it.
        enabled = !visibleMenuState.get(item);
        setTypeVisible(actions[1], enabled);
        visibleMenuState.put(item, enabled); // update the state
      }
      else if (actions[0].equals(CHARTING)) {
        enabled = !chartMenuState.get(item);
        chartMenuState.put(item, enabled); // update the state
        setCharting(actions[1], enabled);
        JMenuItem visible = chartMenuToVisibleMenu.get(item);
        // While a type is not charted its visibility item is disabled.
        visible.setEnabled(enabled);
        // A series that is charted again is forced visible, and its visibility item is updated to
        // match.
        if (enabled) { // then it will be visible
          iconicState = (enabled) ? enabledIcon : disabledIcon;
          setTypeVisible(actions[1], enabled);
          visibleMenuState.put(visible, enabled);
          visible.setSelected(enabled);
          visible.setIcon(iconicState);
        }
      }
      else if (actions[0].equals(CHOOSE_COLOR)) {
        String title = colorChangerToTitle.get(item);
        Color newColor = JColorChooser.showDialog(delegate, title, Color.BLACK);
        // Cancelling the dialog yields null, and the old colour stays.
        if (newColor == null) return; // nothing to do here
        String type = colorChangerToType.get(item);       
        changeColor(type, newColor);
        // Returning here matters: enabled is still null, and unboxing it below would throw.
        return;
      }
      iconicState = (enabled) ? enabledIcon : disabledIcon;
      item.setSelected(enabled);
      item.setIcon(iconicState);
    }
  }
  private void loadImageIcons() {
    URL imgURL = null;
    try { imgURL = new URL(getParameter("enabled_icon")); }
    catch (MalformedURLException e) { e.printStackTrace(); }
    if (imgURL != null) enabledIcon = new ImageIcon(imgURL);
    imgURL = null;
    try { imgURL = new URL(getParameter("disabled_icon")); }
    catch (MalformedURLException e) { e.printStackTrace(); }
    if (imgURL != null) disabledIcon = new ImageIcon(imgURL);
    
    imgURL = null;
    try { imgURL = new URL(getParameter("color_icon")); }
    catch (MalformedURLException e) { e.printStackTrace(); }
    if (imgURL != null) colorIcon = new ImageIcon(imgURL);
  }
  private void updateChart(List<Object> data) {
    // Only the first payload element is used; points for types not in the map are dropped.
    DataPlottingService.PlotPoint point = (DataPlottingService.PlotPoint)data.get(0);   
    TimeSeries ts = timeSeriesMap.get(point.getType());
    if (ts == null) return; // not valid to be charting
    RegularTimePeriod rtp = point.getRtp();
    Double value = point.getValue();
    ts.add(rtp, value);
  }
  public void update(Observable o, Object arg) {
    // Copied so that removing the notification type does not change the caller's list. The first
    // element is the type and the rest is the payload; other notification types are ignored.
    List<Object> data = new ArrayList<Object>((List<Object>)arg);
    DataPlottingService.NotificationType notificationType = (DataPlottingService.NotificationType)data.remove(0);
    if (DataPlottingService.NotificationType.DATA == notificationType) {
      updateChart(data);
      return;
    }
    if (DataPlottingService.NotificationType.TITLE_CHANGE == notificationType) {
      setChartTitle((String)data.get(0));
      return;
    }
  }
}
