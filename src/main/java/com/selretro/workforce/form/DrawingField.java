/*
 * A signature field with three parts: a sign button that starts the CaptureSignature activity for
 * a result, a clear button that restores a blank background, and an image view that shows the
 * signature. The image comes in through the setPointData overloads. It leaves through getPointData
 * as PNG bytes rendered from the view itself. Two flags record whether data was set and whether it
 * is blank, and setPointData and clear each update both.
 */
package com.selretro.workforce.form;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selretro.workforce.CaptureSignature;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;

import java.io.ByteArrayOutputStream;

public class DrawingField extends LinearLayout  {
		
	/**
	 * True after any setPointData call, even one with a null bitmap; getPointData renders only
	 * while this is true.
	 */
	private boolean signatureSet = false;
	private boolean signatureBlank = true;
	private StdActivity mActivity;
	private ImageView imageView;
	
	public DrawingField(StdActivity context) {
		
		super(context);
		mActivity = context;

		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);

		LinearLayout hPanel = new LinearLayout(mActivity);
		hPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		hPanel.setOrientation(LinearLayout.HORIZONTAL);
		addView(hPanel);

		Button capture = new Button(mActivity); 
		LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,0.70f);
		capture.setLayoutParams(params);
		capture.setText(R.string.sign);
		capture.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
		        Intent sigApp = new Intent(mActivity, CaptureSignature.class);
		        Bundle bundle = new Bundle();
		        // The field's view id travels under "sigId", and request code 1 marks the result.
		        bundle.putInt("sigId", getId());
		        sigApp.putExtras(bundle);
		        mActivity.startActivityForResult(sigApp, 1);
			}
		});
		hPanel.addView(capture);

		Button clear = new Button(mActivity); 
		LayoutParams smallParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,0.30f);
		clear.setLayoutParams(smallParams);
		clear.setText(R.string.clear);
		clear.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				clear();
			}
		});
		hPanel.addView(clear);
		
		LinearLayout imagePanel = new LinearLayout(mActivity);
		imagePanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		imagePanel.setOrientation(LinearLayout.HORIZONTAL);
		addView(imagePanel);
		
        imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        imageView.setBackgroundResource(R.color.background_color);
		imageView.setImageResource(R.color.background_color);
		// Minimum height in pixels, so the area stays visible before any signature is loaded.
		imageView.setMinimumHeight(250);
		imagePanel.addView(imageView);
	}
		
	public void setPointData(String data) {
		
		// The string becomes bytes in the platform default charset, and those bytes are then
		// decoded as an image.
		setPointData(data.getBytes());
		
	}
	
	public void setPointData(byte[] bytes) {

		// decodeByteArray returns null for bytes it cannot decode, and that null then marks the
		// signature blank.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		setPointData(bitmap);
		
	}
	
	public byte[] getPointData() {

		byte[] pointData = new byte[0];
		
		// A width or height of 0 means the view has not been laid out yet; that case, like an
		// unset or cleared field, yields an empty array.
		if(signatureSet && imageView.getWidth() > 0 && imageView.getHeight() > 0 ) {
			
			// The view, background included, is drawn into a 16-bit bitmap of its on-screen size
			// rather than taken from the source bitmap.
			Bitmap b = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(),Bitmap.Config.RGB_565);
			Canvas c = new Canvas(b);
			imageView.draw(c);

			// This is only the buffer's starting capacity; a 400x250 view reserves 100000 bytes,
			// and the stream grows if it needs more.
			int size = b.getWidth() * b.getHeight();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
			// PNG is lossless, so the quality value of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, baos);
			pointData = baos.toByteArray();
		}
		return pointData;
	}
	
	public void setPointData(Bitmap bitmap) {
		// A null bitmap still counts as set, so getPointData then returns an image of the empty
		// view.
		signatureBlank  = (bitmap == null);
		imageView.setImageBitmap(bitmap);
		invalidateDrawable(imageView.getDrawable());
		signatureSet = true;
	}
		
	public void clear() {
		
		imageView.setImageResource(R.color.background_color);
		invalidateDrawable(imageView.getDrawable());
		// The blank flag is reset, so isSignatureBlank reports true after a clear.
		signatureBlank = true;
		// With the set flag cleared, getPointData returns an empty array until new data arrives.
		signatureSet = false;
	}

	public boolean isSignatureBlank() {
		return signatureBlank;
	}

	/**
	 * Overrides the blank flag directly; the next setPointData or clear call overwrites it again.
	 */
	public void setSignatureBlank(boolean signatureBlank) {
		this.signatureBlank = signatureBlank;
	}

}
