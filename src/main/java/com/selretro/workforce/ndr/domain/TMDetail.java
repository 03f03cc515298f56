/*
 * Maps one priced line of an evaluation to the tm_detail table: a coded item with a description, a
 * quantity, a unit price and an optional time per unit. It computes the line's selling price,
 * money total and time total, scaling money to two places with half-up rounding. Items typed
 * SPECIAL have their price divided by a markup that the caller passes in. The type is stored as a
 * PartType name through setItemType.
 */
package com.selretro.workforce.ndr.domain;

import com.selretro.workforce.entities.DatabaseHelper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;

@JsonIgnoreProperties({"id", "evaluation", "sellingPrice", "totalPrice", "hours", "minutes", "special"})
@DatabaseTable(tableName = "tm_detail")
public class TMDetail extends BaseEntity<TMDetail> {

    private static final String CODE = "code";
    private static final String ITEM_TYPE = "item_type";
    private static final String EVALUATION_ID = "evaluation_id";
    private static final String DESCRIPTION = "description";
    private static final String QTY = "qty";
    private static final String PRICE = "price";
    private static final String DECIMAL_TIME = "decimal_time";
    public static final String ID = "_id";
    private static final String VANSTOCK_CODE = "vanstock_code";

    public enum PartType {
        SOR,
        LABOUR_ONLY,
        SPECIAL;

    }

    // True when at least one row of the given evaluation has this code; it loads every matching
    // row only to test the count.
    public static boolean foundOnEval(DatabaseHelper dbHelper, Integer evaluationId, String code) {
        try {
            return dbHelper.getCachedDao(TMDetail.class).queryBuilder().where().eq(EVALUATION_ID, evaluationId).and().eq(CODE, code).query().size() > 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static TMDetail findForId(DatabaseHelper dbHelper, Integer id) {
        try {
            return (TMDetail) dbHelper.getCachedDao(TMDetail.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Integer getId() {
        return id;
    }

    @DatabaseField(generatedId = true, columnName = ID)
    public Integer id;

    @DatabaseField(canBeNull = false, columnName = CODE)
    public String code;

    @DatabaseField(canBeNull = false, columnName = ITEM_TYPE)
    private String itemType;

    @DatabaseField(canBeNull = false, columnName = DESCRIPTION)
    public String description;

    @DatabaseField(canBeNull = false, columnName = PRICE, dataType = DataType.BIG_DECIMAL)
    public BigDecimal price;

    @DatabaseField(canBeNull = false, columnName = QTY, dataType = DataType.BIG_DECIMAL)
    public BigDecimal qty;

    @DatabaseField(canBeNull = true, columnName = DECIMAL_TIME, dataType = DataType.BIG_DECIMAL)
    private BigDecimal decimalTime;


    @DatabaseField(canBeNull = true, columnName = VANSTOCK_CODE)
    public String vanstockCode;


    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true,
            columnDefinition = "integer references evaluation(_id) on delete cascade",
            columnName = EVALUATION_ID)
    public Evaluation evaluation;

    private static DecimalFormat mDf = new DecimalFormat("###0.00");


    public String getItemType() {
        return itemType;
    }

    // Stores the enum's name, for example "SPECIAL", which isSpecial compares against. A null
    // argument throws.
    public void setItemType(PartType itemType) {
        this.itemType = itemType.name();
    }

    public BigDecimal getSellingPrice(BigDecimal settingsMaxTmMarkUp) {
        BigDecimal sellingPrice;
        if (isSpecial()) {
            // Special prices are divided back by the markup, for example 120.00 / 1.20 = 100.00. A
            // zero markup throws ArithmeticException.
            sellingPrice = price.divide(settingsMaxTmMarkUp, 2, BigDecimal.ROUND_HALF_UP);
        } else {
            sellingPrice = price;
        }
        return sellingPrice;
    }

    public BigDecimal getTotalPrice(BigDecimal settingsMaxTmMarkUp) {
        BigDecimal sellingPrice = this.getSellingPrice(settingsMaxTmMarkUp);
        // Only the product is rounded. For example, 33.33 × 3 = 99.99, and a non-special price of
        // 9.995 with qty 1 gives 10.00.
        return sellingPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getTotalTime() {
        if (decimalTime == null) {
            return BigDecimal.ZERO;
        }
        // A null qty is replaced with zero on the object itself, so the result is 0.00 and the
        // field stays zero afterwards. With decimalTime 1.25 and qty 2 the result is 2.50.
        if (qty == null) {
            qty = BigDecimal.ZERO;
        }
        return decimalTime.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getDecimalTime() {
        // Callers never get null here, although the stored field can still be null.
        return decimalTime == null ? BigDecimal.ZERO : decimalTime;
    }

    public void setDecimalTime(BigDecimal decimalTime) {
        this.decimalTime = decimalTime;
    }

    public boolean isSpecial() {
        // The column requires itemType, but an object that was never given a type throws
        // NullPointerException here.
        return itemType.equals(PartType.SPECIAL.name());
    }



}
