/*
 * Lists requisition statuses and converts each to and from the numeric code used outside the enum.
 * The codes are spaced unevenly, from 0 up to 130, and any unrecognised value maps to UNKNOWN,
 * which encodes as 999.
 */
package com.selretro.workforce.entities.req;

public enum ReqStatus {
        CREATED,
        SUBMITTED,
        RECEIVED,
        AWAITING_APPROVAL,
        WITH_PURCHASER,
        ORDERED,
        AVAILABLE,
        PART_DELIVERED,
        DELIVERY_CONFIRMED,
        CANCELLED,
        UNKNOWN;

        /**
         * UNKNOWN has no case of its own and falls to the default, 999; passing null throws
         * NullPointerException when the switch runs.
         */
        public static Integer getValue(ReqStatus statusId) {
                switch (statusId) {
                        case CREATED:
                                return 0;
                        case SUBMITTED:
                                return 10;
                        case RECEIVED:
                                return 20;
                        case AWAITING_APPROVAL:
                                return 30;
                        case WITH_PURCHASER:
                                return 50;
                        case ORDERED:
                                return 60;
                        case AVAILABLE:
                                return 90;
                        case PART_DELIVERED:
                                return 95;
                        case DELIVERY_CONFIRMED:
                                return 100;
                        case CANCELLED:
                                return 130;
                        default:
                                return 999;
                }
        }

        /**
         * Any code not listed, such as 40 or 999, gives UNKNOWN, so UNKNOWN survives a round trip
         * through both methods; a null Integer fails when it is unboxed.
         */
        public static ReqStatus getValue(Integer value) {
                switch (value) {
                        case 0:
                                return CREATED;
                        case 10:
                                return SUBMITTED;
                        case 20:
                                return RECEIVED;
                        case 30:
                                return AWAITING_APPROVAL;
                        case 50:
                                return WITH_PURCHASER;
                        case 60:
                                return ORDERED;
                        case 90:
                                return AVAILABLE;
                        case 95:
                                return PART_DELIVERED;
                        case 100:
                                return DELIVERY_CONFIRMED;
                        case 130:
                                return CANCELLED;
                        default:
                                return UNKNOWN;
                }
        }
}
