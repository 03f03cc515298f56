/*
 * Shows one photo's thumbnail with a comments field, either for a newly captured image or for a
 * stored photo record. When no photo id is passed, it decodes the image file whose path arrives in
 * the extras and crops it to a square thumbnail; otherwise it loads the PhotoDetail by id and
 * decodes its stored thumbnail bytes. LocationUtil is connected in onStart and delivers fixes to
 * onLocationChanged, and save uses the latest fix to geotag a new record. Save then writes the
 * comments and stores the record. The job-complete flag hides Save and Delete and disables the
 * comments field.
 */
package com.selretro.workforce.ndr;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.LocationUtil;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.PhotoDetail;
import com.google.android.gms.location.LocationListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Implements LocationListener so that LocationUtil can hand its fixes straight to this activity.
 */
public class PhotoActivity extends StdActivity implements LocationListener {
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Edge length in pixels of the square thumbnail; extractThumbnail centre-crops and scales the
	 * decoded image to 400 by 400.
	 */
	private final int SIZE = 400;

	/**
	 * Null while the photo has never been saved, which is the new-photo mode; save and
	 * onPrepareOptionsMenu both branch on it.
	 */
	private PhotoDetail mPhotoDetail = null;
	private Bitmap mImageThumbnail;
	private ImageView mImageView;
	/**
	 * Absolute path of the captured image; it is only set in new-photo mode and is carried across
	 * state saves.
	 */
	private String mFileLocation;
	/**
	 * Most recent location fix, or null until the first callback, in which case a new record gets
	 * null latitude and longitude.
	 */
	private Location mCurrentLocation;
	private String mLastUpdateTime;
	
	private LocationUtil mLocationUtil;
	
	private int mEvaluationId;
	private EditText mEdtComments;
	
	/**
	 * Stays false in new-photo mode because it is only read from the extras when an existing photo
	 * is opened.
	 */
	private boolean mJobComplete = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here and connected in onStart, so it exists before any lifecycle call uses it.
		mLocationUtil = new LocationUtil(this, this);
		
		setContentView(R.layout.ndr_evaluation_photo);
		
		mImageView = findViewById(R.id.imageView_photo);
		mEdtComments = findViewById(R.id.edtComments);
  
		Bundle b = getIntent().getExtras(); 
		// -1 is the sentinel for "no existing photo", which selects the new-photo branch.
		int photoId = b.getInt("com.selretro.workforce.intent.extra.EXTRA_PHOTO_ID", -1);
		if (photoId == -1) {
			// The evaluation id is needed only in this branch, where save must link the new record
			// to its evaluation.
			mEvaluationId = b.getInt("com.selretro.workforce.intent.extra.QUOTE_ID");
			
			//get the Bitmap from the file path passed in the extras
			mFileLocation = b.getString("com.selretro.workforce.intent.extra.EXTRA_FILE_LOCATION");
			// Decodes the full-size file once, only to produce the thumbnail below.
			Bitmap bitmap = BitmapFactory.decodeFile(mFileLocation);
			
			//resize to thumbnail size
			mImageThumbnail = ThumbnailUtils.extractThumbnail(bitmap, SIZE, SIZE);
		} else {
			// Existing photo: the thumbnail comes from the bytes stored on the record rather than
			// from the image file.
			mPhotoDetail = PhotoDetail.findForId(getHelper(), photoId);
			
			mJobComplete = b.getBoolean("com.selretro.workforce.intent.extra.EXTRA_JOB_COMPLETE");
			
			byte[] bytes = mPhotoDetail.thumbNail;
			mImageThumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			mEdtComments.setText(mPhotoDetail.comments);
		}
		
		mImageView.setImageBitmap(mImageThumbnail);

