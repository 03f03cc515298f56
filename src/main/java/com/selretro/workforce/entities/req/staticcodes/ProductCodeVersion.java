/*
 * Keeps the local product catalogue's major and minor version, last-amended time and an
 * update-requested flag in the product_code_version table, which the code treats as holding one
 * row by always reading the first. find returns the stored row, or an unsaved version reset by
 * setNew when the table is empty. enableUpdateRequest makes sure a row exists and sets its flag to
 * false.
 */
package com.selretro.workforce.entities.req.staticcodes;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.Versionable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "product_code_version")
public class ProductCodeVersion implements Versionable {

    public final static String ID = "_id";
    public final static String MAJOR_ID = "major_id";
    public final static String MINOR_ID = "minor_id";
    public final static String LAST_AMENDED = "last_amended";
    public final static String UPDATE_REQUESTED = "update_requested";

    @DatabaseField(generatedId = true, columnName = ID)
    public int id;

    @DatabaseField(columnName = MAJOR_ID)
    public int majorId;

    @DatabaseField(columnName = MINOR_ID)
    public int minorId;

    /**
     * Cannot be null when stored; setNew fills it with the epoch, Date(0).
     */
    @DatabaseField(canBeNull = false, columnName = LAST_AMENDED)
    public Date lastAmended;

    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = UPDATE_REQUESTED, defaultValue = "false")
    public boolean updatedRequested;

    public Collection<ProductCode> getCodeList() {
        return null;
    }

    /**
     * Only the first row is considered; with none, a 0.0 row with an epoch lastAmended is
     * inserted, and false is returned whenever the insert or update does not affect exactly one
     * row.
     */
    public static boolean enableUpdateRequest(DatabaseHelper databaseHelper) {
        try {
            Dao<ProductCodeVersion, Integer> productCodeVersionDao = databaseHelper.getCachedDao(ProductCodeVersion.class);
            List<ProductCodeVersion> list = productCodeVersionDao.queryForAll();
            productCodeVersionDao.queryForAll();
            if (list.size() == 0) {
                ProductCodeVersion productCodeVersion = new ProductCodeVersion();
                productCodeVersion.setNew();
                productCodeVersion.majorId = 0;
                productCodeVersion.minorId = 0;
                productCodeVersion.updatedRequested = false;
                if (productCodeVersionDao.create(productCodeVersion) != 1) {
                    return false;
                }
            } else {
                ProductCodeVersion productCodeVersion = list.get(0);
                productCodeVersion.updatedRequested = false;
                if (productCodeVersionDao.update(productCodeVersion) != 1) {
                    return false;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /**
     * @return the stored major/minor version, or a new default version if none is stored yet.
     */
    public static ProductCodeVersion find(DatabaseHelper databaseHelper) {
        try {
            Dao<ProductCodeVersion, Integer> productCodeVersionDao = databaseHelper.getCachedDao(ProductCodeVersion.class);
            List<ProductCodeVersion> list = productCodeVersionDao.queryForAll();
            // The default returned here is not saved and has id 0, so calling update on it matches
            // no row and returns false.
            if (list.size() == 0) {
                ProductCodeVersion versionNew = new ProductCodeVersion();
                versionNew.setNew();
                return versionNew;
            } else {
                return list.get(0);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setNew() {
        id = 0;
        majorId = 0;
        minorId = 0;
        lastAmended = new Date(0);
    }

    @Override
    public String getMessageName() {
        return "CheckProductDB";
    }

    /**
     * Returns true only when exactly one row was updated.
     */
    public boolean update(DatabaseHelper databaseHelper) {
        try {
            return databaseHelper.getCachedDao(ProductCodeVersion.class).update(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void clearList() {
    }
}
