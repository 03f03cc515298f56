/*
 * Simple XML transform that turns byte arrays into Base64 text and back, using the project's
 * Base64 helper.
 */
package com.selretro.workforce.entities.xml;

import com.selretro.workforce.Base64;

import org.simpleframework.xml.transform.Transform;

public class BtyeArrayAdapter implements Transform<byte[]>
{
	@Override
	public byte[] read(String value) throws Exception
	{
		return Base64.decode(value);
	}

	@Override
	public String write(byte[] value) throws Exception
	{
		return Base64.encode(value);
	}
}
