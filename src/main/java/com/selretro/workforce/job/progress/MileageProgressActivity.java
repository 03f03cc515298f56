package com.selretro.workforce.job.progress;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;

/**
 * Base class for progress activities that record mileage
 */
abstract public class MileageProgressActivity extends AbstractProgressActivity {
    @SuppressWarnings("unused")
	private final String LOG_TAG = this.getClass().getSimpleName();

    protected TextView mEdtPrevMileage;
    protected EditText mEdtCurrMileage;
    protected boolean mMileageInUse = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Mileage is only in use when the property is exactly the string "true"; any other value,
    	// including "TRUE", leaves it off.
    	mMileageInUse = JobPropertyCode.getProperty(getHelper(), "vixen.jobs.mileage.inuse").equals("true");
    }
 
    /**
     * Subclasses must assign both mileage views before calling this. The previous reading comes
     * from the last progress with an end mileage, then the stored "causeway.mileage" setting, then
     * "0".
     */
    protected void setPreviousMileage(DatabaseHelper helper) {
    	// See if we have mileage
    	JobStatusProgress jsp = JobStatusProgress.findLastMileage(helper);
    	if(jsp != null && jsp.endMileage != null) {
            mEdtPrevMileage.setText(String.valueOf(jsp.endMileage));
    	} else {
            Configuration config = Configuration.findForProperty(helper, "causeway.mileage");
            if (config != null) {
                mEdtPrevMileage.setText(config.value);
            } else {
            	// Always have a value
                mEdtPrevMileage.setText("0");
            }
    	}
		// The current reading starts equal to the previous one, so an untouched field records zero
		// distance.
		mEdtCurrMileage.setText(mEdtPrevMileage.getText());
    }
    
    /**
     * Stores the end mileage as the "causeway.mileage" setting, creating it against the license on
     * first use, so the next job can suggest it.
     */
    protected void updateMileage() {
        Configuration config = Configuration.findForProperty(getHelper(), "causeway.mileage");
        if (config == null) {
            LicenseDetail licenseDetail = LicenseDetail.getLicense(getHelper());
            config = new Configuration();
            config.key = "causeway.mileage";
            config.licenseDetails = licenseDetail;
        }
        config.value = String.valueOf(getEndMileage());
        config.createOrUpdate(getHelper());
    }

    /**
     * An empty field counts as 0; non-numeric text throws NumberFormatException. Unlike the end
     * reading, this text is not trimmed.
     */
    public Integer getStartMileage() {
    	Integer value = 0;
        String curr = mEdtPrevMileage.getText().toString();
        if(curr.length() != 0)
        	value = Integer.parseInt(curr);
        return value;
    }

    public Integer getEndMileage() {
    	Integer value = 0;
        // Trimmed so surrounding spaces still parse; an empty field gives 0.
        String curr = mEdtCurrMileage.getText().toString().trim();
        if(curr.length() != 0)
        	value = Integer.parseInt(curr);
        return value;
    }
    
	@Override
	abstract protected void allowUpdate();
}
