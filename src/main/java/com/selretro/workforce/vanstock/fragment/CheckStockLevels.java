/*
 * Carries a stock-level query or reply as JSON. loadJSON parses bytes into an instance with one
 * shared Jackson mapper, and populateMessage writes this object into a Message as the
 * CHECK_STOCK_LEVELS type followed by a length-prefixed JSON body.
 */
package com.selretro.workforce.vanstock.fragment;

import com.selretro.workforce.messaging.Message;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CheckStockLevels {

	/**
	 * Intent extra key under which the reply's JSON bytes travel in the stock-level broadcast.
	 */
	public static final String EXTRA = "com.selretro.workforce2.vanstock.fragment.CheckStockLevels";
	public static final String MSG_NAME = "CHECK_STOCK_LEVELS";
	public int company;
	public String productCode;
	public int qty;

	public List<Engineer> engineerList;

	static private ObjectMapper mMapper = new ObjectMapper();

	public static CheckStockLevels loadJSON( byte[] ba ) throws Exception {
		InputStream is = null;
		try
		{
			is = new ByteArrayInputStream( ba );
			return mMapper.readValue( is, CheckStockLevels.class );
		}
		finally
		{
			try {
				if (is != null) is.close();
			} catch (Exception ignore) {}
		}
	}

	public void populateMessage( Message message ) throws Exception {
		
		ByteArrayOutputStream baos = null;

		try
		{
		    baos = new ByteArrayOutputStream();
		    mMapper.writeValue( baos, this );
		    byte[] data = baos.toByteArray();
		    message.setType( MSG_NAME );
		    // The int length goes before the bytes so a reader knows where the JSON body ends; a
		    // 120-byte body is written as 120 and then the 120 bytes.
		    message.writeInt( data.length );
		    message.writeBytes( data );
		}
		finally
		{
			try
			{
				baos.close();
			}
			catch( IOException xx )
			{
				// deliberately ignored.
			}
		}
	}
}
