package com.selretro.workforce.entities.xml;

import com.selretro.workforce.entities.WorkforceDataType;
import com.selretro.workforce.entities.job.ClientDetails;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.NDRDetails;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.plant.PlantItemList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * <p>This is the top level object representing a job sent by the client</p>
 */
@Root(name="WorkforceJob", strict=false)
public class WorkforceJob
{
	public WorkforceJob()
	{
	}
	
	
	@Element(required=true) 
	public Integer companyNo; 		// Workforce company number
	
	@Element(required=true) 		// Site name from job
	@Convert(EmptyStringConvertor.class)
	public String siteName;
	
	@Element(required=true) 		// Job number
	public String jobNo;
	
	@Element(required=false) 		// Work schedule text line 1 from job
	@Convert(EmptyStringConvertor.class)
	public String wsDesc1;
	
	@Element(required=false) 		// Work schedule text line 2 from job
	@Convert(EmptyStringConvertor.class)
	public String wsDesc2;
	
	@Element(required=false) 		// Work schedule text line 3 from job
	@Convert(EmptyStringConvertor.class)
	public String wsDesc3;

	@Element(required=false) 		// Work schedule text line 4 from job
	@Convert(EmptyStringConvertor.class)
	public String wsDesc4;

	@Element(required=false) 		// Job description
	@Convert(EmptyStringConvertor.class)
	public String description;
	
	@Element(required=true) 		// User reference ; eng code for engineer
	public String userCode;
	
	// Work items (SORs) on the job, if any
	@ElementList(required=false, inline=true, name="WorkforceJobSOR")
	public List<WorkforceJobSOR> workforceJobSORList;

	@Element(required=true) 		// Job reference
	public String ref;
	
	@Element(required=true) 		// Site address
	@Convert(EmptyStringConvertor.class)
	public String address; 
	
	@Element(required=true) 		// Postcode
	@Convert(EmptyStringConvertor.class)
	public String postcode;
	
	@Element(required=true) 		// Customer name
	@Convert(EmptyStringConvertor.class)
	public String clientName;
	
	@Element(required=true) 		// Customer's account number
	@Convert(EmptyStringConvertor.class)
	public String clientAccount;
	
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
	
	@Element(required=true) 		// Required date
	public Date required;
	
	@Element(required=true) 		// Date logged
	public Date logged;
	
	@Element(required=false) 		// Short code for Job type
	@Convert(EmptyStringConvertor.class)
	public String shortCode; 
	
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
	
	@Element(required=false)  		// Order no URL
	@Convert(EmptyStringConvertor.class)
	public String ordernoUrl; 
	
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
	
	// Work schedule codes
	@ElementList(required=false, inline=true, name="WorkforceWS")
	public List<WorkforceWS>workforceWSList;

	@Element(required=false) // NDR details 
	public NDRDetails ndrDetails;
	
	/**
	 * <p>Root (generic) element containing site plant hierarchy</p>
	 */
	@Element(name="PlantItemList", required=false)
	public PlantItemList plantItemList;
	
	
	/**
	 * Simple XML leaves an absent inline list as null; this creates an empty list on first access,
	 * so callers can add to or loop over it.
	 */
	public List<WorkforceJobSOR> getWorkforceJobSORList()
	{
		if (workforceJobSORList == null)
			workforceJobSORList = new ArrayList<WorkforceJobSOR>();
		
		return workforceJobSORList;
	}

