/*
 * Applies one form detail code received as a message to the local code tables. The payload is a
 * length-prefixed XML byte array that is unmarshalled into a FormDetailCode. If no version row
 * exists yet, one is created and the code is stored under it. Otherwise the code is matched by
 * name against the first version's code list and is then deleted, updated in place, replaced, or
 * added. A replacement happens only when the form's version attribute changed and the old form's
 * data tables hold no rows; in that case the tables are dropped and the sent-form records for the
 * old code are removed.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.PendingFormUpdate;
import com.selretro.workforce.entities.job.SentForm;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.form.Component;
import com.selretro.workforce.form.FormDatabaseHelper;
import com.selretro.workforce.form.FormUpdateFailedActivity;
import com.selretro.workforce.form.Loader;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.selretro.workforce.WorkforceContants;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UpdateSingleFormDetailCode2 implements MessageHandler {

  /**
   * Log tag taken from the runtime class's simple name.
   */
  private final String TAG = getClass().getSimpleName();

  public static final String NAME = "UPDATE_SINGLE_FORM_DETAIL_CODE2";

  /**
   * Overwritten at the start of each onMessage call and read by the rest of that call.
   */
  private FormDetailCode newCode;

  /**
   * Returns true whenever it completes; failures surface only as thrown exceptions.
   */
  @Override
  public boolean onMessage(final Message msg, final ServiceHelper rm, final NotificationManager mNM)
      throws Exception {

    final DatabaseHelper helper = rm.getHelper();

    // The payload is an int length followed by that many bytes; a negative length makes the array
    // allocation throw.
    byte[] b = new byte[msg.readInt()];
    msg.readBytes(b);
    newCode = XMLMarshaller.loadFromXML(b, FormDetailCode.class);

    FormUpgrade formUpgrade = new FormUpgrade();

    Dao<FormDetailCodeVersion, Integer> versionDao = helper.getCachedDao(
        FormDetailCodeVersion.class);
    Dao<FormDetailCode, Integer> formDetailCodeDao = helper.getCachedDao(FormDetailCode.class);
    // Only the first row of this list is used, even when several versions are stored.
    List<FormDetailCodeVersion> resultList = versionDao.queryForAll();

    FormDetailCodeVersion version = null;

    if (resultList.size() == 0) {
      // The very first form being populated
      // create a version
      version = new FormDetailCodeVersion();
      version.setNew();
      // createIfNotExists returns the persisted row, so the code below is linked to a version that
      // has its database id.
      version = versionDao.createIfNotExists(version);

      newCode.version = version;

      int forCreate = formDetailCodeDao.create(newCode);
      // ORMLite create returns the number of rows inserted, so any count other than 1 counts as a
      // failure.
      if (forCreate != 1) {
        throw new SQLException("Creation failed for " + newCode.toString());
      }
    } else {
      // Items in the list are updated

      version = resultList.get(0);

      boolean foundCode = false;

      FormDetailCode formDetailCode = null;

      // The first code with an equal name wins.
      for (FormDetailCode currentFormCode : version.getCodeList()) {

        if (newCode.name.equals(currentFormCode.name)) {
          // We have a match on the name
          foundCode = true;
          formDetailCode = currentFormCode;
          // Set the id so we update the existing entry not create
          newCode.id = currentFormCode.id;
          break;
        }

      }

      newCode.version = version;

      // Three cases follow: a nonzero toBeRemoved deletes the code, an equal formlet version
      // updates it in place, and a different version replaces it only when isUpdateAllowable
      // agrees.
      if (foundCode == true) {

        // Codes that are not forms both yield "0", so unless they are marked for removal they
        // always take the in-place update path.
        String currentVersion = getFormletVersion(formDetailCode);

        // Delete - if code marked for delete

        if (newCode.toBeRemoved.intValue() != 0) {
          // Deletes by the id copied from the matched row.
          int toDelete = formDetailCodeDao.delete(newCode);
          if (toDelete != 1) {
            throw new SQLException("Update failed for " + newCode.toString());
          }
        }

        // Update - if correct version just update
        else if (getFormletVersion(newCode).equals(currentVersion)) {
          // if version no change - if not editable ok to update

          int forUpdate = formDetailCodeDao.update(newCode);

          if (forUpdate != 1) {
            Log.e(TAG, "ERROR Update failed for " + newCode.toString());
            throw new SQLException("Update failed for " + newCode.toString());
          }
        }

        else {
          // If version change need to check if
          // form has submissions - use editable flag

          if (isUpdateAllowable(newCode, formDetailCode, rm)) {

            try {
              // Table names come from the stored code's XML because those are the tables that
              // exist on disk.
              List<String> dbTable = getFormDBTableName(formDetailCode);

              // The old tables are dropped before the new code is stored.
              deleteFormsTables(dbTable, rm.getApplicationContext());

              // Because the id was copied from the match, this updates the existing row.
              formDetailCodeDao.createOrUpdate(newCode);

              // Removes the SentForm records that reference the old code's id.
              deleteSentForm(helper, formDetailCode.id);

            } catch (SQLException e) {

              // Only the log line carries the cause; the rethrown exception names just the code.
              Log.e(TAG, "ERROR Update by deletion failed for " + newCode.toString() + " : " + e
                  .getMessage());
              throw new SQLException("Update by deletion failed for " + newCode.toString());

            }

          }

        }

      } else {
        // if new form update code tables to include formlet
        // if not markedDelete

        // We did not find a match so add it now
        if (newCode.toBeRemoved.intValue() == 0) {
          // A code that is unknown and marked for removal is simply ignored.
          int forCreate = formDetailCodeDao.create(newCode);
          if (forCreate != 1) {
            throw new SQLException("Creation failed for " + newCode.toString());
          }
        }

      }

    }

    formUpgrade.success = true;

    return formUpgrade.success;
  }

  /**
   * Holder for the result flag that onMessage returns.
   */
  class FormUpgrade {

    boolean success = false;

    boolean formUpgradeRequired = false;

  }

  /**
   * Returns true when the new XML cannot be parsed into a component. Otherwise it scans the old
   * form's tables, sends one notification per stored row, and returns false if any row was found.
   */
  private boolean isUpdateAllowable(FormDetailCode changedFormDetailCode,
                                    FormDetailCode existingFormDetailCode,
                                    ServiceHelper rm) {

    String formletName = changedFormDetailCode.title;

    Component component = null;

    try {

      // do check as code tables includes eform entries
      component = Loader.parse(changedFormDetailCode.formXml);

    } catch (IOException e) {
      Log.i(TAG, "********  INFO: NO FORMLET SO BYPASS CHECKS: " + formletName);
    }

    if (component == null) {
      return true;
    }

    List<String> dbTable = getFormDBTableName(existingFormDetailCode);

    FormDatabaseHelper formDatabaseHelper = null;
    Cursor cursor = null;
    try {

      formDatabaseHelper = new FormDatabaseHelper(rm.getApplicationContext());

      boolean noRows = true;
      boolean okToUpgrade = true;

      for (String table : dbTable) {

        // Tables that have not been created yet are skipped.
        if (formDatabaseHelper.isExistingTable(table)) {

          // Table names come from form XML, so they are quoted as SQL identifiers.
          String tableSelect = "select * from " + quoteIdentifier(table);
          cursor = formDatabaseHelper.getReadableDatabase().rawQuery(tableSelect, null);
          if (cursor != null) {

            if (cursor.moveToFirst()) {
              do {

                String[] columnNames = cursor.getColumnNames();
                // Looks up the formid column case-insensitively; if the column is absent, the
                // notification shows "unknown" as the job.
                int formIdColIndex = -1;

                for (int i = 0; i < columnNames.length; i++) {
                  if (columnNames[i].equalsIgnoreCase("formid")) {
                    formIdColIndex = i;
                    break;
                  }
                }

                String jobRef = "unknown";
                if (formIdColIndex != -1) {
                  jobRef = cursor.getString(formIdColIndex);
                }

                addFailedUpdateNotification(existingFormDetailCode,
                    jobRef,
                    rm.getApplicationContext());

                noRows = false;
                okToUpgrade = false;

              } while (cursor.moveToNext());
            }
          }

          if (cursor != null) {
            cursor.close();
          }

        }
        // Scanning stops after the first table that has rows. Example: for tables A (empty), B (2
        // rows) and C, A is checked, B sends two notifications, and C is never queried.
        if (noRows) {
          // stop at the first table that has rows
          continue;
        } else {
          break;
        }

      }

      return okToUpgrade;

    } finally {

      if (cursor != null) {
        cursor.close();
      }

      if (formDatabaseHelper != null) {
        formDatabaseHelper.close();
      }

    }

  }

  /**
   * Returns "0" for codes that are not forms, for XML that cannot be parsed, and for a missing or
   * empty version attribute. Otherwise it returns the attribute text. Callers compare the values
   * as strings, so "1.0" and "1" count as different.
   */
  private String getFormletVersion(FormDetailCode formDetailCode) {

    Component component = null;

    Boolean isForm = FormDetailCode.isForm(formDetailCode);

    String formVersion = "0";

    if (!isForm) {
      return formVersion;
    }

    try {

      // do check as code tables includes eform entries
      component = Loader.parse(formDetailCode.formXml);

    } catch (IOException e) {
      Log.e(TAG, "ERROR getting formlet version for: " + formDetailCode.name);
      e.printStackTrace();
    }

    if (component == null) {
      return formVersion;
    }

    formVersion = (String) component.getAttribute("version");
    if (formVersion == null) {
      return formVersion = "0";
    }

    if (formVersion.length() == 0) {
      return formVersion = "0";
    }

    return formVersion;
  }

  /**
   * Builds table names as the root's name, an underscore, and the name of each direct child of
   * type "form". Example: root "inspection" with forms "site" and "photos" gives inspection_site
   * and inspection_photos. On an IOException it returns the names collected so far.
   */
  private List<String> getFormDBTableName(FormDetailCode formDetailCode) {

    List<String> formlDBTables = new ArrayList<String>();

    Component formRoot = null;
    try {
      // do check as code tables includes eform entries
      formRoot = Loader.parse(formDetailCode.formXml);

      String formName = (String) formRoot.getAttribute("name");
      String dbTablePrefix = formName + "_";

      Component form = formRoot.getChild();

      while (form != null) {

        if (form.getType().equals("form")) {

          String name = (String) form.getAttribute("name");
          formlDBTables.add(dbTablePrefix + name);
        }

        form = form.getNext();
      }

    } catch (IOException e) {
      Log.e(TAG, "ERROR finding formlet table list for: " + formDetailCode.name);
      e.printStackTrace();
    }

    return formlDBTables;
  }

  /**
   * The intent carries the form detail id and the job reference to FormUpdateFailedActivity. Every
   * call uses the same notification id constant.
   */
  public void addFailedUpdateNotification(FormDetailCode formCode, String jobId, Context context) {

    String longtext = String.format("Update failed for form: '%s'.'Unsent form for job %s ",
        formCode.title,
        jobId);

    String text = context.getText(R.string.failed_formlet_update).toString();

    Intent intent = new Intent(context, FormUpdateFailedActivity.class);

    intent.putExtra("com.selretro.workforce.intent.extra.FORM_DETAIL_ID", formCode.id);
    intent.putExtra("com.selretro.workforce.intent.extra.JOB_REF", jobId);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    Notif.Builder notifBuilder = new Notif.Builder(context);

    notifBuilder
        .setChannelName("Form Notification")
        .setTitle(text)
        .setContent(longtext)
        .setImportance(NotificationManager.IMPORTANCE_HIGH)
        .setNotificationId(WorkforceContants.FORM_NOTIFICATION)
        .setIntent(intent)
        .build()
        .send(context);

  }

  /**
   * Returns the count reported by SentForm.deleteForFormId.
   */
  private int deleteSentForm(DatabaseHelper helper, int formId) {
    return SentForm.deleteForFormId(helper, formId);
  }

  /**
   * True when no PendingFormUpdate rows are stored.
   */
  private boolean pendingFormUpdateIsEmpty(DatabaseHelper helper) throws SQLException {
    Dao<PendingFormUpdate, Integer> dao = helper.getCachedDao(PendingFormUpdate.class);
    return dao.queryForAll().size() == 0;
  }

  /**
   * Drops each listed table if it exists. It returns a message naming the last table handled, or
   * "failed" when the list is empty.
   */
  private String deleteFormsTables(List<String> dbTablesToDelete, Context context)
      throws SQLException {

    String res = "failed";

    FormDatabaseHelper formDatabaseHelper = null;
    try {

      formDatabaseHelper = new FormDatabaseHelper(context);

      for (String table : dbTablesToDelete) {
        String SQL_DELETE_ENTRIES = "drop table if exists " + quoteIdentifier(table);
        formDatabaseHelper.getWritableDatabase().execSQL(SQL_DELETE_ENTRIES);
        res = table + " deleted";

      }

      return res;

    } finally {

      formDatabaseHelper.close();

    }

  }

  /**
   * Deletes every stored PendingFormUpdate row and returns the count that ORMLite reports.
   */
  private int clearPendingFormUpdate(DatabaseHelper helper) throws SQLException {
    Dao<PendingFormUpdate, Integer> dao = helper.getCachedDao(PendingFormUpdate.class);
    List<PendingFormUpdate> currentList = dao.queryForAll();
    return dao.delete(currentList);
  }

  /**
   * Wraps the name in double quotes and doubles any embedded quote. Example: my"tbl becomes
   * "my""tbl".
   */
  private static String quoteIdentifier(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

}