		//handle click events
		Button clickButton = findViewById(R.id.btnCancel);
		clickButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) { finish(); }
			}
		);

		clickButton = findViewById(R.id.btnSave);
		clickButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) { save(); }
			}
		);
		// Save is hidden for a completed job, so the record cannot be changed from this screen.
		clickButton.setVisibility(mJobComplete ? View.GONE : View.VISIBLE);
		
		//set comments field
		mEdtComments.setClickable(!mJobComplete);
		// Disabling as well as making it unclickable stops the user from typing into the field.
		mEdtComments.setEnabled(!mJobComplete);
		
		setTitle(R.string.ndr_camera);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.ndr_photo_actions, menu);
	    return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.itemDelete);
		// An unsaved photo has no record yet, so Delete is hidden.
		if (mPhotoDetail == null) {
			if (menuItem != null)
			menuItem.setVisible(false);
		} else  {
			// A stored photo of a completed job keeps its record, so Delete is hidden here as
			// well.
			if (mJobComplete) {
				menuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        // Delete asks for confirmation first; returning true marks the item as handled.
	        case R.id.itemDelete:
	        	delete();
	            return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }		

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart fired ..............");
		// Location updates run only while the screen is visible: they start here, stop in onPause
		// and disconnect in onStop.
		mLocationUtil.connect();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mLocationUtil.stopLocationUpdates();		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop fired ..............");
		mLocationUtil.stopLocationUpdates();
		mLocationUtil.disconnect();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "Firing onLocationChanged..............................................");
		mCurrentLocation = location;
		// Only the latest fix is kept; each callback overwrites the previous one.
		mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState); 
		// This runs after onCreate, so a saved path replaces the path that was read from the
		// extras.
		String fileLoc = outState.getString("com.selretro.workforce.intent.extra.EXTRA_FILE_LOCATION");
		if (fileLoc != null) {
			mFileLocation = fileLoc;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mFileLocation != null) {
			outState.putString("com.selretro.workforce.intent.extra.EXTRA_FILE_LOCATION", mFileLocation);
		}
	}

	/**
	 * Compresses the current thumbnail to JPEG at quality 90, entirely in memory, to produce the
	 * bytes stored on the record.
	 */
	private byte[] getThumbnailBytes() {
		ByteArrayOutputStream outputStream = null;
		try {
			outputStream = new ByteArrayOutputStream();
			mImageThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			return outputStream.toByteArray();
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * On the first save it fills the fixed fields of a new record (evaluation, time, location,
	 * file path and thumbnail); later saves only change the comments.
	 */
	private void save() {
		if (mPhotoDetail == null) {
			mPhotoDetail = new PhotoDetail();
			mPhotoDetail.evaluation = Evaluation.findForId(getHelper(), mEvaluationId);
			// The record time is the moment of saving, not the moment the picture was taken.
			mPhotoDetail.datetime = System.currentTimeMillis();
			// Latitude and longitude are stored as strings, and both are null if no fix has
			// arrived yet.
			mPhotoDetail.latitude = mCurrentLocation != null ? String.valueOf(mCurrentLocation.getLatitude()) :  null;
			mPhotoDetail.longitude = mCurrentLocation != null ? String.valueOf(mCurrentLocation.getLongitude()) :  null;
			mPhotoDetail.localURI = mFileLocation;
			mPhotoDetail.thumbNail = getThumbnailBytes();
		}
		
		mPhotoDetail.comments = mEdtComments.getText().toString();
		// The same call stores both a new and an edited record, and the screen closes afterwards.
		mPhotoDetail.upsert(getHelper());
		finish();
	}

	private void delete() {
		// Only "Yes" deletes the record and closes the screen; "No" dismisses the dialog and
		// leaves everything unchanged.
		CustomDialog customDialog = new CustomDialog(this);
		customDialog.setTitle("Confirmation required")
			.setMessage("Delete photo?")
			
			.setPositiveButtonKeepText("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {						
					mPhotoDetail.delete(getHelper());
					finish();				
				}
			})
			
			.setNegativeButtonKeepText("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}			
			})
			.show();			
	}
}
