/*
 * Single shared Observable that feeds real-time points to every ChartHelper registered with it. A
 * daemon java.util.Timer runs PlotTimer every plotTime ms. Each run fetches from the URL once
 * every type's buffer is drained, then sends each type's earliest point as a [DATA, PlotPoint]
 * list. Title changes go out as [TITLE_CHANGE, title] and are kept in currentChartTitles for
 * helpers that join later. startService creates the instance from the first helper's settings and
 * starts the timer when the observer count reaches one; stopService stops it when the count
 * reaches zero.
 */
package chdr.charting.realtime;

import chdr.charting.utilities.ChartHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jfree.data.general.SeriesException;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;

public class DataPlottingService extends Observable {
	
	/**
	 * The first element of each notification list tells observers whether the second is a
	 * PlotPoint or a title String.
	 */
	public static enum NotificationType {DATA,TITLE_CHANGE};
	/**
	 * The one instance, created and handed out by startService under the class lock.
	 */
	private static DataPlottingService plotter;
	private Timer timer;
	private int resynchThreshold;
	private String oracleTimeDelimeter;
	private int oracleTimeMargin;
	private String terminateString;
	private String terminateTitle;
	private String databaseErrorString;
	private String databaseErrorTitle;
	private int minFetch;
	private Pattern dataPattern;
	private URL realTimeData;
	/**
	 * Helper the instance was created with. It supplies every setting even after that helper
	 * leaves.
	 */
	private ChartHelper initialHelper;
    /**
     * Task currently scheduled on timer; stop cancels it and restart replaces it.
     */
    private PlotTimer plotTimer;
    
    /**
     * One value for one type at one period, as sent in DATA notifications.
     */
    public static class PlotPoint {
    	
    	private String type;
    	private RegularTimePeriod rtp;
    	private double value;
    	
    	PlotPoint(String type,RegularTimePeriod rtp,double value){
    		this.type = type;
    		this.rtp = rtp;
    		this.value = value;
    	}

		public String getType() {
			return type;
		}

		public RegularTimePeriod getRtp() {
			return rtp;
		}

		public double getValue() {
			return value;
		}
    	
    }
    
    /**
     * Null before the first fetch after each start. parseData reads null as "align only".
     */
    private Long lastFetch = null;
	
	private URLConnection connection;
	/**
	 * Set on the timer thread by a terminate or database error response. Once set, restart
	 * schedules nothing and fetchData stops retrying.
	 */
	private volatile boolean terminated = false;
	private Date lastResynch;
	private RegularTimePeriod lastTime;
	/**
	 * True until the first alignment with the server minute completes; getStartingTitle reads it.
	 */
	private boolean synchronizingWithOracle = true;
	/**
	 * Last title sent to observers, given to each helper as it joins.
	 */
	private static String currentChartTitles;
	/**
	 * Concurrent, as stopService clears it on the applet's thread while the timer thread may be
	 * plotting from it.
	 */
	private Map<String,SortedMap<RegularTimePeriod,Double>> chartData = new ConcurrentHashMap<String,SortedMap<RegularTimePeriod,Double>>();
	
	
	private static final long serialVersionUID = -6348704467294530990L;

	/**
	 * Settings come only from the helper passed on the first call. Observable.addObserver ignores
	 * a helper already added, so registering twice neither raises the count nor starts a second
	 * timer.
	 */
	public static synchronized DataPlottingService startService(ChartHelper helper){
		if(plotter == null){
			currentChartTitles = helper.getOriginalChartTitle();
			String dataUrl = helper.getParameter("real_time_data_url");
			String dataRegex = helper.getParameter("real_time_data_regex");
			plotter = new DataPlottingService(helper,dataUrl,dataRegex);
		}
		plotter.addObserver(helper);
		if(plotter.countObservers() == 1){
			plotter.startTimer();
		}
		// A joining helper shows the title the other charts already have.
		helper.setChartTitle(currentChartTitles);
		return plotter;
	}
	
	private void startTimer(){
		// A fetch under way at the last stop may have set these again after stopService reset them.
		this.chartData.clear();
		this.lastFetch = null;
		// Daemon thread, so it does not keep the JVM alive. A cancelled Timer cannot schedule
		// again, so each start builds a new one.
		this.timer = new Timer("RealTimeCharter",true);
		this.plotTimer = new PlotTimer();
		// First run at once, then every getPlotTime() ms after each run ends.
		this.timer.schedule(this.plotTimer, 0,this.initialHelper.getPlotTime());
	}
	
	/**
	 * When the last observer leaves, plotting stops, the Timer thread ends and the buffer is
	 * dropped. lastFetch resets so the next start aligns with the server minute again.
	 */
	public void stopService(ChartHelper helper){
		plotter.deleteObserver(helper);
		if(plotter.countObservers() == 0){
			plotter.stop();
			// Ends the Timer thread once any running task returns.
			this.timer.cancel();
			chartData.clear();
			this.lastFetch = null;
		}
	}
	
