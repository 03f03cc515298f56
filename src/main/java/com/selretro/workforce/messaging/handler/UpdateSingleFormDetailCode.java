/*
 * Applies a pushed set of form detail codes to the local database, keeping existing rows in step
 * with the incoming list by form name. onMessage reads the XML payload, unmarshals it and runs
 * every insert, update and delete in one ORMLite transaction, so a thrown SQLException rolls back
 * the code-table changes made so far. When a form's layout version changes, isUpdateAllowable
 * checks the form's data tables in the forms database for saved rows. If it finds any, it records
 * a PendingFormUpdate and posts a notification per row and skips that form. Otherwise the old
 * tables are dropped and the new definition is stored.
 */
package com.selretro.workforce.messaging.handler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.selretro.workforce.R;
import com.selretro.workforce.WorkforceContants;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.PendingFormUpdate;
import com.selretro.workforce.entities.job.SentForm;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.form.Component;
import com.selretro.workforce.form.FormDatabaseHelper;
import com.selretro.workforce.form.Loader;
import com.selretro.workforce.job.JobStageListActivity;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Message handler for form detail code updates; it holds no state between messages.
 */
public class UpdateSingleFormDetailCode implements MessageHandler {

  private final String TAG = getClass().getSimpleName();

  public static final String NAME = "UPDATE_SINGLE_FORM_DETAIL_CODE";

