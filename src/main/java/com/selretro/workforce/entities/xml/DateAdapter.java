/*
 * Simple XML date transform that accepts two text layouts on read and always writes the first one.
 */
package com.selretro.workforce.entities.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.transform.Transform;

public class DateAdapter implements Transform<Date>
{
	private final String PATTERN1 = "ddMMyyyy HH:mm:ss.SSS";
	private final String PATTERN2 = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * A single formatter whose pattern is switched on every call, so one instance should not be
	 * shared across threads.
	 */
	private SimpleDateFormat mDdf = new SimpleDateFormat();

	@Override
	public Date read(String value) throws Exception
	{
		// A value containing a space is parsed as day-month-year with milliseconds. Any other
		// value is parsed as the T-separated pattern.
		if (value.indexOf(" ") != -1)
		{
			mDdf.applyPattern(PATTERN1);
		}
		else
		{
			mDdf.applyPattern(PATTERN2);
		}

		return mDdf.parse(value);
	}

	@Override
	public String write(Date value) throws Exception
	{
		mDdf.applyPattern(PATTERN1);
		return mDdf.format(value);
	}
}
