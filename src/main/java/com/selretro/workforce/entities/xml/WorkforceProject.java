package com.selretro.workforce.entities.xml;

import com.selretro.workforce.entities.WorkforceDataType;
import com.selretro.workforce.entities.job.ClientDetails;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.SiteDetails;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * <p>This is the top level object representing a project sent by the client</p>
 */
@Root(name="WorkforceProject", strict=false)
public class WorkforceProject
{
	public WorkforceProject()
	{
	}
	
	
	@Element(required=true) 
	public Integer companyNo; 		// Workforce company number
	
	@Element(required=true) 
	@Convert(EmptyStringConvertor.class)
	public String siteName; 		// Site name from job
	
	@Element(required=true) 
	public String jobNo; 			// Project number
	
	@Element(required=false) 
	@Convert(EmptyStringConvertor.class)
	public String wsDesc1; 			// Work schedule text line 1 from job
	
	@Element(required=false) 
	@Convert(EmptyStringConvertor.class)
	public String wsDesc2; 			// Work schedule text line 2 from job
	
	@Element(required=false) 
	@Convert(EmptyStringConvertor.class)
	public String wsDesc3; 			// Work schedule text line 3 from job

	@Element(required=false) 
	@Convert(EmptyStringConvertor.class)
	public String wsDesc4; 			// Work schedule text line 4 from job

	@Element(required=false) 
	@Convert(EmptyStringConvertor.class)
	public String description; 		// Job description
	
	@Element(required=true) 
	public String userCode; 			// User reference ; eng code for engineer
	
	@Element(required=true) 
	public String ref; 				// Job reference
	
	@Element(required=true) 
	@Convert(EmptyStringConvertor.class)
	public String address; 			// Site address; comma-delimited
	
	@Element(required=true) 
	@Convert(EmptyStringConvertor.class)
	public String postcode;
	
	@Element(required=true) 
	@Convert(EmptyStringConvertor.class)
	public String clientName; 		// Customer name
	
	@Element(required=true) 
	@Convert(EmptyStringConvertor.class)
	public String clientAccount; 	// Customer's account number
	
	@Element(required=false) 		// Customer address
	@Convert(EmptyStringConvertor.class)
	public String clientAddress; 
	
	@Element(required=false) 		// Customer postcode
	@Convert(EmptyStringConvertor.class)
	public String clientPostcode; 
	
	@Element(required=false) 		// Customer contact name 
	@Convert(EmptyStringConvertor.class)
	public String clientContact; 
	
	@Element(required=false) 		// Customer phone ; landline or mobile
	@Convert(EmptyStringConvertor.class)
	public String clientPhone; 
	
	@Element(required=false) 		// Customer email
	@Convert(EmptyStringConvertor.class)
	public String clientEmail; 
	
	@Element(required=false) 		// Customer comments
	@Convert(EmptyStringConvertor.class)
	public String clientComments; 
	
	@Element(required=false) 		// Site contact ; on site contact name
	@Convert(EmptyStringConvertor.class)
	public String contact; 
	
	@Element(required=false) 		// Site contact ; on site contact telephone number
	@Convert(EmptyStringConvertor.class)
	public String phone; 
	
	@Element(required=true) 		// Site reference
	@Convert(EmptyStringConvertor.class)
	public String siteAccount;
	
	@Element(required=true) 		// Required date ; completion date
	public Date required;
	
	@Element(required=true) 		// Date logged
	public Date logged;
	
	@Element(required=false)  		// Priority
	@Convert(EmptyStringConvertor.class)
	public String priority; 
	
	@Element(required=false)  		// Site comments 1
	@Convert(EmptyStringConvertor.class)
	public String siteComment1; 

	@Element(required=false)  		// Site comments 2
	@Convert(EmptyStringConvertor.class)
	public String siteComment2; 

	@Element(required=false)  		// Site comments 3
	@Convert(EmptyStringConvertor.class)
	public String siteComment3; 

	@Element(required=false)  		// Site comments 4
	@Convert(EmptyStringConvertor.class)
	public String siteComment4; 
	
	@Element(required=false) 		// Client assigned customer order number  
	@Convert(EmptyStringConvertor.class)
	public String orderNo; 
	
	@Element(required=false) 		// The earliest date the engineer can visit
	public Date earliest;
	
	@Element(required=false) 		// The latest date the engineer can visit
	public Date latest;
	
	@Element(required=false) 		// For a re-sent job, the reason for re-sending
	@Convert(EmptyStringConvertor.class)
	public String resendReason;
	
	@Element(required=false) 		// Summary location 
	@Convert(EmptyStringConvertor.class)
	public String summaryLocation; 
	
