/*
 * Provides a form for requesting a job from the server: the user picks one of nine companies and
 * enters a job number and a sub job number. Cancel just closes the screen. Upload checks that both
 * fields are filled and builds an UploadJob from them. That UploadJob is marshalled to XML and
 * sent as an UPLOAD_JOB_REQUEST message to the requisitions service, and the screen then closes
 * without waiting for a reply.
 */
package com.selretro.workforce.req;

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
import com.selretro.workforce.entities.req.UploadJob;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

import java.util.ArrayList;
import java.util.List;

public class ReqJobUploadActivity extends StdActivity
{
    private Spinner mSpnComp;
    private EditText mEdtJob;
    private EditText mEdtSub;

    @Override
    public void onCreate ( Bundle savedInstanceState ) 
    {
        super.onCreate(savedInstanceState);
        setContentView ( R.layout.req_job_upload );

        mSpnComp = findViewById(R.id.spnComp);
        ArrayAdapter<Company> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getCompanyList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnComp.setAdapter(adapter);

        mEdtJob = (EditText) findViewById(R.id.edtJob);
        mEdtSub = (EditText) findViewById(R.id.edtSub);

        Button btn = (Button) findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick ( View arg0 ) 
            {
                finish ();
            }
        });	

        btn = (Button) findViewById(R.id.btnUpload);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick ( View arg0 )
            {
                allowUpdate ();
            }
        });

        setBackButtonAndTitle(R.string.rq_upload);
    }

    private void allowUpdate()
    {
        // Both fields must be non-empty; otherwise a toast is shown and nothing is sent.
        if ( mEdtJob.getText().length() == 0 )
        {
            CustomToast.makeText(this, "Please enter job number", Toast.LENGTH_SHORT).show();
            return;
        }
        if ( mEdtSub.getText().length() == 0 )
        {
            CustomToast.makeText(this, "Please enter sub job number", Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            UploadJob uj = new UploadJob();
            uj.companyNo = ((Company)mSpnComp.getSelectedItem()).number;
            // job number padded to 6 characters followed by the 3 digit sub job number
            uj.jobNo = String.format("%6s", mEdtJob.getText()) ;
            // For example, job "1234" and sub "7" give "  1234" plus "007", which is "  1234007".
            // %6s pads on the left and leaves longer input untouched. A sub job that is not a
            // valid integer throws, and the exception is rethrown below.
            uj.jobNo += String.format("%03d", Integer.parseInt(mEdtSub.getText().toString()));

            Message msg = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
            msg.setType("UPLOAD_JOB_REQUEST");
            byte [] b = XMLMarshaller.toXML(uj);
            // The XML byte count is written as an int ahead of the bytes, so the payload is
            // length-prefixed.
            msg.writeInt((int) b.length);
            msg.writeBytes(b);
            sendMessage(msg);

            // The toast only announces the request; the screen closes straight after sending.
            CustomToast.makeText(this, "Retrieving Job Details", Toast.LENGTH_LONG).show();
            finish ();
        }
        catch ( Exception e )
        {
            // Any failure while building or sending the message is rethrown unchecked.
            throw new RuntimeException ( e );
        }
    }

    /**
     * Spinner entry whose toString returns desc, so the spinner shows the description while number
     * is what gets sent.
     */
    private class Company 
    {
        Integer number;
        String desc;

        @Override
        public String toString ()
        {
            return desc;
        }
    }

    public List<Company> getCompanyList ()
    {
        List<Company> cos = new ArrayList<Company>();
        // Runs i from 1 to 9, giving nine entries numbered 1 to 9 and labelled "Company 1" to
        // "Company 9".
        for ( int i = 1 ; i < 10 ; i++ )
        {
            Company c = new Company ();
            c.number = i;
            c.desc = "Company " + i;
            cos.add(c);
        }
        return cos;
    }
}
