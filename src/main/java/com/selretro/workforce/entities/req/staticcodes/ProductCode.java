/*
 * Holds a product catalogue entry that is stored in the product_code table and parsed from the
 * attributes of an XML item element. The favorite flag has no XML mapping, so it is only ever set
 * locally, and both upsert methods carry the stored flag over when they overwrite a row. Static
 * finders look up by exact catalogue id, by key, across all rows, or by a LIKE filter capped at
 * 100 rows. forList builds an unsaved placeholder whose string form is "Please Select".
 */
package com.selretro.workforce.entities.req.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "product_code")
@Root(name = "item")
public class ProductCode {

    private static final String ID = "_id";
    private static final String CAT_ID = "cat_id";
    private static final String DESCRIPTION = "description";
    private static final String UNIT_OF_MEASURE = "unit_of_measure";
    private static final String PRODUCT_GROUP = "product_group";
    private static final String TYPE = "type";
    private static final String MEASURE = "measure";
    private static final String PRICE = "price";
    private static final String COMMODITY_CODE = "commodity_code";
    private static final String FINISH = "finish";
    private static final String DIMENSION = "dimension";
    private static final String UPDATE_TYPE = "update_type";
    private static final String FAVORITE = "favorite";

    @DatabaseField(generatedId = true, columnName = ID)
    public Integer id;

    /**
     * Read from the catno attribute; upserts use it as the natural key, while the generated id is
     * the table key.
     */
    @DatabaseField(canBeNull = false, columnName = CAT_ID, defaultValue = "")
    @Attribute(name = "catno")
    public String catId;

    @DatabaseField(canBeNull = false, columnName = DESCRIPTION, defaultValue = "")
    @Attribute(name = "desc")
    public String description;

    @DatabaseField(canBeNull = false, columnName = UNIT_OF_MEASURE, defaultValue = "")
    @Attribute(name = "unitm")
    public String unitOfMeasure;

    @DatabaseField(canBeNull = false, columnName = PRODUCT_GROUP, defaultValue = "")
    @Attribute(name = "group")
    public String productGroup;

    @DatabaseField(canBeNull = false, columnName = TYPE, defaultValue = "")
    @Attribute(name = "type")
    public String type;

    @DatabaseField(canBeNull = false, columnName = MEASURE, defaultValue = "")
    @Attribute(name = "meas")
    public String measure;

    /**
     * Kept as text, exactly as received in the price attribute.
     */
    @DatabaseField(canBeNull = false, columnName = PRICE, defaultValue = "")
    @Attribute(name = "price")
    public String price;

    @DatabaseField(canBeNull = false, columnName = COMMODITY_CODE, defaultValue = "")
    @Attribute(name = "code")
    public String commodityCode;

    @DatabaseField(canBeNull = false, columnName = FINISH, defaultValue = "")
    @Attribute(name = "matfin")
    public String finish;

    @DatabaseField(canBeNull = false, columnName = DIMENSION, defaultValue = "")
    @Attribute(name = "dim")
    public String dimension;

    @DatabaseField(canBeNull = false, columnName = UPDATE_TYPE, defaultValue = "0")
    @Attribute(name = "update_type")
    public Integer updateType;

    /**
     * Has no XML attribute, so values from an update feed never change it.
     */
    @DatabaseField(canBeNull = false, columnName = FAVORITE, dataType = DataType.BOOLEAN, defaultValue = "false")
    public boolean favorite;

    /**
     * Matches catId exactly without trimming, returns the first match or null, and throws
     * SQLException to the caller.
     */
    public static ProductCode findForCatId(DatabaseHelper databaseHelper, String catId) throws SQLException {
        Dao<ProductCode, Integer>  productCodeDao = databaseHelper.getCachedDao(ProductCode.class);
        Where<ProductCode, Integer> where = productCodeDao.queryBuilder().where();
            where.eq(CAT_ID, catId);
        List<ProductCode> list = where.query();
        return (list.size() > 0 ? list.get(0) : null);
    }