	@Element(required=false) 		// Summary text
	@Convert(EmptyStringConvertor.class)
	public String summaryText; 
	
	
	/**
	 * <p>Take a concatenated address and return it as four fields</p>
	 */
	private String[]parseAddress(String concatenated)
	{		
		String[]address = { "", "", "", "" };

		if ((concatenated != null) && (concatenated.length() != 0))
		{
			int index;
			
			// Address field 1
			index = concatenated.indexOf(",");
			if (index < 0 )
			{
				// No commas found; place whole field into address 1
				address[0] = concatenated.trim();
				return address;
			}
			else if (index > 0)
			{
				address[0] = concatenated.substring(0, index).trim();
			}
			
			concatenated = concatenated.substring(index + 1);
			
			// Address field 2
			index = concatenated.indexOf(",");
			if (index < 0 )
			{
				address[1] = concatenated.trim();
				return address;
			}
			else if (index > 0)
			{
				address[1] = concatenated.substring(0, index).trim();
			}
			
			concatenated = concatenated.substring(index + 1);
			
			// Address field 3
			index = concatenated.indexOf(",");
			if (index < 0 )
			{
				address[2] = concatenated.trim();
				return address;
			}
			else if (index > 0)
			{
				address[2] = concatenated.substring(0, index).trim();
			}
			
			concatenated = concatenated.substring(index + 1);
			
			// Address field 4
			address[3] = concatenated.trim();
		}
		
		return address;
	}
	
	
	/**
	 * <p>Build an object containing the details of the client embedded with this project</p>
	 * 
	 * @return A prefilled client detailed object extracted from the XML project entity
	 */
	public ClientDetails getClientDetails()
	{
		ClientDetails clientDetails = new ClientDetails();
		
		clientDetails.companyNo = companyNo;
		clientDetails.accountNo = clientAccount;
		clientDetails.name = clientName;
		
		// The customer address is optional; null yields four empty strings.
		String[] clientAddress = parseAddress(this.clientAddress);
		
		clientDetails.address1 = clientAddress[0];
		clientDetails.address2 = clientAddress[1];
		clientDetails.address3 = clientAddress[2];
		clientDetails.address4 = clientAddress[3];
		// Only postcode is defaulted; the other customer fields may be null.
		clientDetails.postcode = clientPostcode != null ? clientPostcode : "";
		clientDetails.contact = clientContact;
		
		clientDetails.phone = clientPhone;
		clientDetails.email = clientEmail;
		
		clientDetails.comments = clientComments;
	
		return clientDetails;
	}
	
	
	/**
	 * <p>Build an object containing the details of the site embedded with this project</p>
	 * 
	 * @return A prefilled site detailed object extracted from the XML project entity
	 */
	public SiteDetails getSiteDetails()
	{
		SiteDetails siteDetails = new SiteDetails();
		
		siteDetails.companyNo = companyNo;
		siteDetails.accountNo = siteAccount;
		siteDetails.name = siteName;
		
		siteDetails.comment1 = siteComment1;
		siteDetails.comment2 = siteComment2;
		siteDetails.comment3 = siteComment3;
		siteDetails.comment4 = siteComment4;

		return siteDetails;
	}
	

	/**
	 * <p>Build an object containing the details of the job embedded with this project</p>
	 * 
	 * @return A prefilled job detailed object extracted from the XML project entity
	 */
	public JobDetails getJobDetails()
	{
		JobDetails jobDetails = new JobDetails();
		
		jobDetails.companyNo = companyNo;
		jobDetails.costingRef = ref;
		jobDetails.engCode = userCode;
		jobDetails.jobNo = jobNo;
		jobDetails.description = this.description != null ? this.description : "";
		
		// Only the first text line is mapped; lines 2 to 8 are blanked.
		jobDetails.jobText1 = summaryText;
		jobDetails.jobText2 = "";
		jobDetails.jobText3 = "";
		jobDetails.jobText4 = "";
		jobDetails.jobText5 = "";
		jobDetails.jobText6 = "";
		jobDetails.jobText7 = "";
		jobDetails.jobText8 = "";
		
		jobDetails.location = summaryLocation != null ? summaryLocation : "";
		jobDetails.priority = priority != null ? priority : "";
		
		String[] jobAddress = parseAddress(this.address);
		jobDetails.address1 = jobAddress[0];
		jobDetails.address2 = jobAddress[1];
		jobDetails.address3 = jobAddress[2];
		jobDetails.address4 = jobAddress[3];
		// Postcode is required in the XML, so it is copied as is.
		jobDetails.postcode = this.postcode;
		
		jobDetails.contact = this.contact != null ? this.contact : "";
		jobDetails.phone = this.phone != null ? this.phone : "";
		jobDetails.orderNo = this.orderNo != null ? this.orderNo : "";
		
		jobDetails.jobDate = required;
		jobDetails.loggedDate = logged;
		
		jobDetails.workSchedule1 = wsDesc1 != null ? wsDesc1 : "";
		jobDetails.workSchedule2 = wsDesc2 != null ? wsDesc2 : "";
		jobDetails.workSchedule3 = wsDesc3 != null ? wsDesc3 : "";
		jobDetails.workSchedule4 = wsDesc4 != null ? wsDesc4 : "";
		
		jobDetails.earliestVisit = earliest;
		jobDetails.latesetVisit = latest;
		jobDetails.resendReason = resendReason != null ? resendReason : "";
		// Unlike a job, a project sets no custom fields, NDR details, slot or order URL.
		jobDetails.setDataType(WorkforceDataType.PROJECT);
		
		return jobDetails;
	}
}
