/*
 * Records a photo taken against a job and prepares it for sending. Each row stores the photo
 * file's path, when it was taken or sent, location text, provider, job status and optional scan
 * data, and links to its JobDetails. As SummaryData it reports type PHOTO with sentDate as its
 * time. populateMessage reads the whole image file and writes it, after the job and location
 * metadata, into a JOB_PHOTO_PLUS message in a fixed field order. The static finders look rows up
 * by photo id or job id and wrap SQLException as RuntimeException.
 */
package com.selretro.workforce.entities.job;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessagingException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "job_photo")
public class JobPhoto implements SummaryData, Serializable {

	private static final String SENT_DATE = "sent_date";
	private static final String NOTES = "notes";
	private static final String PHOTO_PATH = "photo_path";
	private static final String ID = "_id";
	private static final String JOB_DETAILS_ID = "job_details_id";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String PROVIDER = "provider";
	private static final String JOB_STATUS_DESC = "job_status_desc";
	private static final String SCAN_CODE = "scan_code";
	private static final String SCAN_NOTES = "scan_notes";
	

	private static final long serialVersionUID = 1L;
	
	public static JobPhoto findForId(DatabaseHelper dbHelper, int entityId) {
		try {
			Dao<JobDetails, Integer> jobDao = dbHelper.getCachedDao(JobDetails.class);
			JobPhoto jobPhoto = dbHelper.getCachedDao(JobPhoto.class).queryForId(entityId);
			if (jobPhoto != null) {
				// Reloads the linked job from its table so its fields, such as companyNo and
				// engCode used by populateMessage, are populated.
				jobDao.refresh(jobPhoto.jobDetails);
			}
			return jobPhoto;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * resultId is the id of the owning job; an empty list means the job has no photos.
	 */
	public static List<JobPhoto> findForJobId(DatabaseHelper dbHelper, int resultId) {
		try {
			QueryBuilder<JobPhoto, Integer> qb = dbHelper.getCachedDao(JobPhoto.class).queryBuilder(); 
			Where<JobPhoto, Integer> where = qb.where();
			where.eq(JOB_DETAILS_ID, resultId);
			return where.query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@DatabaseField(columnName=ID, generatedId=true)
	public int id;
	
	/**
	 * foreignAutoRefresh loads the full job whenever a photo is queried; the column definition
	 * asks the database to remove photos along with their job.
	 */
	@DatabaseField(columnName=JOB_DETAILS_ID, foreign=true, foreignAutoRefresh=true, columnDefinition="integer references job_details(_id) on delete cascade", canBeNull=false)
	public JobDetails jobDetails;

	@DatabaseField(columnName=PHOTO_PATH, canBeNull=false)
	public String photoPath;

	@DatabaseField(columnName=SENT_DATE, dataType=DataType.DATE, canBeNull=false)
	public Date sentDate;

	@DatabaseField(columnName=NOTES, canBeNull=false)
	public String notes;

	@DatabaseField(columnName=LONGITUDE, canBeNull=false)
	public String longtitude;

	@DatabaseField(columnName=LATITUDE, canBeNull=false)
	public String latitude;

	@DatabaseField(columnName=PROVIDER, canBeNull=false)
	public String provider;

	@DatabaseField(columnName=JOB_STATUS_DESC, canBeNull=false)
	public String jobStatusDesc;

	/**
	 * The initializer covers objects built in memory, while defaultValue covers rows inserted
	 * without the column, so neither path leaves the non-null column empty.
	 */
	@DatabaseField(columnName=SCAN_CODE, defaultValue="", canBeNull=false)
	public String scanCode = "";

	@DatabaseField(columnName=SCAN_NOTES, defaultValue="", canBeNull=false)
	public String scanNotes = "";
	
	public String getNotes() {
		return notes;
	}
	
	public String getDescription() {
		return "Photo @ " + jobStatusDesc;
	}

	public void create(DatabaseHelper dbHelper) throws SQLException {
		Dao<JobPhoto, Integer> dao = dbHelper.getCachedDao(JobPhoto.class);
		dao.create(this);
	}

	@Override
	public SummaryType getType() {
		return SummaryType.PHOTO;
	}

	@Override
	public Date getDateTime() {
		return sentDate;
	}

	@Override
	public JobPhoto getData() {
		return this;
	}

	/**
	 * inSampleSize shrinks the decoded image; e.g. 4 gives a quarter of the width and height, one
	 * sixteenth of the pixels. BitmapFactory returns null if the file cannot be decoded.
	 */
	public Bitmap getBitmap(int sampleSize) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = sampleSize;
	    return BitmapFactory.decodeFile(photoPath, options);
	}

	/**
	 * The write order is the wire format, and a reader must consume fields in exactly this
	 * sequence.
	 */
	public void populateMessage(Message message) throws IOException, MessagingException {

        File file = new File(photoPath);
        // The entire file is read into memory first; a missing file throws IOException before
        // anything is written to the message.
        byte[] read = getPhotoBytes(file);

        message.setType("JOB_PHOTO_PLUS");
		// The cast keeps only the low 16 bits; e.g. company number 70000 would be written as 4464.
		message.writeShort((short) jobDetails.companyNo);
		message.writeUTF(jobDetails.getFormattedJob());
		message.writeUTF(file.getName());
		message.writeLong(sentDate.getTime());
		// Empty coordinate strings are sent as "0" so the field is never blank.
		message.writeUTF(longtitude.length() > 0 ? longtitude : "0");
		message.writeUTF(latitude.length() > 0 ? latitude : "0");
		message.writeUTF(provider + " - " + notes);
		// The length prefix tells a reader how many raw image bytes follow before the next field.
		message.writeInt(read.length);
		message.writeBytes(read);
		
		message.writeUTF(jobStatusDesc);
		// An empty string is written in this position to keep the following fields at their
		// expected place.
		message.writeUTF("");
		message.writeUTF(jobDetails.engCode);
		message.writeUTF(scanCode);
		message.writeUTF(scanNotes);
	}

	public String getFileName() throws IOException {
		return new File(photoPath).getName();
	}

	public byte[] getPhotoBytes() throws IOException {
		return getPhotoBytes(new File(photoPath));
	}

	/**
	 * Copies the file one byte at a time through a buffered stream until read returns -1.
	 */
	private byte[] getPhotoBytes(File file) throws IOException {
		byte[] read;
		BufferedInputStream reader = null;
		ByteArrayOutputStream bos = null;
		try {
			reader = new BufferedInputStream(new FileInputStream(file)); 
			bos = new ByteArrayOutputStream();
			while (true) {
				int val = reader.read();
				if (val == -1) {
					break;
				}
				bos.write(val);
			}
			read = bos.toByteArray();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}
		return read;
	}

}
