/*
 * Drives the popup menu of a new applet and reads the result from the plot: whether a series' line
 * is drawn, and its paint at its current dataset index. Submenus follow data_types order. Items 0,
 * 1 and 3 are Visible, Charting and Change color. Colour choosers are modal, so a second thread
 * answers them while the clicking thread is blocked.
 */
package chdr.charting.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chdr.charting.Applets;
import chdr.charting.realtime.MessageCharter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Before;
import org.junit.Test;

/** Drives the chart's right-click menu: per type, Visible, Charting, a separator and Change color. */
public class PopupMenuTest {
  /**
   * DoD's page colour, which must survive shifts in its dataset index.
   */
  private static final Color DOD_COLOR = new Color(255, 200, 0);
  private ChartPanel panel;
  private TimeSeries va, dod;

  @Before
  public void initApplet() throws Exception {
    MessageCharter charter = Applets.applet(Applets.page());
    charter.init();
    panel = Applets.panel(charter);
    va = ChartHelper.instance(charter).getTimeSeries().get("VA_TOTALS");
    dod = ChartHelper.instance(charter).getTimeSeries().get("DOD_TOTALS");
  }

  private JMenuItem item(int type, int item) {
    // Expects the popup's first components to be the per-type submenus, indexed by type.
    return ((JMenu) panel.getPopupMenu().getComponent(type)).getItem(item);
  }

  private XYPlot plot() {
    return panel.getChart().getXYPlot();
  }

  private boolean drawn(TimeSeries series) {
    // A series removed from the dataset has index -1 and counts as not drawn. Otherwise its line
    // visibility at that index is read.
    int index = ((TimeSeriesCollection) plot().getDataset()).indexOf(series);
    return index >= 0 && ((XYLineAndShapeRenderer) plot().getRenderer()).getItemLineVisible(index, 0);
  }

  private Object paint(TimeSeries series) {
    // Looked up by current index, so with VA removed, DoD is read at index 0.
    return plot().getRenderer().getSeriesPaint(((TimeSeriesCollection) plot().getDataset()).indexOf(series));
  }

  @Test
  public void visibleHidesAndShowsALine() {
    // VA's Visible toggles only VA. A second click brings its line back.
    item(0, 0).doClick();
    assertFalse(drawn(va));
    assertTrue(drawn(dod));
    item(0, 0).doClick();
    assertTrue(drawn(va));
  }

  @Test
  public void typesListedWithSpacesAfterTheCommasAreToggled() throws Exception {
    Map<String, String> params = Applets.page();
    // With a space after the comma, DoD's Visible in submenu 1 must still reach the DoD series.
    params.put("data_types", "VA_TOTALS, DOD_TOTALS");
    MessageCharter charter = Applets.applet(params);
    charter.init();
    panel = Applets.panel(charter);
    dod = ChartHelper.instance(charter).getTimeSeries().get("DOD_TOTALS");
    item(1, 0).doClick();
    assertFalse(drawn(dod));
  }

  @Test
  public void chartingRemovesAndReturnsASeriesForcedVisible() {
    item(0, 0).doClick(); // hide VA first
    item(0, 1).doClick();
    // Charting removes VA from the dataset and disables its Visible item while it is out.
    assertEquals(1, plot().getDataset().getSeriesCount());
    assertFalse(item(0, 0).isEnabled());
    // DoD moves into VA's index and keeps its own colour and visibility.
    assertTrue(drawn(dod));
    assertEquals(DOD_COLOR, paint(dod));

    item(0, 1).doClick();
    assertEquals(2, plot().getDataset().getSeriesCount());
    assertTrue(item(0, 0).isEnabled());
    assertTrue(drawn(va));
    assertTrue(drawn(dod));
    // VA returns in black, its page colour, and is drawn although it was hidden before removal.
    assertEquals(Color.black, paint(va));
    assertEquals(DOD_COLOR, paint(dod));
    item(0, 0).doClick(); // Visible was forced on, so one click hides VA
    assertFalse(drawn(va));
  }

  @Test
  public void changeColorSetsTheChosenColourAndCancelKeepsIt() throws Exception {
    // Item 3 is Change color, since item 2 is the separator.
    choose(item(1, 3), Color.red);
    assertEquals(Color.red, paint(dod));
    // Cancel leaves the earlier red in place.
    choose(item(1, 3), null);
    assertEquals(Color.red, paint(dod));
    // A colour chosen while its type is not charted is the one it returns with.
    item(0, 1).doClick();
    // VA is not charted here, so the colour is stored and used when Charting brings it back.
    choose(item(0, 3), Color.blue);
    item(0, 1).doClick();
    assertEquals(Color.blue, paint(va));
  }

  /** Clicks the item, then answers its modal colour chooser with the colour, or Cancel for null. */
  private static void choose(JMenuItem changeColor, Color color) throws Exception {
    // Started before the click, because the click blocks until the dialog closes. The thread polls
    // every 20 ms for a showing window that holds a JColorChooser.
    Thread answer = new Thread(() -> {
      try {
        Window dialog = null;
        while (dialog == null) {
          Thread.sleep(20);
          for (Window window : Window.getWindows())
            if (window.isShowing() && find(window, JColorChooser.class) != null) dialog = window;
        }
        Window shown = dialog;
        // Sets the colour and presses the button on the event thread. The OK or Cancel button is
        // found by the look and feel's own label text.
        SwingUtilities.invokeAndWait(() -> {
          if (color != null) find(shown, JColorChooser.class).setColor(color);
          String button = UIManager.getString(color == null ? "ColorChooser.cancelText" : "ColorChooser.okText");
          find(shown, AbstractButton.class, button).doClick();
        });
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    answer.start();
    changeColor.doClick(); // returns once the chooser closes
    // Joining ensures the answer has finished before the caller asserts.
    answer.join();
  }

  /**
   * Depth-first search that returns the first match in component order, or null. When text is
   * given, a match must be an AbstractButton with exactly that label.
   */
  private static <T extends Component> T find(Container in, Class<T> type, String... text) {
    for (Component c : in.getComponents()) {
      if (type.isInstance(c) && (text.length == 0 || text[0].equals(((AbstractButton) c).getText()))) return type.cast(c);
      if (c instanceof Container) {
        T found = find((Container) c, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
