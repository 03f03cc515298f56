/*
 * Captures one photo for a job, shows an orientation-corrected thumbnail, optionally records a
 * scanned barcode, and stores and sends the photo with location and notes. onCreate loads the job
 * and decides whether barcode data is collected. onResume starts location tracking and, until a
 * photo exists, opens the camera on a new numbered file. onActivityResult routes the camera,
 * scanner and editor results back into the screen. check applies size and location rules before
 * send saves the JobPhoto and its messages in one transaction. The photo Uri, the taken flag and
 * the scanned code are kept across a restart through the saved instance state.
 */
package com.selretro.workforce.job;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.LocationBroadcastReceiver;
import com.selretro.workforce.LocationUpdate;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.SystemCode;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobPhoto;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.job.photos.PhotoSender;
import com.selretro.workforce.job.photos.PhotoSenderFactory;
import com.selretro.workforce.messaging.Message;
import com.google.zxing.integration.android.IntentIntegrator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Receives fixes through LocationUpdate.onLocation from a broadcast receiver that is registered in
 * onResume and removed in onPause or onDestroy.
 */
public class JobPhotoActivity extends StdActivity implements LocationUpdate {
    /**
     * Request code for the JobPhotoEditor result, which carries the edited image back as bytes.
     */
    public static final int PHOTO_TRIGGER = 10;

    /**
     * Request code for the camera intent, kept apart from the scanner's REQUEST_CODE and
     * PHOTO_TRIGGER so onActivityResult can tell the results apart.
     */
    protected final int TAKE_PICTURE = 200;
	/**
	 * Width and height in pixels of the preview; both are forced to this value.
	 */
	final int THUMBNAIL_SIZE = 84;
	
	private final String LOG_TAG = getClass().getSimpleName();
	
	private JobDetails mJob;
	private JobPhoto mJobPhoto;
	private Uri mPhotoUri;
	private TextView mTxtProvider;
	private TextView mTxtLatitude;
	private TextView mTxtLongitude;
	private EditText mEdtComments;
	
	/**
	 * Set once a camera result arrives and saved across restarts so onResume does not open the
	 * camera again.
	 */
	private boolean mTaken;
	private TextView mTxtScanCode;
	private EditText mEdtScanNotes;
	/**
	 * Starts empty rather than null, so the scan label and JobPhoto.scanCode get "" until a scan
	 * succeeds.
	 */
	private String mScannedCode = "";
	
	/**
	 * Stays null until the first fix arrives; check reads it to decide whether to ask before
	 * sending.
	 */
	private Location mLocation = null;
	private ImageView imageView1;
	private LocationBroadcastReceiver mLocationReceiver;
    /**
     * Backend API level from SystemCode; below 2 barcode data is not sent, below 4 the photo size
     * is capped.
     */
    private int serviceAPI;
    /**
     * True only when barcode-with-photo is configured and the API level is at least 2; it selects
     * the PhotoSender and turns on the location prompt.
     */
    private boolean mPhotoPlus = false;
	
