/*
 * Stores one photo taken for an evaluation in the photo_detail table, with local and server URIs,
 * comments, a timestamp, a thumbnail blob and optional coordinates held as strings. Rows go with
 * their evaluation through the cascading foreign key, and findForId loads one by its generated id.
 */
package com.selretro.workforce.ndr.domain;

import android.graphics.Bitmap;

import com.selretro.workforce.entities.DatabaseHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Jackson leaves out the id, the in-memory bitmap and the link back to the evaluation, whose own
 * photoDetailList holds this photo.
 */
@JsonIgnoreProperties( {
	"id",
	"bitmap",
	"evaluation"
})
@DatabaseTable(tableName = "photo_detail")
public class PhotoDetail extends BaseEntity<PhotoDetail> {
	private static final String LOCAL_URI = "local_uri";
	private static final String SERVER_URI = "server_uri";
	private static final String COMMENTS = "comments";
	// The column is spelled datatime; any query by column name must use that spelling.
	private static final String DATETIME = "datatime";
	private static final String THUMBNAIL = "thumb_nail";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String EVALUATION_ID = "evaluation_id";
	public static final String ID = "_id";

	@DatabaseField(columnName = ID, generatedId = true)
	public Integer id;
	@DatabaseField(canBeNull = false, columnName = LOCAL_URI)
	public String localURI;
	@DatabaseField(canBeNull = true, columnName = SERVER_URI)
	public String serverURI;
	@DatabaseField(canBeNull = false, columnName = COMMENTS)
	public String comments;
	@DatabaseField(canBeNull = false, columnName = DATETIME)
	public Long datetime;
	@DatabaseField(canBeNull = false, columnName = THUMBNAIL, dataType = DataType.BYTE_ARRAY)
	public byte[] thumbNail;
	@DatabaseField(canBeNull = true, columnName = LATITUDE)
	public String latitude;
	@DatabaseField(canBeNull = true, columnName = LONGITUDE)
	public String longitude;
	@DatabaseField(canBeNull = false, columnDefinition = "integer references evaluation(_id) on delete cascade", foreign = true, columnName = EVALUATION_ID, foreignAutoRefresh = true)
	public Evaluation evaluation;

	// Not a column: an in-memory image that starts null and is not persisted.
	public Bitmap bitmap = null;

	// Returns null when no row has that id; SQL errors are rethrown unchecked.
	public static PhotoDetail findForId(DatabaseHelper db, Integer id) {
		try {
			Dao<PhotoDetail, Integer> dao = db.getCachedDao(PhotoDetail.class);
			return dao.queryForId(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Integer getId() {
		return id;
	}

	// Marked JsonIgnore so Jackson skips the evaluation link through this getter as well as
	// through the field.
	@JsonIgnore
	public Evaluation getEvaluation() {
		return evaluation;
	}

}
