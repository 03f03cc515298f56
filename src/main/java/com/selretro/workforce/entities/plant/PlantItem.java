/*
 * Maps one item of plant both to the plant_item table through ORMLite and to a plantItem XML
 * element through Simple XML, so the same object can be read from XML and saved to the local
 * database. Static finders query by site, serial number, barcode or id, and createOrUpdate matches
 * an existing row on company, site and plant reference before it inserts. loadPlantAndWorkItems
 * takes a parsed PlantItemList for a job, deletes the job's stored work items that the list no
 * longer carries, then saves each plant and its work items linked to that plant and job. A string
 * change state records local edits; deleteItem, removeDeletedItem and findForSiteToSend read it to
 * decide what is deleted, kept or selected.
 */
package com.selretro.workforce.entities.plant;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.plant.staticcodes.ConditionCode;
import com.selretro.workforce.entities.plant.staticcodes.HealthCode;
import com.selretro.workforce.entities.plant.staticcodes.SpecificCode;
import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.convert.Convert;

/**
 * The Order list fixes the sequence of child elements when this object is written as XML; a field
 * missing from the list is written after the listed ones, and a name here must match an element
 * name.
 */
@DatabaseTable(tableName = "plant_item")
@Root(name = "plantItem", strict = false)
@Order(elements = {"id", "company", "site", "customer", "plantRef", "description",
        "quantity", "location1", "location2", "serialNo", "manuCode", "model",
        "catalogNo", "schedule1", "schedule2", "schedule3", "schedule4",
        "schedule5", "itemType", "plantType", "installDate", "warrantyExpiry",
        "guarantee", "replace", "responseTime", "serviceTime", "specCode",
        "healthCode", "conditionCode", "visitSequence", "gradedBy",
        "gradedDate", "excludedFromService", "customData1", "customData2",
        "customData3", "customData4", "customData5", "customData6",
        "customData7", "customData8", "customData9", "customData10",
        "customLabel1", "customLabel2", "customLabel3", "customLabel4",
        "customLabel5", "customLabel6", "customLabel7", "customLabel8",
        "customLabel9", "customLabel10", "changeState", "barcode"})
public class PlantItem implements Serializable {

