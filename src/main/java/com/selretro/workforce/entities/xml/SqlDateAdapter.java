/*
 * Simple XML transform between java.sql.Date and T-separated text. Reading parses the text and
 * wraps its milliseconds, so the time of day stays in the value.
 */
package com.selretro.workforce.entities.xml;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.simpleframework.xml.transform.Transform;

public class SqlDateAdapter implements Transform<Date>
{
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	@Override
	public Date read(String value) throws Exception
	{
		final java.util.Date d = df.parse(value);
		return new Date(d.getTime());
	}

	@Override
	public String write(Date value) throws Exception
	{
		return df.format(value);
	}
}
