package com.selretro.workforce.entities.job.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(name = "sorTable", strict = false)
@DatabaseTable(tableName = "sched_of_rate")
public class SchedOfRate implements Serializable {

    // short code ID - shared by all sors associated with a given short code
    public static final String SHORT_CODE_ID = "short_code_id";
    private static final String ID = "_id";
    private static final String CODE = "code";
    private static final String DESC1 = "desc1";
    private static final String DESC2 = "desc2";
    private static final String DESC3 = "desc3";
    private static final String DESC4 = "desc4";
    private static final String DESC5 = "desc5";
    private static final String A_VALUE = "a_value";
    private static final String MARK_UP_VALUE = "mark_up_value";
    private static final String FIT_TIME = "fit_time";
    private static final String UNITM = "unitm";
    private static final String DISCONTINUED = "discontinued";
    private static final String VANSTOCK_CODE = "vanstock_code";

    private static final long serialVersionUID = 1L;

    // database ID
    @DatabaseField(columnName = ID, generatedId = true)
    public Integer id;
    // the XML "id" element is not the database id, so it is read into a separate unused field
    @Element(name = "id", required = false)
    public Integer ignore;

    @DatabaseField(columnName = SHORT_CODE_ID, canBeNull = false, foreign = true, uniqueIndexName = "idx_sched_of_rate_1")
    public ShortCode shortCode;
    @DatabaseField(columnName = CODE, canBeNull = false, uniqueIndexName = "idx_sched_of_rate_1")
    @Element(name = "sorCode")
    public String code;
    @DatabaseField(columnName = DESC1, canBeNull = false, defaultValue = "")
    @Element(name = "description1", required = false)
    public String desc1 = "";
    @DatabaseField(columnName = DESC2, canBeNull = false, defaultValue = "")
    @Element(name = "description2", required = false)
    public String desc2 = "";
    @DatabaseField(columnName = DESC3, canBeNull = false, defaultValue = "")
    @Element(name = "description3", required = false)
    public String desc3 = "";
    @DatabaseField(columnName = DESC4, canBeNull = false, defaultValue = "")
    @Element(name = "description4", required = false)
    public String desc4 = "";
    @DatabaseField(columnName = DESC5, canBeNull = false, defaultValue = "")
    @Element(name = "description5", required = false)
    public String desc5 = "";
    @DatabaseField(columnName = A_VALUE, canBeNull = false, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
    @Element(name = "sorValue", required = false)
    public BigDecimal aValue = new BigDecimal("0.00");

    @DatabaseField(columnName = MARK_UP_VALUE, canBeNull = false, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
	@Element(name = "sorMarkedupValue")
    public BigDecimal markupValue = new BigDecimal("0.00");
    @DatabaseField(columnName = DISCONTINUED, canBeNull = false, dataType = DataType.BOOLEAN_OBJ, defaultValue = "false")
    @Element(required = false)
    public Boolean discontinued = false;
    @DatabaseField(columnName = VANSTOCK_CODE, canBeNull = false, defaultValue = "")
    @Element(name = "vanstockCode", required = false)
    @Convert(EmptyStringConvertor.class)
    public String vanstockCode = "";

    @DatabaseField(columnName = FIT_TIME, canBeNull = false, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
    @Element(name = "fitTime", required = false)
    private BigDecimal fitTime = new BigDecimal("0.00");
    @DatabaseField(columnName = UNITM, canBeNull = false, defaultValue = "")
    @Element(name = "unitm", required = false)
    private String unitm = "";

    public SchedOfRate() {
    }

    public static SchedOfRate find(DatabaseHelper helper, ShortCode shortCode, SchedOfRate schedOfRate) {
        SchedOfRate foundSchedOfRate = null;
        try {
            Dao<ShortCode, Integer> shortCodeDao = helper.getCachedDao(ShortCode.class);
            QueryBuilder<SchedOfRate, Integer> queryBuilder = helper.getCachedDao(SchedOfRate.class).queryBuilder();
            Where<SchedOfRate, Integer> where = queryBuilder.where();
            where.eq(SHORT_CODE_ID, shortCode.id).and().eq(CODE, schedOfRate.code);
            List<SchedOfRate> schedOfRateList = where.query();
            if (schedOfRateList.size() > 0) {
                shortCodeDao.refresh(schedOfRateList.get(0).shortCode);
                foundSchedOfRate = schedOfRateList.get(0);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return foundSchedOfRate;
    }

    public static List<SchedOfRate> findForShortCodeWithFilter(DatabaseHelper helper, Integer shortCodeId, String codeFilter, String descriptionFilter) {
        try {
            QueryBuilder<SchedOfRate, Integer> builder = helper.getCachedDao(SchedOfRate.class).queryBuilder();
            Where<SchedOfRate, Integer> where = builder.where();
            where.eq(SHORT_CODE_ID, shortCodeId);
            where.and();
            where.eq(DISCONTINUED, false);
            where.and();
            where.like(CODE, new SelectArg(codeFilter + "%"));
            if (!descriptionFilter.equals("")) {
                // any description may match, but the short code and code conditions must still hold
                where.or(where.like(DESC1, new SelectArg("%" + descriptionFilter + "%")),
                        where.like(DESC2, new SelectArg("%" + descriptionFilter + "%")),
                        where.like(DESC3, new SelectArg("%" + descriptionFilter + "%")),
                        where.like(DESC4, new SelectArg("%" + descriptionFilter + "%")),
                        where.like(DESC5, new SelectArg("%" + descriptionFilter + "%")));
                where.and(2);
            }
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<SchedOfRate> findForShortCode(DatabaseHelper helper, Integer shortCodeId) {
        try {
            QueryBuilder<SchedOfRate, Integer> builder = helper.getCachedDao(SchedOfRate.class).queryBuilder();
            Where<SchedOfRate, Integer> where = builder.where();
            where.eq(SHORT_CODE_ID, shortCodeId);
            where.and();
            where.eq(DISCONTINUED, false);
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<SchedOfRate> findForShortCode(DatabaseHelper helper, ShortCode shortCode) throws SQLException {
        return findForShortCode(helper, shortCode.id);
    }

    public static SchedOfRate findForId(DatabaseHelper helper, int id) {
        try {
            Dao<ShortCode, Integer> shortCodeDao = helper.getCachedDao(ShortCode.class);
            SchedOfRate schedOfRate = helper.getCachedDao(SchedOfRate.class).queryForId(id);
            if (schedOfRate != null)
                shortCodeDao.refresh(schedOfRate.shortCode);
            return schedOfRate;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public SchedOfRate createOrUpdate(DatabaseHelper helper, ShortCode shortCode) throws SQLException {
        Dao<SchedOfRate, Integer> dao = helper.getCachedDao(SchedOfRate.class);
        QueryBuilder<SchedOfRate, Integer> builder = dao.queryBuilder();
        Where<SchedOfRate, Integer> where = builder.where();
        code = code.trim();
        where.eq(SHORT_CODE_ID, shortCode.id).and().eq(CODE, code);
        List<SchedOfRate> returnedSORS = where.query();
        if (returnedSORS.size() == 0) {
            this.shortCode = shortCode;
            id = null; // serial ID
            discontinued = false;
            return dao.createIfNotExists(this);
        } else {
            SchedOfRate existing = returnedSORS.get(0);
            id = existing.id;
            this.shortCode = shortCode;
            discontinued = false;
            if (desc1 == null || desc1.trim().equals("Description not supplied") || desc1.trim().equals("")) {
                desc1 = existing.desc1;
            }
            desc2 = getDesc(desc2, existing.desc2);
            desc3 = getDesc(desc3, existing.desc3);
            desc4 = getDesc(desc4, existing.desc4);
            desc5 = getDesc(desc5, existing.desc5);
            dao.update(this);
            return this;
        }
    }

    private String getDesc(String description, String existingDescription) {
        if (description == null || description.trim().equals("")) {
            return existingDescription;
        } else {
            return description;
        }
    }

    public void update(DatabaseHelper helper) throws SQLException {
        helper.getCachedDao(SchedOfRate.class).update(this);
    }

    public void delete(DatabaseHelper helper) throws SQLException {
        helper.getCachedDao(SchedOfRate.class).delete(this);
    }

    // used to delete all SORs associated with a given short code
    public static void deleteFor(DatabaseHelper helper, Integer shortCodeId) throws SQLException {
        Dao<SchedOfRate, Integer> dao = helper.getCachedDao(SchedOfRate.class);
        DeleteBuilder<SchedOfRate, Integer> deleteBuilder = dao.deleteBuilder();
        Where<SchedOfRate, Integer> where = deleteBuilder.where();
        PreparedDelete<SchedOfRate> preparedDelete;
        where.eq(SHORT_CODE_ID, shortCodeId);
        preparedDelete = deleteBuilder.prepare();
        dao.delete(preparedDelete);
    }

    private void check(StringBuilder builder, String description) {
        if ((description == null) || (description.equals("")))
            return;
        if (builder.length() > 0)
            builder.append(" ");
        builder.append(description.trim());
    }

    public String getAllDescriptions() {
        StringBuilder builder = new StringBuilder();
        check(builder, desc1);
        check(builder, desc2);
        check(builder, desc3);
        check(builder, desc4);
        check(builder, desc5);
        return builder.toString();
    }

    public BigDecimal getValue() {
        if (aValue == null) {
            return BigDecimal.ZERO;
        } else {
            return aValue;
        }
    }

    public BigDecimal getFitTime() {
        if (fitTime == null)
            return BigDecimal.ZERO;
        else
            return fitTime;
    }

    public void setFitTime(BigDecimal fitTime) {
        this.fitTime = fitTime;
    }

    public SchedOfRate createIfNotExists(DatabaseHelper helper) throws SQLException {
        Dao<SchedOfRate, Integer> dao = helper.getCachedDao(SchedOfRate.class);
        return dao.createIfNotExists(this);
    }

    public String getUnitM() {
        if (unitm == null)
            unitm = "";
        return unitm.trim();
    }

    public void setUnitm(String unitm) {
        this.unitm = unitm;
    }

}
