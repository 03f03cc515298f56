/*
 * Simple XML date transform that reads and writes the T-separated pattern, with no milliseconds or
 * zone, in the default time zone. The pattern is reapplied on each call.
 */
package com.selretro.workforce.entities.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.transform.Transform;

public class JIBXDateAdapter implements Transform<Date>
{
	private final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	private SimpleDateFormat mDdf = new SimpleDateFormat();

	@Override
	public Date read(String value) throws Exception
	{
		mDdf.applyPattern(PATTERN);

		return mDdf.parse(value);
	}

	@Override
	public String write(Date value) throws Exception
	{
		mDdf.applyPattern(PATTERN);
		return mDdf.format(value);
	}

}
