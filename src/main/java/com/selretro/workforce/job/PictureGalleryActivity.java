/*
 * Shows one job's photos in a horizontal Gallery and opens a photo in an external viewer on long
 * press. A camera button starts JobPhotoActivity for the same job. Photos are reloaded with
 * JobPhoto.findForJobId on each resume. The adapter draws each photo from a thumbnail held in a
 * position-keyed map of soft references, reloading it when the map has no entry or the entry was
 * cleared. If the "photo.store.to.db" property is "Y", tapping a photo also fills and shows a
 * panel with its status, provider, coordinates and notes; resuming hides that panel again.
 */
package com.selretro.workforce.job;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobPhoto;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureGalleryActivity extends StdActivity {

	private PicAdapter mAdapter;
	private int mJobId;
	private Gallery mPictureGallery;
	private ImageView mPictureView;
	/**
	 * Entries are keyed by adapter position and are not cleared when onResume loads a new list.
	 */
	private Map<Integer, SoftReference<Bitmap>> mThumbnailImages;

	private View mExtraView;
	TextView mTxtStatus;
	TextView mTxtProvider;
	TextView mTxtLongitude;
	TextView mTxtLatitude;
	TextView mTxtComments;
	private boolean mExtraData = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_gallery);
		Bundle extras = getIntent().getExtras();
		mJobId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		mPictureGallery = (Gallery) findViewById(R.id.gallery);

		mAdapter = new PicAdapter(this);
		mPictureGallery.setAdapter(mAdapter);
		mPictureGallery
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						JobPhoto photo = (JobPhoto) mAdapter.getItem(position);
						File imageFile = new File(photo.photoPath);
						// Only files that exist are opened; returning false for a missing file
						// leaves the long press unhandled.
						if (imageFile.exists()) {
							// FileProvider turns the file into a content URI under this authority,
							// which must match a provider declared in the manifest. The grant
							// flags let the viewer app open that URI.
							Uri imageUri = FileProvider.getUriForFile(
									PictureGalleryActivity.this,
									"com.selretro.workforce.provider",
									imageFile);
							Intent shareInv = new Intent(Intent.ACTION_VIEW);
							shareInv.setDataAndType(imageUri, "image/*");
							shareInv.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							PictureGalleryActivity.this
									.startActivity(shareInv);
							return true;
						}

						return false;
					}

				});

		mPictureGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JobPhoto photo = (JobPhoto) mAdapter.getItem(position);

				// Both checks are needed: containsKey alone misses an entry whose soft reference
				// the garbage collector has cleared.
				if (!mThumbnailImages.containsKey(Integer.valueOf(position))
						|| mThumbnailImages.get(position).get() == null) {
					loadPhoto(Integer.valueOf(position), photo);
				}

				if (mExtraData) {
					mExtraView.setVisibility(View.VISIBLE);

					mTxtStatus.setText(photo.jobStatusDesc);
					mTxtProvider.setText(photo.provider);
					mTxtLongitude.setText(photo.longtitude);
					mTxtLatitude.setText(photo.latitude);
					mTxtComments.setText(photo.notes);

				}
			}
		});

		// The map is created after the adapter is attached. This works because the adapter's list
		// is still empty, so neither getView nor the click handlers that read the map can run
		// until onResume supplies photos.
		mThumbnailImages = new HashMap<Integer, SoftReference<Bitmap>>();

		mExtraView = findViewById(R.id.rlExtraData);
		mTxtStatus = (TextView) findViewById(R.id.txtStatus);
		mTxtProvider = (TextView) findViewById(R.id.txtProvider);
		mTxtLongitude = (TextView) findViewById(R.id.txtLongitude);
		mTxtLatitude = (TextView) findViewById(R.id.txtLatitude);
		mTxtComments = (TextView) findViewById(R.id.edtComments);

		String properyProfile = JobPropertyCode.getProperty(getHelper(),
				"photo.store.to.db", "N");
		// The property defaults to "N", so the extra panel stays off unless it is set to "Y" in
		// any letter case.
		mExtraData = properyProfile.equalsIgnoreCase("Y");

		setBackButtonAndTitle(R.string.jb_photos);
		setSubActionAndImage(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		}, R.drawable.camera_button);
	}

	private List<JobPhoto> getSearchResults() {
		return JobPhoto.findForJobId(getHelper(), mJobId);
	}

	@Override
	public void onResume() {
		super.onResume();
		List<JobPhoto> theList = getSearchResults();
		mAdapter.setSearchArrayList(theList);

		mExtraView.setVisibility(View.GONE);
	}

	private void loadPhoto(Integer index, JobPhoto photo) {
		Bitmap thumb = photo.getBitmap(10);
		mThumbnailImages.put(index, new SoftReference<Bitmap>(thumb));

		// Asks the runtime to collect garbage after each thumbnail decode; this is only a hint and
		// may do nothing.
		System.gc();
	}

	protected void takePhoto() {
		Intent intent = new Intent(this, JobPhotoActivity.class);
		intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJobId);
		intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_gallery));
		startActivity(intent);
	}

	public class PicAdapter extends BaseAdapter {
		private Context mContext;
		private int mItemBackground;

		protected List<JobPhoto> mTheList;

		public PicAdapter(Context c) {
			mContext = c;
			mTheList = new ArrayList<JobPhoto>();

			// Reads the first attribute of the PictureGallery styleable as the item background
			// resource, falling back to 0 if it is unset. recycle() must follow the read.
			TypedArray a = mContext
					.obtainStyledAttributes(R.styleable.PictureGallery);
			mItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		public void setSearchArrayList(List<JobPhoto> list) {
			mTheList = list;
			notifyDataSetChanged();
		}

		public final int getCount() {
			return mTheList.size();
		}

		public final Object getItem(int position) {
			return mTheList.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call and convertView is ignored, so views are not
			// reused.
			ImageView i = new ImageView(mContext);

			if (mThumbnailImages.containsKey(Integer.valueOf(position))
					&& mThumbnailImages.get(position).get() != null) {
				i.setImageBitmap(mThumbnailImages.get(position).get());
			} else {
				loadPhoto(Integer.valueOf(position), mTheList.get(position));
				i.setImageBitmap(mThumbnailImages.get(position).get());
			}

			// Each gallery cell is fixed at 300 by 200 pixels, with the bitmap fitted and centred
			// inside it.
			i.setLayoutParams(new Gallery.LayoutParams(300, 200));
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			i.setBackgroundResource(mItemBackground);
			return i;

		}
	}
}
