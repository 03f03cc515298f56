/*
 * Defines the common view of the warning codes that ConditionCode and HealthCode implement, plus
 * the enums that translate their stored codes.
 */
package com.selretro.workforce.entities.plant.staticcodes;

public interface IWarningCode {
	String getDescription();

	boolean isFormMandatory();

	String getFormTemplate();

	public enum CodeType {
		HEALTH, CONDITION;
		/**
		 * 1 and 2 are the only accepted numbers, and anything else throws
		 * IllegalArgumentException; the reverse mapping sends every non-HEALTH value to 2.
		 */
		public static CodeType getValue(final int code) {
			switch (code) {
			case 1:
				return CodeType.HEALTH;
			case 2:
				return CodeType.CONDITION;
			default:
				throw new IllegalArgumentException();
			}
		}

		public static Integer getValue(final CodeType status) {
			switch (status) {
			case HEALTH:
				return 1;
			default:
				return 2;
			}
		}
	}

	public enum FormRequired {
		OPTIONAL, MANDATORY, NOT_REQUIRED;

		public static FormRequired getValue(final String value) {
			// Unlike the number mapping, this one never throws: only the first letter counts, and
			// anything not starting with O or M, including null or an empty string, becomes
			// NOT_REQUIRED.
			switch ((value + " ").charAt(0)) {
			case 'O':
				return FormRequired.OPTIONAL;
			case 'M':
				return FormRequired.MANDATORY;
			default:
				return FormRequired.NOT_REQUIRED;
			}
		}

		public static String getValue(final FormRequired status) {
			switch (status) {
			case MANDATORY:
				return "M";
			case NOT_REQUIRED:
				return "N";
			default:
				return "O";
			}
		}
	}
}
