/*
 * Holds the rows of an SQLite query in memory, tracks edits per row, and writes them back to one
 * table in a single transaction. Index 0 of the row list is an empty placeholder, so a cursor of 0
 * means no current row and real rows start at 1. populate reads rows with the command from
 * setCommand, navigation and get/update act on the current row, and saveChanges turns each row's
 * state into INSERT, UPDATE or DELETE statements keyed on the formid and ts columns. One optional
 * listener hears cursor moves, row edits and set-level changes.
 */
package com.selretro.workforce.form;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
	private final String LOG_TAG = this.getClass().getSimpleName();
	private FormDatabaseHelper dbHelper;

	/**
	 * One cached row: data holds current values, and orig holds the values as first read, which
	 * supply the WHERE keys for updates and deletes.
	 */
	class RowData {
		static final int INSERTED = 0;
		static final int READ = 1;
		static final int UPDATED = 2;
		static final int DELETED = 3;
		
		int state;
		Object[] data;
		Object[] orig;
	}

	ArrayList<RowData> rows = new ArrayList<RowData>();
	DataSetListener listener = null;
	String name = null;
	private String[] columns;

	int current = 0;
	
	public CachedDataSet() {
		rows.clear();
		current = 0;
	}

	public void addDataSetListener(DataSetListener l) {
		listener = l;
	}

	public void setName(String n) {
		name = n;
	}

	/**
	 * The lowercased name is compared with the stored names as they came from the cursor, so a
	 * stored name with capitals never matches. A miss returns -1, which makes updates a no-op and
	 * reads return null.
	 */
	private int getColNum(String col) {
		int i;
		
		for (i = 0; i < columns.length; i++) {
			if (columns[i].equals(col.toLowerCase()))
				return i;
		}
		return -1;
	}

	public void updateString(String col, Object value) {
		
		if (current == 0)
			return;
		updateString(getColNum(col), value);
	}
	
	void updateString(int colnum, Object value) {
		if (current == 0)
			return;
		if (colnum != -1) {
			RowData row = rows.get(current);
			// Only the first edit of a READ row snapshots orig and marks it UPDATED, so later
			// edits keep the read values for the WHERE clause; an INSERTED row stays INSERTED.
			if (row.orig == null && row.state == RowData.READ) {
				row.orig = new Object[columns.length];
				System.arraycopy(row.data, 0, row.orig, 0, row.data.length);
				row.state = RowData.UPDATED;
			}
			row.data[colnum] = value;
			sendRowChangeEvent();
		}
	}
	
	public Object getString(String col) {
		return getString(getColNum(col));
	}
	
	private Object getString(int colnum) {
		Object data = null;
		
		if (current == 0 || colnum == -1)
			return null;

		data = rows.get(current).data[colnum];
		
		return data;
	}

	public void beforeFirst() {
		current = 0;
	}
	
	/**
	 * Skips deleted rows, and starting from 0 it lands on the first live row. At the end it
	 * returns false and leaves current unchanged.
	 */
	public boolean next() {
		while (current < rows.size() - 1){
			 current = current + 1;
			 if (rows.get(current).state != RowData.DELETED) {
				 sendCursorMovedEvent();
				 return true;
			 }
		}
		return false;
	}
	
	public boolean previous() {
		int i = current;
		while (i > 1) {
			i = i - 1;
			if (rows.get(i).state != RowData.DELETED) {
				current = i;
				sendCursorMovedEvent();
				return true;
			}
		}
		return false;
	}
	public int getRow()
	{
		if (rows.size() <= 1)
			return 0;
		int i=current;
		int num=0;
		// Subtracts the deleted rows at or below current, giving a 1-based position among live
		// rows: with [placeholder, A, B deleted, C] and current 3, one deleted row gives 2.
		while ((i >0) )
		{
			if (rows.get(i).state == RowData.DELETED)
				num++;
			i--;
		}
		return (current - num);
	}

	public int size()
	{
		int i=0;
		int num=0;
		// The placeholder at index 0 is counted too, since it can never be made current and so is
		// never marked DELETED.
		while ((i < rows.size()) )
		{
			if (rows.get(i).state == RowData.DELETED)
				num++;
			i++;
		}
		
		return (rows.size() - num);
	}
	
	public boolean absolute(int row)
	{
		int i=0;
		int num=0;
		
		// Walks forward until the live rows passed reach row, so absolute(2) on [placeholder, A,
		// C] stops at index 2. Passing 0 selects the placeholder, and running off the end returns
		// false without moving.
		while (((i - num) < row))
		{
			i++;
			if (i >= rows.size())
				return false;
			if (rows.get(i).state == RowData.DELETED)
				num++;
		}
		current=i;
		sendCursorMovedEvent();
		return true;
	}
		
	public void insertRow() 
	{
		RowData row = new RowData();
		
		row.state = RowData.INSERTED;
		row.data = new Object[columns.length];
		rows.add(row);
		current = rows.size() - 1;
		sendDataSetChangeEvent();
	}
	
	public void insertRow(int type) 
	{
		RowData row = new RowData();
		
		row.state = type;
		row.data = new Object[columns.length];
		row.orig = new Object[columns.length];
		rows.add(row);
		current = rows.size() - 1;
	}
	
	public void copyDataToOrig(String filter)
	{
		RowData row = rows.get(current);
		if (row == null)
			return;
		if (row.orig == null)
			return;
		int size = row.data.length;
		
		System.arraycopy(row.data, 0, row.orig, 0, size);
		if (row.orig[1] == null)
			row.orig[1] = filter;
	}
	
	public void deleteRow() 
	{
		
		if (current == 0) 
			return;
		
		RowData row = rows.get(current);
		// A READ row needs a snapshot so its DELETE can bind the keys as read; an INSERTED row
		// keeps orig null and is only dropped at save.
		if (row.state == RowData.READ) {
			row.orig = new Object[columns.length];
			System.arraycopy(row.data, 0, row.orig, 0, row.data.length);
		}
		row.state = RowData.DELETED;
		// The cursor moves to the previous live row, else the next one, else 0.
		if (!previous()) 
			if (!next()) current = 0;
		sendDataSetChangeEvent();
	}

	public void clearDataSet()
	{
		
		if (rows.size() <= 0)
			return;
		RowData row = rows.get(0);
		rows.clear();
		rows.add(row);
	}
	
	private String sql = null;

	public void setCommand(String comm)
	{
		sql = comm;
	}

	public void populate()
	{
		// Without a command, a blank INSERTED row is appended and made current; columns must
		// already be set by an earlier populate.
		if (sql == null)
		{
			RowData row = new RowData();
		
			row.state = RowData.INSERTED;
			row.data = new Object[columns.length];
			rows.add(row);
			current = rows.size() - 1;
			sendDataSetChangeEvent();
			return;
		}
		rows.clear();
		rows.add(new RowData());
		
		Cursor cursor = null;
		
		try {
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				int colnum = cursor.getColumnCount();
				columns = new String[colnum];
		
				int i;
				for (i = 0; i < colnum; i++) {
					columns[i] = cursor.getColumnName(i);
				}
		
				if (cursor.moveToFirst()) {
					do {
						RowData row = new RowData();
						row.state = RowData.READ;
						row.data = new Object[columns.length];
						rows.add(row);
						current = rows.size() - 1;
						for (i = 0; i < columns.length; i++) {
							// Columns whose names start with #bin are read as blobs, all others as
							// strings.
							if (columns[i].startsWith("#bin")) {
								byte[] binary = cursor.getBlob(i);
								row.data[i] = binary;
							} else {
								String str = cursor.getString(i);
								row.data[i] = str;
							}
						}
					}
					while (cursor.moveToNext());
				}
			}
			if (rows.size() > 1)
				current = 1;
			else current = 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		sendDataSetChangeEvent();
	 }
	 
	public void saveChanges() {
		String insert = "";
		String values = "";
		String delwhere = "";
		String update = "";
		String where = "";
		SQLiteStatement ins = null, upd = null, del = null;
		 
		//build SQL
		for (int i = 0; i < columns.length; i++) {
			// Each column appears once in the INSERT list, VALUES and SET, but only formid and ts
			// enter the WHERE, built in column order, so the clause is well formed when formid
			// precedes ts.
			insert += "\"" + columns[i] + "\"";
			if (columns[i].equals("formid") || columns[i].equals("ts")) {
				if (columns[i].equals("formid"))
					where += "\"" + columns[i] + "\"" + "=?";
				else where += " AND " + "\"" + columns[i] + "\"" + "=?";
			}
			update += "\"" + columns[i] + "\"" + "=?";
			values += "?";
			if (i < columns.length - 1) {
				insert += ",";
				values += ",";
				update += ",";
			}
		}
		insert = "INSERT INTO \"" + name + "\"(" + insert + ")" + " VALUES(" + values + ")";
		update = "UPDATE \"" + name + "\" SET " + update + " WHERE " + where;
		delwhere = "DELETE FROM \"" + name + "\" WHERE " + where;
		// The live-row position is saved so absolute can return to the same logical row after
		// deleted rows are removed.
		int currentRow = getRow();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ins = dbHelper.getWritableDatabase().compileStatement(insert);
			upd = dbHelper.getWritableDatabase().compileStatement(update);
			del = dbHelper.getWritableDatabase().compileStatement(delwhere);
			
			List<RowData> toBeRemoved = new ArrayList<RowData>();
			for (int row = 1; row < rows.size(); row++) {
				RowData t = rows.get(row);
				if (t.state == RowData.INSERTED) {
					// Every row is marked READ after all writes have succeeded.
					insert(ins, t);
				}
				if (t.state == RowData.UPDATED) {
					update(upd, t);
				}
				// A deleted row without orig issues no DELETE and is only dropped from the list.
				if (t.state == RowData.DELETED) {
					if (t.orig != null) {
						delete(del, t);
					}
					toBeRemoved.add(t);
				}
			}
			db.setTransactionSuccessful();
			// States and snapshots are reset only after every statement has run.
			for (int row = 1; row < rows.size(); row++) {
				rows.get(row).state = RowData.READ;
				rows.get(row).orig = null;
			}
			
			for (int i = 0; i < toBeRemoved.size(); i++) {
				RowData t = toBeRemoved.get(i);
				rows.remove(t);
			}
			
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage(), ex);
			// If the failure came before setTransactionSuccessful, endTransaction in finally rolls
			// back all writes.
			throw new RuntimeException(ex);
		} finally {
			if (ins != null) {
				ins.close();
			}
			if (upd != null) {
				upd.close();
			}
			if (del != null) {
				del.close();
			}
			db.endTransaction();
		}
		absolute(currentRow);
	}
	 

	private void insert(SQLiteStatement ins, RowData t) {
		ins.clearBindings();
		for (int i = 0, j = 1; i < t.data.length; i++) {
			if (columns[i].equals("ts")) {
				try {
				  // The 50 ms pause keeps consecutive rows in one save from getting the same
				  // millisecond timestamp, and ts is part of the row key.
				  Thread.sleep(50);
				} catch(InterruptedException ex) {
					//do nothing
				}
				Timestamp ts = new Timestamp(System.currentTimeMillis());

				t.data[i] = ts.toString();
				ins.bindString(j++, (String)t.data[i]);
			} else
			if (columns[i].equals("deleted")) {
				t.data[i] = "0";
				ins.bindString(j++,(String)t.data[i]);
			} else
			if (columns[i].startsWith("#bin")) {
				// A null blob is written as an empty byte array rather than SQL NULL.
				if (t.data[i] != null) {
					ins.bindBlob(j++,(byte[])(t.data[i]));
				}
				else ins.bindBlob(j++,new byte[0]);
			}
			else bindText(ins, j++, (String)t.data[i]);
		}

		ins.executeInsert();
	}

	private void delete(SQLiteStatement del, RowData t) {
		del.clearBindings();
		for (int i = 0, j = 1; i < t.orig.length; i++) {
			if (columns[i].equals("formid") || columns[i].equals("ts"))
				del.bindString(j++,(String)t.orig[i]);
		}
		del.execute();
	}
	
	private void update(SQLiteStatement upd, RowData t) {
		upd.clearBindings();
		for (int i = 0, j = 1; i < t.data.length; i++) {
			if (columns[i].equals("ts")) {
				try {
				  Thread.sleep(50);
				} catch(InterruptedException ex) {
					//do nothing
				}
				Timestamp ts = new Timestamp(System.currentTimeMillis());

				t.data[i] = ts.toString();
				upd.bindString(j++, (String)t.data[i]);
			} else
				if (columns[i].equals("deleted")) {
					bindText(upd, j++, (String)t.data[i]);
					} else
						if (columns[i].startsWith("#bin")) {
							if (t.data[i] != null) {
								upd.bindBlob(j++,(byte[])(t.data[i]));
							}
							else upd.bindBlob(j++,new byte[0]);
						}
						else bindText(upd, j++, (String)t.data[i]);
		}
		// WHERE placeholders follow one SET placeholder per column, so they start at data.length +
		// 1 and bind the keys from orig: the old ts finds the row while the new one is written.
		for (int i = 0, j = t.data.length + 1; i < t.orig.length; i++) {
			if (columns[i].equals("formid") || columns[i].equals("ts"))
				upd.bindString(j++, (String)t.orig[i]);
		}
		upd.execute();
	}

	/**
	 * Null values become SQL NULL, which bindString alone rejects.
	 */
	private void bindText(SQLiteStatement s, int index, String value) {
		if (value == null)
			s.bindNull(index);
		else s.bindString(index, value);
	}

	private void sendRowChangeEvent() {
		if (listener != null) {
			listener.rowChanged(this);
		}
	}
	
	private void sendDataSetChangeEvent() {
		if (listener != null) {
			listener.dataSetChanged(this);
		}
	}
	
	private void sendCursorMovedEvent() {
		if (listener != null) {
			listener.cursorMoved(this);
		}
	}

	public void setDbHelper(FormDatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
}