    public static final String PLANT_RECEIVED = "Received";
    public static final String PLANT_REQUESTED = "Requested/Waiting";
    public static final String PLANT_NO_ACTION = "";
    // These column names are used both in the DatabaseField annotations and in the where clauses
    // below, so changing one renames the column and changes every query that uses it.
    public static final String ID = "_id";
    public static final String COMPANY = "company";
    public static final String SITE = "site";
    public static final String DESCRIPTION = "description";
    public static final String PLANT_REF = "plant_ref";
    public static final String LOCATION_1 = "location1";
    public static final String LOCATION_2 = "location2";
    public static final String SERIAL_NO = "serial_no";
    public static final String SCHEDULE_1 = "schedule1";
    public static final String SCHEDULE_2 = "schedule2";
    public static final String SCHEDULE_3 = "schedule3";
    public static final String SCHEDULE_4 = "schedule4";
    public static final String SCHEDULE_5 = "schedule5";
    public static final String INSTALL_DATE = "install_date";
    public static final String WARRANTY_EXPIRY = "warranty_expiry";
    public static final String GUARANTEE = "guarantee";
    public static final String CUSTOM_DATA_1 = "custom_data_1";
    public static final String CUSTOM_DATA_2 = "custom_data_2";
    public static final String CUSTOM_DATA_3 = "custom_data_3";
    public static final String CUSTOM_DATA_4 = "custom_data_4";
    public static final String CUSTOM_DATA_5 = "custom_data_5";
    public static final String CUSTOM_DATA_6 = "custom_data_6";
    public static final String CUSTOM_DATA_7 = "custom_data_7";
    public static final String CUSTOM_DATA_8 = "custom_data_8";
    public static final String CUSTOM_DATA_9 = "custom_data_9";
    public static final String CUSTOM_DATA_10 = "custom_data_10";
    public static final String CUSTOM_LABEL_1 = "custom_label_1";
    public static final String CUSTOM_LABEL_2 = "custom_label_2";
    public static final String CUSTOM_LABEL_3 = "custom_label_3";
    public static final String CUSTOM_LABEL_4 = "custom_label_4";
    public static final String CUSTOM_LABEL_5 = "custom_label_5";
    public static final String CUSTOM_LABEL_6 = "custom_label_6";
    public static final String CUSTOM_LABEL_7 = "custom_label_7";
    public static final String CUSTOM_LABEL_8 = "custom_label_8";
    public static final String CUSTOM_LABEL_9 = "custom_label_9";
    public static final String CUSTOM_LABEL_10 = "custom_label_10";
    public static final String CHANGE_STATE = "change_state";
    public static final String ITEM_TYPE = "item_type";
    public static final String PLANT_TYPE = "plant_type";
    public static final String SERVICE_TIME = "service_time";
    public static final String RESPONSE_TIME = "responseTime";
    public static final String GRADED_DATE = "graded_date";
    public static final String GRADED_BY = "graded_by";
    public static final String EXCLUDED_FROM_SERVICE = "excluded_from_service";
    public static final String REPLACE = "replace";
    public static final String BARCODE = "barcode";
    public static final String HEALTH_CODE = "health_code";
    public static final String CONDITION_CODE = "condition_code";
    public static final String VISIT_SEQUENCE = "visit_sequence";
    public static final String QUANTITY = "quantity";
    public static final String MANU_CODE = "manu_code";
    public static final String MODEL = "model";
    public static final String SPEC_CODE = "spec_code";
    public static final String CATALOG_NO = "catalog_no";
    private static final String LOG_TAG = "PlantItem";
    private static final long serialVersionUID = 1L;
    // Pads a number to ten digits with leading zeros, for example 42 formats as "0000000042"; it
    // is shared and static, and DecimalFormat instances are not thread safe.
    static public NumberFormat PLANT_REF_FORMATTER = new DecimalFormat("0000000000");
    // Generated by the database on insert, so it is null on a plant built from XML until it is
    // saved; createOrUpdate copies the id of a matching stored row onto this object.
    @DatabaseField(generatedId = true, columnName = ID)
    @Element
    public Integer id;
    @DatabaseField(canBeNull = false, columnName = COMPANY)
    @Element
    public int company;
    // Stored as the id of the SiteDetails row in the site column and not written to XML;
    // createOrUpdate reads siteDetails.id, so it must be set before saving, as
    // loadPlantAndWorkItems does from the job.
    @DatabaseField(canBeNull = false, columnName = SITE, foreign = true)
    public SiteDetails siteDetails;
    // XML only: with no DatabaseField it is never stored, and the table's site column holds
    // siteDetails instead.
    @Element(required = true)
    @Convert(EmptyStringConvertor.class)
    public String site = "";
    @Element(required = true)
    @Convert(EmptyStringConvertor.class)
    public String customer = "";
    // Together with company and the site id it identifies the stored row in createOrUpdate, and on
    // its own it decides equals and hashCode.
    @DatabaseField(canBeNull = false, columnName = PLANT_REF)
    @Element(required = true)
    @Convert(EmptyStringConvertor.class)
    public String plantRef;
    @DatabaseField(canBeNull = false, columnName = DESCRIPTION)
    @Element
    @Convert(EmptyStringConvertor.class)
    public String description;
    @DatabaseField(columnName = LOCATION_1)
    @Element(required = false)
    public String location1;
    @DatabaseField(columnName = LOCATION_2)
    @Element(required = false)
    public String location2;
    @DatabaseField(columnName = SERIAL_NO)
    @Element(required = false)
    public String serialNo;
    @DatabaseField(columnName = SCHEDULE_1)
    @Element(required = false)
    public String schedule1;
    @DatabaseField(columnName = SCHEDULE_2)
    @Element(required = false)
    public String schedule2;
    @DatabaseField(columnName = SCHEDULE_3)
    @Element(required = false)
    public String schedule3;
    @DatabaseField(columnName = SCHEDULE_4)
    @Element(required = false)
    public String schedule4;
    @DatabaseField(columnName = SCHEDULE_5)
    @Element(required = false)
    public String schedule5;
    @DatabaseField(columnName = INSTALL_DATE, dataType = DataType.DATE)
    @Element(required = false)
    public Date installDate;
    @DatabaseField(columnName = WARRANTY_EXPIRY, dataType = DataType.DATE)
    @Element(required = false)
    public Date warrantyExpiry;
    @DatabaseField(columnName = GUARANTEE, dataType = DataType.DATE)
    @Element(required = false)
    public Date guarantee;
    @DatabaseField(columnName = CUSTOM_DATA_1)
    @Element(required = false)
    public String customData1;
    @DatabaseField(columnName = CUSTOM_DATA_2)
    @Element(required = false)
    public String customData2;
    @DatabaseField(columnName = CUSTOM_DATA_3)
    @Element(required = false)
    public String customData3;
    @DatabaseField(columnName = CUSTOM_DATA_4)
    @Element(required = false)
    public String customData4;
    @DatabaseField(columnName = CUSTOM_DATA_5)
    @Element(required = false)
    public String customData5;
    @DatabaseField(columnName = CUSTOM_DATA_6)
    @Element(required = false)
    public String customData6;
    @DatabaseField(columnName = CUSTOM_DATA_7)
    @Element(required = false)
    public String customData7;
    @DatabaseField(columnName = CUSTOM_DATA_8)
    @Element(required = false)
    public String customData8;
    @DatabaseField(columnName = CUSTOM_DATA_9)
    @Element(required = false)
    public String customData9;
    @DatabaseField(columnName = CUSTOM_DATA_10)
    @Element(required = false)
    public String customData10;
    @DatabaseField(columnName = CUSTOM_LABEL_1)
    @Element(required = false)
    public String customLabel1;
    @DatabaseField(columnName = CUSTOM_LABEL_2)
    @Element(required = false)
    public String customLabel2;
    @DatabaseField(columnName = CUSTOM_LABEL_3)
    @Element(required = false)
    public String customLabel3;
    @DatabaseField(columnName = CUSTOM_LABEL_4)
    @Element(required = false)
    public String customLabel4;
    @DatabaseField(columnName = CUSTOM_LABEL_5)
    @Element(required = false)
    public String customLabel5;
    @DatabaseField(columnName = CUSTOM_LABEL_6)
    @Element(required = false)
    public String customLabel6;
    @DatabaseField(columnName = CUSTOM_LABEL_7)
    @Element(required = false)
    public String customLabel7;
    @DatabaseField(columnName = CUSTOM_LABEL_8)
    @Element(required = false)
    public String customLabel8;
    @DatabaseField(columnName = CUSTOM_LABEL_9)
    @Element(required = false)
    public String customLabel9;
    @DatabaseField(columnName = CUSTOM_LABEL_10)
    @Element(required = false)
    public String customLabel10;
    // Holds the string form of a PlantStatus; callers go through getChangeState and
    // setChangeState, which convert with PlantStatus.getValue and getValueOf.
    @DatabaseField(canBeNull = false, columnName = CHANGE_STATE, defaultValue = "")
    @Element(required = false)
    private String changeState = "";
    // The defaultValue strings give the column defaults in the table schema, and the field
    // initialisers give the same values to objects built in code or from XML that lacks the
    // element.
    @DatabaseField(canBeNull = false, columnName = QUANTITY, defaultValue = "0")
    @Element(required = false)
    public Integer quantity = 0;
    @DatabaseField(canBeNull = false, columnName = MANU_CODE, defaultValue = "")
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String manuCode = "";
    @DatabaseField(canBeNull = false, columnName = MODEL, defaultValue = "")
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String model = "";
    @DatabaseField(canBeNull = false, columnName = CATALOG_NO, defaultValue = "")
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String catalogNo = "";
    @DatabaseField(canBeNull = false, columnName = ITEM_TYPE, defaultValue = "")
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String itemType = "";
    @DatabaseField(canBeNull = false, columnName = PLANT_TYPE, defaultValue = "")
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String plantType = "";
    @DatabaseField(canBeNull = false, columnName = RESPONSE_TIME, defaultValue = "0")
    @Element(required = false)
    public int responseTime = 0;
    @DatabaseField(canBeNull = false, columnName = SPEC_CODE, defaultValue = "")
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String specCode = "";
    @DatabaseField(canBeNull = false, columnName = HEALTH_CODE, defaultValue = "")
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String healthCode = "";
    @DatabaseField(canBeNull = false, columnName = CONDITION_CODE, defaultValue = "")
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String conditionCode = "";
    @DatabaseField(canBeNull = false, columnName = VISIT_SEQUENCE, defaultValue = "1")
    @Element(required = false)
    public int visitSequence = 1;
    @DatabaseField(canBeNull = false, columnName = GRADED_BY, defaultValue = "")
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String gradedBy = "";
    @DatabaseField(canBeNull = false, columnName = REPLACE, defaultValue = "0")
    @Element(required = false)
    public int replace = 0;
    @DatabaseField(canBeNull = false, columnName = SERVICE_TIME, defaultValue = "0")
    @Element(required = false)
    public int serviceTime = 0;
    // Only the value 1 counts as excluded in isExcludedFromService; 0 and any other number count
    // as not excluded.
    @DatabaseField(canBeNull = false, columnName = EXCLUDED_FROM_SERVICE, defaultValue = "0")
    @Element(required = false)
    public Integer excludedFromService = 0;
    @DatabaseField(columnName = GRADED_DATE, dataType = DataType.DATE)
    @Element(required = false)
    public Date gradedDate;
    @DatabaseField(columnName = BARCODE)
    @Element(required = false)
    public String barcode;
    // When read from the database this is a lazy ORMLite collection of WorkItem rows pointing at
    // this plant, loaded on first access; when parsed from XML it holds the inline workItem
    // elements, or stays null if there are none.
    @ForeignCollectionField(eager = false)
    @ElementList(inline = true, required = false)
    private Collection<WorkItem> workItemList;
    // Simple XML's Transient keeps these code objects out of the XML, and with no DatabaseField
    // they are not stored; getAllWarningsOnPlant fills the condition and health ones.
    @Transient
    public SpecificCode loadedSCode;
    @Transient
    public HealthCode loadedHCode;
    @Transient
    public ConditionCode loadedCCode;
    // Carries no mapping annotation, so neither the table nor the XML holds it; it lives only on
    // the object in memory.
    public boolean isJobPlant = false;

