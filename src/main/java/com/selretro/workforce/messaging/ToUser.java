/*
 * Maps the single SERVER constant to the string server; a null argument throws
 * NullPointerException.
 */
package com.selretro.workforce.messaging;

public enum ToUser
{
	SERVER;
	
	public static String getValue(ToUser destination)
	{
		switch(destination)
		{
		case SERVER:
			return "server";
		default:
			throw new IllegalArgumentException();
		}
	}
}
