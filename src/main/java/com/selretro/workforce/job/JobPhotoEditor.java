package com.selretro.workforce.job;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;

import java.io.ByteArrayOutputStream;

/**
 * Photo editor opened from JobPhotoActivity on the taken photo: the photo (from "photoPath", or an
 * earlier edit passed as "savedPointData") is shown on a pad the user draws on with a finger. Save
 * returns the edited picture, compressed, as "sketchImage"; Cancel returns nothing.
 */
public class JobPhotoEditor extends StdActivity {

	private SignaturePad mPad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_photo_editor);

		mPad = (SignaturePad) findViewById(R.id.sketchPad);

		Bundle extras = getIntent().getExtras();
		Bitmap photo = null;
		if (extras != null) {
			// An earlier edit wins over the photo file, so editing again starts from the drawn-on
			// picture rather than the raw photo.
			byte[] saved = extras.getByteArray("savedPointData");
			if (saved != null) {
				photo = BitmapFactory.decodeByteArray(saved, 0, saved.length);
			} else if (extras.getString("photoPath") != null) {
				// Decoded at a quarter of the width and height, as JobPhotoActivity's preview is.
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A 4000 x 3000 photo decodes to 1000 x 750, a sixteenth of the pixels.
				options.inSampleSize = 4;
				photo = BitmapFactory.decodeFile(extras.getString("photoPath"), options);
			}
		}
		// With neither extra, or when decoding returns null, the pad starts blank.
		if (photo != null) {
			mPad.setSignatureBitmap(photo);
		}

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		setBackButtonAndTitle(R.string.photo_edit_title);
	}

	/**
	 * Returns the pad's bitmap, photo and drawing together, as JPEG bytes, whatever format the
	 * source was.
	 */
	private void save() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality is 90 on the 0 to 100 scale.
		mPad.getSignatureBitmap().compress(Bitmap.CompressFormat.JPEG, 90, stream);

		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putByteArray("sketchImage", stream.toByteArray());
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}
}
