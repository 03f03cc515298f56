/*
 * Defines the status broadcast action, the numeric codes carried in its "code" extra, and an
 * accessor view of one status.
 */
package com.selretro.workforce.messaging;

import java.util.Date;

public interface MessageConnectionStatus {

	String STATUS_CHANGE = "Status Changed";
	
	int STARTING = 1;
	int CONNECTING = 1;
	int CONNECTED = 2;	
	int NOCONNECTION = 3;
	
	int ERROR = 100;
	int SERVER_ERROR = 101;
	int AUTHORIZATION_FAILED = 102;	
	
	int getCode();
	
	String getInfo();
	
	Throwable getCause();
	
	Date getDateTime();
}
