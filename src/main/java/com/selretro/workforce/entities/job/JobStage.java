package com.selretro.workforce.entities.job;

/**
 * The integer codes below are separate from ordinal order. URGENT is declared before OVERDUE but
 * has the lower code, 40 against 50.
 */
public enum JobStage 
{
	OUTSTANDING,
	WIP,
	FOLLOWON,
	COMPLETED,
	RECALLED,
	URGENT,
	OVERDUE;
	
	
	/**
	 * Returns the integer code for the given jobStage for use in external communication or persistent storage.
	 * 
	 * @param jobStage the jobStage to get the code for
	 * @return the integer code for the jobStage
	 */
	public static Integer getValue(JobStage jobStage)
	{
		switch (jobStage)
		{
			case OUTSTANDING:
				return 0;
			case WIP:
				return 10;
			case FOLLOWON:
				return 20;
			case COMPLETED:
				return 30;
			case RECALLED:
				return 35;
			case OVERDUE:
				return 50;
			case URGENT:
				return 40;
			default:
				throw new IllegalArgumentException();
		}
	}
	
		
	/**
	 * Returns the JobStage associated with the specified integer code as used in external communication and persistent storage
	 * @param jobStageCode the integer code of the jobStage
	 * @return the matching JobStage
	 */
	public static JobStage getValue(Integer jobStageCode)
	{
		switch  (jobStageCode)
		{
			case 0:
				return OUTSTANDING;
			case 10:
				return WIP;
			case 20:
				return FOLLOWON;
			case 30:
				return COMPLETED;
			case 35:
				return RECALLED;
			case 50:
				return OVERDUE;
			case 40:
				return URGENT;
			default:
				throw new IllegalArgumentException();
		}
	}
}
