/*
 * Shows an evaluation's photo thumbnails in a grid and is the entry point for adding or opening
 * photos. On each resume an ImageLoader thread clears the adapter and decodes every stored
 * thumbnail. It then posts each photo to the adapter on the UI thread, so the grid fills one item
 * at a time. Tapping a cell opens PhotoActivity for that record. The camera button, active only
 * while the evaluation is editable, sends a capture intent that writes to a new file; on a
 * successful result, PhotoActivity opens in new-photo mode with that file's path. The pending path
 * survives activity recreation through the saved instance state.
 */
package com.selretro.workforce.ndr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.PhotoDetail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryActivity extends StdActivity {
	/**
	 * Request code that onActivityResult matches to recognise the camera result.
	 */
	protected final int REQUEST_IMAGE_CAPTURE = 1;

	private int mEvaluationId;
	/**
	 * Path the camera writes to; it is set before launch, cleared on cancel and saved in state
	 * because the activity may be recreated while the camera is in front.
	 */
	private String mCurrentPhotoLocation;
	private GridView gridView;
	
	private PhotoGalleryAdapter mPhotoGalleryAdapter;
	
	private ProgressBar mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ndr_evaluation_photo_gallery);
		if (savedInstanceState != null) {
			mCurrentPhotoLocation = savedInstanceState.getString("mCurrentPhotoLocation");
		}
		
		Bundle b = getIntent().getExtras(); 
		mEvaluationId = b.getInt("com.selretro.workforce.intent.extra.QUOTE_ID");
		
		// The evaluation is loaded once here and captured by both listeners, so their editability
		// checks use this instance.
		Evaluation EVAL = Evaluation.findForId(getHelper(), mEvaluationId);
		EVAL.jobDetails.refresh(getHelper());
		
		gridView = findViewById(R.id.gridView);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id){
	        	PhotoDetail photoDetail = (PhotoDetail)gridView.getItemAtPosition(position);
	            // Open the selected photo in PhotoActivity
	            if (photoDetail != null) {
	            	Intent intent = new Intent(PhotoGalleryActivity.this, PhotoActivity.class);
		            intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_PHOTO_ID", photoDetail.id);
		            // PhotoActivity's job-complete flag is the inverse of the evaluation's
		            // editability.
		            intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_JOB_COMPLETE", !EVAL.isEditable());
		            startActivity(intent);
	            }
	        }
	    });
		
		mProgress = findViewById(R.id.progress);
		
		mPhotoGalleryAdapter = new PhotoGalleryAdapter(this);
		gridView.setAdapter(mPhotoGalleryAdapter);
		
		setSubActionAndImage(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// When the evaluation is not editable the button does nothing and gives no
					// feedback.
					if (EVAL.isEditable()) takePhoto();
				}
			}, R.drawable.camera_button	
		);
		
		setTitle("Photos");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mCurrentPhotoLocation", mCurrentPhotoLocation);
	}

	private void takePhoto() {
		try {
			File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File file;
			// Builds a name from the evaluation id and the current millis, for example id 12 at
			// 5000 ms gives "evalaution-12-5000.jpg", and tries again with a new time while that
			// file exists.
			do {
				String filename = String.format("evalaution-%s-%d.jpg", mEvaluationId, System.currentTimeMillis());
				file = new File(dir, filename);
			} while (file.exists());
			mCurrentPhotoLocation = file.getAbsolutePath();
			
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// FileProvider turns the file into a content URI that the camera app can write to; the
			// authority must match a provider declared by the app.
			Uri photoURI = FileProvider.getUriForFile(this, "com.selretro.workforce.provider", file);
		    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		} catch (ActivityNotFoundException e) {
			CustomToast.makeText(this, "Camera not found on device. Unable to continue",  Toast.LENGTH_LONG).show();
		}
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_IMAGE_CAPTURE) {
	        // The photo is already in the file at this point; the intent data is not used.
	        if (resultCode == RESULT_OK) {
                showPhoto();
	        } else {
	        	// A cancelled or failed capture drops the pending path so it is not reused.
	        	mCurrentPhotoLocation = null;
	        }
	    }
	}

	private void showPhoto() {
		// Passes no photo id, so PhotoActivity takes its new-photo branch and reads the file path.
		Intent intent = new Intent(this, PhotoActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.QUOTE_ID", mEvaluationId);
		intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_FILE_LOCATION", mCurrentPhotoLocation);
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        // Reloading on every resume makes saves and deletes made in PhotoActivity appear when the
        // user comes back.
        ImageLoader loader = new ImageLoader();
        loader.execute();
	}

	/**
	 * Caches the ImageView lookup on each recycled cell view.
	 */
	private static class ViewHolder {
		ImageView imageView;
	}
	
	class PhotoGalleryAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		/**
		 * Changed only on the UI thread: clear runs from onResume, and each add is posted with
		 * runOnUiThread.
		 */
		private List<PhotoDetail> mTheList = new ArrayList<PhotoDetail>();
		
		public PhotoGalleryAdapter(Context context) {
			mInflater = LayoutInflater.from(context); 
		}
		
		public void addPhoto(PhotoDetail photo) {
			mTheList.add(photo);
			notifyDataSetChanged();
		}
		
		public void clear() {
			mTheList.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mTheList.size();
		}
		
		@Override
		public Object getItem(int pos) {
			return mTheList.get(pos);
		}
		
		@Override
		public long getItemId(int position) {
			// Item ids are positions, so they carry no link to the record ids.
			return position;
		}
		
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder = null;
			
			// A new cell is inflated only when the grid has no view to recycle; otherwise the
			// holder is read back from the tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.ndr_evaluation_photo_galllery_item, null);
				
				holder = new ViewHolder();
				holder.imageView = (ImageView)view.findViewById(R.id.imageView);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			// The bitmap was decoded by ImageLoader before the photo was added.
			holder.imageView.setImageBitmap(mTheList.get(pos).bitmap);
			return view;
		}
	}

	/**
	 * Copies the AsyncTask phases on a plain Thread: execute runs onPreExecute on the caller and
	 * then starts run, which decodes in the background and ends with onPostExecute.
	 */
	class ImageLoader extends Thread {
        private void updateUI() {
            if (isInterrupted()) {
				onPostExecute();
            } else {
                runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                        	onPostExecute();
                        }
                    }
                );
            }
        }
        
        private void updateImageGrid(final PhotoDetail pd) {
            // When interrupted the photo is not added, and only onPostExecute runs.
            if (isInterrupted()) {
				onPostExecute();
            } else {
                runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                        	try {
                    			// Posting each photo separately lets the grid show thumbnails
                    			// while later ones are still being decoded.
                    			mPhotoGalleryAdapter.addPhoto(pd);
                    		} catch (Exception e) {
                    			Log.e("StdActivity", e.getMessage(), e);
                    		} 
                        }
                    }
                );
            }
		}
        
        public void execute() {
            onPreExecute();
            start();
        }
		
		private void onPreExecute() {
			// Clearing first stops a reload from duplicating the items of the previous load.
			mPhotoGalleryAdapter.clear();
			mProgress.setVisibility(View.VISIBLE);
		}
		
		private void doInBackground() throws IOException {
			//read the evaluation's photos
			Evaluation evaluation = Evaluation.findForId(getHelper(), mEvaluationId);
			// The evaluation is fetched again on this thread, so photos added since onCreate are
			// included.
			for (PhotoDetail pd : evaluation.getPhotoDetailList()) {
				byte[] bytes = pd.thumbNail;
				// The decoded bitmap is kept on the record for the adapter's getView.
				pd.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				updateImageGrid(pd);
			}
		}
		
		private void onPostExecute() {
			mProgress.setVisibility(View.GONE);
		}
		
		@Override
        public void run() {
            try {
				doInBackground();
	            updateUI();
            } catch (Exception e) {
            	Log.e("StdActivity", "Failed to load photos", e);
            	updateUI();
            }
        }
	}
}
