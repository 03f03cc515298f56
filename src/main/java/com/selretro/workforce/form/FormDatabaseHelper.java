/*
 * Creates and extends one SQLite table per form in forms.db, with columns taken from the form's
 * field components. onCreate and onUpgrade leave the database unchanged, so the tables exist only
 * through createOrUpdateTable. That method builds a new table with createSQL, or, when tableExists
 * finds the table, adds the missing columns listed by alterSQL, which checks each one with
 * columnExists. Both builders prefix the name attribute of drawing, photo and sketch fields with
 * "#bin_" as a side effect that callers then see.
 */
package com.selretro.workforce.form;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FormDatabaseHelper extends SQLiteOpenHelper {

	private final String TAG = getClass().getSimpleName();
	
    public static final String DATABASE_NAME = "forms.db";

    public FormDatabaseHelper(Context context) {
        // Version 1 with no schema of its own. Per-form tables are made on demand, not in
        // onCreate.
        super(context, DATABASE_NAME, null, 1);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        Log.w(TAG, "Upgrading database");
    }

    @Override
    public void close() {
        super.close();
    }
    
    /**
     * Returns TRUE if the column exists for given table
     * 
     * @param tableName
     * @param columnName
     */
    public boolean columnExists( String tableName, String columnName ) {
    	String script = "PRAGMA table_info(\"" + tableName + "\")";
    	Cursor c = null;
    	try {
	    	// Compares the given name against each actual column name of the table.
	    	c = getReadableDatabase().rawQuery(script, null);
	    	while (c != null && c.moveToNext()) {
	    		// The comparison trims the given name and ignores case, so " Ts " matches a column
	    		// named ts.
	    		if (columnName.trim().equalsIgnoreCase(c.getString(c.getColumnIndex("name"))))
	    			return true;
	    	}
	        return false;
    	} finally {
    		if (c != null)
    			c.close();
    	}
    }
    
    /**
     * Returns TRUE if the table exists
     * 
     * @param tableName
     */
    private boolean tableExists( String tableName ) {
    	String script = "select name from sqlite_master where type = 'table' and name = ?";
    	Cursor c = null;
    	try {
	    	// The table name is bound as a parameter and compared with sqlite_master's stored
	    	// name.
	    	c = getReadableDatabase().rawQuery(script, new String[] { tableName });
	        return c != null && c.moveToFirst();
    	} finally {
    		if (c != null)
    			c.close();
    	}
    }
    
    public void createOrUpdateTable(String name, List<Component> fields) {

    	// Lowercased before the existence check and before both builders, so table names are
    	// always stored in lowercase.
    	name = name.toLowerCase();
	   	if ( !tableExists(name) ) {
	   		String createSQL = createSQL( name, fields );
	   		try {
	   			getWritableDatabase().execSQL( createSQL ); 
	        } catch (SQLException e) {
	        	// Recovery after a failed CREATE: the DROP expects a table of that name to exist,
	        	// and the repeated CREATE can throw the same SQLException again.
	        	getWritableDatabase().execSQL( "DROP TABLE " + name ); // creation failed, drop and recreate the table
	    		getWritableDatabase().execSQL( createSQL ); 
	        }
	   	} else {
	   		// Each ALTER runs as a separate statement. There is no transaction, so a failure
	   		// partway leaves the earlier columns already added.
	   		for ( String alterSQL : alterSQL( name, fields ) ) {
	   			getWritableDatabase().execSQL( alterSQL ); 
	   		}
	   	}
	}
    
	/**
	 * Return TRUE if the table exists
	 */
	public boolean isExistingTable(String name) {
        // The name is checked exactly as given, without the lowercasing that createOrUpdateTable
        // applies.
        return tableExists( name );
	}
	
	/**
	 * Returns a SQL 'CREATE TABLE' string to create database table
	 * for the given named form.
	 * 
	 * @param formName
	 * @param fields
	 */
	private String createSQL(String formName, List<Component> fields) {
        String script = "CREATE TABLE \"" + formName + "\" (";
        String fieldName, lcName, fieldType;
        boolean tsFieldExists = false;

        // Column names are lowercased. For example, a text field "FormId" and a photofield "Pic"
        // give "formid" TEXT,"#bin_pic" BLOB, and the Pic component's name becomes "#bin_Pic".
        for ( int i = 0; i < fields.size(); i++ ) {
        	Component field = fields.get(i);
        	fieldName = (String) field.getAttribute("name");
        	lcName = fieldName.toLowerCase();
        	fieldType = field.getType();
        	if ( lcName.equals("ts") ) {
        		tsFieldExists = true;
        		script += "\"" + lcName + "\" TEXT DEFAULT NULL ";
        	} else if (  fieldType.equals("drawingfield") || fieldType.equals("photofield") || fieldType.equals("sketchfield") ) {
        		script += "\"#bin_" + lcName + "\" BLOB";
        		field.setAttribute("name", "#bin_" + fieldName);
        	} else
        		script += "\"" + lcName + "\" TEXT";
        	if (  i < fields.size() - 1) 
        		script += ",";
        }
        // Adds a nullable ts column when no field is named ts, because the primary key below uses
        // ts.
        if (!tsFieldExists)
        	script += ", ts TEXT DEFAULT NULL ";
    	script += ", \"deleted\" INTEGER DEFAULT 0 NOT NULL ";
    	// The key names formid, so CREATE TABLE fails unless one of the fields is named formid.
    	script += ", PRIMARY KEY(formid, ts) ";
        script += ")";

        Log.d(TAG, script);
        return script;
    }

	/**
	 * Returns the 'ALTER TABLE' statements that add the columns missing
	 * from an existing table.
	 *  
	 * @param tableName the name of the database table
	 * @param fields
	 */
	private List<String> alterSQL(String tableName, List<Component> fields) {
		List<String> scripts = new ArrayList<String>();
        String fieldName, lcName, fieldType;
        for ( int i = 0; i < fields.size(); i++ ) {
        	Component field = fields.get(i);
        	fieldName = (String) field.getAttribute("name");
        	lcName = fieldName.toLowerCase();
        	fieldType = field.getType();
	        if (  fieldType.equals("drawingfield") || fieldType.equals("photofield") || fieldType.equals("sketchfield") ) {
	    		lcName = "#bin_" + lcName;
	    		field.setAttribute("name", "#bin_" + fieldName);
	    	}
        	if ( !columnExists( tableName, lcName ) ) { // we need to add this field
        		if (  fieldType.equals("drawingfield") || fieldType.equals("photofield") || fieldType.equals("sketchfield") )
        			scripts.add("ALTER TABLE \"" + tableName + "\" ADD COLUMN \"" + lcName + "\" BLOB ");
                else
                	scripts.add("ALTER TABLE \"" + tableName + "\" ADD COLUMN \"" + lcName + "\" TEXT DEFAULT ''");
        	}
        }
        
    	// Tables created before the deleted column existed receive it here, with the same
    	// definition that createSQL uses.
    	if ( !columnExists( tableName, "deleted" ) )
    		scripts.add("ALTER TABLE \"" + tableName + "\" ADD COLUMN  \"deleted\"  INTEGER DEFAULT 0 NOT NULL ");
        
        return scripts;
    }

}