    // ORMLite and Simple XML create instances through this no-argument constructor before setting
    // fields.
    public PlantItem() {
        //needs an empty constructor
    }

    // Returns every plant whose site column equals siteId, an empty list when there are none; a
    // SQLException is rethrown wrapped in a RuntimeException, as in most methods here.
    public static List<PlantItem> findForSite(DatabaseHelper helper, int siteId) {
        try {
            QueryBuilder<PlantItem, Integer> queryBuilder = helper.getCachedDao(PlantItem.class)
                    .queryBuilder();
            Where<PlantItem, Integer> where = queryBuilder.where();
            where.eq(SITE, siteId);
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Both conditions must hold, so a plant with the serial number on another site is not
    // returned; more than one match can come back.
    public static List<PlantItem> findForSiteAndSerialNumber(DatabaseHelper helper, int site, String serialNo) {
        try {
            QueryBuilder<PlantItem, Integer> queryBuilder = helper.getCachedDao(PlantItem.class)
                    .queryBuilder();
            Where<PlantItem, Integer> where = queryBuilder.where();
            where.eq(SITE, site)
                    .and()
                    .eq(SERIAL_NO, serialNo);
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Selects plants of the site whose change state is neither CLEAR nor SENT, so a plant marked
    // NEW or REMOVED is included; unlike the other finders it lets SQLException reach the caller.
    public static List<PlantItem> findForSiteToSend(DatabaseHelper helper, int siteId) throws SQLException {
        QueryBuilder<PlantItem, Integer> queryBuilder = helper.getCachedDao(PlantItem.class)
                .queryBuilder();
        Where<PlantItem, Integer> where = queryBuilder.where();
        where.eq(SITE, siteId)
                .and()
                .ne(CHANGE_STATE, PlantStatus.getValue(PlantStatus.CLEAR))
                .and()
                .ne(CHANGE_STATE, PlantStatus.getValue(PlantStatus.SENT));
        return where.query();
    }

    // Returns null when no row has this id.
    public static PlantItem findForId(DatabaseHelper helper, int id) {
        try {
            return helper.getCachedDao(PlantItem.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<PlantItem> findForSiteAndBarcode(DatabaseHelper helper, int site, String barcode) {
        try {
            QueryBuilder<PlantItem, Integer> queryBuilder = helper.getCachedDao(PlantItem.class)
                    .queryBuilder();
            Where<PlantItem, Integer> where = queryBuilder.where();
            where.eq(SITE, site)
                    .and()
                    .eq("barcode", barcode);
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // The first element of each array is parsed as a plant id, and a non-numeric value throws
    // NumberFormatException. Condition entries come first in the result with loadedCCode set, then
    // health entries with loadedHCode set, so a plant listed in both appears twice, once with each
    // code loaded.
    public static List<PlantItem> getAllWarningsOnPlant(DatabaseHelper helper, List<String[]> conditionCodes,
                                                        List<String[]> healthCodes) {
        List<PlantItem> warnings = new ArrayList<PlantItem>();
        for (String[] code : conditionCodes) {
            PlantItem plant = findForId(helper, Integer.parseInt(code[0]));
            plant.loadedCCode = ConditionCode.findForCompanyAndCode(helper, plant.company, plant.conditionCode);
            warnings.add(plant);
        }
        for (String[] code : healthCodes) {
            PlantItem plant = findForId(helper, Integer.parseInt(code[0]));
            plant.loadedHCode = HealthCode.findForCompanyAndCode(helper, plant.company, plant.healthCode);
            warnings.add(plant);
        }
        return warnings;
    }

    // Returns the number of rows deleted, matched on each plant's id.
    public static int delete(DatabaseHelper helper, List<PlantItem> plantItems) {
        try {
            return helper.getCachedDao(PlantItem.class).delete(plantItems);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Loads all plants of the site just to test that the list is not empty.
    public static boolean hasPlant(DatabaseHelper helper, Integer siteId) {
        List<PlantItem> plantItems = findForSite(helper, siteId);
        return plantItems.size() > 0;
    }

    // Runs in two passes: first every stored work item of the job whose workItemRef matches no
    // work item in the incoming list is deleted, then each incoming plant and its work items are
    // saved. For example stored refs A, B and C with incoming refs A and C delete only B.
    public static void loadPlantAndWorkItems(DatabaseHelper helper, PlantItemList plantItemList, JobDetails jobDetails) {
        List<WorkItem> exWorkItems = WorkItem.findForJobNoRelations(helper, jobDetails.id);
        for (WorkItem workItem : exWorkItems) {
            boolean found = false;
            // Nested loops compare each stored work item with every incoming one, so the cost
            // grows with stored times incoming items; the break leaves both loops on the first
            // match.
            for (PlantItem checkPlant : plantItemList.getPlantItems()) {
                for (WorkItem checkWork : checkPlant.getWorkItemList()) {
                    if (checkWork.workItemRef.equals(workItem.workItemRef)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (!found) {
                WorkItem.deleteForId(helper, workItem.id);
            }
        }
        Iterator iter = plantItemList.getPlantItems().iterator();
        while (iter.hasNext()) {
            PlantItem plant = (PlantItem) iter.next();
            // Each plant takes the job's site before saving, because createOrUpdate matches on
            // siteDetails.id.
            plant.siteDetails = jobDetails.siteDetails;
            // Incoming plants are marked CLEAR so findForSiteToSend does not select them until
            // they are edited locally.
            plant.setChangeState(PlantStatus.CLEAR);
            boolean newWorkItem = true; // force condition and health code check
            // Work items are read from the object createOrUpdate returns, which for a new plant is
            // what createIfNotExists returns.
            plant = plant.createOrUpdate(helper);
            Iterator workIter = plant.getWorkItemList().iterator();
            while (workIter.hasNext()) {
                WorkItem workItem = (WorkItem) workIter.next();
                workItem.plantItem = plant;
                workItem.jobDetails = jobDetails;
                // A null result skips the exclusion and code checks for that work item.
                WorkItem workItemUpd = workItem.createOrUpdate(helper);
                if (workItemUpd != null) {
                    if (workItemUpd.plantItem.isExcludedFromService()) {
                        workItemUpd.createExcludedWorkItemComp(helper);
                    }
                    // Only the first work item saved for each plant triggers the condition and
                    // health code checks, passing that work item's id; the flag is reset for each
                    // plant.
                    if (newWorkItem) {
                        ConditionCode.checkConditionCode(helper, plant, null, workItemUpd.id);
                        HealthCode.checkHealthCode(helper, plant, null, workItemUpd.id);
                        newWorkItem = false;
                    }
                }
            }
        }
    }

    // Never returns null: an absent list is replaced by an empty one, which then belongs to this
    // object so items added to it stay with it.
    public Collection<WorkItem> getWorkItemList() {
        if (workItemList == null) {
            workItemList = new ArrayList<>();
        }
        return workItemList;
    }

    // The next getWorkItemList call returns a fresh empty list.
    public void clearWorkItemList() {
        workItemList = null;
    }

    // Whitespace-only counts as missing, so "  " gives false, as do null and "".
    public boolean hasSpecCode() {
        return specCode != null && !specCode.trim().equals("");
    }

    public boolean hasHealthCode() {
        return healthCode != null && !healthCode.trim().equals("");
    }

    public boolean hasConditionCode() {
        return conditionCode != null && !conditionCode.trim().equals("");
    }

    public boolean codesExist(DatabaseHelper helper) {
        return true;
    }

    // Uses the helper's cached DAO and wraps SQLException in a RuntimeException.
    public PlantItem createOrUpdate(DatabaseHelper helper) {
        try {
            return createOrUpdate(helper.<PlantItem>getCachedDao(PlantItem.class));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the plant, or updates the stored plant with the same company, site and plant reference.
     *
     * @param plantItemDao
     * @throws SQLException
     */
    public PlantItem createOrUpdate(Dao<PlantItem, Integer> plantItemDao) throws SQLException {
        // All three conditions are joined with and, so a plant with the same reference on another
        // site or company is a separate row; siteDetails must not be null here.
        QueryBuilder<PlantItem, Integer> queryBuilder = plantItemDao.queryBuilder();
        Where<PlantItem, Integer> where = queryBuilder.where();
        where.eq(COMPANY, company);
        where.and();
        where.eq(SITE, siteDetails.id);
        where.and();
        where.eq(PLANT_REF, plantRef);
        List<PlantItem> plantResults = queryBuilder.query();
        // No match inserts this object and returns what createIfNotExists returns, with id filled
        // in by the database.
        if (plantResults.size() == 0) {
            return plantItemDao.createIfNotExists(this);
        } else {
            // Takes the first match's id and updates that row with every field of this object, so
            // fields left null here overwrite stored values; any further matches are left
            // unchanged.
            id = plantResults.get(0).id;
            plantItemDao.update(this);
            return this;
        }
    }

    /**
     * Wrapper to the Dao.update function. Use createOrUpdate instead of update, if you are unsure the PlantItem already exists
     *
     * @param helper
     * @return true if the object was updated
     */
    public boolean update(DatabaseHelper helper) {
        try {
            // True only when exactly one row changed, so a plant with no stored row or a null id
            // gives false.
            return helper.getCachedDao(PlantItem.class).update(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wrapper to the DAO create function.
     *
     * @param helper
     * @return The number of rows inserted (1 if the object was created, otherwise 0)
     */
    public int create(DatabaseHelper helper) {
        try {
            Dao<PlantItem, Integer> plantItemDao = helper.getCachedDao(PlantItem.class);
            return plantItemDao.create(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wrapper to the DAO delete function. This deletes the object based on its id field, the primary key.
     *
     * @param helper
     * @return The number of rows deleted (1 if the object was deleted, otherwise 0)
     */
    public int delete(DatabaseHelper helper) {
        try {
            Dao<PlantItem, Integer> plantItemDao = helper.getCachedDao(PlantItem.class);
            // Deletes by id alone; other fields are not compared.
            return plantItemDao.deleteById(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public PlantStatus getChangeState() {
        return PlantStatus.getValueOf(changeState);
    }

    public void setChangeState(PlantStatus changeState) {
        this.changeState = PlantStatus.getValue(changeState);
    }

    // Copies the matching fields from an OldPlant and resets location2 and conditionCode to empty,
    // excludedFromService to 0 and the state to CLEAR. id, company, siteDetails and the custom
    // fields are not touched, so they must be set separately before saving.
    public void mapOldToNew(OldPlant oldPlantItem) {
        plantRef = oldPlantItem.plantId;
        catalogNo = oldPlantItem.catalogueNo;
        manuCode = oldPlantItem.manufacturer;
        model = oldPlantItem.model;
        serialNo = oldPlantItem.serialNumber;
        description = oldPlantItem.description;
        location1 = oldPlantItem.location;
        location2 = "";
        itemType = oldPlantItem.ppmItemType;
        plantType = oldPlantItem.itemType;
        quantity = oldPlantItem.quantity;
        // Each date is copied into a new Date from its millisecond time only when present, so a
        // null source date leaves the existing value on this plant unchanged.
        if (oldPlantItem.instSchedDate != null) {
            installDate = new Date(oldPlantItem.instSchedDate.getTime());
        }
        if (oldPlantItem.manWarExp != null) {
            warrantyExpiry = new Date(oldPlantItem.manWarExp.getTime());
        }
        if (oldPlantItem.custWarExp != null) {
            guarantee = new Date(oldPlantItem.custWarExp.getTime());
        }
        excludedFromService = 0;
        specCode = oldPlantItem.specCode;
        healthCode = oldPlantItem.healthSafetyCode;
        conditionCode = "";
        visitSequence = oldPlantItem.servSeqCode;
        responseTime = oldPlantItem.defRespTime;
        serviceTime = oldPlantItem.stdServTime;
        schedule1 = oldPlantItem.scheduleCode1;
        schedule2 = oldPlantItem.scheduleCode2;
        schedule3 = oldPlantItem.scheduleCode3;
        schedule4 = oldPlantItem.scheduleCode4;
        schedule5 = oldPlantItem.scheduleCode5;
        setChangeState(PlantStatus.CLEAR);
    }


    // Agrees with equals by hashing only plantRef, with 0 for a null reference.
    @Override
    public int hashCode() {
        return plantRef != null ? plantRef.hashCode() : 0;
    }

    // Two plants are equal when their plantRef values are equal or both null, whatever their
    // company, site or id.
    @Override
    public boolean equals(Object o) {
        if (o instanceof PlantItem) {
            PlantItem other = (PlantItem) o;
            return plantRef != null ? plantRef.equals(other.plantRef) : other.plantRef == null;
        }
        return false;
    }

    public boolean isExcludedFromService() {
        return excludedFromService == 1;
    }

    // Trimmed location1 is followed by a space, then trimmed location2; " Roof " and "Bay 2" give
    // "Roof Bay 2", while location1 alone gives "Roof " with the trailing space kept.
    public String getLocations() {
        StringBuilder sb = new StringBuilder();
        if (location1 != null) {
            sb.append(location1.trim()).append(" ");
        }
        if (location2 != null) {
            sb.append(location2.trim());
        }
        return sb.toString();
    }

    /**
     * Deletes the plant if it has only just been added. Otherwise marks it as to be deleted
     *
     * @param helper database helper
     * @return true always
     */
    public boolean deleteItem(DatabaseHelper helper) {
        try {
            Dao<PlantItem, Integer> dao = helper.getCachedDao(PlantItem.class);
            // A NEW plant is deleted at once by id; any other state is kept as a REMOVED row and
            // updated with every current field.
            if (this.getChangeState().equals(PlantStatus.NEW)) {
                dao.deleteById(id);
            } else {
                this.setChangeState(PlantStatus.REMOVED);
                this.update(helper);
            }
            return true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the plant if it is marked as removed. Otherwise saves it
     *
     * @param helper database helper
     * @return true always
     */
    public boolean removeDeletedItem(DatabaseHelper helper) {
        try {
            Dao<PlantItem, Integer> dao = helper.getCachedDao(PlantItem.class);
            // Plants marked REMOVED or REMOVED_SENT are deleted; all other plants are saved as they are.
            if (this.getChangeState() == PlantStatus.REMOVED || this.getChangeState() == PlantStatus.REMOVED_SENT) {
                dao.deleteById(id);
            } else {
                this.update(helper);
            }
            return true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
