package com.selretro.workforce.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.form.FormTest;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.StatusProgressCode;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCode;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** The classes DatabaseHelper.onCreate makes tables for, in its order. */
    private static final String[] CREATED = {"Configuration", "LicensedApp", "LicenseDetail",
            "messaging.MessageStore", "job.ClientDetails", "job.SiteDetails", "job.JobDetails",
            "job.JobStatusProgress", "plant.PlantItem", "plant.JobPlantItem", "job.SentForm",
            "job.JobSchedOfRate", "job.JobPhoto", "job.staticcodes.CompleteCodeVersion",
            "job.staticcodes.CompleteCode", "job.staticcodes.ExpenseCodeVersion", "job.staticcodes.ExpenseCode",
            "job.staticcodes.FormDetailCodeVersion", "job.staticcodes.FormDetailCode",
            "job.staticcodes.FormTriggerCodeVersion", "job.staticcodes.FormTriggerCode",
            "timesheet.staticcodes.IndirectJobCodeVersion", "timesheet.staticcodes.IndirectJobCode",
            "job.staticcodes.JobStageCodeVersion", "job.staticcodes.JobStageCode",
            "job.staticcodes.JobStatusCodeVersion", "job.staticcodes.JobStatusCode",
            "job.staticcodes.JobPropertyCodeVersion", "job.staticcodes.JobPropertyCode",
            "job.staticcodes.OffSiteCodeVersion", "job.staticcodes.OffSiteCode",
            "timesheet.staticcodes.PayCodeVersion", "timesheet.staticcodes.PayCode",
            "job.staticcodes.PlantActionCodeVersion", "job.staticcodes.PlantActionCode",
            "job.staticcodes.PlantProblemCodeVersion", "job.staticcodes.PlantProblemCode",
            "job.staticcodes.RefuseCodeVersion", "job.staticcodes.RefuseCode",
            "req.staticcodes.ReqStatusCodeVersion", "req.staticcodes.ReqStatusCode",
            "job.staticcodes.ShortCodeVersion", "job.staticcodes.ShortCode", "job.staticcodes.SchedOfRate",
            "job.staticcodes.StatusProgressCodeVersion", "job.staticcodes.StatusProgressCode",
            "req.staticcodes.SupplierCodeVersion", "req.staticcodes.SupplierCode", "timesheet.Timesheet",
            "timesheet.TimesheetEntry", "timesheet.TimesheetGang", "timesheet.staticcodes.TimesheetUserCodeVersion",
            "timesheet.staticcodes.TimesheetUserCode", "vanstock.staticcodes.VanstockCodeVersion",
            "vanstock.staticcodes.VanstockCode", "vanstock.Vanstock", "vanstock.VanstockEntry", "req.ReqDetails",
            "req.ReqItemDetails", "req.DelDetails", "req.DelItemDetails", "req.staticcodes.ProductCodeVersion",
            "req.staticcodes.ProductCode", "req.staticcodes.ReqUserCode", "req.staticcodes.ReqUserCodeVersion",
            "req.ReqMessage", "plant.staticcodes.ConditionCodeVersion", "plant.staticcodes.ConditionCode",
            "plant.staticcodes.HealthCodeVersion", "plant.staticcodes.HealthCode",
            "plant.staticcodes.SpecificCodeVersion", "plant.staticcodes.SpecificCode", "plant.RequiredPlantForm",
            "plant.WorkItem", "plant.WorkItemComplete", "SystemCodeVersion", "SystemCode", "site.SiteHistory",
            "site.JobTextHistory", "site.CompletionTextHistory", "site.EngineerNotesHistory",
            "site.SiteTaskHistory", "job.PendingFormUpdate", "plant.staticcodes.PlantLocationVersion",
            "plant.staticcodes.PlantLocation", "plant.staticcodes.PlantTypeVersion", "plant.staticcodes.PlantType",
            "plant.staticcodes.PlantManufacturerVersion", "plant.staticcodes.PlantManufacturer",
            "plant.staticcodes.PlantModel", "screenconfig.staticcodes.ScreenConfigVersion",
            "screenconfig.staticcodes.ScreenConfig", "job.WorkSchedule", "messaging.MessageTracker",
            "job.JsonScript", "job.NDRDetails", "ndr.domain.Evaluation", "ndr.domain.WorkDetail",
            "ndr.domain.TMDetail", "ndr.domain.SiteInfo", "ndr.domain.PhotoDetail", "ndr.domain.Reason",
            "ndr.domain.Approval"};

    /** The tables onUpgrade makes in its cases for version 7 and later. */
    private static final String[] CREATED_SINCE_7 = {"plant.staticcodes.ConditionCodeVersion",
            "plant.staticcodes.ConditionCode", "plant.staticcodes.HealthCodeVersion", "plant.staticcodes.HealthCode",
            "plant.staticcodes.SpecificCodeVersion", "plant.staticcodes.SpecificCode", "plant.RequiredPlantForm",
            "plant.WorkItem", "plant.WorkItemComplete", "SystemCodeVersion", "SystemCode", "site.SiteHistory",
            "site.JobTextHistory", "site.CompletionTextHistory", "site.EngineerNotesHistory",
            "site.SiteTaskHistory", "job.PendingFormUpdate", "plant.staticcodes.PlantLocationVersion",
            "plant.staticcodes.PlantLocation", "plant.staticcodes.PlantTypeVersion", "plant.staticcodes.PlantType",
            "plant.staticcodes.PlantManufacturerVersion", "plant.staticcodes.PlantManufacturer",
            "plant.staticcodes.PlantModel", "screenconfig.staticcodes.ScreenConfigVersion",
            "screenconfig.staticcodes.ScreenConfig", "job.WorkSchedule", "messaging.MessageTracker",
            "job.JsonScript", "job.NDRDetails", "ndr.domain.Evaluation", "ndr.domain.WorkDetail",
            "ndr.domain.TMDetail", "ndr.domain.SiteInfo", "ndr.domain.PhotoDetail", "ndr.domain.Reason",
            "ndr.domain.Approval"};

    /** The columns onUpgrade adds with no check, from version 5 on. */
    private static final String[] ADDED_SINCE_5 = {"vanstock_entry.sent_date", "req_message.date_received",
            "pay_code.sequence_id", "site_details.history_requested", "site_details.history_request_date",
            "job_photo.scan_code", "job_photo.scan_notes", "form_detail_code.form_version",
            "form_detail_code.form_helper_class", "timesheet_entry.is_travel", "job_details.data_type",
            "form_detail_code.to_be_removed", "license_detail.token", "form_trigger_code.work_type",
            "message_store.large_message", "form_detail_code.last_amended", "job_details.custom_field1",
            "job_details.custom_field2", "job_details.custom_field3", "job_details.custom_field4",
            "job_details.custom_field5", "job_details.custom_field6", "timesheet_entry.address"};

    /** The job columns that later versions add only where missing. */
    private static final String[] ADDED_WHERE_MISSING = {"job_details.ndr_details_id",
            "job_details.custom_field7", "job_details.custom_field8", "job_details.custom_field9",
            "job_details.custom_field10"};

    /**
     * JUnit makes a new instance for each test method, so each test takes its helper from
     * TestSupport when the instance is built.
     */
    private final DatabaseHelper helper = TestSupport.helper();

    @After
    public void release() {
        // Hands the helper back to ORMLite's OpenHelperManager after every test. The manager
        // counts uses and closes the helper when the count reaches zero.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void freshDatabaseHasEveryTableOnCreateNamesAndItsSeedRows() throws Exception {
        // The writable database is the one the helper has just created, so its schema is
        // onCreate's result.
        Map<String, Set<String>> schema = schema(helper.getWritableDatabase());
        Set<String> expected = new TreeSet<String>();
        for (String name : CREATED) {
            expected.add(table(name));
        }
        // Set equality ignores the set's kind and order, so this passes only when the tables match
        // the list exactly, with none extra and none missing.
        assertEquals(expected, schema.keySet());

        // Five stages are seeded; the sixth, Urgent, appears only after countStageAt.
        assertEquals(5, JobStageCode.findAll(helper).size());
        // a stage that was not seeded is made when it is counted
        List<String[]> stages = JobStageCode.countStageAt(helper, JobStage.URGENT);
        // The last row's second element is the stage's name.
        assertEquals("Urgent", stages.get(stages.size() - 1)[1]);
        // The other seeded code tables are checked by row count: 10 job statuses, 13 status
        // progress codes and 11 requisition statuses.
        assertEquals(10, helper.getCachedDao(JobStatusCode.class).countOf());
        assertEquals(13, helper.getCachedDao(StatusProgressCode.class).countOf());
        assertEquals(11, helper.getCachedDao(ReqStatusCode.class).countOf());
    }

    @Test
    public void upgradeFromVersion5RebuildsVanstockAndKeepsTheRows() throws Exception {
        // These rows exist before the cut-back, so the upgrade has to carry them through the
        // vanstock rebuild and the column changes.
        JobDetails job = FormTest.job();
        Vanstock vanstock = Vanstock.findOrCreate(helper, job);
        for (String code : new String[]{"PIPE", "VALVE"}) {
            VanstockEntry entry = new VanstockEntry();
            entry.vanstock = vanstock;
            entry.code = code;
            entry.description = code.toLowerCase();
            entry.quantity = new BigDecimal("2.00");
            // A sent date makes the entries count as sent, so finding them unsent after the
            // upgrade shows that the column came back empty.
            entry.sentDate = new Date();
            entry.create(helper);
        }
        Timesheet timesheet = Timesheet.findOrCreate(helper, TimesheetGang.findOrCreateLead(helper, "eng1"));
        TimesheetEntry tsEntry = new TimesheetEntry();
        tsEntry.timesheet = timesheet;
        tsEntry.companyNo = 1;
        tsEntry.jobNo = "J100";
        tsEntry.comment = "Travel hours:";
        tsEntry.address = "1 High St";
        // Address and the travel flag live in columns the cut-back drops, so the test can check
        // what they read as once the upgrade re-adds them.
        tsEntry.isTravel = true;
        tsEntry.payCode = PayCode.createDefaultPayCode(helper);
        tsEntry.startTime = new Date();
        // The entry has a start time but no end time, so it stays the open entry for the job.
        tsEntry.create(helper, false);

        SQLiteDatabase db = helper.getWritableDatabase();
        // This snapshot of the current schema is what the upgrade has to rebuild.
        Map<String, Set<String>> current = schema(db);

        // Back to version 5: without the tables and columns that later versions add, and with
        // the vanstock columns that version 5 drops.
        db.execSQL("PRAGMA foreign_keys = OFF;");
        for (String name : CREATED_SINCE_7) {
            db.execSQL("DROP TABLE " + table(name));
        }
        List<String> columns = new ArrayList<String>(Arrays.asList(ADDED_SINCE_5));
        columns.addAll(Arrays.asList(ADDED_WHERE_MISSING));
        for (String column : columns) {
            // split takes a regular expression, so the dot is escaped. For example,
            // job_details.custom_field7 becomes the table job_details and the column
            // custom_field7.
            String[] tc = column.split("\\.");
            db.execSQL("ALTER TABLE " + tc[0] + " DROP COLUMN " + tc[1]);
        }
        // Version 5 has these two vanstock columns and later versions drop them, so they are put
        // back for the upgrade to remove.
        db.execSQL("ALTER TABLE vanstock ADD COLUMN description VARCHAR");
        db.execSQL("ALTER TABLE vanstock ADD COLUMN sent_date VARCHAR");
        db.execSQL("PRAGMA foreign_keys = ON;");

        // onUpgrade is called directly with the same database and connection source, from version
        // 5 to 36.
        helper.onUpgrade(db, helper.getConnectionSource(), 5, 36);

        // Only table and column names are compared, so column types and defaults may differ
        // without failing this check.
        assertEquals(current, schema(db));
        // the job's site name is copied into its fifth custom field
        assertEquals("Block A", JobDetails.findForId(helper, job.id).customField5);
        List<Vanstock> found = Vanstock.findForJob(helper, job);
        // The vanstock rebuild keeps the job's single vanstock row.
        assertEquals(1, found.size());
        // sent_date came back empty, so both entries are unsent again
        assertEquals(2, VanstockEntry.findEntriesForJob(helper, job, null, VanstockEntry.UNSENT).size());
        TimesheetEntry open = TimesheetEntry.getCurrentTimeSheetEntryForJob(helper, job);
        // The same timesheet entry is still the open one for the job, and its end time is still
        // unset.
        assertEquals(tsEntry.id, open.id);
        // The dropped and re-added columns read back as an empty address and a false travel flag.
        assertEquals("", open.address);
        assertFalse(open.isTravel);
        assertNull(open.endTime);
        // The pay code link survives, and it still points at a time pay code.
        assertTrue(open.payCode.isTime());
    }

    /**
     * Listed names are relative to the entities package, or to the app's root package when no
     * class is found there. A second failure throws ClassNotFoundException to the test.
     */
    private static String table(String name) throws ClassNotFoundException {
        Class<?> clazz;
        try {
            clazz = Class.forName("com.selretro.workforce.entities." + name);
        } catch (ClassNotFoundException e) {
            clazz = Class.forName("com.selretro.workforce." + name);
        }
        // ORMLite's table name for the class, which is the same name onCreate gives the table.
        return DatabaseTableConfig.extractTableName(clazz);
    }

    /** Table name to column names, the app's tables only. */
    private static Map<String, Set<String>> schema(SQLiteDatabase db) {
        // The TreeMap keeps table names sorted, so a failing comparison prints both schemas in the
        // same order.
        Map<String, Set<String>> schema = new TreeMap<String, Set<String>>();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        while (tables.moveToNext()) {
            Set<String> columns = new HashSet<String>();
            // One table_info row comes back per column, and its name column holds the column's
            // name.
            Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null);
            while (info.moveToNext()) {
                columns.add(info.getString(info.getColumnIndexOrThrow("name")));
            }
            // Each per-table cursor is closed before the next table is read.
            info.close();
            schema.put(tables.getString(0), columns);
        }
        tables.close();
        return schema;
    }
}
