/*
 * Maps a work item's completion record both to the work_item_complete table and to a workItemComp
 * XML element, so one object can be parsed from XML and then saved or deleted through the cached
 * DAO. The status is held as a one-letter code and is read and written only through the nested
 * Status enum, which converts between letters, enum values and display labels. The persistence
 * methods wrap SQLException in RuntimeException, so callers see unchecked failures.
 */
package com.selretro.workforce.entities.plant;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@DatabaseTable(tableName = "work_item_complete")
@Root(name = "workItemComp", strict = false)
@Order(elements = { "comments", "compDate", "compEng", "meterReading", "statusCode" })
public class WorkItemComplete implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String LOG_TAG = "WorkItemComplete";

	public static enum Status {
		COMPLETE, MISSED, NOT_REQUIRED;

		/**
		 * Only the first character decides, and case matters: "C", "Complete" and "Cx" all give
		 * COMPLETE. The appended space keeps charAt(0) valid for an empty string, which then falls
		 * through to the exception, as do null (read as "null") and any other letter.
		 */
		public static Status getValue(final String value) {
			switch ((value + " ").charAt(0)) {
			case 'C':
				return Status.COMPLETE;
			case 'M':
				return Status.MISSED;
			case 'N':
				return Status.NOT_REQUIRED;
			}
			throw new IllegalArgumentException();
		}

		/**
		 * NOT_REQUIRED is written as "N" through the default branch.
		 */
		public static String getValue(final Status status) {
			switch (status) {
			case COMPLETE:
				return "C";
			case MISSED:
				return "M";
			default:
				return "N";
			}
		}

		public static String getListValue(final Status status) {
			switch (status) {
			case COMPLETE:
				return "Complete";
			case MISSED:
				return "Missed";
			default:
				return "Not Required";
			}
		}
	}

	public static final String ID = "_id";

	// The comments field is stored under the task_ref column name.
	public static final String COMMENTS = "task_ref";

	public static final String COMPLETED_DATE = "completed_date";

	public static final String COMPLETING_ENG = "completing_eng";

	public static final String METER_READING = "meter_reading";

	public static final String STATUS_CODE = "status_code";

	// The key is assigned, not generated, and is not mapped from XML, so it must be set before
	// create or createOrUpdate look the row up.
	@DatabaseField(id = true, columnName = ID)
	public Integer id;

	@DatabaseField(columnName = COMMENTS, defaultValue = "", canBeNull = false)
	@Element(required = false)
	@Convert(EmptyStringConvertor.class)
	public String comments = "";

	@DatabaseField(dataType = DataType.DATE, columnName = COMPLETED_DATE)
	@Element(name = "compDate", required = false)
	public Date completedDate;

	@DatabaseField(columnName = COMPLETING_ENG, defaultValue = "", canBeNull = false)
	@Element(name = "compEng", required = false)
	@Convert(EmptyStringConvertor.class)
	public String completingEng = "";

	@DatabaseField(columnName = METER_READING, defaultValue = "", canBeNull = false)
	@Element(required = false)
	@Convert(EmptyStringConvertor.class)
	public String meterReading = "";

	// Private so it changes only through setStatusCode; a stored value that does not start with C,
	// M or N makes getStatusCode throw.
	@DatabaseField(columnName = STATUS_CODE, canBeNull = false)
	@Element(required = true)
	private String statusCode;

	// Returns the number of rows the DAO deleted, matched by id.
	public int delete(final DatabaseHelper dBhelper) {
		try {
			return dBhelper.getCachedDao(WorkItemComplete.class).delete(this);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Status getStatusCode() {
		return Status.getValue(statusCode);
	}

	public boolean isComplete() {
		return getStatusCode() == Status.COMPLETE;
	}

	public void setStatusCode(final Status status) {
		this.statusCode = Status.getValue(status);
	}

	// createIfNotExists inserts only when no row has this id; otherwise it returns the stored row,
	// and this object's values are not written.
	public WorkItemComplete create(final DatabaseHelper dBHelper) {
		try {
			return (WorkItemComplete) dBHelper.getCachedDao(WorkItemComplete.class).createIfNotExists(this);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public WorkItemComplete createOrUpdate(final DatabaseHelper dBHelper) {
		Dao<WorkItemComplete, Integer> dao;
		try {
			dao = dBHelper.getCachedDao(WorkItemComplete.class);
			final WorkItemComplete comp = dao.queryForId(this.id);
			if (comp == null) {
				return dao.createIfNotExists(this);
			}
			// Nulls left by XML parsing are reset to empty strings so the update does not break
			// the non-null columns.
			if (this.completingEng == null) {
				this.completingEng = "";
			}
			if (this.comments == null) {
				this.comments = "";
			}
			if (this.meterReading == null) {
				this.meterReading = "";
			}
			// The update writes every mapped column from this object, including a null
			// completedDate.
			dao.update(this);
			return this;
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public String getFormmatedCompletionDate(final SimpleDateFormat CompDateFormat) {
		// A missing date yields an empty string instead of a formatted value.
		return completedDate != null ? CompDateFormat.format(completedDate) : "";
	}
}