	/**
	 * Reads all settings from the helper's parameters, and a malformed URL becomes an
	 * IllegalArgumentException. Nothing is scheduled until startTimer.
	 */
	private DataPlottingService(ChartHelper helper,String dataUrl,String dataRegex){
		this.initialHelper = helper;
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
	 * Each tick sends the earliest buffered point of every type. Emptied types are removed only
	 * after the loop.
	 */
	private void plotData(){
		this.checkTitle();
		this.fetchData();
		List<String> emptyPlots = new ArrayList<String>();
		// The ConcurrentHashMap iterator tolerates the concurrent clear in stopService instead of
		// failing.
		Iterator<String> typeIterator = this.chartData.keySet().iterator();
		while(typeIterator.hasNext()){
			String type = typeIterator.next();
			SortedMap<RegularTimePeriod,Double> plotData = chartData.get(type);
			// Gone when stopService dropped the buffers during this loop.
			if(plotData == null){
				continue;
			}
			RegularTimePeriod timePeriod = plotData.firstKey();
			double timePeriodValue = plotData.get(timePeriod);
			plotData.remove(timePeriod);
			// Worked example: type A has 3 points and B has 1. B is sent and dropped on the first
			// tick, A alone is sent on the next two, and then a refetch follows.
			if(plotData.isEmpty()){
				emptyPlots.add(type);
			}
			List<Object> data = new ArrayList<Object>();
			data.add(NotificationType.DATA);
			PlotPoint p = new PlotPoint(type,timePeriod,timePeriodValue);
			data.add(p);
			// Needed before every notification, because notifyObservers clears the changed flag.
			this.setChanged();
			try{
				this.notifyObservers(Collections.unmodifiableList(data));
			}
			catch(SeriesException se){
				se.printStackTrace();
				this.chartData.clear();
				this.fetchData();
				return;
			}
			catch(RuntimeException e){
				e.printStackTrace();
			}
		}
		for(String type : emptyPlots){
			this.chartData.remove(type);
		}
	}
	
	private void fetchData(){
		// Returns at once while any buffer holds points, so fetching happens only after every type
		// is drained.
		if(!this.chartData.isEmpty()){
			return;
		}
		// Cancels the scheduled task so no runs are queued while this one blocks; the current run
		// carries on.
		this.stop();
		boolean waitToFetch = true;
		// The first pass has waitToFetch true and falls to the check below. With a previous fetch
		// less than minFetch ago it sleeps a full minFetch, for example 5000 ms rather than the
		// 3000 left after 2000.
		while(true){
			if(!waitToFetch){
				InputStream stream = null;
				try {
					this.connection = this.realTimeData.openConnection();
					stream = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
					String line = null;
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
				// Set only after parsing, so the first response after a start still sees null and
				// is used for alignment only.
				this.lastFetch = System.currentTimeMillis();
				if(chartData.isEmpty() && !this.terminated && this.countObservers() > 0){
					// Repeats until a response yields points, e.g. after the first fetch, which
					// only aligns with the server minute, unless plotting was terminated or
					// stopped meanwhile. Each repeat again waits minFetch.
					waitToFetch = true;
					continue;
				}
				else{
					// The new task's first run follows as soon as the current run returns.
					this.restart();
				}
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
	 * delimiter (used as a regex), then a seconds value. Data sections are split by the type
	 * delimiter parameter and hold a type, then pairs of epoch seconds and value, comma separated.
	 * For example, "cpu,60,4.5,61,5.0" gives cpu points at seconds 60 and 61.
	 */
	private void parseData(String chartingData){
		RegularTimePeriod rtp = null;
		String current = null;
		String type = null;
		SortedMap<RegularTimePeriod,Double> plotData = null;
		if(chartingData.trim().equals(this.terminateString) || chartingData.trim().equals(this.databaseErrorString)){
			this.stop();
			if(chartingData.trim().equals(this.terminateString)){
				this.setAllChartTitles(this.terminateTitle);
			}
			else{
				this.setAllChartTitles(this.databaseErrorTitle);
			}
			this.terminated = true;
			return;
		}
		String[] cData = chartingData.split(this.oracleTimeDelimeter);
		chartingData = cData[0];
		float oracleSeconds = Float.parseFloat(cData[1]);
		// Points in the first response after a start are discarded.
		if(this.lastFetch == null){
			this.synchronizeWithOracle(oracleSeconds);
			return;
		}
		String[] typeData = chartingData.split(this.initialHelper.getParameter("real_time_data_type_delimeter").trim());
		for(int t=0;t<typeData.length;t++){
			String[] data = typeData[t].split(",");
			// A section with no points adds no buffer, as plotData takes the first point of each.
			if(data.length == 1){
				continue;
			}
			type = data[0].trim();
			plotData = this.chartData.get(type);
			if(plotData == null){
				plotData = new TreeMap<RegularTimePeriod,Double>();
				this.chartData.put(type, plotData);
			}
			// A type followed by pairs always gives an odd count, for example 5 tokens for two
			// points.
			if(data.length % 2 == 0){
				throw new IllegalArgumentException("Shamu is not reporting the real time data properly! (you might need to clear your cache)");
			}
			for(int i=1;i<data.length;i++){
				current = data[i].trim();	
				if(i % 2 != 0){
					rtp = new Second(new Date(Long.parseLong(current)*1000));
				}
				else{
					// A later value for the same Second overwrites the earlier one.
					plotData.put(rtp, Double.parseDouble(current));
				}
			}
		}		
		// plotData is the buffer of the last type parsed with points, so the gap is measured on
		// that type only, from the previous fetch's last point. With no points there is no gap.
		if(plotData == null){
			return;
		}
		// Worked example: the previous last point 10:00:59 ends at 10:00:59.999 and the new first
		// starts at 10:01:30.000. That is 30001 ms, so 30 s, which a threshold of 30 marks as a
		// gap.
		RegularTimePeriod last = plotData.lastKey();
		RegularTimePeriod first = plotData.firstKey();
		this.checkForResynch(first,this.lastTime);
		this.lastTime = last;
	}

	
	private void synchronizeWithOracle(float oracleSeconds){
		// Wait for the start of the next database minute when past the margin
		float waitTime = 60 - oracleSeconds;
		// Worked example: seconds 42.3 with margin 30 gives waitTime 17.7. The cast rounds 18.2
		// down to 18, so the Timer thread sleeps 18000 ms while charts show the synchronizing
		// title.
		if(oracleSeconds > this.oracleTimeMargin){
			int wait = (int)(waitTime + 0.5f)*1000;
			this.setAllChartTitles(this.initialHelper.getParameter("synchronizing_title"));
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Cleared only after any wait, so helpers joining meanwhile get the initializing title.
		this.synchronizingWithOracle = false;
		this.setAllChartTitles(this.initialHelper.getOriginalChartTitle());
	}
	
	/**
	 * Appends the gap start in the default time zone to the original title, with minutes and
	 * seconds padded and the 24-hour value unpadded: 7 h 5 min 9 s gives 7:05:09.
	 */
	private void resynchOccured(Date current) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(current);
		String title = this.initialHelper.getOriginalChartTitle();
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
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
		this.setAllChartTitles(title + " (Last resynch (HH24:MI:SS): " + cal.get(Calendar.HOUR_OF_DAY) + ":" + minuteString + ":" + secondsString + ")");
		this.lastResynch = cal.getTime();
	}
	
	/**
	 * The division happens on longs before widening, so delta is whole seconds. With no earlier
	 * point, the first point is compared with itself, and -999 ms becomes 0.
	 */
	private void checkForResynch(RegularTimePeriod now,RegularTimePeriod old){
		if(old == null){
			old = now;
		}
		Date past = old.getEnd();
		Date current = now.getStart();
		float delta = (current.getTime() - past.getTime())/1000;
		if(delta >= this.resynchThreshold){
			this.resynchOccured(current);
		}
	}
	
	private void setAllChartTitles(String title){
		// Uses the same lock as the static synchronized startService, so a joining helper never
		// reads currentChartTitles in the middle of a change.
		synchronized(DataPlottingService.class){
			List<Object> data = new ArrayList<Object>();
			data.add(NotificationType.TITLE_CHANGE);
			data.add(title);
			currentChartTitles = title;
			this.setChanged();
			this.notifyObservers(Collections.unmodifiableList(data));
		}
	}
	
	/**
	 * Restores the original title once more than getHistory() seconds have passed since the gap
	 * start. lastResynch stays set, so every later run sends the title again.
	 */
	private void checkTitle(){
		if(this.lastResynch != null){
			long synch = this.lastResynch.getTime();
			long now = System.currentTimeMillis();
			long deltaSeconds = (now - synch)/1000;
			if(deltaSeconds > this.initialHelper.getHistory()){
				this.setAllChartTitles(this.initialHelper.getOriginalChartTitle());
			}
		}
	}
	
	/**
	 * Cancels only the task; the Timer thread keeps running.
	 */
	private void stop(){
	    if(this.plotTimer != null){
	    	this.plotTimer.cancel();
	    }
	}
	
	/**
	 * A cancelled TimerTask cannot be scheduled again, so a new one is built, unless plotting was
	 * terminated or its last observer has left.
	 */
	private void restart(){
		this.stop();
		if(!terminated && this.countObservers() > 0){
			this.plotTimer = new PlotTimer();
			this.timer.schedule(this.plotTimer,0,this.initialHelper.getPlotTime());
		}
	}
	
	/**
	 * Helpers can show this title before any notification arrives.
	 */
	public String getStartingTitle(){
		if(this.synchronizingWithOracle){
			return this.initialHelper.getParameter("initializing_title");
		}
		else{
			return this.initialHelper.getOriginalChartTitle();
		}
	}

	/**
	 * Each run checks the title, fetches when all types are drained, and sends one point per type.
	 */
	private class PlotTimer extends TimerTask {

		PlotTimer(){
			
		}
		
		@Override
		public void run() {
			Long now = System.currentTimeMillis();
			if(lastRun == null){
				lastRun = now;
			}
			// One run at a time: a run still fetching when the service stopped ends before the
			// first run of the next start's Timer.
			synchronized(PlotTimer.class){
				plotData();
			}
		}
		
	}
	
	static Long lastRun;
	
}
