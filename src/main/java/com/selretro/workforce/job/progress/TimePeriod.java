/*
 * Supplies the fixed travel-time choices for the start-travel spinner: eight minute periods from 5
 * to 120, each shown by ArrayAdapter through toString, e.g. "15 - minutes".
 */
package com.selretro.workforce.job.progress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePeriod {

	/**
	 * Calendar field passed to Calendar.add with period; every entry built by getTimeList uses
	 * minutes.
	 */
	public int unit = Calendar.MINUTE;
	public int period;
	TimePeriod(int period) {
		this.period = period;
	}
	
	public static List<TimePeriod> getTimeList() {
		List<TimePeriod> timeList = new ArrayList<TimePeriod>();  
		timeList.add(new TimePeriod(5)); 
		timeList.add(new TimePeriod(10)); 
		timeList.add(new TimePeriod(15)); 
		timeList.add(new TimePeriod(30)); 
		timeList.add(new TimePeriod(45)); 
		timeList.add(new TimePeriod(60)); 
		timeList.add(new TimePeriod(90)); 
		timeList.add(new TimePeriod(120)); 
		return timeList;
	}
	
	@Override
	public String toString() {
		return period + " - minutes";
	}
}
