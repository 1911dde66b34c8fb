package chdr.charting.utilities.testing;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is designed to mock up the required parmeters and properties of a
 * multi-xy-plot HDR charting session. This class should only be used for
 * testing and development!
 *
 */
public class TestProps {

    /**
     * Filled once by the static block when the class initializes; nothing here writes to it
     * afterward, so every caller reads the same values.
     */
    private static Map<String, String> p = new HashMap<String, String>();

    static {
                                
        /**
         * The data types to chart, followed by the color used to draw each
         * data type.
         */
        p.put("data_types", "VA_TOTALS,DOD_TOTALS");
        // Each data type's color and title keys are its name plus "_color" or "_title", so
        // VA_TOTALS gives VA_TOTALS_color and VA_TOTALS_title.
        p.put("VA_TOTALS_color", "0, 0, 0");
        p.put("DOD_TOTALS_color", "255, 200, 0");

        p.put("VA_Z03_color", "0, 0, 255");
        p.put("DOD_Z04_color", "128, 200, 0");

        /**
         * The x axis label displayed along the time axis of the chart.
         */
        p.put("date_axis", "Time");

        /**
         * The Y axis label displayed along the number axis of the chart.
         */
        p.put("number_axis", "Message Counts");

        /**
         * The chart title which will be displayed at the top of the chart.
         */
        p.put("chart_title", "Real Time Message Flow");

        /**
         * background color of the X Y chart. Colors are given as
         * "r, g, b". Where r = redColor, g = greenColor and b = blueColor.
         */
        p.put("xy_background_color", "192, 192, 192");

        p.put("x_grid_color", "255, 255, 255");

        p.put("y_grid_color", "255,255,255");

        /**
         * The background color of the hole chart. Colors are given as
         * "r, g, b". Where r = redColor, g = greenColor and b = blueColor.
         */
        p.put("chart_background_color", "255, 255, 255");

        /**
         * The display title of each charted data type.
         */
        p.put("VA_TOTALS_title", "VA total Z-Messages");
        p.put("DOD_TOTALS_title", "DoD total Z-Messages");
        p.put("VA_Z03_title", "VA Z03 Messages");
        p.put("DOD_Z04_title", "DoD Z04 Messages");
       
        // Length of the history window.
        p.put("history", "600");

        /**
         * The division of time between each plotted point.
         */
        p.put("plot_time", "50000");
        
        // The real time data input url.
        p.put("real_time_data_url", "https://charting-host.example:7021/real_time_charting_data");
        
        // A regular expression which identifies the real time message in the 
        // body of the web page retrieved from the real time data url
        
        p.put("real_time_data_regex", "\\s*RTD_BEGIN(.*)RTD_END\\s*");
        // The value is a regex-escaped pipe, so it is meant for a regex split; as a regex, a bare
        // "|" matches the empty string and would split between every character.
        p.put("real_time_data_type_delimeter", "\\|");

        p.put("disabled_icon", "https://charting-host.example:7021/images/inactive.png");
        p.put("enabled_icon", "https://charting-host.example:7021/images/active.png" );

        
        p.put("", "");


    }

    /**
     * Looks up a test parameter.
     *
     * @param key name of the key defined in the parmeters parameters
     * @return the value of the inputed key
     */
    public static String getParameter(String key) {
        // Returns null for any key not put above; keys match exactly, including case.
        return p.get(key);
    }

}
