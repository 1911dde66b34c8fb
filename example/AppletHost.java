/*
 * Stands in for the browser's Java plug-in: reads the applet page, gives the applet its
 * parameters through an AppletStub and shows it in a window, starting and stopping it as applet
 * viewers do. Run as:
 *   java -cp "target/classes:target/lib/*" example/AppletHost.java http://localhost:7021/MessageCharter.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Works only with pages whose applet tag gives code, width and height in double quotes and whose
 * param tags put name before value. Anything else makes find throw and ends main.
 */
public class AppletHost {
  public static void main(String[] args) throws Exception {
    URL page = new URL(args[0]);
    String html;
    try (InputStream in = page.openStream()) {
      // The page is decoded as UTF-8, whatever charset the server declares.
      html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // Only the first applet tag is used. Group 1 holds its attributes, which are searched later
    // for code, width and height.
    String tag = find(html, "<applet([^>]*)>");
    Map<String, String> params = new HashMap<String, String>();
    // Params are gathered from the whole page, not only from inside the applet tag. A name that is
    // repeated keeps its last value.
    Matcher m = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"").matcher(html);
    while (m.find()) params.put(m.group(1), m.group(2));

    // The code attribute goes to Class.forName as it stands, so it must be a binary class name on
    // the class path, and the class needs a no-argument constructor.
    Applet applet = (Applet) Class.forName(find(tag, "code=\"([^\"]*)\"")).getDeclaredConstructor().newInstance();
    // The stub is set before init, so parameter reads in init work. Unset names give null,
    // getAppletContext gives null and resize requests are ignored.
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return page; }
      public URL getCodeBase() { return page; }
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    // Frame building, init and start run on the event dispatch thread. Main waits until the window
    // is shown and then returns.
    SwingUtilities.invokeAndWait(() -> {
      JFrame frame = new JFrame(find(html, "<title>([^<]*)</title>"));
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      // A width or height that is not all digits has no match, so find throws here.
      applet.setPreferredSize(new Dimension(Integer.parseInt(find(tag, "width=\"(\\d+)\"")),
          Integer.parseInt(find(tag, "height=\"(\\d+)\""))));
      frame.add(applet);
      // The order is init after adding to the frame, then pack, show and start, as applet viewers
      // do.
      applet.init();
      frame.pack();
      frame.setVisible(true);
      applet.start();
      // Iconifying stops the applet and restoring starts it again. Closing stops it before
      // destroy.
      frame.addWindowListener(new WindowAdapter() {
        public void windowIconified(WindowEvent e) { applet.stop(); }
        public void windowDeiconified(WindowEvent e) { applet.start(); }
        public void windowClosing(WindowEvent e) { applet.stop(); applet.destroy(); }
      });
    });
  }

  /**
   * Returns group 1 of the first match only. When there is no match it throws, and inside
   * invokeAndWait that reaches main wrapped in an InvocationTargetException.
   */
  private static String find(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    if (!m.find()) throw new IllegalArgumentException("The page has no match for " + regex);
    return m.group(1);
  }
}
