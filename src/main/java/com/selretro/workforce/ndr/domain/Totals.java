/*
 * Holds two BigDecimal totals, for materials and for time, that start at zero so callers can add
 * to them without a null check; the setters replace each value as given.
 */
package com.selretro.workforce.ndr.domain;

import java.math.BigDecimal;

public class Totals {

    private BigDecimal totalMats = BigDecimal.ZERO;
    private BigDecimal totalTime = BigDecimal.ZERO;

    public Totals() {
        super();
    }


    public BigDecimal getTotalMats() {
        return totalMats;
    }

    public void setTotalMats(BigDecimal totalMats) {
        this.totalMats = totalMats;
    }

    public BigDecimal getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(BigDecimal totalTime) {
        this.totalTime = totalTime;
    }

}
