/*
 * Swing timer that, on each tick, adds one random whole value from 1 to 10 to every series in the
 * given collection and prints it. Each value is stamped at the second 900000 ms (fifteen minutes)
 * before the tick.
 */
package chdr.charting.realtime;

import chdr.charting.utilities.ChartHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Date;
import java.util.Random;

import javax.swing.Timer;

import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;

class DataFetcher extends Timer implements ActionListener {

	private static final long serialVersionUID = 1L;
	private Collection<TimeSeries> ts;
	private Random generator = new Random();
	
	DataFetcher(Collection<TimeSeries> ts,ChartHelper helper){
		// Ticks every helper.getPlotTime() ms. The listener is added in the body because the call
		// to super cannot refer to this.
		super(helper.getPlotTime(), null);
		this.ts = ts;
		this.addActionListener(this);
	}
	
	public void actionPerformed(ActionEvent event){
		for(TimeSeries series : ts){
			double value = generator.nextInt(10) + 1;
			System.out.println(value);
			series.add(new Second(new Date(System.currentTimeMillis() - 900000)),value);
		}
	}

}
