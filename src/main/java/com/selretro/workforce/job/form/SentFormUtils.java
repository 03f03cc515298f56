/*
 * Moves the data in a sent form's XML into the form SQLite database. getFormComponents maps each
 * dataset element to a table named from the form and dataset names. okToCopy reports whether any
 * of those tables already holds rows whose formid equals the job number. copySentForm, inside a
 * single transaction, deletes such rows and inserts one row per XML row element. For each table it
 * calls buildSQL, which sets tsDataRequired, and then insertDatasetToDB, which reads that flag, so
 * the two must run in that order for each table.
 */
package com.selretro.workforce.job.form;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.selretro.workforce.Base64;
import com.selretro.workforce.form.Component;
import com.selretro.workforce.form.FormDatabaseHelper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SentFormUtils {
    private final String LOG_TAG = getClass().getSimpleName();

    private FormDatabaseHelper mFormDbHelper;

    /**
     * Set by buildSQL for the current table and read by insertDatasetToDB for that same table; it
     * is not valid across tables.
     */
    private boolean tsDataRequired = false;

    SentFormUtils(FormDatabaseHelper dbHelper) {
        mFormDbHelper = dbHelper;
    }

    Map<String, Component> getFormComponents(Component xmlDocument) {
        Map<String, Component> xmlDataSets = new HashMap<String, Component>();

        String formTitle = (String) xmlDocument.getAttribute("name");

        Component child = xmlDocument.getChild();

        while (child != null) {
            // Only children of type "dataset" become tables; other element types are skipped.
            if (child.getType().equals("dataset")) {
                // For example, form "Survey" with dataset "Rooms" gives "Survey_Rooms", lowercased
                // later for the delete and insert. A repeated name replaces the earlier entry in
                // the map.
                String tableName = formTitle + "_" + (String) child.getAttribute("name");
                xmlDataSets.put(tableName, child);
            }
            child = child.getNext();
        }
        return xmlDataSets;
    }

    boolean okToCopy(Map<String, Component> xmlDataSets, String jobNo) throws SQLException {
        boolean ok = true;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mFormDbHelper.getReadableDatabase();
            // Does the data exist already?

            Set<String> keys = xmlDataSets.keySet();
            Iterator<String> iter = keys.iterator();

            while (iter.hasNext()) {
                String tableName = iter.next();

                StringBuilder sql = new StringBuilder();
                sql.append("select formid from ");
                // The table name is used as given here; SQLite matches table names without regard
                // to case, so this finds the same lowercased table that copySentForm writes.
                sql.append(tableName);
                sql.append(" where formid = ?");

                cursor = db.rawQuery(sql.toString(), new String[]{jobNo});
                // One table with a matching row is enough to make the result false; an empty map
                // leaves it true.
                if (cursor.getCount() > 0) {
                    ok = false;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ok;
    }

    boolean copySentForm(Map<String, Component> xmlDataSets, String jobNo) throws SQLException {
        boolean ok = true;
        SQLiteDatabase db = mFormDbHelper.getWritableDatabase();

        // All tables are cleared and refilled in one transaction. endTransaction runs in finally,
        // so an exception rolls the transaction back.
        db.beginTransaction();
        SQLiteStatement insertDataStatements = null;

        // Matching up SQL Statement with the data embedded in XML document
        try {
            Set<String> keys = xmlDataSets.keySet();
            Iterator<String> iterator = keys.iterator();

            while (iterator.hasNext()) {
                String tableName = iterator.next();
                Component xmlDataSet = xmlDataSets.get(tableName);

                // Existing rows for the job are removed first, so a reload replaces the data
                // instead of appending duplicates.
                db.delete(tableName.toLowerCase(), "formid = ?", new String[]{jobNo});
                String sql = buildSQL(tableName, xmlDataSet, jobNo);

                // One compiled insert per table is reused for every row of that dataset.
                insertDataStatements = db.compileStatement(sql);

                if (!insertDatasetToDB(insertDataStatements, xmlDataSet, jobNo, tableName)) {
                    ok = false;
                    // The first failing table stops the loop, and because setTransactionSuccessful
                    // is skipped, endTransaction rolls back every delete and insert.
                    break;
                }
            }
            if (ok) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (insertDataStatements != null) {
                insertDataStatements.close();
            }
            db.endTransaction();
        }

        return ok;
    }

    private String buildSQL(String tableName, Component xmlDataSet, String jobNo) {

        String tsName = " ts ";

        // formid is always the first column and is bound to the job number.
        String columnString = "\"formid\"";
        String valueString = "?";

        Component dataSetChild = xmlDataSet.getChild();

        while (dataSetChild != null) {
            if (dataSetChild.getType().equals("column")) {
                String colType = (String) dataSetChild.getAttribute("type");
                String colName = (String) dataSetChild.getAttribute("name");
                colName = colName.toLowerCase();
                // Blob columns are stored under a "#bin_" prefix; for example, column "Sig" of
                // type blob becomes "#bin_sig".
                if (colType != null && colType.equals("blob")) {
                    colName = "\"#bin_" + colName + "\"";
                } else {
                    colName = "\"" + colName + "\"";
                }

                columnString = columnString + "," + colName;
                valueString = valueString + ",?";

            }
            dataSetChild = dataSetChild.getNext();
        }
        // Reset for each table so a ts column from an earlier table is not carried over.
        tsDataRequired = false;

        // A ts column is appended only when the dataset doesn't list one and the table has one.
        if ((columnString.indexOf("\"ts\"") < 0) && mFormDbHelper.columnExists(tableName.toLowerCase(), tsName)) {
            columnString += ",\"" + tsName.trim() + "\"";
            valueString += ",?";
            tsDataRequired = true;
        }

        // For example, columns Name and a blob Sig, with ts added, give INSERT INTO
        // "survey_rooms"("formid","name","#bin_sig","ts") VALUES(?,?,?,?).
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO \"");
        sb.append(tableName.toLowerCase());
        sb.append("\"(");
        sb.append(columnString);
        sb.append(") VALUES(");
        sb.append(valueString);
        sb.append(")");

        return sb.toString();
    }


    /**
     * Binds the row values in the same order buildSQL listed the columns: position 1 is the job
     * number, then the data values, then ts if needed. Errors are logged and false is
     * returned, so the transaction is rolled back and the form is not shown.
     */
    private boolean insertDatasetToDB(SQLiteStatement insertDataStatements, Component xmlDataSet, String jobId, String tableName) {
        try {
            String dataSetName = (String) xmlDataSet.getAttribute("name");
            Component dataSetChild = xmlDataSet.getChild();

            // ts starts at the current time and gains 1 ms per row before use, so rows get
            // distinct timestamps: the first row is now+1, the second now+2.
            long ts = System.currentTimeMillis();
            while (dataSetChild != null) {
                if (dataSetChild.getType().equals("row")) {
                    List<String[]> data = new ArrayList<String[]>();
                    Component rowChild = dataSetChild.getChild();
                    while (rowChild != null) {
                        if (rowChild.getType().equals("data")) {
                            String value = (String) rowChild.getAttribute("value");

                            // A "#bin" prefix is stripped and the remainder is base64-decoded into
                            // a blob.
                            if (value.startsWith("#bin")) {
                                value = value.substring(4);
                                data.add(new String[]{"B", value});
                            } else {
                                // In plain values each '#' becomes a newline, for example
                                // "line1#line2" becomes two lines. A "#photo" value instead loses
                                // its prefix and keeps the remaining text unchanged.
                                if (!value.startsWith("#photo")){
                                    value = value.replace('#', '\n');
                                }else{
                                	value = value.substring(6);
                                }								
                                data.add(new String[]{"S", value});
                            }
                        }
                        rowChild = rowChild.getNext();
                    }

                    // Parameter 1 is already taken by the job number, so data values start at 2.
                    int arrIdx = 2;
                    StringBuffer sbuf = new StringBuffer("Using data:");
                    // Bindings are cleared for each row so values from the previous row can't leak
                    // into a shorter row.
                    insertDataStatements.clearBindings();
                    insertDataStatements.bindString(1, jobId);

                    for (int idx = 0; idx < data.size(); idx++) {
                        String[] dataType = data.get(idx);
                        String bindValue = dataType[1];
                        if (bindValue.length() < 1) {
                            bindValue = "";
                        }
                        if (dataType[0].equals("S")) {
                            insertDataStatements.bindString(arrIdx++, bindValue);
                        } else {
                            insertDataStatements.bindBlob(arrIdx++, Base64.decode(bindValue));
                        }
                        sbuf.append("'");
                        sbuf.append(bindValue);
                        sbuf.append("' ");
                    }

                    if (tsDataRequired) {
                        ts += 1;
                        Timestamp timestamp = new Timestamp(ts);
                        // Timestamp.toString yields the JDBC text form yyyy-mm-dd
                        // hh:mm:ss.fffffffff, which is stored as a string.
                        insertDataStatements.bindString(arrIdx++, timestamp.toString());
                        sbuf.append("'").append(timestamp.toString()).append("' ");
                    }
                    insertDataStatements.executeInsert();

                }
                dataSetChild = dataSetChild.getNext();
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return false;
        }
    }
}
