/*
 * Holds the details for a callout request and writes itself into a Message. The fields are
 * serialized to JSON with Jackson, then written as the message type, a length prefix and the JSON
 * bytes.
 */
package com.selretro.workforce.entities.xml;

import com.selretro.workforce.messaging.Message;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CalloutCreate
{
	public static final String MSG_NAME = "CREATE_CALLOUT";

	public Integer companyNo;

	/**
	 * The contact fields default to empty strings, so unset values serialize as "" rather than
	 * null.
	 */
	public String contactName = "";

	public String contactPhone = "";

	public String contactEmail = "";

	public String accountNo;

	public String houseNo;

	public String postCode;

	public String description;

	public String summary;

	public String engineerCode;

	public String loggedBy;

	public List<CalloutCreatePossibleAccount> possibleAccounts;

	public void populateMessage(Message m) throws Exception
	{
		ByteArrayOutputStream ds = null;
		try
		{
			ds = new ByteArrayOutputStream();
			ObjectMapper om = new ObjectMapper();
			om.writeValue(ds, this);
			byte[] buf = ds.toByteArray();
			m.setType(MSG_NAME);
			// The byte count goes first so that a reader knows how many JSON bytes follow.
			m.writeInt(buf.length);
			m.writeBytes(buf);
		}
		finally
		{
			try
			{
				ds.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
