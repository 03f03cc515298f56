/*
 * Lets the user enter a job by hand and hands it back to the activity that started it. The user
 * picks a company and a job type from fixed lists and types a job number, a sub job number and a
 * description. Confirm checks that the three text fields are filled in, then finishes with
 * RESULT_OK and the extras "companyNo", "jobNo" and "description". Cancel finishes without setting
 * a result, and TimesheetEntryAddForJobActivity then clears its radio selection.
 */
package com.selretro.workforce.timesheet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;

import java.util.ArrayList;
import java.util.List;

public class ManualJobActivity extends StdActivity {

    private final String LOG_TAG = getClass().getSimpleName();

    private Spinner mspnComp;   // company spinner
    private Spinner mspnType;   // job type spinner

    private EditText medtJob;   // job number edit text
    private EditText medtSub;   // sub job number edit text
    private EditText medtDesc;  // description edit text

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_manual);

        mspnComp = (Spinner) findViewById(R.id.spnComp);
        // Company.toString returns desc, so ArrayAdapter shows "Company 1" to "Company 9" while
        // the selected item still carries its number.
        final ArrayAdapter<Company> compAdapter = new ArrayAdapter<Company>(this,android.R.layout.simple_spinner_item, getCompanyList());
        compAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mspnComp.setAdapter(compAdapter);

        mspnType = (Spinner) findViewById(R.id.spnType);
        // Items come from getTypeList in list order, so Callout is selected until the user changes
        // it.
        final ArrayAdapter<JobType> typeAdapter = new ArrayAdapter<JobType>(this,android.R.layout.simple_spinner_item, getTypeList());
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mspnType.setAdapter(typeAdapter);

        medtJob = (EditText) findViewById(R.id.edtJob);
        medtSub = (EditText) findViewById(R.id.edtSub);
        medtDesc = (EditText) findViewById(R.id.edtDesc);

        ((Button) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                allowUpdate();
            }
        });

        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        setBackButtonAndTitle(R.string.tse_manual_job_load);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks job, then sub job, then description; only the first empty field gets a toast and
     * nothing is returned, so the activity stays open for correction.
     */
    private void allowUpdate() {
        if (medtJob.getText().length() == 0) {
            CustomToast.makeText(ManualJobActivity.this, "Please enter job number", Toast.LENGTH_SHORT).show();
        } else if (medtSub.getText().length() == 0) {
            CustomToast.makeText(ManualJobActivity.this, "Please enter sub job number", Toast.LENGTH_SHORT).show();
        } else if (medtDesc.getText().length() == 0) {
            CustomToast.makeText(ManualJobActivity.this, "Please enter a description", Toast.LENGTH_SHORT).show();
        } else {
            Intent returnData = new Intent();

            returnData.putExtra("companyNo", ((Company) mspnComp.getSelectedItem()).number);
            // "%6s" and "%3s" left-pad with spaces but never truncate, then the type code is
            // appended. For example job "123", sub "4" and type C give "   123  4C", which is 10
            // characters; longer input makes the result longer.
            returnData.putExtra("jobNo", String.format("%6s", medtJob.getText()) +
                                            String.format("%3s", medtSub.getText()) +
                                             ((JobType) mspnType.getSelectedItem()).code);
            returnData.putExtra("description", medtDesc.getText().toString());
            // The result must be set before finish so the caller's onActivityResult receives
            // RESULT_OK and these extras.
            setResult(RESULT_OK, returnData);
            finish();
        }
    }

    /**
     * Builds three fixed types: C Callout, S PPM and J Day Works. Only the code goes into the job
     * number; desc is what the spinner shows.
     */
    public List<JobType> getTypeList() {

        List<JobType> testDataList = new ArrayList<JobType>();

        JobType test = new JobType();
        test.code = "C";
        test.desc = "Callout";
        testDataList.add(test);

        test = new JobType();
        test.code = "S";
        test.desc = "PPM";
        testDataList.add(test);

        test = new JobType();
        test.code = "J";
        test.desc = "Day Works";
        testDataList.add(test);

        return testDataList;

    }

    public List<Company> getCompanyList() {

        List<Company> testDataList = new ArrayList<Company>();

        // The loop runs from 1 to 9, giving nine companies numbered 1 to 9.
        for (int index = 1; index < 10; index++) {
            Company test = new Company();
            test.number = index;
            test.desc = "Company " + index;
            testDataList.add(test);
        }

        return testDataList;
    }

    private class Company {
        Integer number;
        String desc;
        public String toString() { return desc; }
    }

    private class JobType {
        String code;
        String desc;
        public String toString() { return desc; }
    }

}
