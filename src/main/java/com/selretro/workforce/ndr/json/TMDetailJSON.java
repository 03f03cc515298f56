/*
 * Converts one time-and-materials line into JSON, pricing it with the given margin and expressing
 * its decimal hours as whole minutes.
 */
package com.selretro.workforce.ndr.json;

import com.selretro.workforce.ndr.domain.TMDetail;

import java.math.BigDecimal;

public class TMDetailJSON {

    public String code;

    public String description;

    public String itemType;

    public BigDecimal price;

    public BigDecimal qty;

    public BigDecimal decimalTime;

    public Integer timeInMinutes = 0;

    public String  vanstockCode;

    public TMDetailJSON(TMDetail tmDetail, BigDecimal marginPercentage) {

        this.code = tmDetail.code;
        this.description = tmDetail.description;
        this.itemType = tmDetail.getItemType();
        // The selling price is computed by TMDetail from the margin percentage passed down through
        // DefectJSON.
        this.price = tmDetail.getSellingPrice(marginPercentage);
        this.qty = tmDetail.qty;
        this.decimalTime = tmDetail.getDecimalTime();
        this.timeInMinutes = convertToMins(this.decimalTime);
        this.vanstockCode = tmDetail.vanstockCode;
    }

    /**
     * Whole hours times 60, plus the floored remainder of the minutes. For example, 1.75 gives 60
     * + floor(105 % 60) = 105. The absolute value is taken, so -1.5 gives 90, and a null
     * decimalTime throws NullPointerException.
     */
    private int convertToMins(BigDecimal decimalTime) {

        return ((int) Math.floor(Math.abs(decimalTime.doubleValue())) * 60)
                + (int) Math.floor(Math.abs(decimalTime.doubleValue()) * 60 % 60);
    }
}
