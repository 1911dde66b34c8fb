/*
 * Swing timer that moves points fetched from a URL into per-type TimeSeries, one point per type
 * per tick. When the buffer runs dry, fetchData stops the timer and waits until minFetch ms have
 * passed since the last fetch. It then reads the first line matching dataPattern, and parseData
 * either ends plotting for good or fills chartData. The first fetch only aligns with the server's
 * minute, and later fetches add timed values per type. A gap of at least resynchThreshold seconds
 * before a new point puts its time in the chart title, and checkTitle later restores the original
 * title.
 */
package chdr.charting.realtime;

import chdr.charting.utilities.ChartHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

import org.jfree.data.general.SeriesException;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;

/**
 * Extends Timer so fetchData can stop and restart its own ticks. start and restart are overridden
 * to stay idle once terminated.
 */
class DataPlotter extends Timer implements ActionListener {

	private static final long serialVersionUID = 1L;
	private String terminateString;
	private String terminateTitle;
	private String databaseErrorString;
	private String databaseErrorTitle;
	private URL realTimeData;
	private URLConnection connection;
	private Pattern dataPattern;
	/**
	 * Buffered points per type, each map sorted by period so firstKey is the earliest. Keys are
	 * the type names that open each response section.
	 */
	private Map<String,SortedMap<RegularTimePeriod,Double>> chartData = Collections.synchronizedMap(new HashMap<String,SortedMap<RegularTimePeriod,Double>>());
	private ChartHelper helper;
	/**
	 * Series to feed, keyed by the same type names the response uses.
	 */
	private Map<String,TimeSeries> timeSeriesMap;
	/**
	 * Null until the first fetch finishes. parseData reads null as "treat this response as time
	 * alignment only".
	 */
	private Long lastFetch = null;
	private int minFetch;
	/**
	 * Set by a terminate or database error response. After that, start and restart do nothing, so
	 * the timer stays stopped.
	 */
	private boolean terminated = false;
	/**
	 * Period most recently moved into a series. It is shared by all types, so with two types the
	 * second type's gap is measured from the first type's point of the same tick.
	 */
	private RegularTimePeriod lastTime;
	private int resynchThreshold;
	private String oracleTimeDelimeter;
	private int oracleTimeMargin;
	/**
	 * Start of the last gap shown in the title; checkTitle compares against it.
	 */
	private Date lastResynch;
	
	
	/**
	 * Reads all settings from the helper's parameters, and a malformed URL becomes an
	 * IllegalArgumentException. The timer does not tick until start is called.
	 */
	public DataPlotter(ChartHelper helper,String dataUrl,String dataRegex){
		
		super(helper.getPlotTime(),null);
		this.helper = helper;
		this.timeSeriesMap = helper.getTimeSeries();
		this.addActionListener(this);
		try {
			this.realTimeData = new URL(dataUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		this.dataPattern = Pattern.compile(dataRegex);
		this.minFetch = helper.getMinTimeBetweenFetches();
		this.terminateString = helper.getParameter("terminate_string");
		this.terminateTitle = helper.getParameter("terminated_title");
		this.databaseErrorString = helper.getParameter("database_error_string");
		this.databaseErrorTitle = helper.getParameter("database_error_title");
		this.resynchThreshold = helper.getParameterAsInt("resynch_threshold");
		this.oracleTimeDelimeter = helper.getParameter("real_time_oracle_time_delimeter");
		this.oracleTimeMargin = helper.getParameterAsInt("real_time_oracle_time_margin");
		
	}
	
	/**
	 * Only used to print the interval between ticks.
	 */
	Long lastActionTime = null;
	public void actionPerformed(ActionEvent event){
		long now = System.currentTimeMillis();
		if(lastActionTime != null){
			// Division happens on longs before widening, so secondsSinceLastAction holds whole
			// seconds: 2500 ms gives 2.0.
			float secondsSinceLastAction = (now-lastActionTime)/1000;
			System.out.print("[" + secondsSinceLastAction + "],");
		}
		else{
			System.out.println("First action performed");
		}
		lastActionTime = now;
		checkTitle();
		if(chartData.isEmpty()){
			System.out.println("chartData is empty, calling fetchData");
			this.fetchData();
		}
		Set<Map.Entry<String,TimeSeries>> entrySet = this.timeSeriesMap.entrySet();
		for(Map.Entry<String,TimeSeries> entry : entrySet){
			String type = entry.getKey();
			TimeSeries ts = entry.getValue();
			SortedMap<RegularTimePeriod,Double> plotData = this.chartData.get(type);
			// A type that is drained or was never sent drops every type's buffer and refetches.
			// That blocks this tick while fetchData waits out minFetch.
			if(plotData == null || plotData.isEmpty()){
				this.chartData.clear();
				this.fetchData();
				plotData = this.chartData.get(type);
				// Nothing to plot when the refetch ended plotting, failed, or had no points for
				// this type.
				if(plotData == null || plotData.isEmpty()){
					return;
				}
			}
			RegularTimePeriod first = plotData.firstKey();
			// On the first point ever, the gap is measured from the point to itself: end minus
			// start of one Second is -999 ms, which the long division makes 0.
			if(lastTime == null){
				lastTime = first;
			}
			Date past = lastTime.getEnd();
			Date current = first.getStart();
			// Worked example: lastTime 12:00:05 ends at 12:00:05.999 and first starts at
			// 12:00:35.000, so 29001 ms gives 29 s.
			long delta = (current.getTime() - past.getTime())/1000;
			System.out.println("Resynch delta =" + delta);
			// A gap is only marked when its first point is not already in the series.
			if(delta >= resynchThreshold && ts.getValue(first) == null){
				resynchOccured(current);
			}
			lastTime = first;
			double firstPoint = plotData.get(first);
			// Removing the point after reading it makes the next tick take the following period.
			plotData.remove(first);
			// The series is changed only while holding the shared ChartHelper.chartLock.
			synchronized(ChartHelper.chartLock){
				try{
					ts.add(first,firstPoint);
				}
				catch(SeriesException e){
					this.chartData.clear();
					this.fetchData();
					e.printStackTrace();
					return;
				}
			}
		}
	}
	
	/**
	 * Restores the original title once more than helper.getHistory() seconds have passed since the
	 * gap start. For example, with history 600, a mark 601 s old resets the title. lastResynch
	 * stays set, so every later tick sets the title again.
	 */
	private void checkTitle(){
		if(this.lastResynch != null){
			long synch = this.lastResynch.getTime();
			long now = System.currentTimeMillis();
			long deltaSeconds = (now - synch)/1000;
			if(deltaSeconds > this.helper.getHistory()){
				this.helper.setChartTitle(this.helper.getOriginalChartTitle());
			}
		}
	}
	
	/**
	 * Appends the gap's start, read through Date's local-time getters, to the original title.
	 * Minutes and seconds are zero-padded and hours are not: 9 h 5 min 7 s shows as 9:05:07.
	 */
	private void resynchOccured(Date current) {
		System.out.println("resynchOccured");
		String title = this.helper.getOriginalChartTitle();
		int minutes = current.getMinutes();
		int seconds = current.getSeconds();
		String minuteString = null;
		String secondsString = null;
		if(minutes < 10){
			minuteString = "0" + minutes;
		}
		else{
			minuteString = "" + minutes;
		}
		if(seconds < 10){
			secondsString = "0" + seconds;
		}
		else{
			secondsString = "" + seconds;
		}
		this.helper.setChartTitle(title + " (Last resynch (H:M:S): " + current.getHours() + ":" + minuteString + ":" + secondsString + ")");
		this.lastResynch = current;
	}
	

	private void areAllPlotDataNull(String currentType,Collection<String> types,Map<String,SortedMap<RegularTimePeriod,Double>> chartData){
		System.out.println("areAllPlotDataNull: Called as type " + currentType + " has no plot data");
		for(String s : types){
			boolean hasData = chartData.containsValue(s);
			System.out.println("ChartData has data for type = " + s + " is " + hasData);
		}
	}
	
	
	/**
	 * Overridden so a terminated plotter cannot be started again.
	 */
	public void start(){
		  if(!terminated){
			  super.start();
		  }
		}
	
	public void stop(){
	  super.stop();
	}
	
	public void restart(){
		if(!terminated){
			super.restart();
		}
	}
	
	/**
	 * Stops the timer and waits until minFetch ms have passed since the last fetch. It then parses
	 * group 1 of the first line matching dataPattern and restarts the timer unless terminated.
	 */
	private void fetchData(){
		System.out.println("");
		this.stop();
		boolean waitToFetch = true;
		// The first pass has waitToFetch true and falls through to the check below. With no
		// previous fetch it fetches at once; otherwise it may sleep a full minFetch before
		// looping. For example, minFetch 5000 with the last fetch 2000 ms ago sleeps 5000 ms, not
		// 3000.
		while(true){
			if(!waitToFetch){
				if(lastFetch != null){
					System.out.println("Last fetch occured " + ((System.currentTimeMillis() - lastFetch)/1000) + " seconds ago");
				}
				InputStream stream = null;
				try {
					this.connection = this.realTimeData.openConnection();
					stream = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
					String line = null;
					// Only the first matching line is parsed. A response with no matching line
					// leaves chartData unchanged.
					while((line = reader.readLine()) != null){
						Matcher m = this.dataPattern.matcher(line);
						if(m.matches()){
							this.parseData(m.group(1));
							break;
						}
					}		
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally{
					try {
						stream.close();
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
					catch(NullPointerException npe){
						npe.printStackTrace();
					}
				}
				// Zero initial delay lets the next tick follow straight after the fetch.
				this.setInitialDelay(0);
				// Set only after parsing, so parseData on the very first fetch still sees null.
				lastFetch = System.currentTimeMillis();
				this.restart();
				return;
			}
			if(lastFetch == null){
				waitToFetch = false;
			}
			else{
				if((System.currentTimeMillis() - lastFetch) >= minFetch){
					waitToFetch = false;
				}
				else{
					waitToFetch = true;
					try {
						Thread.sleep(minFetch);
					} catch (InterruptedException e) {
						
					}
				}
			}
		}
	}

	/**
	 * Input is either the terminate or database error string alone, or data, then the time
	 * delimiter (used as a regex), then a seconds value. Data holds sections split by the type
	 * delimiter parameter. Each section is comma separated: a type, then pairs of epoch seconds
	 * and value. For example, "cpu,60,4.5,61,5.0" gives two cpu points at seconds 60 and 61.
	 */
	private void parseData(String chartingData){
		RegularTimePeriod rtp = null;
		String current = null;
		String type = null;
		SortedMap<RegularTimePeriod,Double> plotData = null;
		if(chartingData.trim().equals(this.terminateString) || chartingData.trim().equals(this.databaseErrorString)){
			this.stop();
			if(chartingData.trim().equals(this.terminateString)){
				this.helper.setChartTitle(this.terminateTitle);
			}
			else{
				this.helper.setChartTitle(this.databaseErrorTitle);
			}
			this.terminated = true;
			return;
		}
		String[] cData = chartingData.split(this.oracleTimeDelimeter);
		chartingData = cData[0];
		System.out.println("oracle seconds=" + cData[1]);
		float oracleSeconds = Float.parseFloat(cData[1]);
		// The first response only aligns with the server's minute, and its points are discarded.
		if(this.lastFetch == null){
			this.synchronizeWithOracle(oracleSeconds);
			return;
		}
		String[] typeData = chartingData.split(this.helper.getParameter("real_time_data_type_delimeter").trim());
		System.out.println("CHARTING DATA: " + chartingData);
		for(int t=0;t<typeData.length;t++){
			String[] data = typeData[t].split(",");
			type = data[0].trim();
			plotData = this.chartData.get(type);
			if(plotData == null){
				plotData = new TreeMap<RegularTimePeriod,Double>();
				this.chartData.put(type, plotData);
			}
			// A type followed by pairs always gives an odd count, for example 5 tokens for two
			// points. An even count means a time without a value.
			if(data.length % 2 == 0){
				throw new IllegalArgumentException("Shamu is not reporting the real time data properly! (you might need to clear your cache)");
			}
			for(int i=1;i<data.length;i++){
				current = data[i].trim();	
				if(i % 2 != 0){
					// Seconds times 1000 gives ms. A later value for the same Second overwrites
					// the earlier one.
					rtp = new Second(new Date(Long.parseLong(current)*1000));
				}
				else{
					plotData.put(rtp, Double.parseDouble(current));
				}
			}
		}
	}
	
	private void synchronizeWithOracle(float oracleSeconds){
		// Wait for the start of the next database minute when past the margin
		float waitTime = 60 - oracleSeconds;
		// Worked example: seconds 42.3 with margin 30 gives waitTime 17.7. The cast rounds 18.2
		// down to 18, and times 1000 that is an 18000 ms sleep on the thread running the tick,
		// which for a Swing Timer is the event dispatch thread.
		if(oracleSeconds > this.oracleTimeMargin){
			int wait = (int)(waitTime + 0.5f)*1000;
			this.helper.setChartTitle(this.helper.getParameter("synchronizing_title"));
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.helper.setChartTitle(this.helper.getOriginalChartTitle());
	}
	
	/**
	 * Timer that calls fetchData every helper.getUpdateTime() ms and starts itself in its
	 * constructor.
	 */
	private class DataSynchronizer extends Timer implements ActionListener {

		private static final long serialVersionUID = 1L;

		public DataSynchronizer(){
			super(DataPlotter.this.helper.getUpdateTime(),null);
			this.addActionListener(this);
			System.out.println("New synchronizer! " + DataPlotter.this.helper.getUpdateTime());
			this.restart();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			System.out.println("Synchronizing Data!");
			DataPlotter.this.fetchData();
		}
		
	}
	
}