	/**
	 * The job id extra must be present, since getExtras() and findForId are used without a null
	 * check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_view);
        
		Intent intent = getIntent();
    	Bundle extras = intent.getExtras();
    	int id = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");

        mJob = JobDetails.findForId(getHelper(), id);

    	// The JobPhoto is only filled in and saved in send; here it just gets its job and the
    	// status text as it is at this moment.
    	mJobPhoto = new JobPhoto();
    	mJobPhoto.jobDetails = mJob;
    	mJobPhoto.jobStatusDesc = mJob.jobStatus.description;
        findViewById(R.id.rlExtraData);
		TextView txtJobNo = (TextView)findViewById(R.id.tvJobNumber);
		TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
		mTxtProvider = (TextView)findViewById(R.id.txtProvider);
		mTxtLongitude = (TextView)findViewById(R.id.txtLongitude);
		mTxtLatitude = (TextView)findViewById(R.id.txtLatitude);
		imageView1 = (ImageView) findViewById(R.id.imageView1);

        mEdtComments = (EditText) findViewById(R.id.edtComments);
        mTxtScanCode = (TextView)findViewById(R.id.txtScanCode);
        mEdtScanNotes = (EditText) findViewById(R.id.edtScanNotes);
        View scanViews = findViewById(R.id.rlScanData);
        // Tapping the scan label starts the zxing scanner, whose result comes back under
        // IntentIntegrator.REQUEST_CODE.
        mTxtScanCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(JobPhotoActivity.this);
				integrator.initiateScan();
			}
		});

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
	    // Cancelling still reports RESULT_OK, and the caller reads photoCancelled and photoTaken
	    // from the extras to learn what happened.
	    btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent data = new Intent();
		    	Bundle bundle = new Bundle();
		    	bundle.putBoolean("photoTaken", mTaken);
		    	bundle.putBoolean("photoCancelled", true); // Cancelled
		    	data.putExtras(bundle);
		        setResult(RESULT_OK, data);
		        finish(); 				
			}
		});
	    
	    Button btnSend = (Button) findViewById(R.id.btnSend);
        App app = (App)getApplicationContext();
		txtJobNo.setText(mJob.getJob(app));
		txtStatus.setText(mJob.jobStatus.description);
		
		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				check();
			}
		});
        setBackButtonAndTitle(R.string.photo_title);

        serviceAPI = SystemCode.getServiceAPI(getHelper());

        // The property is read as text and only a case-insensitive "true" turns the feature on;
        // any other value, or the default, leaves the scan views hidden.
        String sProperty = JobPropertyCode.getProperty(getHelper(), "barcode.scan.with.photo", "false");
        boolean barcodeWithPhoto = sProperty.equalsIgnoreCase("true");
        mPhotoPlus = false;
        scanViews.setVisibility(View.GONE);
        if (barcodeWithPhoto) {
            if ( serviceAPI >= 2) {
                mPhotoPlus = true;
                scanViews.setVisibility(View.VISIBLE);
            } else {
                // Yes keeps the screen open with scanning hidden and mPhotoPlus false; No closes
                // the screen as a cancel, just like the cancel button.
                new CustomDialog(this)
                        .setTitle("Please Confirm")
                        .setMessageKeepCase(String.format("System configured to attach bar code\nbut backend service API currently too low(%d).\nContinue without barcode?", serviceAPI))
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent data = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("photoTaken", mTaken);
                                bundle.putBoolean("photoCancelled", true); // Cancelled
                                data.putExtras(bundle);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        })
                        .show();
            }
        }
	}

	/**
	 * Stops the tracker only when a receiver is registered, so each startLocationTracker in
	 * onResume is matched by at most one stop.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if (mLocationReceiver != null) {
			unregisterReceiver(mLocationReceiver);
			mLocationReceiver = null;
			App app = (App) getApplication();
			app.stopLocationTracker();
		}
	}
	
	/**
	 * Each resume starts the tracker and registers a fresh receiver, which onPause removes again.
	 */
	@Override
	public void onResume(){
		super.onResume();
		App app = (App) getApplication();
		app.startLocationTracker();

		mLocationReceiver = new LocationBroadcastReceiver(this);
        // RECEIVER_NOT_EXPORTED limits the "location_update" broadcasts to ones sent from inside
        // this app.
        ContextCompat.registerReceiver(this, mLocationReceiver, new IntentFilter("location_update"), ContextCompat.RECEIVER_NOT_EXPORTED);

		// Puts a restored scanned code back on the label, since onRestoreInstanceState runs before
		// onResume.
		mTxtScanCode.setText(mScannedCode);
		// onResume also runs when the camera returns and after a restart. The saved mTaken flag
		// stops a second camera launch and rebuilds the thumbnail only when none is shown.
		if (!mTaken) {
			takePhoto();
		} else if (imageView1.getDrawable() == null) {
			// After onActivityResult the thumbnail, or the edited image, is already shown, so
			// it is only rebuilt when the screen has none, for example after a restart.
			onPhotoTaken();
		}
	}

