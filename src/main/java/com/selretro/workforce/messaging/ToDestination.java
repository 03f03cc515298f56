/*
 * Names the destinations a message can be addressed to and maps each one to its string through
 * getValue.
 */
package com.selretro.workforce.messaging;

public enum ToDestination
{
	JOBS_CLIENT,
	JOBS_SERVICE,
	CODES_SERVICE,
	FORMS_SERVICE,
	REQS_SERVICE,
	TRACKING_SERVICE,
	PROJECT_SERVICE;
	
	/**
	 * Every constant has a case, so no constant reaches the default, and a null destination throws
	 * NullPointerException at the switch. Two constants map to their own names, the others to
	 * lower-case strings.
	 */
	public static String getValue(ToDestination destination)
	{
		switch(destination)
		{
		case JOBS_CLIENT:
			return "jobsclient";
		case JOBS_SERVICE:
			return "jobsserver";
		case CODES_SERVICE:
			return "CODES_SERVICE";
		case FORMS_SERVICE:
			return "formletdataservice"; 
		case REQS_SERVICE:
			return "ordersserver";
		case TRACKING_SERVICE:
			return "mappingserver";
		case PROJECT_SERVICE:
			return "PROJECT_SERVICE";
		default:
			throw new IllegalArgumentException();
		}
	}
}
