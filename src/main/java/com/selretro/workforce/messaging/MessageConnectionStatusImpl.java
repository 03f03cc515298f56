/*
 * Holds one connection status: the constructor sets code, text, time and cause, and the getters
 * only return them.
 */
package com.selretro.workforce.messaging;

import java.util.Date;

public class MessageConnectionStatusImpl implements MessageConnectionStatus {

	private int code;
	private String info; 
	private Date dateTime;	
	
	private Throwable cause;
	
	/**
	 * No argument is checked, so a null info, date or cause is stored and returned as given.
	 */
	public MessageConnectionStatusImpl(int code, String info, Date dateTime, Throwable cause) {
		this.code = code;
		this.info = info;
		this.dateTime = dateTime;
		this.cause = cause;
	}
	
	
	@Override
	public int getCode() {
		return code;
	}
	
	@Override
	public String getInfo() {
		return info;
	}
	
	@Override
	public Throwable getCause() {
		return cause;
	}
	
	@Override
	public Date getDateTime() {
		return dateTime;
	}
}