  @Override
  public boolean onMessage(final Message msg, final ServiceHelper rm, final NotificationManager mNM)
      throws Exception {

    final DatabaseHelper helper = rm.getHelper();

    // The payload is length-prefixed: an int byte count followed by that many bytes of XML.
    byte[] b = new byte[msg.readInt()];
    msg.readBytes(b);
    final FormDetailCodeVersion incomingVersion = XMLMarshaller.loadFromXML(b,
        FormDetailCodeVersion.class);

    // The callable either returns a FormUpgrade with success set or throws, which rolls the
    // transaction back and propagates out of onMessage.
    FormUpgrade formUpgrade = TransactionManager.callInTransaction(helper.getConnectionSource(),
        new Callable<FormUpgrade>() {

          // Stays null on the first load, so the amendment-date check after the loop is skipped in
          // that case.
          Date currentLastAmended = null;

          Date incomingLastAmended = incomingVersion.lastAmended;

          @Override
          public FormUpgrade call() throws Exception {

            FormUpgrade formUpgrade = new FormUpgrade();

            Dao<FormDetailCodeVersion, Integer> versionDao = helper.getCachedDao(FormDetailCodeVersion
                .class);

            Dao<FormDetailCode, Integer> formDetailCodeDao = helper.getCachedDao(FormDetailCode.class);

            List<FormDetailCodeVersion> resultList = versionDao.queryForAll();

            FormDetailCodeVersion version = null;

            // No stored version yet: the incoming version and each of its codes are inserted as
            // is. Control then falls through to the version update below.
            if (resultList.size() == 0) {
              // The very first form being populated
              version = versionDao.createIfNotExists(incomingVersion);

              for (FormDetailCode form : incomingVersion.getCodeList()) {
                form.version = version;
                int forCreate = formDetailCodeDao.create(form);
                if (forCreate != 1) {
                  throw new SQLException("Creation failed for " + form.toString());
                }
              }
            }

            else {

              // Only the first stored version row is used; the incoming codes are merged into its
              // code list.
              version = resultList.get(0);

              currentLastAmended = version.lastAmended;

              version.lastAmended = incomingVersion.lastAmended;

              FormDetailCode formDetailCode;

              // Add any new and remove any amended forms for the version

              for (FormDetailCode incomingForm : incomingVersion.getCodeList()) {

                // Reset for each incoming form so a match from the previous iteration cannot leak
                // into this one.
                formDetailCode = null;

                boolean existinglForm = false;
                for (FormDetailCode currentForm : version.getCodeList()) {
                  if (incomingForm.name.equals(currentForm.name)) {
                    existinglForm = true;
                    formDetailCode = currentForm;
                    // Copying the stored id makes the later update, delete or createOrUpdate
                    // target the existing row rather than insert a duplicate.
                    incomingForm.id = currentForm.id;
                    break;
                  }
                }

                // Set before any write so the code row always points at the stored version, never
                // at the unsaved incoming object.
                incomingForm.version = version;
                if (existinglForm) {

                  String currentVersion = getFormletVersion(formDetailCode);

                  // A removal flag wins over any version comparison, and the delete must affect
                  // exactly one row.
                  if (incomingForm.toBeRemoved.intValue() != 0) {

                    int toDelete = formDetailCodeDao.delete(incomingForm);
                    if (toDelete != 1) {
                      throw new SQLException("Update failed for " + incomingForm.toString());
                    }
                  }

                  else if (getFormletVersion(incomingForm).equals(currentVersion)) {
                    // if version no change - if not editable ok to update

                    int forUpdate = formDetailCodeDao.update(incomingForm);

                    if (forUpdate != 1) {
                      Log.e(TAG, "ERROR Update failed for " + incomingForm.toString());
                      throw new SQLException("Update failed for " + incomingForm.toString());
                    }
                  }

                  else {

                    // If version change need to check if form has submissions - use editable flag

                    if (isUpdateAllowable(incomingForm, formDetailCode, rm, mNM)) {
                      // Order matters: table names come from the stored definition, because the
                      // new one may name different forms. Those tables are dropped, and then the
                      // new definition is saved.
                      try {
                        List<String> dbTable = getFormDBTableName(formDetailCode);

                        deleteFormsTables(dbTable, rm.getApplicationContext());

                        formDetailCodeDao.createOrUpdate(incomingForm);

                        // formDetailCode.id equals incomingForm.id, so this removes the sent-form
                        // records of the form whose tables were just dropped.
                        deleteSentForm(helper, formDetailCode.id);

                      } catch (SQLException e) {

                        Log.e(TAG, "ERROR Update by deletion failed for " + incomingForm.toString() + " : " + e.getMessage());
                        throw new SQLException("Update by deletion failed for " + incomingForm.toString());

                      }

                    }

                  }

                }

                else {

                  // Unknown names flagged for removal are ignored; only unflagged ones are
                  // inserted.
                  if (incomingForm.toBeRemoved.intValue() == 0) {

                    int forCreate = formDetailCodeDao.create(incomingForm);

                    if (forCreate != 1) {
                      throw new SQLException("Creation failed for " + incomingForm.toString());
                    }

                  }

                }

              }

              // Has amendment be carried?
              if (currentLastAmended != null) {

                // Same amendment date as before: the codes were still merged above, but the
                // version row is not rewritten.
                if (currentLastAmended.equals(incomingLastAmended)) {

                  formUpgrade.success = true;
                  return formUpgrade;

                }
                else {

                  // Different date with pending updates present: every PendingFormUpdate row is
                  // deleted, including any added by isUpdateAllowable in this pass, and the
                  // version row is left unwritten.
                  if (!pendingFormUpdateIsEmpty(helper)) {

                    clearPendingFormUpdate(helper);

                    formUpgrade.success = true;
                    return formUpgrade;

                  }

                }

              }

            }

            // Reached on first load, or when no pending updates exist; exactly one row must
            // change.
            int forVersionUpdate = versionDao.update(version);

            if (forVersionUpdate != 1) {
              Log.e(TAG, "ERROR Version update failed for " + version.toString());
              throw new SQLException("Version update failed for " + version.toString());
            }

            formUpgrade.success = true;
            return formUpgrade;
          }

        });

    // Always true when control gets here, since every failure inside the transaction throws
    // instead.
    return formUpgrade.success;
  }

  /**
   * Result holder for the transaction callable; only success is ever set.
   */
  class FormUpgrade {
    boolean success = false;
    boolean formUpgradeRequired = false;
  }

