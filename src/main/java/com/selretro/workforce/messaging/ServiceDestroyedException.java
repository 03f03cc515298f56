/*
 * Checked exception offering message, cause, message-and-cause and no-argument constructors, each
 * passing straight to Exception.
 */
package com.selretro.workforce.messaging;

public class ServiceDestroyedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceDestroyedException(String msg)
	{
		super(msg);
	}

	public ServiceDestroyedException(String msg, Throwable t)
	{
		super(msg, t);
	}
	
	public ServiceDestroyedException(Throwable t)
	{
		super(t);
	}

	public ServiceDestroyedException()
	{
		super();
	}
}
