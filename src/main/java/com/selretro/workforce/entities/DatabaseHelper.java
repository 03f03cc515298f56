package com.selretro.workforce.entities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.selretro.workforce.entities.job.ClientDetails;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobPhoto;
import com.selretro.workforce.entities.job.JobSchedOfRate;
import com.selretro.workforce.entities.job.JobSchedOfRateMigration;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.JsonScript;
import com.selretro.workforce.entities.job.NDRDetails;
import com.selretro.workforce.entities.job.PendingFormUpdate;
import com.selretro.workforce.entities.job.SentForm;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.WorkSchedule;
import com.selretro.workforce.entities.job.staticcodes.CompleteCode;
import com.selretro.workforce.entities.job.staticcodes.CompleteCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.ExpenseCode;
import com.selretro.workforce.entities.job.staticcodes.ExpenseCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.FormTriggerCode;
import com.selretro.workforce.entities.job.staticcodes.FormTriggerCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStageCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.OffSiteCode;
import com.selretro.workforce.entities.job.staticcodes.OffSiteCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.PlantActionCode;
import com.selretro.workforce.entities.job.staticcodes.PlantActionCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.PlantProblemCode;
import com.selretro.workforce.entities.job.staticcodes.PlantProblemCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.RefuseCode;
import com.selretro.workforce.entities.job.staticcodes.RefuseCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRateMigration;
import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.entities.job.staticcodes.ShortCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.StatusProgressCode;
import com.selretro.workforce.entities.job.staticcodes.StatusProgressCodeVersion;
import com.selretro.workforce.entities.messaging.MessageTracker;
import com.selretro.workforce.entities.plant.JobPlantItem;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.RequiredPlantForm;
import com.selretro.workforce.entities.plant.WorkItem;
import com.selretro.workforce.entities.plant.WorkItemComplete;
import com.selretro.workforce.entities.plant.staticcodes.ConditionCode;
import com.selretro.workforce.entities.plant.staticcodes.ConditionCodeVersion;
import com.selretro.workforce.entities.plant.staticcodes.HealthCode;
import com.selretro.workforce.entities.plant.staticcodes.HealthCodeVersion;
import com.selretro.workforce.entities.plant.staticcodes.PlantLocation;
import com.selretro.workforce.entities.plant.staticcodes.PlantLocationVersion;
import com.selretro.workforce.entities.plant.staticcodes.PlantManufacturer;
import com.selretro.workforce.entities.plant.staticcodes.PlantManufacturerVersion;
import com.selretro.workforce.entities.plant.staticcodes.PlantModel;
import com.selretro.workforce.entities.plant.staticcodes.PlantType;
import com.selretro.workforce.entities.plant.staticcodes.PlantTypeVersion;
import com.selretro.workforce.entities.plant.staticcodes.SpecificCode;
import com.selretro.workforce.entities.plant.staticcodes.SpecificCodeVersion;
import com.selretro.workforce.entities.req.DefaultSupplier;
import com.selretro.workforce.entities.req.DelDetails;
import com.selretro.workforce.entities.req.DelItemDetails;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqItemDetails;
import com.selretro.workforce.entities.req.ReqMessage;
import com.selretro.workforce.entities.req.ReqStatus;
import com.selretro.workforce.entities.req.staticcodes.ProductCode;
import com.selretro.workforce.entities.req.staticcodes.ProductCodeVersion;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCodeVersion;
import com.selretro.workforce.entities.req.staticcodes.ReqUserCode;
import com.selretro.workforce.entities.req.staticcodes.ReqUserCodeVersion;
import com.selretro.workforce.entities.req.staticcodes.SupplierCode;
import com.selretro.workforce.entities.req.staticcodes.SupplierCodeVersion;
import com.selretro.workforce.entities.screenconfig.staticcodes.ScreenConfig;
import com.selretro.workforce.entities.screenconfig.staticcodes.ScreenConfigVersion;
import com.selretro.workforce.entities.site.CompletionTextHistory;
import com.selretro.workforce.entities.site.EngineerNotesHistory;
import com.selretro.workforce.entities.site.JobTextHistory;
import com.selretro.workforce.entities.site.SiteHistory;
import com.selretro.workforce.entities.site.SiteTaskHistory;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;
import com.selretro.workforce.entities.timesheet.staticcodes.IndirectJobCode;
import com.selretro.workforce.entities.timesheet.staticcodes.IndirectJobCodeVersion;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCode;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCodeVersion;
import com.selretro.workforce.entities.timesheet.staticcodes.TimesheetUserCode;
import com.selretro.workforce.entities.timesheet.staticcodes.TimesheetUserCodeVersion;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;
import com.selretro.workforce.entities.vanstock.staticcodes.VanstockCode;
import com.selretro.workforce.entities.vanstock.staticcodes.VanstockCodeVersion;
import com.selretro.workforce.messaging.MessageStore;
import com.selretro.workforce.ndr.domain.Approval;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.PhotoDetail;
import com.selretro.workforce.ndr.domain.Reason;
import com.selretro.workforce.ndr.domain.SiteInfo;
import com.selretro.workforce.ndr.domain.TMDetail;
import com.selretro.workforce.ndr.domain.WorkDetail;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Built from getClass(), so an instance of a subclass logs under the subclass's simple name.
     * It tags the info logs in onCreate and onUpgrade and the upgrade error log.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Name of the SQLite file the base helper opens in the app's database directory; a different
     * name would make the app start on a new, empty file through onCreate.
     */
    public static final String DATABASE_NAME ="comms.db";
    /**
     * Schema version stored in the file. When a file with a lower stored version is opened,
     * onUpgrade receives that stored value as from. The switch there handles values up to 35, so
     * raising this number needs a matching new case at the end of the switch.
     */
    private static final int DATABASE_VERSION = 36;
    /**
     * Filled by getCachedDao and keyed by entity class. The value type is declared loosely, so
     * reads cast back to the caller's entity type; close empties the map.
     */
    private Map<Class<?>, Dao<Class<?>, Integer>> daoMap = new HashMap<Class<?>, Dao<Class<?>, Integer>>();

    /**
     * A null cursor factory makes the platform use its default cursors.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    /**
     * Called by the platform only when the file has no stored version. It creates all tables
     * through the given connectionSource before any rows are seeded, because the seed methods
     * write into those tables.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

        try {
            Log.i(LOG_TAG, "onCreate");
            TableUtils.createTable(connectionSource, Configuration.class);
            TableUtils.createTable(connectionSource, LicensedApp.class);
            TableUtils.createTable(connectionSource, LicenseDetail.class);
            TableUtils.createTable(connectionSource, MessageStore.class);
            TableUtils.createTable(connectionSource, ClientDetails.class);
            TableUtils.createTable(connectionSource, SiteDetails.class);
            TableUtils.createTable(connectionSource, JobDetails.class);
            TableUtils.createTable(connectionSource, JobStatusProgress.class);
            TableUtils.createTable(connectionSource, PlantItem.class);
            TableUtils.createTable(connectionSource, JobPlantItem.class);
            TableUtils.createTable(connectionSource, SentForm.class);
            TableUtils.createTable(connectionSource, JobSchedOfRate.class);
            TableUtils.createTable(connectionSource, JobPhoto.class);
            // Most static code lists get a pair of tables: a version table and a code table. As
            // the seed methods below show, each code row points at a version row through its
            // version field.
            TableUtils.createTable(connectionSource, CompleteCodeVersion.class);
            TableUtils.createTable(connectionSource, CompleteCode.class);
            TableUtils.createTable(connectionSource, ExpenseCodeVersion.class);
            TableUtils.createTable(connectionSource, ExpenseCode.class);
            TableUtils.createTable(connectionSource, FormDetailCodeVersion.class);
            TableUtils.createTable(connectionSource, FormDetailCode.class);
            TableUtils.createTable(connectionSource, FormTriggerCodeVersion.class);
            TableUtils.createTable(connectionSource, FormTriggerCode.class);
            TableUtils.createTable(connectionSource, IndirectJobCodeVersion.class);
            TableUtils.createTable(connectionSource, IndirectJobCode.class);
            TableUtils.createTable(connectionSource, JobStageCodeVersion.class);
            TableUtils.createTable(connectionSource, JobStageCode.class);
            TableUtils.createTable(connectionSource, JobStatusCodeVersion.class);
            TableUtils.createTable(connectionSource, JobStatusCode.class);
            TableUtils.createTable(connectionSource, JobPropertyCodeVersion.class);
            TableUtils.createTable(connectionSource, JobPropertyCode.class);
            TableUtils.createTable(connectionSource, OffSiteCodeVersion.class);
            TableUtils.createTable(connectionSource, OffSiteCode.class);
            TableUtils.createTable(connectionSource, PayCodeVersion.class);
            TableUtils.createTable(connectionSource, PayCode.class);
            TableUtils.createTable(connectionSource,PlantActionCodeVersion.class);
            TableUtils.createTable(connectionSource, PlantActionCode.class);
            TableUtils.createTable(connectionSource, PlantProblemCodeVersion.class);
            TableUtils.createTable(connectionSource, PlantProblemCode.class);
            TableUtils.createTable(connectionSource, RefuseCodeVersion.class);
            TableUtils.createTable(connectionSource, RefuseCode.class);
            TableUtils.createTable(connectionSource, ReqStatusCodeVersion.class);
            TableUtils.createTable(connectionSource, ReqStatusCode.class);
            TableUtils.createTable(connectionSource, ShortCodeVersion.class);
            TableUtils.createTable(connectionSource, ShortCode.class);
            TableUtils.createTable(connectionSource, SchedOfRate.class);
            TableUtils.createTable(connectionSource, StatusProgressCodeVersion.class);
            TableUtils.createTable(connectionSource, StatusProgressCode.class);
            TableUtils.createTable(connectionSource, SupplierCodeVersion.class);
            TableUtils.createTable(connectionSource, SupplierCode.class);
            TableUtils.createTable(connectionSource, Timesheet.class);
            TableUtils.createTable(connectionSource, TimesheetEntry.class);
            TableUtils.createTable(connectionSource, TimesheetGang.class);
            TableUtils.createTable(connectionSource, TimesheetUserCodeVersion.class);
            TableUtils.createTable(connectionSource, TimesheetUserCode.class);
            TableUtils.createTable(connectionSource, VanstockCodeVersion.class);
            TableUtils.createTable(connectionSource, VanstockCode.class);
            TableUtils.createTable(connectionSource, Vanstock.class);
            TableUtils.createTable(connectionSource, VanstockEntry.class);
            TableUtils.createTable(connectionSource, ReqDetails.class);
            TableUtils.createTable(connectionSource, ReqItemDetails.class);
            TableUtils.createTable(connectionSource, DelDetails.class);
            TableUtils.createTable(connectionSource, DelItemDetails.class);
            TableUtils.createTable(connectionSource, ProductCodeVersion.class);
            TableUtils.createTable(connectionSource, ProductCode.class);
            TableUtils.createTable(connectionSource, ReqUserCode.class);
            TableUtils.createTable(connectionSource, ReqUserCodeVersion.class);
            TableUtils.createTable(connectionSource, ReqMessage.class);
            TableUtils.createTable(connectionSource, ConditionCodeVersion.class);
            TableUtils.createTable(connectionSource, ConditionCode.class);
            TableUtils.createTable(connectionSource, HealthCodeVersion.class);
            TableUtils.createTable(connectionSource, HealthCode.class);
            TableUtils.createTable(connectionSource, SpecificCodeVersion.class);
            TableUtils.createTable(connectionSource, SpecificCode.class);
            TableUtils.createTable(connectionSource, RequiredPlantForm.class);
            TableUtils.createTable(connectionSource, WorkItem.class);
            TableUtils.createTable(connectionSource, WorkItemComplete.class);
            TableUtils.createTable(connectionSource, SystemCodeVersion.class);
            TableUtils.createTable(connectionSource, SystemCode.class);
            TableUtils.createTable(connectionSource, SiteHistory.class);
            TableUtils.createTable(connectionSource, JobTextHistory.class);
            TableUtils.createTable(connectionSource, CompletionTextHistory.class);
            TableUtils.createTable(connectionSource, EngineerNotesHistory.class);
            TableUtils.createTable(connectionSource, SiteTaskHistory.class);
            TableUtils.createTable(connectionSource, PendingFormUpdate.class);
            TableUtils.createTable(connectionSource, PlantLocationVersion.class);
            TableUtils.createTable(connectionSource, PlantLocation.class);
            TableUtils.createTable(connectionSource, PlantTypeVersion.class);
            TableUtils.createTable(connectionSource, PlantType.class);
            TableUtils.createTable(connectionSource, PlantManufacturerVersion.class);
            TableUtils.createTable(connectionSource, PlantManufacturer.class);
            TableUtils.createTable(connectionSource, PlantModel.class);
            TableUtils.createTable(connectionSource, ScreenConfigVersion.class);
            TableUtils.createTable(connectionSource, ScreenConfig.class);

            // Work schedule, message tracker, JSON script and NDR tables are the same tables that
            // upgrade cases 23, 26, 27 and 29 add to older files. Keep this list and the upgrade
            // cases in step when an entity is added.
            TableUtils.createTable(connectionSource, WorkSchedule.class);

            TableUtils.createTable(connectionSource, MessageTracker.class);

            TableUtils.createTable(connectionSource, JsonScript.class);

            TableUtils.createTable(connectionSource, NDRDetails.class);
            TableUtils.createTable(connectionSource, Evaluation.class);
            TableUtils.createTable(connectionSource, WorkDetail.class);
            TableUtils.createTable(connectionSource, TMDetail.class);
            TableUtils.createTable(connectionSource, SiteInfo.class);
            TableUtils.createTable(connectionSource, PhotoDetail.class);
            TableUtils.createTable(connectionSource, Reason.class);
            TableUtils.createTable(connectionSource, Approval.class);

            // Each seed method writes one version row and then its codes. createStatusProgress
            // looks up job status rows with JobStatusCode.find, so it must stay after
            // createJobStatus.
            createJobStage();
            createJobStatus();
            createStatusProgress();
            createSuppliers();
            createReqStatus();

        } catch (SQLException e) {
            // Any SQL failure while creating or seeding is logged and rethrown unchecked, so
            // opening the database fails rather than returning a helper over a partial schema.
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only cases 2 and 3 form a closed block: the break after case 3 ends the switch there. Every
     * case from 4 on falls through into all later cases. For example, a file at version 20 runs
     * the steps of cases 20 to 35 in order, then the check after the switch. A from value with no
     * case, such as 1, skips the switch entirely.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int from, int to) {

        try {
            // During onUpgrade the platform has not yet written the new version, so getVersion
            // still reports the old one here.
            Log.i(LOG_TAG, "onUpgrade - Current version = " + sqLiteDatabase.getVersion());

            switch (from) {
                // Brings a version 2 file forward: three columns are added by hand, then the
                // tables for short codes, schedule of rates, photos, timesheets and vanstock are
                // created.
                case 2:
                    //migrate shortcodes to tables.
                    sqLiteDatabase.execSQL("ALTER TABLE job_details ADD COLUMN eng_job_notes VARCHAR;");
                    sqLiteDatabase.execSQL("ALTER TABLE job_details ADD COLUMN short_code_id INTEGER;");

                    //adding logged_in to license_detail - add any fields not in entities
                    sqLiteDatabase.execSQL("ALTER TABLE license_detail ADD COLUMN logged_in BOOLEAN;");

                    // TableUtils.createTable issues a plain CREATE TABLE, which fails if the table
                    // already exists. So each table may be created in only one case, and only
                    // files that lack it may reach that case.
                    TableUtils.createTable(connectionSource, ShortCodeVersion.class);
                    TableUtils.createTable(connectionSource, ShortCode.class);
                    TableUtils.createTable(connectionSource, SchedOfRate.class);
                    TableUtils.createTable(connectionSource, JobSchedOfRate.class);
                    TableUtils.createTable(connectionSource, JobPhoto.class);
                    TableUtils.createTable(connectionSource, IndirectJobCodeVersion.class);
                    TableUtils.createTable(connectionSource, IndirectJobCode.class);
                    TableUtils.createTable(connectionSource, PayCodeVersion.class);
                    TableUtils.createTable(connectionSource, PayCode.class);
                    TableUtils.createTable(connectionSource, Timesheet.class);
                    TableUtils.createTable(connectionSource, TimesheetEntry.class);
                    TableUtils.createTable(connectionSource, TimesheetGang.class);
                    TableUtils.createTable(connectionSource, TimesheetUserCodeVersion.class);
                    TableUtils.createTable(connectionSource, TimesheetUserCode.class);
                    TableUtils.createTable(connectionSource, VanstockCodeVersion.class);
                    TableUtils.createTable(connectionSource, VanstockCode.class);
                    TableUtils.createTable(connectionSource, Vanstock.class);
                    TableUtils.createTable(connectionSource, VanstockCode.class == null ? null : VanstockEntry.class);

                case 3:
                    // unique index on sched_of_rate short code and code
                    sqLiteDatabase.execSQL("DROP INDEX IF EXISTS idx_sched_of_rate_1;");
                    // Creating the unique index fails if existing rows already share a
                    // short_code_id and code pair. Dropping it first with IF EXISTS lets the step
                    // run whether or not an index of that name is present.
                    sqLiteDatabase.execSQL("CREATE UNIQUE INDEX idx_sched_of_rate_1 ON sched_of_rate(short_code_id, code);");
                    // Files starting at version 2 or 3 stop here. They reach neither the later
                    // cases nor the custom-field copy after the switch.
                    break;

                case 4://if licensed under 3 then do not upgrade
                    //no change to shortcodes
                    //no change to indirect job codes or pay codes

                    TableUtils.createTable(connectionSource, SupplierCodeVersion.class);
                    // The requisition, delivery and product tables come in with case 4. Because of
                    // the fall-through, a file at 4 then also runs cases 5 to 35.
                    TableUtils.createTable(connectionSource, SupplierCode.class);
                    TableUtils.createTable(connectionSource, ReqDetails.class);
                    TableUtils.createTable(connectionSource, ReqItemDetails.class);
                    TableUtils.createTable(connectionSource, DelDetails.class);
                    TableUtils.createTable(connectionSource, DelItemDetails.class);
                    TableUtils.createTable(connectionSource, ProductCodeVersion.class);
                    TableUtils.createTable(connectionSource, ProductCode.class);

                    //no change to timesheet - vanstock, timesheet_entry
                    //change to job_details
                    //- add job_for_req boolean
                    sqLiteDatabase.execSQL("ALTER TABLE job_details ADD COLUMN job_for_req BOOLEAN;");
                    //no change to sched_of_rate

                    //new tables for user and user message
                    TableUtils.createTable(connectionSource, ReqUserCode.class);
                    TableUtils.createTable(connectionSource, ReqUserCodeVersion.class);
                    TableUtils.createTable(connectionSource, ReqMessage.class);



                case 5://marker to ensure loop of vanstock entry
                    // Adds sent_date to vanstock_entry, then rebuilds the vanstock table without
                    // its description and sent_date columns, carrying the other columns' data over
                    // through dropColumns.
                    sqLiteDatabase.execSQL("ALTER TABLE vanstock_entry ADD COLUMN sent_date VARCHAR;");
                    dropColumns(sqLiteDatabase, connectionSource, Vanstock.class, "vanstock", new String[]{"description", "sent_date"});

                case 6://marker to ensure loop of request message
                    // Existing request messages get a null date_received.
                    sqLiteDatabase.execSQL("ALTER TABLE req_message ADD COLUMN date_received VARCHAR;");

                case 7:
                    // Plant condition, health and specific code tables and the work item tables
                    // are created here, once, for files starting at 7 or below.
                    TableUtils.createTable(connectionSource, ConditionCodeVersion.class);
                    TableUtils.createTable(connectionSource, ConditionCode.class);
                    TableUtils.createTable(connectionSource, HealthCodeVersion.class);
                    TableUtils.createTable(connectionSource, HealthCode.class);
                    TableUtils.createTable(connectionSource, SpecificCodeVersion.class);
                    TableUtils.createTable(connectionSource, SpecificCode.class);
                    TableUtils.createTable(connectionSource, RequiredPlantForm.class);
                    TableUtils.createTable(connectionSource, WorkItem.class);
                    TableUtils.createTable(connectionSource, WorkItemComplete.class);

                case 8://marker to ensure correct change to plant_item
                    //rebuild plant_item with the current schema, keeping its data
                    sqLiteDatabase.execSQL("ALTER TABLE plant_item RENAME TO plant_item_old;");
                    TableUtils.createTable(connectionSource, PlantItem.class);
                    // Both column lists are explicit, so each name must exist in plant_item_old
                    // and in the table just created from PlantItem, or the INSERT fails. Columns
                    // of the new table that are not listed get their declared default or null. _id
                    // is copied too, so row ids, and any rows that refer to them, keep their
                    // values.
                    sqLiteDatabase.execSQL("INSERT INTO plant_item(catalog_no, change_state, warranty_expiry, condition_code, custom_data_1, custom_data_2, custom_data_3, custom_data_4, custom_data_5, custom_data_6, custom_data_7, " +
                            "custom_data_8, custom_data_9, custom_data_10, custom_label_1, custom_label_2, custom_label_3, custom_label_4, custom_label_5, custom_label_6, custom_label_7, custom_label_8, custom_label_9, custom_label_10, " +
                            "description, spec_code, graded_by, graded_date, guarantee, health_code, site, install_date, item_type, location1, location2, manu_code, model, plant_ref, " +
                            "plant_type, serial_no, schedule1, schedule2, schedule3, schedule4, schedule5, responseTime, replace, quantity, service_time, _id, excluded_from_service, visit_sequence, company) " +
                            "SELECT catalog_no, change_state, warranty_expiry, condition_code, custom_data_1, custom_data_2, custom_data_3, custom_data_4, custom_data_5, custom_data_6, custom_data_7, " +
                            "custom_data_8, custom_data_9, custom_data_10, custom_label_1, custom_label_2, custom_label_3, custom_label_4, custom_label_5, custom_label_6, custom_label_7, custom_label_8, custom_label_9, custom_label_10, " +
                            "description, spec_code, graded_by, graded_date, guarantee, health_code, site, install_date, item_type, location1, location2, manu_code, model, plant_ref, " +
                            "plant_type, serial_no, schedule1, schedule2, schedule3, schedule4, schedule5, responseTime, replace, quantity, service_time, _id, excluded_from_service, visit_sequence, company " +
                            "FROM plant_item_old;");
                    // The old table is dropped only after the copy, so the data always sits in at
                    // least one of the two tables.
                    sqLiteDatabase.execSQL("DROP TABLE plant_item_old;");

                case 9://marker to ensure system codes table update
                    //added system code table
                    TableUtils.createTable(connectionSource, SystemCodeVersion.class);
                    // The system code version and code tables are created here; onCreate creates
                    // the same pair for new installs.
                    TableUtils.createTable(connectionSource, SystemCode.class);

                case 10://add a default value for sequenceId
                    // The default fills sequence_id with 0 on every existing pay code, where a
                    // plain ADD COLUMN would leave it null.
                    sqLiteDatabase.execSQL("ALTER TABLE pay_code ADD COLUMN sequence_id INTEGER DEFAULT 0;");

                case 11:
                    // User can request job history
                    TableUtils.createTable(connectionSource, SiteHistory.class);
                    TableUtils.createTable(connectionSource, JobTextHistory.class);
                    TableUtils.createTable(connectionSource, CompletionTextHistory.class);
                    TableUtils.createTable(connectionSource, EngineerNotesHistory.class);
                    TableUtils.createTable(connectionSource, SiteTaskHistory.class);
                    // user can ask for site history
                    sqLiteDatabase.execSQL("ALTER TABLE site_details ADD COLUMN history_requested INTEGER DEFAULT 0;");
                    sqLiteDatabase.execSQL("ALTER TABLE site_details ADD COLUMN history_request_date VARCHAR;");
                    // job photo has scan code and notes
                    sqLiteDatabase.execSQL("ALTER TABLE job_photo ADD COLUMN scan_code VARCHAR DEFAULT '';");
                    sqLiteDatabase.execSQL("ALTER TABLE job_photo ADD COLUMN scan_notes VARCHAR DEFAULT '';");
                    // form & version
                    sqLiteDatabase.execSQL("ALTER TABLE form_detail_code ADD COLUMN form_version INTEGER DEFAULT 1;");
                    sqLiteDatabase.execSQL("ALTER TABLE form_detail_code ADD COLUMN form_helper_class VARCHAR DEFAULT '';");
                    // timesheet travel entry flag
                    sqLiteDatabase.execSQL("ALTER TABLE timesheet_entry ADD COLUMN is_travel INTEGER DEFAULT 0;");

                case 12:
                    // Every existing job gets data_type 1.
                    sqLiteDatabase.execSQL("ALTER TABLE job_details ADD COLUMN data_type INTEGER DEFAULT 1;");

                case 13:
                    // Existing form detail codes get to_be_removed 0.
                    sqLiteDatabase.execSQL("ALTER TABLE form_detail_code ADD COLUMN to_be_removed INTEGER DEFAULT 0;");

                case 14:
                    // When the file started at 12 or lower, case 12 has already added data_type.
                    // SQLite then rejects the second ADD COLUMN, and the empty catch drops that
                    // error so control falls on to case 15.
                    try {
                        //In case the above has already been executed...
                        sqLiteDatabase.execSQL("ALTER TABLE job_details ADD COLUMN data_type INTEGER DEFAULT 1;");
                    }catch (Exception e){}//Fail ok

                case 15:
                     //Pending Form table
                    TableUtils.createTable(connectionSource, PendingFormUpdate.class);

                case 16:
                    //license new column
                    sqLiteDatabase.execSQL("ALTER TABLE license_detail ADD COLUMN token VARCHAR;");
                    //remove unique index on form trigger codes
                    sqLiteDatabase.execSQL("DROP INDEX IF EXISTS idx_form_trigger_1;");
                    //form_trigger
                    sqLiteDatabase.execSQL("ALTER TABLE form_trigger_code ADD COLUMN work_type VARCHAR;");
                    //message
                    sqLiteDatabase.execSQL("ALTER TABLE message_store ADD COLUMN large_message BOOLEAN DEFAULT 0;");

                case 17:
                    //form_detail_code_last_amended
                    sqLiteDatabase.execSQL("ALTER TABLE form_detail_code ADD COLUMN last_amended DATETIME DEFAULT '2014-01-01 00" +
                            ":00:00.000';");
                    // Must follow the ALTER: updating FormDetailCode rows writes last_amended,
                    // which the table lacks before this step.
                    updateFormLastAmended();

                case 18:
                    // Additional Job fields
                    for (int i = 1; i <= 6; i++) {
                        // Adds custom_field1 through custom_field6; with i = 3 the statement reads
                        // ALTER TABLE job_details ADD COLUMN custom_field3 VARCHAR;.
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_details ADD COLUMN custom_field%d VARCHAR;", i));
                    }

                    // The copy into these columns runs after the switch, once every column of
                    // the JobDetails entity exists.

                case 19:
                    // timesheet travel entry address
                    sqLiteDatabase.execSQL("ALTER TABLE timesheet_entry ADD COLUMN address VARCHAR DEFAULT '';");

                case 20:
                    //Manufacturer / Model
                    TableUtils.createTable(connectionSource, PlantLocationVersion.class);
                    // Plant location, type, manufacturer and model tables; PlantModel has no
                    // version table of its own here.
                    TableUtils.createTable(connectionSource, PlantLocation.class);
                    TableUtils.createTable(connectionSource, PlantTypeVersion.class);
                    TableUtils.createTable(connectionSource, PlantType.class);
                    TableUtils.createTable(connectionSource, PlantManufacturerVersion.class);
                    TableUtils.createTable(connectionSource, PlantManufacturer.class);
                    TableUtils.createTable(connectionSource, PlantModel.class);


                case 21:
                    // Additional Job field 6, if missing
                    if (!columnExists(sqLiteDatabase, "job_details", "custom_field6")){
                        // Files at 18 or lower already got custom_field6 from the loop in case 18,
                        // so this check finds it and does nothing for them; it adds the column
                        // only when it is missing. columnExists matches by substring, as noted at
                        // its definition.
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_details ADD COLUMN custom_field6 VARCHAR;"));
                    }
                    //mark completed jobs without a completed date with today's date
                    markCompletedJobsWithDate();

                case 22:

                    //Screen configuration
                    TableUtils.createTable(connectionSource, ScreenConfigVersion.class);
                    // Screen configuration tables arrive at this step; onCreate creates them too.
                    TableUtils.createTable(connectionSource, ScreenConfig.class);

                case 23:

                    //Work schedule
                    TableUtils.createTable(connectionSource, WorkSchedule.class);

                // Repeats the case 21 check so a file starting at 22 to 24 also gets
                // custom_field6; for earlier starts the column is already there and nothing
                // happens.
                case 24:
                    // Additional Job field 6, if missing
                    if (!columnExists(sqLiteDatabase, "job_details", "custom_field6")){
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_details ADD COLUMN custom_field6 VARCHAR;"));
                    }
                case 25:
                    //Barcode
                    if (!columnExists(sqLiteDatabase, "plant_item", "barcode")){
                        // Existing plant items get a null barcode; the check keeps a file that
                        // already has the column from failing on a duplicate ADD.
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE plant_item ADD COLUMN barcode VARCHAR;"));
                    }

                case 26:

                    //Message Tracker
                    TableUtils.createTable(connectionSource, MessageTracker.class);

                case 27:

                    //JSON Scripts
                    TableUtils.createTable(connectionSource, JsonScript.class);

                case 28://marker to ensure new column in FormTriggerCode
                    if (!columnExists(sqLiteDatabase, "form_trigger_code", "photo_timing")) {
                        // Existing form triggers get photo_timing 'AFTER' and, below, job_photo
                        // 'NEVER'.
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE form_trigger_code ADD COLUMN photo_timing VARCHAR DEFAULT 'AFTER';"));
                    }
                    if (!columnExists(sqLiteDatabase, "form_trigger_code", "job_photo")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE form_trigger_code ADD COLUMN job_photo VARCHAR DEFAULT 'NEVER'" +
                                ";"));
                    }

                case 29://marker to ensure NDR features
                    // The same column is checked again in case 32, so a file starting at 30 to 32
                    // gets it there if it is missing.
                    if (!columnExists(sqLiteDatabase, "job_details", "ndr_details_id")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_details ADD COLUMN ndr_details_id INTEGER;"));
                    }

                    // The NDR tables are created only in this case, without an existence check. A
                    // file must reach case 29 exactly once for them to be created without error.
                    TableUtils.createTable(connectionSource, NDRDetails.class);
                    TableUtils.createTable(connectionSource, Evaluation.class);
                    TableUtils.createTable(connectionSource, WorkDetail.class);
                    TableUtils.createTable(connectionSource, TMDetail.class);
                    TableUtils.createTable(connectionSource, SiteInfo.class);
                    TableUtils.createTable(connectionSource, PhotoDetail.class);
                    TableUtils.createTable(connectionSource, Reason.class);
                    TableUtils.createTable(connectionSource, Approval.class);

                case 30://marker to ensure NDR features
                    if (!columnExists(sqLiteDatabase, "ndr_details", "master_client")) {
                        // Existing NDR rows get an empty master_client.
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE ndr_details ADD COLUMN master_client VARCHAR DEFAULT '';"));
                    }
                case 31://marker to ensure NDR features
                    if (!columnExists(sqLiteDatabase, "evaluation", "submitted")) {
                        // Existing evaluations start with submitted set to the default '0'.
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE evaluation ADD COLUMN submitted Boolean DEFAULT '0';"));
                    }

                case 32://marker to ensure NDR features
                    if (!columnExists(sqLiteDatabase, "job_details", "ndr_details_id")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_details ADD COLUMN ndr_details_id INTEGER;"));
                    }
                    if (!columnExists(sqLiteDatabase, "sched_of_rate", "fit_time")) {
                        // SQLite accepts BIG_DECIMAL as a declared type name. Existing schedule of
                        // rate rows get a zero fit time and, below, an empty vanstock code.
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE sched_of_rate ADD COLUMN fit_time BIG_DECIMAL DEFAULT '0.00';"));
                    }
                    if (!columnExists(sqLiteDatabase, "sched_of_rate", "vanstock_code")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE sched_of_rate ADD COLUMN vanstock_code VARCHAR DEFAULT '';"));
                    }

                // Rebuilds job_sched_of_rate without its link to sched_of_rate and copies each
                // linked row's code and descriptions into the job row. It runs for every file
                // starting at 33 or below that reached this point, before the unitm columns below
                // are added.
                case 33://marker to ensure NDR features
                    // migrate job schedule of rate data for changes to sched_of_rate descriptions
                    migrateJobSorData(sqLiteDatabase, connectionSource);

                case 34://marker to ensure NDR features (new unitm column)
                    if (!columnExists(sqLiteDatabase, "sched_of_rate", "unitm")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE sched_of_rate ADD COLUMN unitm VARCHAR DEFAULT '';"));
                    }
                    // If the JobSchedOfRate entity defines unitm, the table rebuild in case 33 has
                    // already created the column, and this check skips the ALTER.
                    if (!columnExists(sqLiteDatabase, "job_sched_of_rate", "unitm")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_sched_of_rate ADD COLUMN unitm VARCHAR;"));
                    }
 				if (!columnExists(sqLiteDatabase, "job_details", "custom_field7")) {
                        // custom_field7 to custom_field10 are each added only when missing; none
                        // of these four names is contained in another of them, so the substring
                        // check in columnExists tells them apart.
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_details ADD COLUMN custom_field7 VARCHAR;"));
                    }
 				if (!columnExists(sqLiteDatabase, "job_details", "custom_field8")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_details ADD COLUMN custom_field8 VARCHAR;"));
                }
 				if (!columnExists(sqLiteDatabase, "job_details", "custom_field9")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_details ADD COLUMN custom_field9 VARCHAR;"));
                    }
 				if (!columnExists(sqLiteDatabase, "job_details", "custom_field10")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE job_details ADD COLUMN custom_field10 VARCHAR;"));
                    }

                case 35://marker to ensure line_detail column in work_item
                    // Existing work items get an empty line_detail. This is the last case, so a
                    // file stored at 35 runs only this step.
                    if (!columnExists(sqLiteDatabase, "work_item", "line_detail")) {
                        sqLiteDatabase.execSQL(String.format("ALTER TABLE work_item ADD COLUMN line_detail VARCHAR DEFAULT '';"));
                    }

            }
            // Copies site fields into the job custom fields once the switch has run. The range 4
            // to 18 covers exactly the files that passed through case 18, which added
            // custom_field1 to custom_field6. For example, a file at 12 runs cases 12 to 35 and
            // then this copy, while a file at 19 skips it.
            if (from >= 4 && from <= 18) {
                updateJobCustomFields();
            }
        } catch (Exception e) {
            // Every exception, including those from the raw ALTER statements, is logged and
            // rethrown unchecked so that opening the database fails. The platform writes the new
            // version only when onUpgrade returns normally.
            Log.e(LOG_TAG, "Problem running databas update", e);
            throw new RuntimeException(e);
        }
    }

    // Removes the sched_of_rate_id column from job_sched_of_rate and copies the
    // schedule of rate code and descriptions into each job schedule of rate row.

    private void migrateJobSorData(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) throws SQLException {

        // retrieve list of JobSorData objects

        List<JobSchedOfRateMigration> jobSchedOfRateMigrationList = JobSchedOfRateMigration.findAll(this);

        // The old rows were read just before this call, while job_sched_of_rate still had
        // sched_of_rate_id. The rebuild then drops that column and copies every other column of
        // each row into a table created from the current JobSchedOfRate entity.
        dropColumns(sqLiteDatabase, connectionSource, JobSchedOfRate.class, "job_sched_of_rate", new String[]{"sched_of_rate_id"});

        // The sched_of_rate rows are read through the SchedOfRateMigration entity, and refresh
        // below loads the full row for each job's link.
        Dao schedOfRateDao = getCachedDao(SchedOfRateMigration.class);

        for (JobSchedOfRateMigration jobSchedOfRateMigration : jobSchedOfRateMigrationList) {

            // refresh Sched Of Rate

            schedOfRateDao.refresh(jobSchedOfRateMigration.schedOfRate);

            // create new style JobSorData object
            JobSchedOfRate jobSchedOfRate = new JobSchedOfRate();
            // Keeping the old id makes update rewrite the row that dropColumns copied into the
            // rebuilt table, instead of leaving two rows.
            jobSchedOfRate.id = jobSchedOfRateMigration.id;

            // The job link and the four quantities are carried over unchanged from the pre-rebuild
            // read.
            jobSchedOfRate.jobDetails = jobSchedOfRateMigration.jobDetails;
            jobSchedOfRate.qtyDone = jobSchedOfRateMigration.qtyDone;
            jobSchedOfRate.qtyInvoiced = jobSchedOfRateMigration.qtyInvoiced;
            jobSchedOfRate.qtyOrdered = jobSchedOfRateMigration.qtyOrdered;
            jobSchedOfRate.qtyRequired = jobSchedOfRateMigration.qtyRequired;

            // The code and the five descriptions are copied from the refreshed sched_of_rate row,
            // so the job row keeps them after losing the link. trim() needs every description to
            // be non-null; a null throws NullPointerException, which onUpgrade rethrows.
            jobSchedOfRate.code = jobSchedOfRateMigration.schedOfRate.code;
            jobSchedOfRate.setDesc1(jobSchedOfRateMigration.schedOfRate.desc1.trim());
            jobSchedOfRate.setDesc2(jobSchedOfRateMigration.schedOfRate.desc2.trim());
            jobSchedOfRate.setDesc3(jobSchedOfRateMigration.schedOfRate.desc3.trim());
            jobSchedOfRate.setDesc4(jobSchedOfRateMigration.schedOfRate.desc4.trim());
            jobSchedOfRate.setDesc5(jobSchedOfRateMigration.schedOfRate.desc5.trim());

            // One refresh and one update per job row, so a list of n rows costs 2n database calls.
            jobSchedOfRate.update(this);
        }
    }

    /**
     * Seeds one TimesheetUserCodeVersion row and four TimesheetUserCode rows (test_user, user_1,
     * user_2, user_3) that all point at it. The version variable is replaced by the object
     * createIfNotExists returns, so each user references the stored version row.
     */
    private void createTestUserList() throws SQLException {

        Dao<TimesheetUserCodeVersion, Integer> userVersionDao = getCachedDao(TimesheetUserCodeVersion.class);
        TimesheetUserCodeVersion userCodeVersion = new TimesheetUserCodeVersion();
        userCodeVersion.setNew();
        userCodeVersion = userVersionDao.createIfNotExists(userCodeVersion);

        Dao<TimesheetUserCode, Integer> userCodeDao = getCachedDao(TimesheetUserCode.class);
        TimesheetUserCode userCode = new TimesheetUserCode();
        userCode.userName = "test_user";
        userCode.version = userCodeVersion;
        userCodeDao.createIfNotExists(userCode);
        userCode = new TimesheetUserCode();
        userCode.userName = "user_1";
        userCode.version = userCodeVersion;
        userCodeDao.createIfNotExists(userCode);
        userCode = new TimesheetUserCode();
        userCode.userName = "user_2";
        userCode.version = userCodeVersion;
        userCodeDao.createIfNotExists(userCode);
        userCode = new TimesheetUserCode();
        userCode.userName = "user_3";
        userCode.version = userCodeVersion;
        userCodeDao.createIfNotExists(userCode);
    }

    /**
     * This constructs a Dao for all object classes on first access and stores it in a Map,
     * thereafter it retrieves it from the Map. This means there will only ever be one Dao
     * per Class (entity). The downside is that the Dao MUST NOT be closed until the app terminates.
     *
     * @param clazz Class object. E.g. JobDetails.class.
     * @param <T>   Entity class.
     * @return The Dao wrapper class for the entity.
     * @throws SQLException
     */
    @SuppressWarnings("unchecked")
    public <T> Dao<T, Integer> getCachedDao(Class<T> clazz) throws SQLException {
        // On a miss, the base helper's getDao builds the Dao and it is stored under this exact
        // class object. Later calls for the same class return that same instance.
        if (!daoMap.containsKey(clazz)) {
            Dao<T, Integer> dao = getDao(clazz);
            daoMap.put(clazz, (Dao<Class<?>, Integer>) dao);
        }
        // Both casts are unchecked; they hold because every entry is stored under the class it was
        // built for.
        return (Dao<T, Integer>) daoMap.get(clazz);
    }

    @Override
    public void close() {
        // The base helper is closed first. Clearing the map afterwards means a later getCachedDao
        // builds a new Dao rather than reusing one created before close.
        super.close();
        daoMap.clear();
    }

    /**
     * Writes one JobStageCodeVersion stamped with the current time, then five stage codes linked
     * to it. Their sequenceId values run 1 to 5 in the order Outstanding, Work In Progress, Follow
     * On, Completed, Recalled. The version row is inserted first so every code points at a stored
     * row.
     */
    private void createJobStage() throws SQLException {
        Dao<JobStageCodeVersion, Integer> jobStageVersionDao = getCachedDao(JobStageCodeVersion.class);
        JobStageCodeVersion jobStageCodeVersion = new JobStageCodeVersion();
        jobStageCodeVersion.lastAmended = new Date();
        jobStageVersionDao.createIfNotExists(jobStageCodeVersion);

        Dao<JobStageCode, Integer> jobStageDao = getCachedDao(JobStageCode.class);
        JobStageCode jobStageCode = new JobStageCode();
        jobStageCode.code = JobStage.getValue(JobStage.OUTSTANDING);
        jobStageCode.description = "Outstanding";
        jobStageCode.version = jobStageCodeVersion;
        jobStageCode.sequenceId = 1;
        jobStageDao.createIfNotExists(jobStageCode);

        jobStageCode = new JobStageCode();
        jobStageCode.code = JobStage.getValue(JobStage.WIP);
        jobStageCode.description = "Work In Progress";
        jobStageCode.version = jobStageCodeVersion;
        jobStageCode.sequenceId = 2;
        jobStageDao.createIfNotExists(jobStageCode);

        jobStageCode = new JobStageCode();
        jobStageCode.code = JobStage.getValue(JobStage.FOLLOWON);
        jobStageCode.description = "Follow On";
        jobStageCode.version = jobStageCodeVersion;
        jobStageCode.sequenceId = 3;
        jobStageDao.createIfNotExists(jobStageCode);

        jobStageCode = new JobStageCode();
        jobStageCode.code = JobStage.getValue(JobStage.COMPLETED);
        jobStageCode.description = "Completed";
        jobStageCode.version = jobStageCodeVersion;
        jobStageCode.sequenceId = 4;
        jobStageDao.createIfNotExists(jobStageCode);

        jobStageCode = new JobStageCode();
        jobStageCode.code = JobStage.getValue(JobStage.RECALLED);
        jobStageCode.description = "Recalled";
        jobStageCode.version = jobStageCodeVersion;
        jobStageCode.sequenceId = 5;
        jobStageDao.createIfNotExists(jobStageCode);

    }

    /**
     * Loads every job at once. For each job, refresh reloads the linked site row, then comment1 to
     * comment4 go into customField1 to customField4 and the site name into customField5;
     * customField6 is left as it was. Each job is written back with its own update.
     */
    private void updateJobCustomFields() throws SQLException {
        // Copy previous additional site fields into first job fields
        Dao<JobDetails, Integer> jobDetailsDao = getCachedDao(JobDetails.class);
        Dao<SiteDetails, Integer> siteDetailsDao = getCachedDao(SiteDetails.class);
        List<JobDetails> jobDetailsList = jobDetailsDao.queryForAll();
        for (JobDetails jobDetails : jobDetailsList) {
            siteDetailsDao.refresh(jobDetails.siteDetails);
            jobDetails.customField1 = jobDetails.siteDetails.comment1;
            jobDetails.customField2 = jobDetails.siteDetails.comment2;
            jobDetails.customField3 = jobDetails.siteDetails.comment3;
            jobDetails.customField4 = jobDetails.siteDetails.comment4;
            jobDetails.customField5 = jobDetails.siteDetails.name;

            jobDetailsDao.update(jobDetails);

        }
    }

    /**
     * Only the first row returned by queryForAll is used, and with no version rows nothing
     * changes. The list, named jobDetailsList, holds FormDetailCodeVersion rows. Each code in that
     * version's code list gets the version's lastAmended and is written back one by one, so a
     * version with two codes leads to two updates carrying the same timestamp.
     */
    private void updateFormLastAmended() throws SQLException {
        // Update previous last amended to be form last amended
        Dao<FormDetailCodeVersion, Integer> versionDao = getCachedDao(FormDetailCodeVersion.class);
        Dao<FormDetailCode, Integer> codeDao = getCachedDao(FormDetailCode.class);
        List<FormDetailCodeVersion> jobDetailsList = versionDao.queryForAll();

        if (jobDetailsList.size() > 0) {
            FormDetailCodeVersion formDetailCodeVersion = jobDetailsList.get(0);
            for (FormDetailCode formDetailCode : formDetailCodeVersion.getCodeList()) {
                formDetailCode.lastAmended = formDetailCodeVersion.lastAmended;
                codeDao.update(formDetailCode);
            }
        }
    }

    /**
     * Writes a JobStatusCodeVersion row and ten job status codes linked to it, from Received
     * through Recalled. Unlike the stages, these codes get no sequenceId. createStatusProgress
     * finds these rows by status, so it must run after this method.
     */
    private void createJobStatus() throws SQLException {
        Dao<JobStatusCodeVersion, Integer> jobStatusVersionDao = getCachedDao(JobStatusCodeVersion.class);
        JobStatusCodeVersion jobStatusCodeVersion = new JobStatusCodeVersion();
        jobStatusCodeVersion.lastAmended = new Date();
        jobStatusVersionDao.createIfNotExists(jobStatusCodeVersion);

        Dao<JobStatusCode, Integer> jobStatusDao = getCachedDao(JobStatusCode.class);
        JobStatusCode jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.RECEIVED);
        jobStatusCode.description = "Received";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);

        jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.ACCEPTED);
        jobStatusCode.description = "Accepted";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);

        jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.TRAVELLING);
        jobStatusCode.description = "Travelling";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);

        jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.ON_SITE);
        jobStatusCode.description = "On Site";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);

        jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.DELAYED);
        jobStatusCode.description = "Delayed";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);

        jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.OFF_SITE);
        jobStatusCode.description = "Off Site";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);

        jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.COMPLETED);
        jobStatusCode.description = "Completed";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);

        jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.REFUSE_BEFORE);
        jobStatusCode.description = "Refused Before Accepting";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);

        jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.REFUSE_AFTER);
        jobStatusCode.description = "Refused After Accepting";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);

        jobStatusCode = new JobStatusCode();
        jobStatusCode.code = JobStatus.getValue(JobStatus.RECALLED);
        jobStatusCode.description = "Recalled";
        jobStatusCode.version = jobStatusCodeVersion;
        jobStatusDao.createIfNotExists(jobStatusCode);


    }

    /**
     * Each row records one move from currentStatus to nextStatus. sequenceId numbers the moves
     * from the same current status 1, 2 and so on, restarting for each status. Thirteen moves are
     * written: two each from Received, Accepted and Travelling, four from On Site and three from
     * Off Site. No row starts at Delayed, Completed, either refused status or Recalled. Each find
     * is its own query, 26 in all.
     */
    private void createStatusProgress() throws SQLException {
        Dao<StatusProgressCodeVersion, Integer> statusProgressVersionDao = getCachedDao(StatusProgressCodeVersion.class);
        StatusProgressCodeVersion statusProgressCodeVersion = new StatusProgressCodeVersion();
        statusProgressCodeVersion.lastAmended = new Date();
        statusProgressVersionDao.createIfNotExists(statusProgressCodeVersion);

        Dao<StatusProgressCode, Integer> statusProgressDao = getCachedDao(StatusProgressCode.class);
        StatusProgressCode statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.RECEIVED);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.ACCEPTED);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 1;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.RECEIVED);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.REFUSE_BEFORE);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 2;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.ACCEPTED);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.TRAVELLING);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 1;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.ACCEPTED);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.REFUSE_AFTER);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 2;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.TRAVELLING);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.ON_SITE);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 1;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.TRAVELLING);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.REFUSE_AFTER);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 2;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.ON_SITE);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.DELAYED);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 1;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.ON_SITE);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.OFF_SITE);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 2;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.ON_SITE);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.COMPLETED);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 3;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.ON_SITE);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.REFUSE_AFTER);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 4;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.OFF_SITE);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.TRAVELLING);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 1;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.OFF_SITE);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.COMPLETED);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 2;
        statusProgressDao.createIfNotExists(statusProgressCode);

        statusProgressCode = new StatusProgressCode();
        statusProgressCode.currentStatus = JobStatusCode.find(this, JobStatus.OFF_SITE);
        statusProgressCode.nextStatus = JobStatusCode.find(this, JobStatus.REFUSE_AFTER);
        statusProgressCode.version = statusProgressCodeVersion;
        statusProgressCode.sequenceId = 3;
        statusProgressDao.createIfNotExists(statusProgressCode);


    }

    /**
     * Writes a ReqStatusCodeVersion row and eleven requisition status codes linked to it. inUse is
     * false for With Purchaser, Cancelled and Unknown and true for the other eight.
     */
    private void createReqStatus() throws SQLException {
        Dao<ReqStatusCodeVersion, Integer> reqStatusVersionDao = getCachedDao(ReqStatusCodeVersion.class);
        ReqStatusCodeVersion reqStatusCodeVersion = new ReqStatusCodeVersion();
        reqStatusCodeVersion.lastAmended = new Date();
        reqStatusVersionDao.createIfNotExists(reqStatusCodeVersion);

        Dao<ReqStatusCode, Integer> reqStatusDao = getCachedDao(ReqStatusCode.class);
        ReqStatusCode reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.CREATED);
        reqStatusCode.description = "Created";
        reqStatusCode.inUse = true;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.SUBMITTED);
        reqStatusCode.description = "Submitted";
        reqStatusCode.inUse = true;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.RECEIVED);
        reqStatusCode.description = "Received";
        reqStatusCode.inUse = true;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.AWAITING_APPROVAL);
        reqStatusCode.description = "Awaiting Approval";
        reqStatusCode.inUse = true;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.WITH_PURCHASER);
        reqStatusCode.description = "With Purchaser";
        reqStatusCode.inUse = false;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.ORDERED);
        reqStatusCode.description = "Ordered";
        reqStatusCode.inUse = true;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.AVAILABLE);
        reqStatusCode.description = "Available";
        reqStatusCode.inUse = true;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.PART_DELIVERED);
        reqStatusCode.description = "Part Delivered";
        reqStatusCode.inUse = true;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.DELIVERY_CONFIRMED);
        reqStatusCode.description = "Delivery Confirmed";
        reqStatusCode.inUse = true;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.CANCELLED);
        reqStatusCode.description = "Cancelled";
        reqStatusCode.inUse = false;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

        reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = ReqStatus.getValue(ReqStatus.UNKNOWN);
        reqStatusCode.description = "Unknown";
        reqStatusCode.inUse = false;
        reqStatusCode.version = reqStatusCodeVersion;
        reqStatusDao.createIfNotExists(reqStatusCode);

    }

    /**
     * Writes one supplier version row, through the Dao held in jobStatusVersionDao, and one
     * supplier. The supplier has company 1, supplier and branch ids 0, an empty account number,
     * and name and location both set to the HEAD_OFFICE value of DefaultSupplier.
     */
    private void createSuppliers() throws SQLException {

        Dao<SupplierCodeVersion, Integer> jobStatusVersionDao = getCachedDao(SupplierCodeVersion.class);
        SupplierCodeVersion supplierCodeVersion = new SupplierCodeVersion();
        supplierCodeVersion.lastAmended = new Date();
        jobStatusVersionDao.createIfNotExists(supplierCodeVersion);

        Dao<SupplierCode, Integer> supplierCodeDao = getCachedDao(SupplierCode.class);
        SupplierCode supplierCode = new SupplierCode();
        supplierCode.companyNo = 1;
        supplierCode.supplierId = 0;
        supplierCode.branchId = 0;
        supplierCode.accountNo = "";
        supplierCode.supplierName = DefaultSupplier.getValue(DefaultSupplier.HEAD_OFFICE);
        supplierCode.location = DefaultSupplier.getValue(DefaultSupplier.HEAD_OFFICE);
        supplierCode.inUse = true;
        supplierCodeDao.createIfNotExists(supplierCode);

    }

    private List<String> getTableColumns(SQLiteDatabase db, String tableName) {
        List<String> list = new ArrayList<String>();
        Cursor cursor = db.rawQuery("pragma table_info(" + tableName + ");", null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return list;
    }

    /**
     * Removes columns by rebuilding the table: the old table is renamed, a new one is created from
     * clazz, and the kept columns are copied across. Names in columns that the table lacks are
     * simply ignored by removeAll. Every kept column must also exist in the new table, or the
     * INSERT fails; columns only in the new table get their defaults. Example: a vanstock table
     * with _id, description, sent_date and x, dropping description and sent_date, runs INSERT INTO
     * vanstock(_id,x) SELECT _id,x FROM vanstock_old.
     */
    private void dropColumns(SQLiteDatabase db, ConnectionSource connectionSource, Class<?> clazz, String tableName, String[] columns) throws SQLException {

        List<String> updatedTableColumns = getTableColumns(db, tableName);
        // remove the columns being dropped
        updatedTableColumns.removeAll(Arrays.asList(columns));

        // Move the tables to a temp name
        String updatedTableColumnString = TextUtils.join(",", updatedTableColumns);
        // A table already named tableName_old makes this rename fail and stops the upgrade.
        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");

        // recreate the table and move the data from the temp
        TableUtils.createTable(connectionSource, clazz);
        // The same comma-joined list names the insert target columns and the selected columns, so
        // values land in columns of the same name.
        db.execSQL("INSERT INTO " + tableName + "(" + updatedTableColumnString + ") SELECT " + updatedTableColumnString + " FROM " + tableName + "_old;");

        // remove the old table
        db.execSQL("DROP TABLE " + tableName + "_old;");
    }

    /**
     * Sets completed_date on every job that is at the COMPLETED stage and has no completed date,
     * all to one Date. It reads completed.id from the find result, so the COMPLETED stage row
     * seeded by createJobStage must exist.
     */
    private void markCompletedJobsWithDate() throws SQLException {
        TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // today's date with hour, minute and millisecond cleared
                Calendar today = Calendar.getInstance();
                today.clear(Calendar.HOUR);
                today.clear(Calendar.MINUTE);
                today.clear(Calendar.MILLISECOND);
                // Taken once before the update, so every matched job receives the identical value.
                Date date = today.getTime();

                Dao<JobDetails, Integer> dao = getCachedDao(JobDetails.class);
                JobStageCode completed = JobStageCode.find(DatabaseHelper.this, JobStage.COMPLETED);
                // condition = (job_stage_id == completed AND completed_date IS NULL)
                UpdateBuilder<JobDetails, Integer> updateBuilder = dao.updateBuilder();
                // Column names are passed as strings, so they must match the job_details column
                // names rather than the JobDetails field names.
                updateBuilder.updateColumnValue("completed_date", date);
                Where<JobDetails, Integer> condition = updateBuilder.where();
                condition.eq("job_stage_id", completed.id);
                condition.and();
                condition.isNull("completed_date");

                // Matching jobs are updated in one statement inside the transaction; no job with a
                // completed date is touched.
                updateBuilder.update();
                return null;
            }
        });

    }

    /**
     * Finds the table's row in sqlite_master and tests whether its stored CREATE text contains
     * fieldName anywhere. SQLite appends each ALTER TABLE ADD COLUMN to that text, so columns
     * added by upgrade steps are found too. The LIKE test is a case-insensitive substring match: a
     * name inside a longer column name or a default value also counts, as custom_field1 would
     * inside custom_field10. A missing table gives false.
     */
    private boolean columnExists(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = false;
        Cursor res = null;

        String Query = "select * from sqlite_master where name = '" + tableName + "' and sql like '%" + fieldName + "%'";

        try {
            res = db.rawQuery(Query, null);
            // moveToFirst is false on an empty result, so only a matching sqlite_master row sets
            // true.
            if ((res != null) && res.moveToFirst()) {
                isExist = true;
            }
        } finally {
            // Closing in finally releases the cursor even when rawQuery or moveToFirst throws.
            if (res != null) {
                res.close();
            }
        }
        return isExist;
    }
}