  /**
   * Returns true when the new XML does not parse as a form, or when none of the stored form's
   * existing tables holds a row. It returns false when saved data would be lost by dropping the
   * tables.
   */
  private boolean isUpdateAllowable(FormDetailCode changedFormDetailCode,
                                    FormDetailCode existingFormDetailCode,
                                    ServiceHelper rm,
                                    NotificationManager mNM) {

    String formletName = changedFormDetailCode.title;

    Component component = null;

    try {
      // do check as code tables includes eform entries
      component = Loader.parse(changedFormDetailCode.formXml);
    } catch (IOException e) {
      Log.i(TAG, "********  INFO: NOT FORMLET SO BYPASS CHECKS: " + formletName);
    }

    // Covers both a parse IOException and a parser that yields no component: such codes are not
    // forms and need no table check.
    if (component == null) {
      return true;
    }

    // Tables are named from the stored definition, since those are the tables that hold user data.
    List<String> dbTable = getFormDBTableName(existingFormDetailCode);

    FormDatabaseHelper formDatabaseHelper = null;
    Cursor cursor = null;
    try {

      formDatabaseHelper = new FormDatabaseHelper(rm.getApplicationContext());

      DatabaseHelper helper = rm.getHelper();

      boolean noRows = true;
      boolean okToUpgrade = true;

      // Tables that do not exist are skipped. Scanning stops after the first table that yields any
      // row.
      for (String table : dbTable) {
        if (formDatabaseHelper.isExistingTable(table)) {

          String tableSelect = "select * from " + quoteIdentifier(table);
          cursor = formDatabaseHelper.getReadableDatabase().rawQuery(tableSelect, null);
          if (cursor != null) {

            if (cursor.moveToFirst()) {
              do {

                String[] columnNames = cursor.getColumnNames();
                // -1 means the table has no formid column, so jobRef keeps its placeholder text.
                int formIdColIndex = -1;

                for (int i = 0; i < columnNames.length; i++) {
                  if (columnNames[i].equalsIgnoreCase("formid")) {
                    formIdColIndex = i;
                    break;
                  }
                }

                String jobRef = "unkown";
                if (formIdColIndex != -1) {
                  jobRef = cursor.getString(formIdColIndex);
                }

                PendingFormUpdate pendingFormUpdate = new PendingFormUpdate();
                pendingFormUpdate.jobId = jobRef;
                pendingFormUpdate.formName = changedFormDetailCode.name;
                pendingFormUpdate.formTitle = existingFormDetailCode.title;
                pendingFormUpdate.formXml = changedFormDetailCode.formXml;

                try {

                  pendingFormUpdate.create(helper);

                  // Takes the id of the last row returned by findAll as the id of the entry just
                  // created. That id then becomes the notification id.
                  List<PendingFormUpdate> pendingFormUpdatesGet = PendingFormUpdate.findAll(helper);
                  int pendingFormUpdateId = 0;
                  if (pendingFormUpdatesGet.size() != 0) {
                    for (PendingFormUpdate pendingFormUpdate2 : pendingFormUpdatesGet) {
                      pendingFormUpdateId = pendingFormUpdate2.id;
                    }
                  }

                  // One notification per saved row, each keyed by its own pending-update id so
                  // they do not replace one another.
                  addFailedUpdateNotification(existingFormDetailCode,
                      jobRef,
                      rm.getApplicationContext(),
                      mNM,
                      pendingFormUpdateId);

                } catch (SQLException e) {
                  Log
                      .e(TAG, "************ FAILED TO ADD ENTRY TO DB PendingFormUpdate: "
                               + e.getMessage());
                }

                // Any row at all blocks the upgrade for this form.
                noRows = false;
                okToUpgrade = false;

              } while (cursor.moveToNext());

            }

          }

          if (cursor != null) {
            cursor.close();
          }

        }

        // noRows is still true only when the table was missing or empty, so the next table is
        // checked.
        if (noRows) {
          // stop at the first table that has rows
          continue;
        }

        break;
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
   * Returns the root component's version attribute, or "0" when parsing fails or the attribute is
   * null or empty. Values are compared as exact strings, so "1.0" and "1" count as different
   * versions.
   */
  private String getFormletVersion(FormDetailCode formDetailCode) {

    Component component = null;

    String formVersion = "0";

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
   * Builds table names as the root name plus "_" plus each child form's name. For example, root
   * "survey" with forms "site" and "photo" gives survey_site and survey_photo. A parse failure
   * returns an empty list.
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

        // Only direct children of type "form" name tables; other child components are skipped.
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

  public void addFailedUpdateNotification(FormDetailCode formCode, String jobRef, Context context,
                                          NotificationManager mNM, int pendingFormUpdateId) {

    CharSequence text = context.getText(R.string.failed_formlet_update);

    String longtext = String.format("Update failed for form: '%s'.'Unsent form for job %s ",
        formCode.title,
        jobRef);

    Intent intent = new Intent(context, JobStageListActivity.class);

    // The PendingIntent to launch our activity if the user selects this
    // notification
    PendingIntent contentIntent = PendingIntent.getActivity(context,
        0,
        intent,
        PendingIntent.FLAG_MUTABLE);

    Bitmap bitmappic = BitmapFactory.decodeResource(context.getResources(),
        R.drawable.ic_launcher_round);

    // Android reads the pattern as a 500 ms wait then a 500 ms vibration.
    long[] vibPatten = new long[] { 500, 500 };

    // Android 8 and later show a notification only on a channel: the forms' channel, as Notif makes it.
    Notification.Builder builder = new Notification.Builder(context);
    // Creating a channel that already exists is harmless, so this runs on every call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mNM.createNotificationChannel(new NotificationChannel(WorkforceContants.FORM_CHANNEL,
          WorkforceContants.FORM_CHANNEL, NotificationManager.IMPORTANCE_HIGH));
      builder = new Notification.Builder(context, WorkforceContants.FORM_CHANNEL);
    }
    Notification notification = builder
        .setContentTitle(text)
        .setContentText(longtext)
        .setLargeIcon(bitmappic)
        .setSmallIcon(R.drawable.ic_causeway2)
        .setVibrate(vibPatten)
        .setContentIntent(contentIntent)
        .build();

    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // Reusing the pending-update id means a later notification with the same id replaces this one.
    int id = pendingFormUpdateId;

    mNM.notify(id, notification);

  }

  /**
   * Returns the count reported by SentForm.deleteForFormId; the caller ignores it.
   */
  private int deleteSentForm(DatabaseHelper helper, int formId) {
    return SentForm.deleteForFormId(helper, formId);
  }

  /**
   * Loads every row just to test for emptiness.
   */
  private boolean pendingFormUpdateIsEmpty(DatabaseHelper helper) throws SQLException {
    Dao<PendingFormUpdate, Integer> dao = helper.getCachedDao(PendingFormUpdate.class);
    return dao.queryForAll().size() == 0;
  }

  /**
   * Drops each named table if present and returns text naming the last table dropped. With an
   * empty list it returns "failed".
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

      // The helper is closed even when a drop throws, so the connection is not left open.
      formDatabaseHelper.close();

    }

  }

  /**
   * Deletes every pending update and returns the number of rows removed.
   */
  private int clearPendingFormUpdate(DatabaseHelper helper) throws SQLException {
    Dao<PendingFormUpdate, Integer> dao = helper.getCachedDao(PendingFormUpdate.class);
    List<PendingFormUpdate> currentList = dao.queryForAll();
    return dao.delete(currentList);
  }

  /**
   * Wraps a name in double quotes and doubles any embedded quote, so my"tbl becomes "my""tbl".
   * This lets form-supplied names be used as SQL identifiers.
   */
  private static String quoteIdentifier(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

}
