/*
 * A form field that holds sketch data as raw bytes and shows a button that opens SketchCanvas with
 * the stored data. The button's label switches between sketch and amend depending on whether the
 * stored data is empty. Each setPointData overload ends in the byte[] overload, which updates the
 * blank flag and the label. The Bitmap overload first compresses the image to PNG bytes.
 */
package com.selretro.workforce.form;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selretro.workforce.R;
import com.selretro.workforce.SketchCanvas;
import com.selretro.workforce.StdActivity;

import java.io.ByteArrayOutputStream;

public class SketchField extends LinearLayout {
	/**
	 * Raw sketch bytes; null until first set and again after clearPointData.
	 */
	public byte[] pointData;
	/**
	 * Starts true, so a new field counts as blank before any data arrives.
	 */
	private boolean sketchBlank = true;
	private StdActivity mActivity;
	Button btn;

	public SketchField(StdActivity context) {
		super(context);
		mActivity = context;
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));

		setOrientation(VERTICAL);

		// create linear layout to hold the button
		LinearLayout sLL = new LinearLayout(mActivity);
		sLL.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		sLL.setOrientation(HORIZONTAL);
		addView(sLL);

		// button to start Sketch activity
		btn = new Button(mActivity);
		// Zero width with a weight lets the row size the button from its spare space rather than
		// its own measured width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f);
		btn.setLayoutParams(lp);
		btn.setText(R.string.sketch);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// create and start intent for updating sketch
				Intent i = new Intent(mActivity, SketchCanvas.class);
				Bundle b = new Bundle();
				// With no id assigned to this view, getId returns View.NO_ID, so the request would
				// not name a field.
				b.putInt("sigId", getId());
				b.putByteArray("storedPointData", getPointData());
				i.putExtras(b);
				// The hosting activity gets request code 10 back for this request, so its result
				// handling must treat 10 as a sketch result.
				mActivity.startActivityForResult(i, 10);	
			}			
		});
		sLL.addView(btn);

		// This second row fills the remaining height but nothing is added to it here.
		LinearLayout iLL = new LinearLayout(mActivity);
		iLL.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		iLL.setOrientation(HORIZONTAL);

		addView(iLL);
		
	}

	public void setPointData(String pData){
		// getBytes uses the platform default charset; a null string throws NullPointerException
		// here.
		setPointData(pData.getBytes());
	}
	
	public void setPointData(byte[] pData){
		pointData = pData;
		// Only an empty array counts as blank; a null array throws NullPointerException rather
		// than clearing.
		sketchBlank = pData.length == 0;

		if (sketchBlank)
			btn.setText(R.string.sketch);
		else
			btn.setText(R.string.sketch_amend);

	}

	public void clearPointData(){
		// The blank flag is reset, so isSketchBlank reports true after a clear.
		pointData = null;
		sketchBlank = true;
		btn.setText(R.string.sketch);		
	}

	public byte[] getPointData(){
		// May be null, and the button puts it into the intent as it is.
		return pointData;
	}


	public void setPointData(Bitmap bMap){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect; even an all-white bitmap yields
		// non-empty bytes and is not blank.
		bMap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		setPointData(stream.toByteArray());
	}


	/**
	 * Reflects only whether the last stored bytes were empty, not what the drawing contains.
	 */
	public boolean isSketchBlank(){
		return sketchBlank;
	}
	
	

}
