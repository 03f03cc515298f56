/*
 * Turns a CREATE_JOB_FOR_REQ message into a local requisition job. The XML payload is loaded into
 * a JobForReq, and nothing is written unless it is flagged as created. Otherwise one ORMLite
 * transaction creates or reuses a placeholder For Reqs client, then creates or updates its site
 * and the job. Only when the transaction returns a job does the handler post a requisition
 * notification and broadcast Data Update. Failures are not caught here: they roll back the
 * transaction and propagate to the caller.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.WorkforceDataType;
import com.selretro.workforce.entities.job.ClientDetails;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.req.JobForReq;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.req.ReqJobListActivity;
import com.j256.ormlite.misc.TransactionManager;
import com.selretro.workforce.WorkforceContants;

import java.util.Date;
import java.util.concurrent.Callable;

public class JobForReqHandler implements MessageHandler
{
	public static final String NAME = "CREATE_JOB_FOR_REQ";
	
	@Override
	public boolean onMessage(Message message, ServiceHelper service, NotificationManager nm)
		throws Exception
	{
		// Final so the anonymous Callable below can use HELPER and JOB.
		final DatabaseHelper HELPER = service.getHelper();
		
		// The payload is an int byte count followed by that many bytes of XML.
		int msgLen = message.readInt();
		byte[] buf = new byte[msgLen];
		message.readBytes(buf);
		
		final JobForReq JOB = XMLMarshaller.loadFromXML(buf, JobForReq.class);
		// A job not marked created ends the call with false before any database work.
		if (!JOB.created)
		{
			return false;
		}
		
        // callInTransaction commits when call() returns; when it throws, every write made inside
        // is rolled back and the exception is rethrown, so the client, site and job are stored
        // together or not at all.
        JobDetails jd = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                new Callable<JobDetails>()
                {
                    @Override
                    public JobDetails call() throws Exception
                    {
                        // Placeholder client keyed by company and client account, named For Reqs,
                        // with empty text fields. The value createIfNotThere returns replaces cd,
                        // so the site links to that object.
                        ClientDetails cd = new ClientDetails();
                        cd.companyNo = JOB.companyNo;
                        cd.accountNo = JOB.clientAccount;
                        cd.name="For Reqs";
                        cd.address1="";
                        cd.address2="";
                        cd.address3="";
                        cd.address4="";
                        cd.postcode="";
                        cd.contact="";
                        cd.phone="";
                        cd.comments="";
                        cd.email="";
                        
                        cd = cd.createIfNotThere(HELPER);
                        
                        // The site uses the same company, account and name as the client and
                        // references the client object returned above.
                        SiteDetails sd = new SiteDetails();
                        sd.clientDetails=cd;
                        sd.companyNo=JOB.companyNo;
                        sd.accountNo=JOB.clientAccount;
                       	sd.name="For Reqs";
		               	sd.comment1="";
		               	sd.comment2="";
		               	sd.comment3="";
		               	sd.comment4="";
		               	
		               	sd = sd.createOrUpdate(HELPER);
		               	
		               	// Fields the message doesn't carry are filled with empty strings or the
		               	// current time; engCode is ___ and costingRef repeats jobNo.
		               	JobDetails jd = new JobDetails();
		               	jd.siteDetails=sd;
		               	jd.companyNo=JOB.companyNo;
		               	jd.jobNo=JOB.jobNo;
		               	jd.engCode="___";
		               	jd.description=JOB.description;
		               	jd.jobDate=new Date();
		               	jd.priority="";
		               	jd.address1=JOB.address1;
		               	jd.address2=JOB.address2;
		               	jd.address3=JOB.address3;
		               	jd.address4=JOB.address4;
		               	jd.postcode=JOB.postcode;
		               	jd.contact="";
		               	jd.phone="";
		               	jd.orderNo="";
		               	jd.location="";
		               	jd.loggedDate=new Date();
		               	jd.workSchedule1="";
		               	jd.workSchedule2="";
		               	jd.workSchedule3="";
		               	jd.workSchedule4="";
		               	jd.earliestVisit=new Date();
		               	jd.latesetVisit=new Date();
		               	jd.jobText1=JOB.jobText1;
		               	jd.jobText2=JOB.jobText2;
		               	jd.jobText3=JOB.jobText3;
		               	jd.jobText4=JOB.jobText4;
		               	jd.jobText5=JOB.jobText5;
		               	jd.jobText6=JOB.jobText6;
		               	jd.jobText7=JOB.jobText7;
		               	jd.jobText8=JOB.jobText8;
		               	jd.costingRef=JOB.jobNo;
		               	jd.resendReason="";
		               	// jobForReq and the REQ data type mark this as a requisition job.
		               	jd.jobForReq=true;
		               	jd.setDataType(WorkforceDataType.REQ);
		               	
		               	// Status RECEIVED and stage WIP are looked up inside the same transaction,
		               	// so if a lookup throws, the client and site writes are rolled back too.
		               	jd.jobStatus = JobStatusCode.find(HELPER, JobStatus.RECEIVED);
		               	jd.jobStage = JobStageCode.find(HELPER, JobStage.WIP);
		               	
		               	// The value createOrUpdate returns is what the transaction returns and
		               	// what is tested below.
		               	jd = jd.createOrUpdate(HELPER);
		               	
		               	return jd;
                    }
                });

		boolean result = false;
        // The notification and broadcast happen only after commit, and only for a non-null job.
        if (jd != null)
        {
        	addJobNotification(jd, service.getApplicationContext());
        	
        	Intent intent = new Intent("Data Update");
        	
        	service.getApplicationContext().sendBroadcast(intent);
        	
        	result = true;
        }
		
		return result;
	}

	private void addJobNotification(JobDetails details, Context context)
   {
       // The title comes from the string resource, the content is the job number, and tapping
       // opens ReqJobListActivity under REQ_NOTIFICATION.
       String title = context.getText(R.string.rq_upload_received).toString();
       Intent intent = new Intent(context, ReqJobListActivity.class);

       new Notif.Builder(context)
               .setChannelName("Requisition Notification")
		       .setTitle(title)
		       .setContent(details.jobNo)
		       .setImportance(NotificationManager.IMPORTANCE_HIGH)
		       .setNotificationId(WorkforceContants.REQ_NOTIFICATION)
		       .setIntent(intent)
		       .setSoundUri("android.resource://com.selretro.workforce/raw/req_data")
		       .build()
		       .send(context);
   }
}
