/*
 * Maps each default supplier constant to its text value; HEAD_OFFICE is the only constant.
 */
package com.selretro.workforce.entities.req;

public enum DefaultSupplier {
    HEAD_OFFICE;

    public static String getValue(DefaultSupplier defaultSupplier) {
        String value;
        switch (defaultSupplier) {
        case HEAD_OFFICE:
            value = "HEAD OFFICE";
            break;
        // Unreachable with the one constant; a constant added without its own case would throw
        // here.
        default:
            throw new IllegalArgumentException("Unknown code");
        }
        return value;
    }
}