    public static ProductCode findForId(DatabaseHelper databaseHelper, Integer id) {
        try {
            return databaseHelper.getCachedDao(ProductCode.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<ProductCode> findAll(DatabaseHelper databaseHelper) {
        try {
            return databaseHelper.getCachedDao(ProductCode.class).queryBuilder().query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only description is set; id, catId and every other field stay null.
     */
    public static ProductCode forList() {
        ProductCode productCode = new ProductCode();
        productCode.description = "Please Select";
        return productCode;
    }

    /**
     * catNoFilter "AB" with descFilter "bolt" gives cat_id LIKE 'AB%' AND description LIKE
     * '%bolt%', and an empty catNoFilter matches every catalogue id; % or _ typed in a filter also
     * act as wildcards.
     */
    public static List<ProductCode> findWithFilter(DatabaseHelper databaseHelper, String catNoFilter,
                                                   String descFilter, boolean favoritesOnly) {
        try {
            QueryBuilder<ProductCode, Integer> queryBuilder = databaseHelper.getCachedDao(ProductCode.class).queryBuilder();
            Where<ProductCode, Integer> where = queryBuilder.where();
            where.like(CAT_ID, catNoFilter + "%");
            // An empty description filter adds no condition, so only the prefix and favourites
            // filters apply.
            if ( !descFilter.equals("") ) {
                where.and().like(DESCRIPTION, "%" + descFilter + "%");
            }
            if ( favoritesOnly ) {
                where.and().eq(FAVORITE, true);
            }
            // No ordering is set, so which 100 rows come back when more match depends on the
            // database.
            return queryBuilder.limit(100).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only when exactly one row was deleted.
     */
    public boolean delete(DatabaseHelper databaseHelper) throws SQLException {
        Dao<ProductCode, Integer>  productCodeDao = databaseHelper.getCachedDao(ProductCode.class);
        return (productCodeDao.delete(this) == 1);
    }

    @Override
    public String toString() {
        return description;
    }

    public void refresh(DatabaseHelper databaseHelper) {
        try {
            Dao<ProductCode, Integer>  productCodeDao = databaseHelper.getCachedDao(ProductCode.class);
            productCodeDao.refresh(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes a DAO from the caller and does not trim catId, so " AB1" and "AB1" are looked up as
     * different keys; SQLException is wrapped in RuntimeException.
     */
    public ProductCode createOrUpdate(Dao<ProductCode, Integer>  productCodeDao) {
        try {
            Where<ProductCode, Integer>  where;
            List<ProductCode> productCodes;
            where = productCodeDao.queryBuilder().where();
            where.eq(CAT_ID, this.catId);
            productCodes = where.query();
            if ( productCodes.size() == 0 ) {
                return productCodeDao.createIfNotExists(this);
            }
            // Updating overwrites every column with this object's values, except favorite, which keeps the stored value.
            this.id = productCodes.get(0).id;
            this.favorite = productCodes.get(0).favorite;
            productCodeDao.update(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * Unlike the DAO overload, this one trims catId on the object itself and lets SQLException
     * propagate.
     */
    public ProductCode createOrUpdate(DatabaseHelper databaseHelper) throws SQLException {
        Where<ProductCode, Integer>  where;
        List<ProductCode> productCodes;
        Dao<ProductCode, Integer>  productCodeDao = databaseHelper.getCachedDao(ProductCode.class);
        this.catId = this.catId.trim();
        where = productCodeDao.queryBuilder().where();
        where.eq(CAT_ID, this.catId);
        productCodes = where.query();
        if ( 0 == productCodes.size() ) {
            // Clearing the id means the insert does not depend on a leftover key on this object,
            // so the database assigns a fresh one.
            this.id = null;
            return productCodeDao.createIfNotExists(this);
        }
        this.id = productCodes.get(0).id;
        this.favorite = productCodes.get(0).favorite;
        productCodeDao.update(this);
        return this;
    }

    /**
     * The number of rows updated is ignored, so updating an unsaved object fails silently.
     */
    public void update(DatabaseHelper databaseHelper) {
        try {
            databaseHelper.getCachedDao(ProductCode.class).update(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
