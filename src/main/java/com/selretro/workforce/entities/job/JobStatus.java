package com.selretro.workforce.entities.job;

public enum JobStatus 
{
	RECEIVED,
	ACCEPTED,
	TRAVELLING,
	ON_SITE,
	DELAYED,
	OFF_SITE,
	COMPLETED,
	REFUSE_BEFORE,
	REFUSE_AFTER,
	RECALLED;
	
	
	/**
	 * Returns a String code which is used as the primary key for the JobStatus
	 * in the JobStatus table in persistent storage
	 * @param jobStatus
	 * @return
	 */
	public static String getValue(JobStatus jobStatus)
	{
		// Codes are zero-padded to three digits, for example RECEIVED is "070".
		switch  (jobStatus)
		{
			case RECEIVED:
				return "070";
			case ACCEPTED:
				return "080";
			case TRAVELLING:
				return "090";
			case ON_SITE:
				return "100";
			case DELAYED:
				return "105";
			case OFF_SITE:
				return "110";
			case COMPLETED:
				return "120";
			case REFUSE_BEFORE:
				return "910";
			case REFUSE_AFTER:
				return "920";
			case RECALLED:
				return "930";
			default:
				throw new IllegalArgumentException();
		}
	}
	
	
	/**
	 * Returns the JobStatus associated with the specified String code as used in external communication and persistent storage
	 * @param jobStatusCode
	 * @return
	 */
	public static JobStatus getValue(String jobStatusCode)
	{
		// Parsing drops the zero padding, so "070" becomes 70 and maps to RECEIVED. Non-numeric
		// text throws NumberFormatException.
		int jobStatusKey = Integer.parseInt(jobStatusCode);
		
		return getValue(jobStatusKey);
	}
	
	
	/**
	 * Returns the JobStatus associated with the specified Integer code as used in external communication and persistent storage
	 * @param jobStatusCode
	 * @return
	 */
	public static JobStatus getValue(Integer jobStatusCode)
	{
		// Accepts exactly the codes produced by getValue(JobStatus). Any other value throws
		// IllegalArgumentException.
		switch  (jobStatusCode)
		{
			case 70:
				return RECEIVED;
			case 80:
				return ACCEPTED;
			case 90:
				return TRAVELLING;
			case 100:
				return ON_SITE;
			case 105:
				return DELAYED;
			case 110:
				return OFF_SITE;
			case 120:
				return COMPLETED;
			case 910:
				return REFUSE_BEFORE;
			case 920:
				return REFUSE_AFTER;
			case 930:
				return RECALLED;
			default:
				throw new IllegalArgumentException();
		}
	}
}
