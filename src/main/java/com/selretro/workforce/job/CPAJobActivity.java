/*
 * Shows one CPA job from the local store. onCreate looks up the JobDetails row by the id passed in
 * the intent, wraps it in CPAJobDetails and copies each formatted field into the layout, then sets
 * up the status view and the camera sub button from the base activity. findLocation reads a
 * coordinate pair from the job's customField1, which may hold either decimal latitude/longitude or
 * easting/northing. It opens that pair with a geo: intent, and hands back to the base class when
 * the coordinate strings are too short. The menu hook leaves out four entries for this job type.
 */
package com.selretro.workforce.job;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.job.CPAJobDetails;
import com.selretro.workforce.entities.job.JobDetails;

import java.util.List;

public class CPAJobActivity extends AbstractJobActivity {
	/**
	 * Called when the activity is first created.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpa_job_view2);

		// Without extras the layout is shown but no job is loaded and no field is filled.
		Bundle extras = getIntent().getExtras();
		if (extras == null) 
		{
			return;
		}
		
		// Bundle.getInt returns 0 when the key is absent, so findForId is then asked for id 0.
		int jobDetailsId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		mJob = JobDetails.findForId(getHelper(), jobDetailsId);
		CPAJobDetails cpaJobDetails = new CPAJobDetails(mJob);
		TextView	txtJobNumber = (TextView) findViewById(R.id.tvJobNumber),
		txtJobDate = (TextView) findViewById(R.id.tvApptDate),
		txtLocation = (TextView) findViewById(R.id.txtLocation),
		txtChainage = (TextView) findViewById(R.id.txtChainage),
		txtAllJobText = (TextView) findViewById(R.id.txtAllJobText),
		txtPriority = (TextView) findViewById(R.id.txtPriority),
		txtOrderNo = (TextView) findViewById(R.id.txtOrderNo),
		txtDuration = (TextView) findViewById(R.id.txtDuration),
		txtEarliestDate = (TextView) findViewById(R.id.txtEarlyDate),
		txtLatestDate = (TextView) findViewById(R.id.txtLateDate),
		txtAddress = (TextView) findViewById(R.id.txtNameAddress),
		txtLongAndLat = (TextView) findViewById(R.id.txtLongLat),
		txtWowWorkType = (TextView) findViewById(R.id.txtWorkType),
		txtTMHazard = (TextView) findViewById(R.id.txtTMHazard);
		
		txtJobNumber.setText(cpaJobDetails.getJobNo());
		txtJobDate.setText(sdf.format(cpaJobDetails.getJobDate()));
		txtLocation.setText(cpaJobDetails.getLocation());
		txtChainage.setText(cpaJobDetails.getChainage());
		txtAllJobText.setText(cpaJobDetails.getAllJobText());
		txtPriority.setText(cpaJobDetails.getPriority());

		// An order number flagged as a URL is wrapped in an anchor whose href and text are both
		// the order number, so the link shows the raw value.
		if (cpaJobDetails.isOrderNoURL())
		{
			txtOrderNo.setText(Html.fromHtml(String.format("<html><a href=%s>%s</a></html>", cpaJobDetails.getOrderNo(), cpaJobDetails.getOrderNo())));
			//Make TextView clickable
			txtOrderNo.setMovementMethod(LinkMovementMethod.getInstance()); 
		}
		else
		{
			txtOrderNo.setText(cpaJobDetails.getOrderNo());
		}
		txtDuration.setText(cpaJobDetails.getDuration());
		txtEarliestDate.setText(cpaJobDetails.getEarliestDate(sdf));
		txtLatestDate.setText(cpaJobDetails.getLatestDate(sdf));
		txtAddress.setText(cpaJobDetails.getAddress());
		txtLongAndLat.setText(cpaJobDetails.getLongAndLat());
		txtWowWorkType.setText(cpaJobDetails.getWorkType());
		txtTMHazard.setText(cpaJobDetails.getTMHazard());

		statusView();

		// The sub button becomes a camera button that calls takePhoto.
		setSubActionAndImage(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		}, R.drawable.camera_button);

		setBackButtonAndTitle(R.string.jb_job_view);		
	}

	@Override
	protected void checkMenuItems(List<MenuData> menuItems, MenuData item) {
		// Only items whose id is not history, plant, notes or work schedule are added, so those
		// four never appear in this job's menu.
		if (item.id != R.id.itemHistory && item.id != R.id.itemPlant
				&& item.id != R.id.itemNotes
				&& item.id != R.id.itemWorkSchedule) {
			menuItems.add(item);
		}
	}		

	@Override
	protected void findLocation() {
		LatLongType acqDataLL = getLatLong(mJob.customField1);

		// Both coordinate strings must be longer than one character; otherwise the base class's
		// own location lookup runs instead.
		if (acqDataLL.getLatitudeAsString().length()>1 && acqDataLL.getLongitudeAsString().length()>1)
		{
			String coordinates = acqDataLL.getLatitudeAsString()+","+acqDataLL.getLongitudeAsString();
			// Example: strings 51.76664 and -0.12 give geo:51.76664,-0.12?q=51.76664,-0.12, which
			// asks a map app to place a pin at that point.
			String geoString = "geo:"+acqDataLL.getLatitudeAsString()+","+acqDataLL.getLongitudeAsString()+"?q="+coordinates;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoString));
			// resolveActivity returns null when no installed app handles the geo URI, and a toast
			// is then shown instead of starting the intent.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}
			else
			{
				CustomToast.makeText(this, "No Access to Google Maps", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			super.findLocation();
		}
	}

	/**
	 * Splits at the first ':' or, failing that, the first '/', and needs at least two characters
	 * before the separator. With no separator or a non-numeric side the result is 0,0. A null
	 * string returns the LatLongType as constructed.
	 */
	private LatLongType getLatLong(String latLongString)
	{
		LatLongType result = new LatLongType();
		String latitude = "0";
		String longitude = "0";
		if (latLongString!=null)
		{

			int pos = latLongString.indexOf(":");
			if (pos<0)
			{
				pos = latLongString.indexOf("/");
			}
			if (pos>1&&pos< latLongString.length()) {
				String sr = latLongString.substring(0, pos);
				String sl = latLongString.substring(pos + 1);
				if (isNumeric(sr) && isNumeric(sl))
				{
					latitude = sr;
					longitude = sl;
				}
			}

			// Latitude still being "0" means no valid pair was found, so both coordinates are
			// zeroed.
			if (latitude.equals("0"))
			{
				result.latitude = 0;
				result.longitude = 0;
			}
			else
			{
				int decimalpos = latitude.indexOf(".");
				// Example: "51.76664:-0.12345" splits at index 8 and its decimal point sits at
				// index 2, so both halves are parsed as doubles. "452000/206000" (point index -1)
				// and "452000.5/206000" (index 6) both go to the easting/northing conversion.
				if (decimalpos>=0&&decimalpos<=3) {
					//A decimal point near the start is likely to be a Lat/Long value e.g. 51.76664
					result.latitude = Double.parseDouble(latitude);
					result.longitude = Double.parseDouble(longitude);
				}
				else
				{
					//Otherwise the values are treated as Easting and Northing
					int e = convertStringToInt(latitude);
					int n = convertStringToInt(longitude);
					result = LatLong.enllConvert(e, n);
				}
			}
		}
		return result;
	}
	
	/**
	 * Cuts at the decimal point, so "452000.75" gives 452000; Integer.parseInt throws
	 * NumberFormatException for values outside the int range.
	 */
	private int convertStringToInt(String longLat)
	{
		int pos = longLat.indexOf(".");
		if (pos>=0)
		{
			longLat = longLat.substring(0, pos);
		}
		return Integer.parseInt(longLat);
	}
	
	private String covertENIfRequired(String value)
	{
		value.indexOf(".");
		return value;
	}
	
	/**
	 * Accepts an optional leading minus, digits and an optional fraction with at least one digit;
	 * "12.", ".5", "+3" and "1e5" are rejected.
	 */
	private boolean isNumeric(String value)
	{
		String patternNumeric = "-?\\d+(\\.\\d+)?";
		return value.matches(patternNumeric);
	}
}