	/**
	 * Restores only what the camera round trip needs; mPhotoUri keeps its value when the bundle
	 * has no Uri.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		mTaken = savedState.getBoolean("taken");
		mScannedCode = savedState.getString("scannedCode");
		final Uri photoUri = (Uri) savedState.getParcelable("photoUri");
		if (photoUri != null) {
			mPhotoUri = photoUri;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("taken", mTaken);
		outState.putString("scannedCode", mScannedCode);
		if (mPhotoUri != null) {
			outState.putParcelable("photoUri", mPhotoUri);
		}
	}

	/**
	 * Covers the case where the activity is destroyed while a receiver is still registered,
	 * stopping the tracker before unregistering.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLocationReceiver != null) {
			App app = (App) getApplication();
			app.stopLocationTracker();
			unregisterReceiver(mLocationReceiver);
			mLocationReceiver = null;
		}
	}
	
	/**
	 * Picks the first unused numbered file for the job and starts the camera on it. The result
	 * comes back to onActivityResult as TAKE_PICTURE.
	 */
	private void takePhoto() {

	    try {
	   	    // Pick the first unused numbered file name for this job and hand it to the camera
	        File dir = getExternalFilesDir("causeway" + File.separator + "pictures");
	        if (!dir.exists()){
	            dir.mkdirs();
	        }
	        int i=1;
	        while (true) {
	            // For example, with jobNo 1234, 1234_001.jpg and 1234_002.jpg already on disk, the
	            // loop stops at i = 3 and uses 1234_003.jpg.
	            final String file_name = String.format("%s_%03d.jpg", mJob.jobNo, i);
	            final File file = new File(dir, file_name);
	            if (!file.exists()) {
	        	    // The plain file Uri is kept for local reads later, while the camera app gets
	        	    // a FileProvider content Uri for the same file so it can write to it.
	        	    mPhotoUri = Uri.fromFile(file);
	        	    final Uri contentUri = FileProvider.getUriForFile(this, "com.selretro.workforce.provider", file);
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                    startActivityForResult(takePictureIntent, TAKE_PICTURE);
        	        return;
	            }
	            i++;
            }
	    } catch (ActivityNotFoundException e) {
	        // With no camera app the screen stays open with no photo, and mTaken stays false.
	        CustomToast.makeText(this, "Camera not found on device. Unable to continue", Toast.LENGTH_LONG).show();;
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

        case IntentIntegrator.REQUEST_CODE :
            if (resultCode != RESULT_OK)
                break;
            Bundle extras = data.getExtras();
            if (extras != null) {
                // Overwrites any earlier scan; a scan that is cancelled or returns no extras keeps
                // the previous code.
                mScannedCode = extras.getString("SCAN_RESULT");
                mTxtScanCode.setText(mScannedCode);
            }
            break;

		case PHOTO_TRIGGER:
			if (resultCode == RESULT_OK) {
	            Bundle editorResult = data.getExtras();
	            if (editorResult != null) {
		            byte[] byteArray = editorResult.getByteArray("sketchImage");
	            	// Only the on-screen image is replaced by the edited bitmap; the file at
	            	// mPhotoUri is left as it is.
	            	Bitmap sketchImage = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					imageView1.setImageBitmap(sketchImage);            	
	            }
			}
			break;
	
		case TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				onPhotoTaken();
			} else {
		    	// Backing out of the camera closes this screen too, as a cancel, with photoTaken
		    	// still false unless an earlier photo was taken.
		    	Intent in = new Intent();
		    	Bundle bundle = new Bundle();
		    	bundle.putBoolean("photoTaken", mTaken);
		    	bundle.putBoolean("photoCancelled", true); // Cancelled
		    	in.putExtras(bundle);
		        setResult(RESULT_OK, in);
		        finish();				
			}
			break;
		}
	}

	/**
	 * Builds the preview from the saved file. It finds the orientation, decodes a reduced bitmap,
	 * undoes any mirroring, then undoes any rotation, and shrinks the result to the thumbnail
	 * size. Any failure is shown as a toast with no thumbnail.
	 */
	protected void onPhotoTaken() {
		mTaken = true;

		int orientation = -1;
		Cursor cursor = null;

		try {
			final String[] ORIENTATION_COLUMNS = { "orientation" };
			// Queries the orientation column through the content resolver; if that gives no value,
			// orientation stays -1 and the EXIF tag is used below.
			cursor = this.getContentResolver().query(mPhotoUri, ORIENTATION_COLUMNS, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				if (cursor.getColumnIndex(ORIENTATION_COLUMNS[0]) != -1)
					orientation = cursor.getInt(cursor.getColumnIndex(ORIENTATION_COLUMNS[0]));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {
			ExifInterface exif = new ExifInterface(mPhotoUri.getPath());

			if (orientation == -1) {
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			}

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one quarter of each side to save memory, e.g. a 4000x3000 photo becomes
            // about 1000x750 before it is rotated and scaled.
            options.inSampleSize = (int) 4;
            Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(mPhotoUri.getPath(), options);
            Matrix matrix = new Matrix();
            // First pass: mirror only. FLIP_VERTICAL is mirrored top to bottom; ROTATE_180,
            // TRANSPOSE and TRANSVERSE are mirrored left to right here and finished in the second
            // pass.
            switch (orientation) {
			    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				    matrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.preScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.preScale(-1, 1);
                    break;
                default:
                    break;
            }

            if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL || orientation == ExifInterface.ORIENTATION_ROTATE_180
                    || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                    || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // Second pass: rotation on a cleared matrix. ROTATE_180 gets a vertical mirror, which
            // together with the first pass turns the image by 180 degrees; ROTATE_90, TRANSVERSE
            // and TRANSPOSE turn by 90, and ROTATE_270 turns by 270.
            matrix.reset();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.preRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.preScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90);
                    break;
                default:
                    break;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_270
                    || orientation == ExifInterface.ORIENTATION_ROTATE_180
                    || orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                    || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            // Scales straight to 84x84 without keeping the aspect ratio, so a 1000x750 bitmap is
            // stretched into a square.
            bitmap = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);

			imageView1.setImageBitmap(bitmap);
			// Opening the editor sends the saved point data when there is some, otherwise the file
			// path; the edited image comes back under PHOTO_TRIGGER.
			imageView1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Open the photo editor
					Intent intent = new Intent(JobPhotoActivity.this, JobPhotoEditor.class);
				    Bundle editorExtras = new Bundle();
		            if (pointData != null)
		            	 editorExtras.putByteArray("savedPointData", pointData);
                    else
                        editorExtras.putString("photoPath", mPhotoUri.toString().substring(7)); // after "file://"
		            intent.putExtras(editorExtras);
					startActivityForResult(intent, PHOTO_TRIGGER);
				}
			});
		} catch (Exception e) {
			CustomToast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();;
		}
	}

	/**
	 * Public point data handed to the editor as savedPointData when not null.
	 */
	public byte[] pointData;
	
	/**
	 * Runs the checks before send. The size cap applies only below API 4, and the location prompt
	 * appears only in the barcode mode.
	 */
	private void check() {

        // Size of photo
        if (serviceAPI < 4) {
            File fi = new File(mPhotoUri.getPath());
            long file_size = fi.length();
            // 500*1024 is 512000 bytes; a 600000-byte file is rejected, and the user stays on the
            // screen to retake or change settings.
            if (file_size > 500*1024) {
                CustomToast.makeText(this, "Photo size "+file_size+" bytes\n" +
                        "exceeds maximum 512000 bytes.\n" +
                        "Please adjust camera resolution or ask system administrator to upgrade backend service", Toast.LENGTH_LONG).show();;
                return;
            }
        }

	    // Without the barcode mode, a missing location sends at once and the location fields are
	    // stored as whatever text the labels hold.
	    if (mLocation == null && mPhotoPlus) {
            new CustomDialog(this)
                    .setTitle("Please Confirm")
                    .setMessage("Location has not been set. Continue?")
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            send();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .show();
        } else
		    send();
	}
	
	/**
	 * Saves the JobPhoto and builds and sends its messages in one database transaction. The screen
	 * closes only on success; on failure the error is logged and shown, and the user can try
	 * again.
	 */
	public void send() {

		boolean result;
		try {
			DatabaseHelper helper = getHelper();
			// If anything inside call() throws, including sendMessages, the transaction is rolled
			// back so no JobPhoto row is left behind, and the catch below reports it.
			result = TransactionManager.callInTransaction(helper.getConnectionSource(),
				new Callable<Boolean>() {
				   public Boolean call() throws Exception {
				        mJobPhoto.photoPath = mPhotoUri.getPath();
				    	mJobPhoto.sentDate = new Date();
				        mJobPhoto.notes = mEdtComments.getText().toString();
				        mJobPhoto.provider = mTxtProvider.getText().toString();
				        // Latitude and longitude are copied from the labels rather than from
				        // mLocation, so they hold the last fix shown on screen.
				        mJobPhoto.latitude = mTxtLatitude.getText().toString().trim();
				        mJobPhoto.longtitude = mTxtLongitude.getText().toString().trim();
				        mJobPhoto.scanCode = mScannedCode;
				        mJobPhoto.scanNotes = mEdtScanNotes.getText().toString();
				        mJobPhoto.create(helper);
				        
				        // mPhotoPlus chooses which PhotoSender builds the outgoing messages, for
				        // example one that carries the scan code.
				        PhotoSender photoSender = PhotoSenderFactory.getPhotoSender(JobPhotoActivity.this, mPhotoPlus);
			        	List<Message> outMessages = photoSender.buildPhotoList(JobPhotoActivity.this, mJobPhoto);
			        	sendMessages(outMessages);

			        	// Everything went according to plan
				    	return true;
				    }
				});

		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);		
			CustomToast.makeText( this, e.getMessage(), Toast.LENGTH_LONG ).show();
			result = false;
		}

		// The success result has no photoCancelled extra, which is how the caller tells a sent
		// photo from a cancel.
		if (result) {
			Intent in = new Intent();
	    	Bundle bundle = new Bundle();
	    	bundle.putBoolean("photoTaken", mTaken);
	    	in.putExtras(bundle);
	        setResult(RESULT_OK, in);
	        finish(); 				
		}
	}
	
	/**
	 * A null location clears mLocation but leaves the last shown values on the labels, so send
	 * still stores them.
	 */
	@Override
	public void onLocation(Location location) {
		mLocation = location;
		
		if (mLocation != null) {
			mTxtProvider.setText(mLocation.getProvider() + " (Accuracy " + mLocation.getAccuracy() +"m)");
			mTxtLatitude.setText(String.valueOf(mLocation.getLatitude()));
			mTxtLongitude.setText(String.valueOf(mLocation.getLongitude()));
		}
	}
	
	/**
	 * Reports whether a camera result has been received, including one restored after a restart.
	 */
	public boolean isPhotoTaken() {
		return mTaken;
	}
}
