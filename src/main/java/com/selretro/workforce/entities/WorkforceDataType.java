/*
 * Maps the three workforce data kinds to the integer codes 1, 2 and 3 and back again; any other
 * value throws IllegalArgumentException.
 */
package com.selretro.workforce.entities;

public enum WorkforceDataType {
	JOB, PROJECT, REQ;
	
	public static int getValue(WorkforceDataType type) {
		switch (type) {
		case JOB: return 1;
		case PROJECT: return 2;
		case REQ: return 3;
		default:
			throw new IllegalArgumentException("Unknown data type " + type);
		}
	}
	
	public static WorkforceDataType getDataType(Integer val) {
		// Switching on an Integer unboxes it, so a null argument throws NullPointerException
		// before any case is checked.
		switch (val) {
		case 1: return JOB;
		case 2: return PROJECT;
		case 3: return REQ;
		default:
			throw new IllegalArgumentException("Unknown data type " + val);
		}
	}
}