	/**
	 * Same lazy creation as the SOR list: never returns null, and the created list is stored on
	 * the field.
	 */
	public List<WorkforceWS> getWorkforceWSList()
	{
		if (workforceWSList == null)
			workforceWSList = new ArrayList<WorkforceWS>();
		
		return workforceWSList;
	}

	
	
	
	/**
	 * <p>Take a concatenated address and return it as four fields</p>
	 */
	private String[]parseAddress(String concatenated)
	{		
		// Always four entries, never null, so callers can index 0 to 3 without checks; absent or
		// empty input leaves all four as "".
		String[]address = { "", "", "", "" };

		if ((concatenated != null) && (concatenated.length() != 0))
		{
			int index;
			
			// Address field 1
			index = concatenated.indexOf(",");
			// With no comma, the whole trimmed text becomes field 1 and fields 2 to 4 stay "".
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
			
			// Drop the consumed segment and its comma; each later field then searches only the
			// remainder.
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
			
			// Field 4 takes everything left, commas included: "a,b,c,d,e" gives "a", "b", "c",
			// "d,e".
			concatenated = concatenated.substring(index + 1);
			
			// Address field 4
			address[3] = concatenated.trim();
		}
		
		return address;
	}
	
	
	/**
	 * <p>Build an object containing the details of the client embedded with this job</p>
	 * 
	 * @return A prefilled client detailed object extracted from the XML job entity
	 */
	public ClientDetails getClientDetails()
	{
		ClientDetails clientDetails = new ClientDetails();
		
		clientDetails.companyNo = companyNo;
		clientDetails.accountNo = clientAccount;
		clientDetails.name = clientName;
		
		// The customer address is optional, so it may be null here; the parser then returns four
		// empty strings.
		String[] clientAddress = parseAddress(this.clientAddress);
		
		clientDetails.address1 = clientAddress[0];
		clientDetails.address2 = clientAddress[1];
		clientDetails.address3 = clientAddress[2];
		clientDetails.address4 = clientAddress[3];
		// Only postcode is defaulted to ""; contact, phone, email and comments pass through and
		// may be null.
		clientDetails.postcode = clientPostcode != null ? clientPostcode : "";
		clientDetails.contact = clientContact;
		
		clientDetails.phone = clientPhone;
		clientDetails.email = clientEmail;
		
		clientDetails.comments = clientComments;

		return clientDetails;
	}
	
	
	/**
	 * <p>Build an object containing the details of the site embedded with this job</p>
	 * 
	 * @return A prefilled site detailed object extracted from the XML job entity
	 */
	public SiteDetails getSiteDetails()
	{
		SiteDetails siteDetails = new SiteDetails();
		
		siteDetails.companyNo = companyNo;
		siteDetails.accountNo = siteAccount;
		siteDetails.name = siteName;
		
		siteDetails.comment1 = siteComment1 != null ? siteComment1 : "";
		siteDetails.comment2 = siteComment2 != null ? siteComment2 : "";
		siteDetails.comment3 = siteComment3 != null ? siteComment3 : "";
		siteDetails.comment4 = siteComment4 != null ? siteComment4 : "";

		return siteDetails;
	}
	

	/**
	 * <p>Build an object containing the details of the job</p>
	 * 
	 * @return A prefilled job detailed object extracted from the XML job entity
	 */
	public JobDetails getJobDetails()
	{
		JobDetails jobDetails = new JobDetails();
		
		jobDetails.companyNo = companyNo;
		jobDetails.costingRef = ref;
		jobDetails.engCode = userCode;
		jobDetails.jobNo = jobNo;
		// Optional text fields are defaulted to "" before they go into JobDetails; required ones
		// pass through as they are.
		jobDetails.description = this.description != null ? this.description : "";
		
		// Only the first job text line comes from the message; lines 2 to 8 are always blanked.
		jobDetails.jobText1 = summaryText != null ? summaryText : "";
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
		// Postcode is required in the XML, so it is copied without a null default.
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
		
		// Visit window dates are optional and may be null in JobDetails.
		jobDetails.earliestVisit = earliest;
		jobDetails.latesetVisit = latest;
		jobDetails.resendReason = resendReason != null ? resendReason : "";
		
		// The custom fields reuse values already mapped elsewhere; siteName and the site comments
		// also go into SiteDetails.
		jobDetails.customField1 = siteComment1;
		jobDetails.customField2 = siteComment2;
		jobDetails.customField3 = siteComment3;
		jobDetails.customField4 = siteComment4;
		jobDetails.customField5 = siteName;
		// slotName is declared at the bottom of the class, but field order does not matter to this
		// method.
		jobDetails.customField6 = slotName;
		jobDetails.customField7 = ordernoUrl;
		
		// Marks the result as a job; WorkforceProject sets PROJECT on the same JobDetails type.
		jobDetails.setDataType(WorkforceDataType.JOB);
		
		// NDR details are optional and may be passed on as null.
		jobDetails.setNDRDetails(ndrDetails);
		
		return jobDetails;
	}
	
	
	@Element(required=false) 	// Slot name
	@Convert(EmptyStringConvertor.class)
	public String slotName;
}
