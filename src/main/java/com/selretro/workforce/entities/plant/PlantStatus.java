package com.selretro.workforce.entities.plant;

public enum PlantStatus {

	CLEAR,
	NEW,
	EDIT,
	REMOVED,
	SENT,
	REMOVED_SENT;
	
	
	/**
	 * Throws NullPointerException on null and IllegalArgumentException on any unknown code. "RS"
	 * maps back to REMOVED_SENT, so every value round-trips through getValue and back.
	 */
	public static PlantStatus getValueOf(String codeStatus){
		if (codeStatus.equals("")) return CLEAR;
		if (codeStatus.equals("N")) return NEW;
		if (codeStatus.equals("E")) return EDIT;
		if (codeStatus.equals("R")) return REMOVED;
		if (codeStatus.equals("S")) return SENT;
		if (codeStatus.equals("RS")) return REMOVED_SENT;
		
		throw new IllegalArgumentException();
	}
	
	public static String getValue(PlantStatus status){
		switch (status) {
		case CLEAR: return "";
		case NEW: return "N";
		case EDIT: return "E";
		case REMOVED: return "R";
		case SENT: return "S";
		case REMOVED_SENT: return "RS";
		default: throw new IllegalArgumentException();
		}
	}

}
