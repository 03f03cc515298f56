/*
 * Checked exception the message store throws for marshalling, unmarshalling, file and database
 * failures, optionally wrapping the cause.
 */
package com.selretro.workforce.messaging;

public class MessagingException extends Exception
{	
	private static final long serialVersionUID = 1L;
	
	public MessagingException(String msg)
	{
		super(msg);
	}

	public MessagingException(String msg, Throwable t)
	{
		super(msg, t);
	}
	
	public MessagingException(Throwable t)
	{
		super(t);
	}
}
