/*
 * Drives a data-entry form defined as a tree of Component nodes. It binds each named control to a
 * CachedDataSet row, validates and saves those rows, and packs every internal table into XML that
 * is messaged to the server and can then be viewed or printed. The FormActivity's forms stack
 * holds the open form and its subforms; most methods act on its top, call and jump push onto it,
 * and the close paths pop it. Form actions are small prefix expressions such as eq(a,b) that
 * evaluate() dispatches by reflection to the public String(String[]) methods here, with
 * ^parent.field^ tokens replaced by control or job values. setParameters has to run before
 * addDataSet, because the job reference it stores filters each internal table's query.
 */
package com.selretro.workforce.form;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.App;
import com.selretro.workforce.Base64;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.LocationBroadcastReceiver;
import com.selretro.workforce.LocationUpdate;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.SentForm;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessagingException;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.selretro.workforce.print.PrintParser;
import com.j256.ormlite.dao.GenericRawResults;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FormHelper implements LocationUpdate {
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * Database that holds the internal per-form tables; it is closed and set to null in
	 * onDestroy(), so nothing may use it after finish().
	 */
	private FormDatabaseHelper dbHelper;
	/**
	 * Job and plant values looked up by ^causeway.x^ and ^vixen.x^ tokens in mapText; "jobref"
	 * here also keys every internal table row through formid.
	 */
	Map<String,String> parameters = new HashMap<String,String>();
	/**
	 * Re-entrancy guard: while true, updateBoundControls returns at once, so dataset callbacks
	 * fired while values are written back do not reload the controls mid-write.
	 */
	private boolean updating = false;
	/**
	 * Shared formatter whose pattern setParameters switches between date and time before each use.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * Components whose action is enabler(), keyed by their name attribute; filled by action().
	 */
	private Map<String,Component> enablerMap = new HashMap<String,Component>();
	protected FormActivity jobForm;
	private LocationBroadcastReceiver mLocationReceiver;
	private static final int NOT_SET = 0;

	/**
	 * Leaves jobForm and dbHelper null, so only methods that touch neither the activity nor the
	 * database can run on an instance built this way.
	 */
	public FormHelper() {
	}

	/**
	 * The database helper is opened on the form's context here and released in onDestroy().
	 */
	public FormHelper(FormActivity jobForm) {
		this.jobForm = jobForm;
		dbHelper = new FormDatabaseHelper(jobForm);
	}

	/**
	 * Makes a value fit inside a double-quoted XML attribute by replacing <, >, " and & with
	 * entities; a null input returns null. For example a<b becomes a&lt;b.
	 */
	private static String escape(String string) {

		if (string == null) return null;

		StringBuffer out = new StringBuffer();
		char[] chars = string.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (ch == '<') {
				out.append("&lt;");
			} else if (ch == '>') {
				out.append("&gt;");
			} else if (ch == '"') {
				out.append("&quot;");
			} else if (ch == '&'){
				out.append("&amp;");
			} else if( ch == '\n'){
				// Newlines become '#' rather than an entity, so unescape() does not turn them back
				// into line breaks.
				out.append("#");
			} else {
				out.append(ch);
			}
		}

		return out.toString();
	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String quoteSql(String value) {
		// A null value turns into the four-character text "null" via String.valueOf; O'Brien
		// becomes O''Brien.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Rebuilds the parameters map from the job, its site, its client and its last completion or
	 * offsite progress record, so that mapText tokens and getJobNo() can read them.
	 */
	public void setParameters(DatabaseHelper dbHelper,JobDetails jobDetails){

		// With no job, every key is present but blank, except company, which is "1"; logdate,
		// logtime and the completion keys are left out.
		if(jobDetails==null){
			this.parameters = new HashMap<String,String>();
			parameters.put("company","1");
			parameters.put("jobid", "");
			parameters.put("jobref", "");
			parameters.put("sitename", "");
			parameters.put("siteaddress", "");
			parameters.put("sitepostcode", "");
			parameters.put("sitephone", "");
			parameters.put("sitecontact", "");
			parameters.put("location", "");
			parameters.put("jobdescription", "");
			parameters.put("jobtext", "");
			parameters.put("priority", "");
			parameters.put("siteid", "");
			parameters.put("sitecomments", "");
			parameters.put("order", "");
			//client
			parameters.put("account", "");
			parameters.put("email", "");
			parameters.put("clientname", "");
			parameters.put("clientaddress", "");
			parameters.put("clientpostcode", "");
			parameters.put("clientphone", "");
			return;
		}else{
			// Reloads the site record from the database so that the site and client fields read
			// below are current.
			jobDetails.siteDetails.refresh(dbHelper);
		}

		// Completion time and text come from the last completion if one exists, otherwise from the
		// last offsite record, and are skipped when neither exists.
		JobStatusProgress lastSite = JobStatusProgress.findLastCompletion(dbHelper, jobDetails);
		if(lastSite==null)
			lastSite=JobStatusProgress.findLastOffsite(dbHelper, jobDetails);
		parameters = new HashMap<String,String>();
		// The company number is written as a plain decimal string, for example 3 becomes "3".
		parameters.put("company", String.format("%d",jobDetails.companyNo));
		parameters.put("jobid", jobDetails.jobNo);
		parameters.put("jobref", jobDetails.jobNo);
		parameters.put("sitename", jobDetails.siteDetails.name);
		parameters.put("siteaddress", jobDetails.getAddress());
		parameters.put("sitepostcode", jobDetails.postcode);
		parameters.put("sitephone", jobDetails.phone);
		parameters.put("sitecontact", jobDetails.contact);
		parameters.put("location", jobDetails.location);
		parameters.put("jobdescription", jobDetails.description);
		parameters.put("jobtext", jobDetails.getAllJobText());

		if(jobDetails.loggedDate!=null){
			// The shared formatter is switched to a date pattern and then a time pattern; it stays
			// on "HH:mm" after this method returns.
			sdf.applyPattern("dd/MM/yyyy");
			parameters.put("logdate",sdf.format(jobDetails.loggedDate));
			sdf.applyPattern("HH:mm");
			parameters.put("logtime",sdf.format(jobDetails.loggedDate));
		}
		if (jobDetails.jobDate!=null){ //overrides the logged date
			sdf.applyPattern("dd/MM/yyyy");
			parameters.put("logdate",sdf.format(jobDetails.jobDate));
			sdf.applyPattern("HH:mm");
			parameters.put("logtime",sdf.format(jobDetails.jobDate));
		}

		parameters.put("priority", jobDetails.priority);
		parameters.put("order", jobDetails.orderNo);
		// additionalText1 and additionalText2 repeat the priority and order values under a second
		// name.
		parameters.put("additionalText1", jobDetails.priority);
		parameters.put("additionalText2", jobDetails.orderNo);
		parameters.put("additionalText3", jobDetails.workSchedule1);
		parameters.put("additionalText4", jobDetails.workSchedule2);
		parameters.put("additionalText5", jobDetails.workSchedule3);
		parameters.put("additionalText6", jobDetails.workSchedule4);
		parameters.put("projectref", jobDetails.costingRef);

		//other site details
		parameters.put("siteid", jobDetails.siteDetails.accountNo);
		parameters.put("sitecomments", jobDetails.siteDetails.comment1);

		//client
		parameters.put("account", jobDetails.siteDetails.clientDetails.accountNo);
		parameters.put("email", jobDetails.siteDetails.clientDetails.email);
		parameters.put("clientname", jobDetails.siteDetails.clientDetails.name);
		parameters.put("clientaddress", jobDetails.siteDetails.clientDetails.getAddress());
		parameters.put("clientpostcode", jobDetails.siteDetails.clientDetails.postcode);
		parameters.put("clientphone", jobDetails.siteDetails.clientDetails.phone);

		//completion date, time and text
		if(lastSite!=null){
			// Same date/time split as logdate, for example a progressDate of 14:05 on the fifth of
			// March gives "05/03/yyyy" and "14:05".
			sdf.applyPattern("dd/MM/yyyy");
			parameters.put("completiondate", sdf.format(lastSite.progressDate));
			sdf.applyPattern("HH:mm");
			parameters.put("completiontime", sdf.format(lastSite.progressDate));

			parameters.put("compltext", lastSite.progressComment);
		}
	}

	/**
	 * Adds plant_* keys for one plant item to the current parameters map; null text fields become
	 * "", and numbers are converted with String.valueOf.
	 */
	void addParameters(DatabaseHelper dbHelper,int plantId) {
		PlantItem plantItem = PlantItem.findForId(dbHelper, plantId);
		// An unknown plantId adds nothing, so plant keys from an earlier call stay in the map.
		if (plantItem != null) {
			parameters.put("plant_plant_id", plantItem.plantRef);
			parameters.put("plant_site_id", plantItem.siteDetails.accountNo);
			parameters.put("plant_description", (plantItem.description != null ? plantItem.description : ""));
			parameters.put("plant_quantity", String.valueOf(plantItem.quantity));
			parameters.put("plant_location", plantItem.getLocations());
			parameters.put("plant_serial_number", (plantItem.serialNo != null ? plantItem.serialNo : ""));
			parameters.put("plant_manufacturer", plantItem.manuCode);
			parameters.put("plant_model", plantItem.model);
			parameters.put("plant_catalogue_no", plantItem.catalogNo);
			parameters.put("plant_schedule_code_1", (plantItem.schedule1 != null ? plantItem.schedule1 : ""));
			parameters.put("plant_schedule_code_2", (plantItem.schedule2 != null ? plantItem.schedule2 : ""));
			parameters.put("plant_schedule_code_3", (plantItem.schedule3 != null ? plantItem.schedule3 : ""));
			parameters.put("plant_schedule_code_4", (plantItem.schedule4 != null ? plantItem.schedule4 : ""));
			parameters.put("plant_schedule_code_5", (plantItem.schedule5 != null ? plantItem.schedule5 : ""));
			parameters.put("plant_change_state", plantItem.getChangeState().name());
			parameters.put("plant_ppm_item_type", plantItem.itemType);
			parameters.put("plant_item_type", plantItem.plantType);
			parameters.put("plant_inst_sched_date", (plantItem.installDate != null ? plantItem.installDate.toString() : ""));
			parameters.put("plant_cust_war_exp", (plantItem.warrantyExpiry != null ? plantItem.warrantyExpiry.toString() : ""));
			parameters.put("plant_rep_freq", String.valueOf(plantItem.replace));
			parameters.put("plant_resp_time", String.valueOf(plantItem.responseTime));
			parameters.put("plant_std_serv_time", String.valueOf(plantItem.serviceTime));
			parameters.put("plant_spec_code", plantItem.specCode);
			parameters.put("plant_health_safety_code", plantItem.healthCode);
			parameters.put("plant_serv_seq_code", String.valueOf(plantItem.visitSequence));
		}
	}

	/**
	 * Reads the job reference put in parameters by setParameters; before that call it is null.
	 */
	protected String getJobNo() {
		return parameters.get("jobref");
	}

	/**
	 * Handles a chooser() action: the chooser mask of this spinner or combo box is copied onto
	 * every spinner or combo box in the top form whose choicecontroller attribute names this
	 * component.
	 */
	private void selectChoices(Component component) {

		String componentName = (String)component.getAttribute("name");

		// With no form on the stack there is nothing to search, so the call does nothing.
		if(jobForm.forms.size()==0){
			return;
		}
		Component formlet = jobForm.forms.peek();
		ArrayList<Component> children = new ArrayList<Component>();
		String choicemask =null;
		if(component.getType().equals("spinnerfield") || component.getType().equals("combobox")){

			// Only spinner fields and combo boxes carry a chooser mask; for any other type the
			// mask stays null and null is handed to the children.
			choicemask =((SpinnerField)component.getData()).getChooserMask();
			getBitSet(choicemask);
		}
		//search for other controls that are controlled by this control
		findDescToChoose(formlet, componentName , children);
		for(int i=0;i<children.size();i++){
			Component child = children.get(i);
			if(child.getType().equals("spinnerfield")|| child.getType().equals("combobox")){
				//set new choosemask for child
				SpinnerField sf = (SpinnerField)child.getData();
				sf.setChooserMask(choicemask);
			}
		}
	}


	/**
	 * Form action that asks for confirmation, then validates with mandatory and min/max checks,
	 * saves, and closes with sending; a failure at either step keeps the form open.
	 */
	public String send(String[] children) {
		CustomDialog dialog = new CustomDialog (jobForm);
		dialog.setTitle ("Please Confirm")
			   .setMessage ("Send form?")
			   .setPositiveButton ("Yes", new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int which) {
			        	if(updateDataSet(true)){  // returns false if fields fail validation
							if (saveDataSet())  //commits changes to database
								closeForm(true);
			        	}
			    }
			    })
			    .show();
		return "";
	}

	/**
	 * Closes every subform above the base form, validating and saving each one, then asks before
	 * saving and closing the base form without sending.
	 */
	public String closeAllForms(String[] children){

		// More than one entry on the stack means a subform is on top.
		if((jobForm.forms.size() - 1) > 0){
			if(updateDataSet(true) && saveDataSet()){
				jobForm.forms.pop();
				if(jobForm.forms.size()>0)
					pushCurrent(new String[0]);
				// Recursion pops one subform per call; if a subform fails validation or saving,
				// the recursion stops there and that subform stays open.
				closeAllForms(children);
			}

		}else{
			// Only the base form remains, so the user is asked before it is saved and the activity
			// finishes.
			CustomDialog dialog = new CustomDialog (jobForm);
			dialog.setTitle ("Please Confirm")
				   .setMessage ("Save and close form?")
				   .setPositiveButton ("Yes", new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int which) {
				        	// Passing false skips the mandatory and min/max checks, so the base
				        	// form can be saved and closed while incomplete.
				        	if(updateDataSet(false)){
								if (saveDataSet())  //commits changes to database
						      closeForm(false);
				        	}
				    }
				    })
				    .show();
		}

		return "true";
	}

	/**
	 * Closes the top form. A subform is validated, saved and popped straight away; the base form
	 * needs confirmation and is then saved without validation and not sent.
	 */
	public String close(String[] children) {

		if((jobForm.forms.size() - 1) > 0){
			// A failed check shows its toast inside updateDataSet and leaves the subform open.
			if(!updateDataSet(true)){
				return "";
			}
			if (saveDataSet())
		      closeForm(false);

		}else{
			CustomDialog dialog = new CustomDialog (jobForm);
			dialog.setTitle ("Please Confirm")
				   .setMessage ("Save and close form?")
				   .setPositiveButton ("Yes", new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int which) {
				        	if(updateDataSet(false)){
								if (saveDataSet())  //commits changes to database
						      closeForm(false);
				        	}
				    }
				    })
				    .show();
		}

		return "true";
	}

	/**
	 * Resolves a ^parent.name^ token: the parents causeway and vixen read the job parameters, with
	 * a missing key giving ""; any other parent is a form looked up by name whose descendant
	 * control is read.
	 */
	Object getControlValue (String parentName, String name){
		Object temp = null;
		if(parentName.equals("causeway") || parentName.equals("vixen")){
			temp = parameters.get(name);
			if(temp==null)
				temp="";
		}else{
			Component	form = jobForm.getFormlet().findChildByName(parentName);
			temp = getControlValue(form.findDescByName(name));
		}
		return temp;
	}

	/**
	 * Reads the current value of a control by its type: text controls give String, drawings and
	 * sketches give their point data, photo fields give what getPhoto returns, and an unlisted
	 * type gives null.
	 */
	private Object getControlValue(Component component) {
		Object value = null;
		if (component.getType().equals("barcodefield")) {
			BarcodeField c = (BarcodeField)component.getData();
			value = c.getValue();
		} else if(component.getType().equals("textfield")) {
			EditText c = (EditText)component.getData();
			value = c.getText().toString();
		} else if(component.getType().equals("numericfield")) {
			EditText c = (EditText)component.getData();
			value = c.getText().toString();
		} else if(component.getType().equals("spinbox")) {
			Spinner spinner = (Spinner)component.getData();
			SpinnerData data = (SpinnerData)spinner.getSelectedItem();
			value = data.code;
		} else if(component.getType().equals("textarea")) {
			EditText c = (EditText)component.getData();
			value= c.getText().toString();
		} else if(component.getType().equals("spinnerfield") || component.getType().equals("combobox")) {
			SpinnerField c = (SpinnerField)component.getData();
			value = c.getValue();
		} else if(component.getType().equals("checkbox")) {
			CheckBox c = (CheckBox)component.getData();
			// Checkboxes are stored as the strings "Yes" and "No", which setControlValue reads
			// back.
			value = c.isChecked() ? "Yes" : "No";
		} else if(component.getType().equals("radiobutton")) {
			// A radio button reports the text of whichever button in its group is checked, not its
			// own state, so every button in a group gives the same value, or "" if none is
			// checked.
			RadioButton c = (RadioButton)component.getData();
			RadioGroup g = (RadioGroup)c.getParent();
			for(int i=0;i<g.getChildCount();i++){
				RadioButton button = (RadioButton)g.getChildAt(i);
				if(button.isChecked()){
					value = button.getText();
					break;
				}
			}
			if(value==null)
				value="";
		} else if(component.getType().equals("datefield")) {
			DateField c = (DateField)component.getData();
			value = c.getValue();
		} else if(component.getType().equals("timefield")) {
			TimeField c = (TimeField)component.getData();
			value = c.getValue();
		} else if(component.getType().equals("lookupfield")) {
			LookupField c = (LookupField)component.getData();
			value = c.getValue();
		} else if(component.getType().equals("drawingfield")) {
			DrawingField c = (DrawingField)component.getData();
			// A blank signature or sketch gives null, which updateDataSet does not write and
			// checkMandatory treats as missing.
			if(!c.isSignatureBlank()){
				value = c.getPointData();
			}
		} else if(component.getType().equals("sketchfield")) {
			SketchField c = (SketchField)component.getData();
			if(!c.isSketchBlank()){
				value = c.getPointData();
			}
		} else if(component.getType().equals("photofield1")) {
			PhotoField1 c = (PhotoField1)component.getData();
			value = c.getPhoto();
		} else if(component.getType().equals("label")) {
			TextView c = (TextView)component.getData();
			value = c.getText().toString();
		}

		return value;
	}

	/**
	 * Pops the top form. If forms remain, the new top's visible page is shown again and the send
	 * flag has no effect. On the last form, sending builds the XML (queuing photos), records a
	 * SentForm when there is a job, messages the XML, deletes the local rows and moves to
	 * printing, which finishes the activity.
	 */
	private void closeForm(boolean sendAfterClose) {

		jobForm.forms.pop();
		if(jobForm.forms.size() > 0) {
			pushCurrent(new String[0]);
		} else if(sendAfterClose) {
			SentForm sentForm = null;
			try {
				// getDataAsXML(true) also queues one FORM_PHOTO message for each photo field row
				// while it builds the XML.
				byte[] FORM_DATA = (getDataAsXML(sendAfterClose)).getBytes();
				// Without a job no SentForm is stored, so the message carries -1 as its sent-form
				// id.
				if(jobForm.mJob != null) {
					sentForm = new SentForm();

					Component formlet = jobForm.formlet;
					String formtitle = (String)formlet.getAttribute("title");

					sentForm.formTitle = formtitle;
					sentForm.formDetailId=jobForm.mFormDetailCode.id;
					sentForm.jobDetails = jobForm.mJob;
					sentForm.sentDate = new Date();
					sentForm.sentXml = FORM_DATA;
					sentForm.create(jobForm.getHelper());
				}
				Message message = jobForm.createMessage(ToUser.SERVER, ToDestination.FORMS_SERVICE);
				populateMessage(message, FORM_DATA, sentForm != null ? sentForm.id : -1);
				jobForm.sendMessage(message);
				// The internal rows for this job are deleted once the message is handed over;
				// after this the sent data exists only in the message and any SentForm record.
				deleteData();
				printForm(FORM_DATA, sendAfterClose);
			}
			catch(Exception exc) {
				// On any failure while building or sending, the activity still finishes, reporting
				// sent as false.
				Log.e(LOG_TAG, "Unable to extract XML to send", exc);
				CustomToast.makeTextKeepCase(jobForm, "Unable to send form", Toast.LENGTH_LONG).show();
				this.finish(false);
			}
		} else{
			this.finish(false);
		}
	}

	/**
	 * Cancel path for a copied form: popping back to a parent only re-shows its page, while
	 * closing the base form also deletes this job's internal rows.
	 */
	private void cancelSentForm(){
		jobForm.forms.pop();
		if(jobForm.forms.size() > 0) {
			pushCurrent(new String[0]);
		}else{
			deleteData();
			this.finish(false);
		}
	}

	/**
	 * Form action that validates and saves the base form, then offers a PDF view of its XML; it
	 * returns "true" only when the XML was built and the view step ran.
	 */
	public String viewform(String[] children) {
		String result = "false";

		// Viewing is refused while a subform is open, because the XML covers the whole formlet.
		if((jobForm.forms.size() - 1) > 0){
			CustomToast.makeTextKeepCase(jobForm, "Cannot view form from within a subform", Toast.LENGTH_SHORT).show();
		}else{
			if(updateDataSet (true)){
				// The result of saving is not checked here, so a view can be offered after a
				// failed save.
				saveDataSet();
				try {
					// false means photo fields are written into the XML by file name only and no
					// photo messages are queued.
					byte[] FORM_DATA = (getDataAsXML(false)).getBytes();
					viewForm(FORM_DATA);
					result = "true";
				} catch(Exception exc) {
					Log.e(LOG_TAG,"Unable to extract XML to send",exc);
				}

			}
		}

		return result;
	}

	private void viewForm(final byte[] FORM_DATA) {
		// The print definition is looked up by the form name plus ".prt", for example form name
		// "Survey" gives "survey.prt"; the logo is a second record found by that definition's
		// title, also lowercased.
		final FormDetailCode FORM_VIEW = FormDetailCode.findForFormNameFull(jobForm.getHelper(), String.format("%s.prt", jobForm.mFormDetailCode.name.toLowerCase()));
		final FormDetailCode FORM_LOGO = (FORM_VIEW != null ? FormDetailCode.findForFormNameFull(jobForm.getHelper(), FORM_VIEW.title.toLowerCase()) : null);

		if(FORM_VIEW != null) {
			CustomDialog dialog = new CustomDialog(jobForm);
			dialog.setTitle("View form?")
				  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				    	@Override
						public void onClick(DialogInterface dialog, int which) {
				       		new PrintParser(jobForm).view(FORM_DATA, FORM_VIEW.formXml, (FORM_LOGO != null ? FORM_LOGO.formXml : null));
				    }
				  })
				  .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        	   @Override
					   public void onClick(DialogInterface dialog, int which) {
		        	   }
		        })
			    .show();
		} else {
			CustomToast.makeTextKeepCase(jobForm, "Form not configured to create PDF", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Offers to print when a ".prt" definition exists for the form; every branch, Yes, No, or no
	 * definition, ends in finish(SENT), so the activity closes either way.
	 */
	private void printForm(final byte[] FORM_DATA,final boolean SENT) {
		final FormDetailCode FORM_PRINT=FormDetailCode.findForFormNameFull(jobForm.getHelper(), String.format("%s.prt", jobForm.mFormDetailCode.name.toLowerCase()));
		final FormDetailCode FORM_LOGO=(FORM_PRINT!=null?FormDetailCode.findForFormNameFull(jobForm.getHelper(), FORM_PRINT.title.toLowerCase()):null);

		if(FORM_PRINT != null) {
			CustomDialog dialog = new CustomDialog(jobForm);
			dialog.setTitle("Print")
				   .setMessage("Print form?")
				   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				       @Override
					   public void onClick(DialogInterface dialog, int which) {
				       	new PrintParser(jobForm).print(FORM_DATA,FORM_PRINT.formXml, (FORM_LOGO != null ? FORM_LOGO.formXml : null));
				       	finish(SENT);
				   }
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish(SENT);
					}
				})
				.show();
		} else {
			finish(SENT);
		}
	}

	/**
	 * Releases the database helper, then returns RESULT_OK with a "sent" boolean extra and
	 * finishes the activity.
	 */
	void finish(boolean SENT) {
		// onDestroy() closes dbHelper first, so no database work may follow this call.
		onDestroy();

			Bundle b = new Bundle();
			b.putBoolean("sent", SENT);
			Intent intent = new Intent();
			intent.putExtras(b);
			jobForm.setResult(jobForm.RESULT_OK, intent);
			jobForm.finish();
	}

	/**
	 * Queues one FORM_PHOTO message holding the photo file's bytes; the file is read fully into
	 * memory in 2048-byte chunks.
	 */
	private void sendPhotoForm(String photoFileName) throws IOException, MessagingException {
		// a missing photo file is still reported, with no bytes
		byte[] data = new byte[]{};
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {
			if(photoFileName != null) {
				File f = new File(photoFileName);
				if(!f.isDirectory() && f.exists()) {
					is = new FileInputStream(f);
					bos = new ByteArrayOutputStream();
					int len = 0;
					byte[] buffer = new byte[2048];
					while ((len = is.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					data = bos.toByteArray();
				}
			}
		}
		finally {
			if(is != null) {
				is.close();
			}
			if(bos != null) {
				bos.close();
			}
		}

		Message message = jobForm.createMessage(ToUser.SERVER, ToDestination.FORMS_SERVICE);
		// Payload order is company number, job number, file name, byte count, bytes; a reader has
		// to take them in that same order.
		message.setType("FORM_PHOTO");

		// With no job, company 0 and the text "NO JOB" are sent instead.
		message.writeInt(jobForm.mJob != null ? jobForm.mJob.companyNo : 0);
		message.writeUTF(jobForm.mJob != null ? jobForm.mJob.jobNo : "NO JOB");
		message.writeUTF(photoFileName);
		message.writeInt(data.length);
		message.writeBytes(data);

		jobForm.addToMessageQueue(message);
	}

	/**
	 * Writes the top form's controls into its dataset without running any validation.
	 */
	protected boolean updateDataSet() {
		return(updateDataSet(false));
	}

	/**
	 * Applies to whichever form is on top of the stack, so the stack must not be empty.
	 */
	protected boolean updateDataSet(boolean cloasingForm) {
		//the current form is on top of the stack
		return(updateDataSet(jobForm.forms.peek(), cloasingForm));
	}

	/**
	 * Copies every bound, named, non-label control under the container into the dataset's current
	 * row. When closing, mandatory and min/max checks run first for each control, and then every
	 * record is checked for mandatory values. Returns false on the first failed check, after its
	 * toast.
	 */
	protected boolean updateDataSet(Component container, boolean cloasingForm) {
		CachedDataSet dataSet = (CachedDataSet)container.getAttribute("dataset");

		// Row 0 means no current row, so there is nothing to write and the form counts as valid.
		if(dataSet.getRow() == 0){
			return(true);
		}

		// Set before any write so that callbacks from updateString cannot reload the controls
		// half-way through.
		updating = true;
		String table = (String)container.getAttribute("table");

		// Internal tables carry the job reference in formid, which the WHERE clause from
		// addDataSet filters on.
		if(table == null) {
			dataSet.updateString("formid", getJobNo());
		}

		ArrayList<Component> lookup = new ArrayList<Component>();
		findDescByAttribute(container, "name", lookup);
		boolean valid = true;

		for(int i = 0; i < lookup.size(); i++) {
			Component component = lookup.get(i);
			if(!component.getType().equals("label")){ // ignore label, doesn't update DB
				String bind = (String)component.getAttribute("bind");
				// A control is bound unless its bind attribute is present and not "true".
				if(bind == null || bind.equals("true")) {
					if (cloasingForm){
						// Returning here leaves the controls before this one already written and
						// the ones after it not written.
						if (!checkMandatory(component))
							return false;
						valid = checkMaxMin(component);
						if(!valid) return false;
					}
					if(valid){
						Object value = getControlValue(component);
						// Null values, such as a blank signature, leave the existing column value
						// in place.
						if(value != null){
							dataSet.updateString((String)component.getAttribute("name"), value);
						}
					}
				}
			}
		}

		updating = false;

		if(cloasingForm&&valid){
			//this checks all records in a potentially multiple record dataset
			dataSet.beforeFirst();
			for(int i = 0; i < dataSet.size(); i++) {
				dataSet.next();
				ArrayList<Component> lookup2 = new ArrayList<Component>();

				findDescByAttribute(container, "name", lookup2);

				for(int z = 0; z < lookup2.size(); z++) {
					Component component = lookup2.get(z);
					if(!component.getType().equals("label")){ // ignore label, doesn't update DB
						String bind = (String)component.getAttribute("bind");
						if(bind == null || bind.equals("true")) {
							if (!checkMandatory(component))
								return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Sets control defaults, runs the form's query with its ^ tokens filled in as SQL literal
	 * text, and inserts a default row when the result is empty and empty results are not allowed.
	 */
	protected void loadDataSet(Component formlet) {
		// Defaults are set before the query so that controls for which the dataset provides no
		// value still start from their default.
		setControlDefaults(formlet);

		CachedDataSet dataSet = (CachedDataSet)formlet.getAttribute("dataset");
		if(dataSet == null) {
			return;
		}

		// The query was built by addDataSet; passing true doubles single quotes in substituted
		// values so they stay inside the quoted literals.
		dataSet.setCommand(mapText((String)formlet.getAttribute("query"), true));

		try {
			dataSet.populate();
		}
		catch(Exception exc) {
			// A failed query is only logged; the dataset then goes through the empty-result path
			// below.
			Log.e(LOG_TAG, exc.getMessage(), exc);
		}

		if(dataSet.getRow() == 0) {
			String allowEmpty = (String)formlet.getAttribute("allowempty");
			String table = (String)formlet.getAttribute("table");

			// A row is inserted when allowempty is not "true" and either the form has no table
			// attribute or allowempty is set to some other value. For example: internal table with
			// no allowempty gives a row; external table with no allowempty gives none; external
			// table with allowempty="false" gives a row.
			if((allowEmpty == null || !allowEmpty.equalsIgnoreCase("true")) &&
			   (table == null || (allowEmpty != null && !allowEmpty.equalsIgnoreCase("true")))) {
				dataSet.insertRow();
				setControlDefaults(formlet);
				updateDataSet();
				updateBoundControls();
			}
		}
	}

	/**
	 * Creates the dataset for one form and stores it and its SELECT text as the form's "dataset"
	 * and "query" attributes; internal forms also get their table created or updated to match the
	 * fields.
	 */
	public void addDataSet(Component formlet, List<Component> fields) {
		CachedDataSet dataSet = new CachedDataSet();

		// Any cursor move, row change or reload refreshes the top form's controls from the
		// dataset.
		dataSet.addDataSetListener(new DataSetListener() {
			@Override
			public void cursorMoved(CachedDataSet dataSet) {
				updateBoundControls();
			}

			@Override
			public void rowChanged(CachedDataSet dataSet) {
				updateBoundControls();
			}

			@Override
			public void dataSetChanged(CachedDataSet dataSet) {
				updateBoundControls();
			}
		});

		//forms without a table attribute are stored in their own internal table
		String table = (String)formlet.getAttribute("table");
		boolean internal = (table == null);

		if(internal) {
			// A "none"-typed formid column is put first, which is why getDataAsXML starts its
			// column loops at index 1.
			Component formidColumn = new Component("none");
			formidColumn.setAttribute("name", "formid");
			fields.add(0, formidColumn);
		}

		if(internal) {
			// Internal table names join the formlet name and form name with an underscore and
			// lowercase them, for example Survey and Main give "survey_main".
			table = (String)jobForm.getFormlet().getAttribute("name") + "_" + (String)formlet.getAttribute("name");
			table = table.toLowerCase();

			dbHelper.createOrUpdateTable(table, fields);
		} else {
			table = table.toLowerCase();
		}

		dataSet.setDbHelper(dbHelper);
		dataSet.setName(table);
		// Example for an internal form with a filter: SELECT * FROM "survey_main" WHERE
		// formid='J1' AND NOT deleted = 1 AND <filter>.
		String query = "SELECT * FROM \"" + table + "\"";
		String filter = (String)formlet.getAttribute("filter");
		if(internal || filter != null) {

			query += " WHERE ";

			if(internal) {
				// The job reference is read now, so a null reference produces formid='null'.
				query += " formid" + "=" + "'" + quoteSql(getJobNo()) + "'" + " AND NOT deleted = 1";
			}

			if(internal && filter != null) {
				query += " AND ";
			}

			if(filter != null) {
				query += filter;
			}
		}

		// The filter text may still hold ^ tokens; they are substituted later in loadDataSet.
		formlet.setAttribute("query", query);
		formlet.setAttribute("dataset", dataSet);
	}

	/**
	 * Returns false when the changes could not be saved; they are rolled back, a toast says so,
	 * and the form stays open.
	 */
	private boolean saveDataSet() {
		// The updating flag keeps dataset callbacks raised during the save from reloading the
		// controls.
		updating = true;
		Component formlet = jobForm.forms.peek();
		CachedDataSet dataSet = (CachedDataSet)formlet.getAttribute("dataset");
		boolean saved = true;

		try {
			dataSet.saveChanges();
		}
		catch(Exception exc) {
			Log.e(LOG_TAG, "Unable to save form dataset", exc);
			CustomToast.makeTextKeepCase(jobForm, "Unable to save form", Toast.LENGTH_LONG).show();
			saved = false;
		}

		updating = false;
		return saved;
	}

	/**
	 * Fails a control whose mandatory attribute is "true" when it is enabled and its value is
	 * null, blank text, or an empty drawing; the toast wording depends on the control type.
	 * Disabled controls pass.
	 */
	private boolean checkMandatory(Component component){
		//check mandatory
		String mandatory = (String)component.getAttribute("mandatory");
		if(mandatory != null && mandatory.equals("true")) {
			// Controls turned off by the enabler rules are not required.
			if ( ((View)component.getData()).isEnabled()) {
				Object value;

				// An empty point-data array counts the same as no drawing.
				if(component.getType().equals("drawingfield") || component.getType().equals("sketchfield")){
					value=(byte[])getControlValue(component);
					if(value!=null && ((byte[])value).length<=0) value = null;
				}else{
					value = getControlValue(component);
				}

				// Whitespace-only text counts as empty, so "   " fails a mandatory field.
				if (value == null || (value instanceof String && ((String)value).trim().length() == 0)) {
					String mandatoryErrDesc = (String)component.getAttribute("mandatoryErrDesc");
					if(mandatoryErrDesc == null)
						mandatoryErrDesc = "The field " + (String)component.getAttribute("name") + " is mandatory.";

					if(component.getType().equals("drawingfield")){
						CustomToast.makeText(jobForm, mandatoryErrDesc + "\nPlease enter signature", Toast.LENGTH_LONG).show();
					}
					else if(component.getType().equals("sketchfield")){
						CustomToast.makeText(jobForm, mandatoryErrDesc + "\nPlease enter drawing", Toast.LENGTH_LONG).show();
					}else{
						CustomToast.makeText(jobForm, mandatoryErrDesc + "\nPlease enter the correct text", Toast.LENGTH_LONG).show();
					}

					return false;
				}
			}
		}
		return true;

	}

	/**
	 * Fails an enabled control whose text, read as a number, lies below its minimum attribute or
	 * above its maximum attribute; empty text and non-String values pass. Text that does not parse
	 * as a float makes Float.parseFloat throw NumberFormatException out of this method.
	 */
	private boolean checkMaxMin(Component component){
		//check minimum and maximum
		String minimum = (String)component.getAttribute("minimum");
		// minimumPass is set when the value lies below the minimum; the maximum is tested only
		// when it is not.
		boolean minimumPass=false;
		boolean hasMin =(minimum!=null);

		String maximum = (String)component.getAttribute("maximum");
		boolean hasMax =(maximum!=null);

		if(hasMin || hasMax){

			if ( ((View)component.getData()).isEnabled()) {
				Object value;

				if(component.getType().equals("drawingfield") || component.getType().equals("sketchfield")){
					value=(byte[])getControlValue(component);
					if(((byte[])value).length<=0) value = null;
				}else{
					value = getControlValue(component);
				}

				if (value != null && (value instanceof String)) {
					String valueTxt = (String) value;
					if(valueTxt.trim().length()>0){
						// Example: minimum "0", maximum "100", input "150" is not below 0 but is
						// above 100, so the toast shows Input = 150, Min Allowed = 0, Max Allowed
						// = 100.
						float v = Float.parseFloat(valueTxt);

						if(hasMin && v < Float.parseFloat(minimum))
							minimumPass=true;
						boolean maximumPass=false;
						if(!minimumPass && hasMax){
							if(v > Float.parseFloat(maximum)){
								maximumPass=true;
							}
						}
						if(maximumPass || minimumPass ){
							String finaldesc="";
							String maxminErrDesc = (String)component.getAttribute("maxminErrDesc");

							if(maxminErrDesc == null)
								finaldesc = "The field " + (String)component.getAttribute("name") + " contradicts allowable min/max limits." +
										"\n" + "Input = " + (String)value +
										"\n" + "Min Allowed = " + (minimum == null ? "No Limit" : minimum) +
										"\n" + "Max Allowed = " + (maximum == null ? "No Limit" : maximum);
							else
								finaldesc = maxminErrDesc + "\n" + "Input = " + (String)value +
										"\n" + "Min Allowed = " + (minimum == null ? "No Limit" : minimum) +
										"\n" + "Max Allowed = " + (maximum == null ? "No Limit" : maximum);

							CustomToast.makeText(jobForm, finaldesc + "\nPlease enter the correct value.", Toast.LENGTH_LONG).show();

							return false;

						}
					}

				}
			}
		}
		return true;
	}

	/**
	 * Runs a control's action attribute: enabler() applies enable masks, chooser() passes chooser
	 * masks down, and anything else is evaluated as an expression.
	 */
	public void action(Component component) {
		String action = (String)component.getAttribute("action");

		if(action != null && action.equals("enabler()")) {
			String componentName = (String)component.getAttribute("name");
			// The component is recorded even when it is a type that the branches below do nothing
			// with.
			enablerMap.put( componentName, component);
			if(component.getType().equals("radiobutton")) {
				RadioButton radioButton = (RadioButton)component.getData();
				// An unchecked radio button changes nothing; the checked button of its group
				// applies its own mask.
				if(radioButton.isChecked()) {
					enableControls(component);
				}
			} else if(component.getType().equals("checkbox")) {
				enableControls(component);
			} else if(component.getType().equals("spinnerfield") || component.getType().equals("combobox")) {
				enableControls(component);
			}
		}
		else if(action != null && action.equals("chooser()")) {
			selectChoices(component);
		} else {
		 // A null action goes to evaluate, which returns null without doing anything.
		 evaluate(action);
		}
	}

	/**
	 * Refreshes the controls of the form on top of the stack; an empty stack is a no-op.
	 */
	protected void updateBoundControls() {
		if(jobForm.forms.size() == 0) return;
		Component container = jobForm.forms.peek();
		updateBoundControls(container);
	}

	/**
	 * Loads the dataset's current row into every bound control of the container, rebuilds any
	 * table list from all rows, then re-applies enable masks.
	 */
	private void updateBoundControls(Component container) {
		if(updating) return;

		CachedDataSet dataSet = (CachedDataSet)container.getAttribute("dataset");
		// Set before the controls are written, because setting a spinner field runs its action,
		// which can reach this method again.
		updating = true;
		//clear radio buttons, we take them out so that setControlValue doesn't undo our clearance
		ArrayList<Component> rdb = new ArrayList<Component>();
		findComponentsByType(container, "radiobutton", rdb);

		// Every radio group is cleared first because setControlValue only checks the button whose
		// text matches and never unchecks the others.
		for (int x = 0; x < rdb.size(); x++) {
			RadioButton radioButton = (RadioButton)rdb.get(x).getData();
			RadioGroup g = (RadioGroup)radioButton.getParent();
			g.clearCheck();
		}
		rdb.clear();

		//then update other controls
		ArrayList<Component> lookup = new ArrayList<Component>();
		findDescByAttribute(container, "name", lookup);

		for(int z = 0; z < lookup.size(); z++) {
			Component component = lookup.get(z);

			if(component.getType().equals("table")){ // listview is not bound
				ListView listView = (ListView)component.getData();
				FormListAdapter adapter = (FormListAdapter)listView.getAdapter();
				List<Object[]> data = new ArrayList<Object[]>();

				// Rows are numbered from 1, so the current row is kept and put back after scanning
				// all rows for the list.
				int rownumber = dataSet.getRow();

				dataSet.beforeFirst();

				while (dataSet.next()){
					// Each list row has one cell per "column" child, in child order, holding that
					// column's field value from the dataset.
					Object[] row = new Object[adapter.getColumnCount()];
					int col=0;
					Component child = component.getChild();
					while (child!=null){
						if(child.getType().equals("column")){
							String field = (String)child.getAttribute("field");

							String isPhoto = (String)child.getAttribute("isphoto");
							if(isPhoto != null && isPhoto.equals("true")) {
								row[col] = (String)dataSet.getString(field);
							} else {
								row[col]=(String)dataSet.getString(field);
							}

							col = col +1;
						}
						child=child.getNext();
					}
					data.add(row);
				}

				// The list selection is 0-based and the dataset row 1-based, so row 3 selects list
				// item 2.
				listView.setSelection(rownumber-1);
				dataSet.absolute(rownumber);

				adapter.setData(data);
			} else {
				String type = component.getType();
				if(!type.equals("label")){ // ignore label, it doesn't get set by the dataset
					// Containers and buttons are skipped because they hold no value.
					if(!type.equals("form") && !type.equals("page") && !type.equals("panel") && !type.equals("button")) {
						String bind = (String)component.getAttribute("bind");

						if(bind == null || bind.equals("true")) {
							if((View)component.getData() != null){
								String componentName = (String)component.getAttribute("name");
								setControlValue(component,dataSet.getString(componentName));
							}
						}
					}
				}
			}
		}

		// Run after the values are set, because enable rules depend on the checked and selected
		// states just loaded.
		updateControlStyles();
		updating = false;
	}

	/**
	 * Collects, depth-first with parents before their children, every descendant whose attribute
	 * is present and not blank; the component passed in is not tested.
	 */
	protected void findDescByAttribute(Component component, String attributeName, ArrayList<Component> lookup) {
		Component child = component.getChild();

		while(child != null) {
			String value = (String)child.getAttribute(attributeName);
			if(value != null && value.trim().length() != 0) {
				lookup.add(child);
			}

			findDescByAttribute(child, attributeName, lookup);
			child = child.getNext();
		}
	}

	/**
	 * Collects every descendant whose type, trimmed, equals findType; the starting component
	 * itself is not tested.
	 */
	private void findComponentsByType(Component component, String findType,  ArrayList<Component> rdb ) {
		Component child = component.getChild();

		while(child != null) {
			String t = child.getType();
			if( t != null ) {
				String type = (String)t.trim();
				if(type.equals(findType)){
					rdb.add(child);
				}
			}

			findComponentsByType(child, findType, rdb);
			child = child.getNext();
		}
	}

	/**
	 * Puts a value into a control by its type; a null value resets most control types, which is
	 * how setControlDefaults clears a control that has no default.
	 */
	protected void setControlValue(Component component, Object value) {
		if(component.getType().equals("barcodefield")) {
			BarcodeField c = ((BarcodeField)component.getData());
			c.setValue(value != null ? (String)value : "");
		} else if(component.getType().equals("textfield")) {
			EditText c = ((EditText)component.getData());
			c.setText(value != null ? (String)value : "");
		} else if(component.getType().equals("numericfield")) {
			EditText c = ((EditText)component.getData());
			c.setText(value != null ? (String)value : "");
		} else if(component.getType().equals("spinbox")) {
			Spinner spinner = (Spinner)component.getData();
			if(value != null) {
				// The value is matched against each item's code; if no code matches, the current
				// selection stays.
				for(int i = 0; i < spinner.getAdapter().getCount(); i++) {
					if(((SpinnerData)spinner.getAdapter().getItem(i)).code.equals(value)) {
						spinner.setSelection(i);
						break;
					}
				}
			}
			else {
				// Null selects the first entry of the spinbox.
				spinner.setSelection(0);
			}
		}
		else if(component.getType().equals("textarea")) {
			EditText c = ((EditText)component.getData());
			c.setText(value != null ? (String)value : "");
		} else if(component.getType().equals("spinnerfield") || component.getType().equals("combobox")) {
			SpinnerField c = ((SpinnerField)component.getData());
			c.setValue(value != null ? (String)value : "");
			// Setting a spinner field also runs its action, so its enable or chooser rules follow
			// the new value.
			action(component);
		} else if(component.getType().equals("checkbox")) {
			CheckBox c = ((CheckBox)component.getData());
			// Only the exact string "Yes" checks the box; any other value unchecks it.
			c.setChecked(value != null && value.equals("Yes"));
		} else if(component.getType().equals("radiobutton")) {
			RadioButton radioButton = ((RadioButton)component.getData());
			CharSequence option = radioButton.getText();

			// Only the button whose text equals the value is checked, after clearing its group so
			// no other button in the group stays checked.
			if(value != null && option.equals(value)) {
				RadioGroup g = (RadioGroup)radioButton.getParent();
				g.clearCheck();
				radioButton.setChecked(true);
			}
		} else if(component.getType().equals("datefield")) {
			DateField dateField = ((DateField)component.getData());
			dateField.setValue((String)value);
		} else if(component.getType().equals("timefield")) {
			TimeField timeField = ((TimeField)component.getData());
			if(value == null){
				// A time field with no stored value is set to the current time.
				timeField.setNow();
			}else{
				timeField.setValue((String)value);
			}
		} else if(component.getType().equals("lookupfield")) {
			LookupField lookupField = ((LookupField)component.getData());
			if(value == null){
				lookupField.setValue("");
			}else{
				lookupField.setValue(value);
			}
		} else if(component.getType().equals("drawingfield")) {
			DrawingField c = ((DrawingField)component.getData());
			if(value != null){
				c.setPointData((byte[])value);
			}else{
				c.clear();
			}

		}
		else if(component.getType().equals("sketchfield")) {
			SketchField c = ((SketchField)component.getData());
			// A null value leaves a sketch unchanged, whereas a null value clears a signature
			// field.
			if(value != null){
				c.setPointData((byte[])value);
			}

		} else if(component.getType().equals("photofield1")) {
			PhotoField1 c = ((PhotoField1)component.getData());
			if(value != null){
				c.setPhoto((String)value);
			} else {
				c.clear();
			}
		} else if(component.getType().equals("label")) {
			TextView textView = ((TextView)component.getData());
			if(value != null){
				textView.setText((String)value);
			}
		} else if(component.getType().equals("table")) {
			ListView listView = (ListView)component.getData();
			listView.setSelection(0);
		}
	}

	/**
	 * Re-applies enabler() rules for every component in the top form that has an enablerMask
	 * attribute.
	 */
	private void updateControlStyles() {
		if(jobForm.forms.size() == 0) return;
		Component formlet = jobForm.forms.peek();

		ArrayList<Component> lookup = new ArrayList<Component>();
		findDescByAttribute(formlet, "enablerMask", lookup);

		for(int i = 0; i < lookup.size(); i++) {
			enableControls(lookup.get(i));
		}
	}

	/**
	 * Enables or disables the targets of an enabler control: every component in the top form whose
	 * enabler attribute names this control. The change is applied to each target's parent
	 * component.
	 */
	private void enableControls(Component component) {
		String componentName = (String)component.getAttribute("name");

		if(jobForm.forms.size() == 0) return;

		Component formlet = jobForm.forms.peek();
		List<Component> children = new ArrayList<Component>();
		// Starts with all eight bits set; checkboxes keep this mask because they toggle their
		// targets directly instead of using masks.
		BitSet maskSet = getBitSet("11111111");

		//if control is a radio button and it is not checked, then return
		//however, comboBoxes and spinnerfields need special treatment
		if(component.getType().equals("radiobutton") && !((RadioButton)component.getData()).isChecked()) {
			return;
		}
		else if(component.getType().equals("radiobutton") || component.getType().equals("checkbox") || component.getType().equals("combobox") || component.getType().equals("spinnerfield")) {
			if(component.getType().equals("radiobutton") || component.getType().equals("combobox") || component.getType().equals("spinnerfield")) {
				if(!component.getType().equals("spinnerfield") && !component.getType().equals("combobox")) {

					// Radio buttons carry their mask as an attribute, spinner fields and combo
					// boxes through their SpinnerField.
					String  temp= (String)component.getAttribute("enablerMask");
					maskSet = getBitSet(temp);
				} else {
					String temp = ((SpinnerField)component.getData()).getEnablerMask();
					maskSet = getBitSet(temp);
				}
			}

			findDescToEnable(formlet, componentName , children);

			for(int i = 0; i < children.size(); i++) {
				Component child = children.get(i);
				// The parent is enabled or disabled, so a target component marks the control or
				// panel that contains it.
				Component container = child.getParent();

				if(component.getType().equals("radiobutton") || component.getType().equals("choice") || component.getType().equals("spinnerfield") || component.getType().equals("combobox")){
					// The target's parent is enabled only when its nearest enableemask covers
					// every bit of the enabler's mask; see shouldEnable.
					boolean enabled = shouldEnable(container, maskSet);
					enableThisControl(container, maskSet, enabled);
				} else if(component.getType().equals("checkbox")) {
					CheckBox checkBox = (CheckBox)component.getData();
					CheckBox childCheckBox = (CheckBox)container.getData();
					// For a checkbox enabler, the target's parent must itself be a checkbox, and
					// it is enabled exactly while the enabler is checked.
					childCheckBox.setEnabled(checkBox.isChecked());
				}
			}
		}
	}

	/**
	 * Walks up from the component and returns the first enableemask attribute found, so a control
	 * takes on the mask of its nearest ancestor that has one, or null at the root.
	 */
	private String findParentWithMask(Component component) {
		String mask = null;

		while(component != null) {
			mask = (String)component.getAttribute("enableemask");
			if(mask != null) break;
			component = component.getParent();
		}

		return(mask);
	}

	/**
	 * Applies an enable decision to one container; disabling resets its values to their defaults
	 * first, so a hidden answer does not remain.
	 */
	private void enableThisControl(Component container, BitSet maskSet, boolean enabled) {

		if(!enabled) setControlDefaults(container);

		if(!container.getType().equals("panel")) {
			View c = (View)container.getData();
			c.setEnabled(enabled);
			setEnabledTextColour(container, c, enabled);
			// Enabling re-runs the control's own action so that rules it drives are applied again.
			if(enabled)
				action(container);
		} else {

			enableChildControls(container, enabled, maskSet);
		}
	}

	/**
	 * Sets the text colour of text-bearing controls: enabled ones take their foreground attribute,
	 * disabled ones go light grey. Controls without a foreground attribute are left alone in both
	 * cases.
	 */
	private void setEnabledTextColour(Component component, View c, boolean enabled) {
		if (enabled) {
			if (component.getType().equals("label") 	||
				component.getType().equals("textfield") ||
				component.getType().equals("numericfield") ||
				component.getType().equals("textarea") ||
				component.getType().equals("radiobutton") ||
				component.getType().equals("checkbox") ||
				component.getType().equals("datefield") ||
				component.getType().equals("timefield"))
			{
				// Color.parseColor accepts forms such as "#RRGGBB"; a colour that parses to 0 is
				// not applied.
				String col = (String) component.getAttribute("foreground");
				int colInt=0;
				if (col!= null){
					colInt=Color.parseColor(col);
				}
				if (colInt!=0)
				{
					if(component.getType().equals("datefield")) {
						((DateField)c).setTextColour(colInt);
					}else if(component.getType().equals("timefield")) {
						((TimeField)c).setTextColour(colInt);
					}else {
						((TextView)c).setTextColor(colInt);
					}

				}
			}
		}else{
			if (component.getType().equals("label") 	||
				component.getType().equals("textfield") ||
				component.getType().equals("numericfield") ||
				component.getType().equals("textarea") ||
				component.getType().equals("radiobutton") ||
				component.getType().equals("checkbox") ||
				component.getType().equals("datefield") ||
				component.getType().equals("timefield"))
			{
				// Grey is applied only to controls that have a foreground attribute of their own.
				String col = (String) component.getAttribute("foreground");
				if (col!= null){
					if(component.getType().equals("datefield")) {
						((DateField)c).setTextColour(jobForm.getResources().getColor(R.color.light_grey));
					}else if(component.getType().equals("timefield")) {
						((TimeField)c).setTextColour(jobForm.getResources().getColor(R.color.light_grey));
					}else {
						((TextView)c).setTextColor(jobForm.getResources().getColor(R.color.light_grey));
					}
				}
			}

		}
	}

	/**
	 * True when the container's mask includes every bit of the given mask. Example: mask 01000000
	 * sets bit 6; a container mask of 11000000 ANDed with it gives bit 6 alone, equal to the mask,
	 * so it enables; 10000000 gives no bits and disables.
	 */
	private boolean shouldEnable(Component container, BitSet maskSet) {
		String temp = findParentWithMask(container);

		BitSet childSet = getBitSet(temp);
		childSet.and(maskSet);
		// A container with no mask gives an empty set, which matches only an empty mask.
		boolean enabler = childSet.equals(maskSet);

		return(enabler);
	}

	/**
	 * Turns an eight-character string of 0s and 1s into a BitSet with the first character as bit 7
	 * and the last as bit 0, so "10000001" sets bits 7 and 0. Null gives an empty set; a shorter
	 * string makes substring throw.
	 */
	private BitSet getBitSet(String mask) {
		BitSet set = new BitSet();
		if(mask!=null){
			for(int i = 0, j = 7; i < 8; i++, j--) {
				String byteVal = new String(mask.substring(i, i + 1));
				if(byteVal.equals("1")){
					set.set(j);
				}
			}
		}

		return(set);
	}

	/**
	 * Finds the components whose enabler attribute equals the given name.
	 */
	private void findDescToEnable(Component component, String name, List<Component> enablerList) {
		findComponents(component, "enabler", name, enablerList);
	}

	/**
	 * Finds the components whose choicecontroller attribute equals the given name.
	 */
	private void findDescToChoose(Component component, String name, List<Component> controllerList) {
		findComponents(component, "choicecontroller", name, controllerList);
	}

	/**
	 * Depth-first search below the component for every descendant whose attribute equals
	 * componentName exactly.
	 */
	private void findComponents(Component component, String compAttribute, String componentName, List<Component> list) {
		Component child = component.getChild();

		while(child != null) {

			String value = (String)child.getAttribute(compAttribute);
			if(value != null && value.trim().length() != 0) {
				if(value.equals(componentName))
					list.add(child);
			}

			findComponents(child, compAttribute, componentName, list);
			child = child.getNext();
		}

	}

	/**
	 * Enables each descendant of a panel by its own nearest enableemask against the mask, and
	 * shows its mandatory marker only when it is both enabled and mandatory.
	 */
	private void enableChildControls(Component container, boolean enabled, BitSet maskSet) {
		Component child = container.getChild();

		while(child != null) {
			// An enabledcontroller child and everything under it are skipped, so their state is
			// left unchanged.
			if(!child.getType().equals("enabledcontroller")){
				// Each child is judged by its own inherited mask, so children of one panel can end
				// up in different states.
				String temp = findParentWithMask(child);
				BitSet childSet = getBitSet(temp);
				childSet.and(maskSet);
				boolean enabler = childSet.equals(maskSet);
				View c = (View)child.getData();
				if(c!=null){
					String mandatory = (String)child.getAttribute("mandatory");
					// The view's tag, when present, is the TextView marking the field as
					// mandatory.
					TextView tag = (TextView)c.getTag();

					if (enabler){
						if(tag != null){
							if(mandatory != null && mandatory.equalsIgnoreCase("true")){
								tag.setVisibility(View.VISIBLE);
							}else{
								tag.setVisibility(View.INVISIBLE);
							}
						}
					}else{
							if(tag != null)
								tag.setVisibility(View.INVISIBLE);
					}
					// Disabled controls keep their values here; only enableThisControl resets
					// defaults.
					c.setEnabled(enabler);
					setEnabledTextColour(child, c, enabler);
				}

				enableChildControls(child, enabler, maskSet);
			}

			child = child.getNext();
		}
	}

	/**
	 * Evaluates each descendant's default attribute and puts the result into it, depth first;
	 * descendants without a default receive null and so are reset.
	 */
	void setControlDefaults(Component container) {
		Component child = container.getChild();

		while(child != null) {
			String value = (String)child.getAttribute("default");
			// Defaults are expressions, so a default such as ^causeway.jobref^ copies the job
			// reference.
			setControlValue(child,evaluate(value));
			setControlDefaults(child);
			child = child.getNext();
		}
	}

	/**
	 * Evaluates a form expression. Text of the form name(args) calls the public method of that
	 * name taking String[], with the arguments split by parse; other text has its ^ tokens
	 * substituted. Example: if(eq(^causeway.priority^,1),show(Urgent)) calls _if, whose eq sees
	 * "1" and "1" and returns "true", so show(Urgent) displays "Urgent".
	 */
	public String evaluate(String expression) {
		String text = expression;

		if(expression != null) {
			int i = expression.indexOf('(');
			if(i != -1) {
				try {
					String symbol = expression.substring(0, i).trim();
					//"if" is a keyword, so its method is named "_if"
					if(symbol.equals("if")) {
						symbol = "_if";
					}

					// Only public methods of the runtime class with exactly a String[] parameter
					// can be called; any other name fails and is logged.
					Method evaluator = getClass().getMethod(symbol, new Class[] {String[].class});
					// Everything between the first '(' and the last ')' is passed to parse, so
					// nested calls stay whole as single arguments.
					String[] parameters = parse(expression.substring(i + 1, expression.lastIndexOf(')')));
					if(evaluator != null) {
						//evaluate sub expressions with this method.
						text = (String)evaluator.invoke(this, new Object[]{parameters});
					}
				}
				catch(Throwable t) {
					// On any failure, including exceptions thrown by the called method, the result
					// stays the original expression text.
					Log.e("", "Problem evaluating expression='" + expression + "' \n" + t.getMessage(), t);
				}
			}
			else {
				// A bracketed body such as [3] returns ""; a body that is not an integer makes
				// parseInt throw NumberFormatException out of evaluate, since this branch is
				// outside the try.
				if(expression.startsWith("[")){
					String newField=(String) expression.substring(1,(expression.length()-1));
					Integer.parseInt(newField);
					text="";
				}else{
					text = mapText(expression);
				}
			}
		}

		return(text);
	}

	/**
	 * Splits an argument list on commas that are not inside parentheses. Example: "a,f(b,c),d"
	 * gives "a", "f(b,c)" and "d". Whitespace around arguments is kept, and blank or null input
	 * gives an empty array.
	 */
	private String[] parse(String s) {
		if(s == null || s.trim().length() == 0) {
			String[] out = new String[]{};
			return(out);
		}

		ArrayList<String> parms = new ArrayList<String>();
		int depth = 0;
		int a = 0;
		int b = 0;

		while(a < s.length()) {
			char ch = s.charAt(a);

			if(ch == '(') {
				depth++;
			}
			else if(ch == ')') {
				depth--;
			}
			else if(ch == ',' && depth == 0) {
				String p = s.substring(b, a);
				parms.add(p);
				b = a + 1;
				a = b;
				continue;
			}

			a++;
		}

		// The text after the last separating comma is always added, so "a," ends with an empty
		// final argument.
		parms.add(s.substring(b, a));
		String[] out = (String[])parms.toArray(new String[]{});

		return(out);
	}

	protected String mapText(String text) {
		return(mapText(text, false));
	}

	// when sqlLiteral is set, substituted values are quoted for use inside SQL string literals
	private String mapText(String text, boolean sqlLiteral) {
		// Null or blank text is returned as it is, with no substitution.
		if(text == null || text.trim().length() == 0) {
			return(text);
		}

		// State 0 copies characters, state 1 collects the parent name up to '.', and state 2
		// collects the field name up to the closing '^'. Example: "id=^causeway.jobref^" with
		// jobref J1 gives "id=J1". A token left unclosed at the end of the text is dropped.
		int state = 0;
		String result = "";
		String parentName = "";
		String componentName = "";

		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			if(state == 0) {
				if(ch == '^') {
					state = 1;
				}
				else {
					result += ch;
				}
			}
			else if(state == 1) {
				if(ch == '.') {
					state = 2;
				}
				else {
					parentName += ch;
				}
			}
			else if(state == 2) {
				if(ch == '^') {
					// The value goes through string concatenation, so a null control value appears
					// as "null".
					Object value = getControlValue(parentName, componentName);
					if(sqlLiteral) {
						result += quoteSql(String.valueOf(value));
					} else {
						result += value;
					}
					state = 0;
					parentName = "";
					componentName = "";
				}
				else {
					componentName += ch;
				}
			}
		}

		return(result);
	}

	/**
	 * Evaluates each argument in order for its side effects and returns the last result, or null
	 * when there are none.
	 */
	public String seq(String[] children) {
		String s = null;

		for(int i = 0; i < children.length; i++) {
			s = evaluate(children[i]);
		}

		return(s);
	}

	/**
	 * Shows a dialog with an evaluated title and message; the third argument is kept unevaluated
	 * and only evaluated when OK is pressed.
	 */
	public String confirmation(String[] children) {
		String title = evaluate(children[0]);
		String txt = evaluate(children[1]);
		// Requires at least three arguments; fewer throws, and evaluate logs the failure.
		final String ACTION = children[2];

		CustomDialog dlg = new CustomDialog(jobForm, true);
		dlg.setTitle(title)
		   .setMessage(txt)
		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		   	   @Override
			   public void onClick(DialogInterface dialog, int which) {
		   		evaluate(ACTION);
		   	}
		   })
		   .show();
		return("true");
	}

	/**
	 * Returns "true" when the first evaluated argument starts with the second, otherwise null;
	 * null is the false value of these expressions.
	 */
	public String startsWith(String[] children) {
		String result = null;
		String string1 = evaluate(children[0]);
		String string2 = evaluate(children[1]);

		if(string1.startsWith(string2)) {
			result = "true";
		}

		return(result);
	}

	/**
	 * The condition counts as true when it evaluates to any non-blank text; the else branch is
	 * optional and the result is null without it.
	 */
	public String _if(String[] children) {
		String result = null;

		String r = evaluate(children[0]);

		if(r != null && r.trim().length() != 0) {
			result = evaluate(children[1]);
		}
		else if(children.length > 2) {
			result = evaluate(children[2]);
		}

		return(result);
	}

	/**
	 * Compares numerically when both sides parse as BigDecimal, else as plain strings.
	 * BigDecimal.equals also compares scale, so "1.0" and "1" do not match and give null, while
	 * "abc" and "abc" give "true" through the string path.
	 */
	public String eq(String[] children) {
		String result = null;
		String s1 = evaluate(children[0]);
		String s2 = evaluate(children[1]);
		try {
			BigDecimal n1 = new BigDecimal(s1);
			BigDecimal n2 = new BigDecimal(s2);
			if(n1.equals(n2))
				result = "true";
		}
		catch(NumberFormatException exc) {
			if(s1.equals(s2))
				result = "true";
		}

		return(result);
	}

	/**
	 * Inverts truthiness: "true" when the argument evaluates to null, otherwise null; an empty
	 * string counts as true here, unlike in _if.
	 */
	public String not(String[] children) {
		String result = null;

		if(evaluate(children[0]) == null)
			result = "true";

		return(result);
	}

	/**
	 * Numeric less-than; a non-numeric operand gives null instead of an error, so lt(a,1) is
	 * false.
	 */
	public String lt(String[] children) {
		String result = null;

		try {
			BigDecimal a = new BigDecimal(evaluate(children[0]));
			BigDecimal b = new BigDecimal(evaluate(children[1]));
			if(a.compareTo(b) < 0)
				result = "true";
		}
		catch(NumberFormatException exc) {
		}

		return(result);
	}

	public String lte(String[] children) {
		String result = null;

		try {
			BigDecimal a = new BigDecimal(evaluate(children[0]));
			BigDecimal b = new BigDecimal(evaluate(children[1]));
			if(a.compareTo(b) <= 0)
				result = "true";
		}
		catch(NumberFormatException exc) {
		}

		return(result);
	}

	public String gt(String[] children) {
		String result = null;

		try {
			BigDecimal a = new BigDecimal(evaluate(children[0]));
			BigDecimal b = new BigDecimal(evaluate(children[1]));
			if(a.compareTo(b) > 0)
				result = "true";
		}
		catch(NumberFormatException exc) {
		}

		return(result);
	}

	public String gte(String[] children) {
		String result = null;

		try {
			BigDecimal a = new BigDecimal(evaluate(children[0]));
			BigDecimal b = new BigDecimal(evaluate(children[1]));
			if(a.compareTo(b) >= 0)
				result = "true";
		}
		catch(NumberFormatException exc) {
		}

		return(result);
	}

	/**
	 * Returns the last result when all arguments are non-null, stopping at the first null; no
	 * arguments gives null.
	 */
	public String and(String[] children) {
		String result = null;

		for(int i = 0; i < children.length; i++) {
			result = evaluate(children[i]);
			if(result == null)
				break;
		}

		return(result);
	}

	/**
	 * Returns the first non-null result, or null if none; later arguments are not evaluated after
	 * a hit.
	 */
	public String or(String[] children) {
		String result = null;

		for(int i = 0; i < children.length; i++) {
			result = evaluate(children[i]);
			if(result != null)
				break;
		}

		return(result);
	}

	/**
	 * Sums all arguments with BigDecimal, keeping scale: add(1.5,2) gives "3.5". Any non-numeric
	 * argument makes the whole result null.
	 */
	public String add(String[] children) {
		String result = null;

		try {
			BigDecimal bd = new BigDecimal(0);
			for(int i = 0; i < children.length; i++) {
				String s = evaluate(children[i]);
				BigDecimal n = new BigDecimal(s);
				bd = bd.add(n);
			}
			result = bd.toString();
		}
		catch(NumberFormatException exc) {
		}

		return(result);
	}

	/**
	 * With one argument it negates, otherwise subtracts the rest from the first: sub(10,3,2) gives
	 * "5". A non-numeric argument throws, which evaluate catches and logs.
	 */
	public String sub(String[] children) {
		BigDecimal bd = new BigDecimal(evaluate(children[0]));
		if(children.length == 1) {
			bd = bd.negate();
		} else {
			for(int i = 1; i < children.length; i++) {
					String s = evaluate(children[i]);
					BigDecimal n = new BigDecimal(s);
					bd = bd.subtract(n);
				}
		}

		return(bd.toString());
	}

	/**
	 * Multiplies all arguments starting from 1, so mult() with none gives "1"; a non-numeric
	 * argument throws, as in sub.
	 */
	public String mult(String[] children) {
		BigDecimal bd = new BigDecimal(1);

		for(int i = 0; i < children.length; i++) {
			String s = evaluate(children[i]);
			BigDecimal n = new BigDecimal(s);
			bd = bd.multiply(n);
		}

		return(bd.toString());
	}

	/**
	 * Moves to the page after the first visible page among the top form's direct page children; on
	 * the last page nothing changes.
	 */
	public String nextpage(String[] children) {
		Component formlet = jobForm.forms.peek();
		Component component = formlet.getChild();
		View currentPage = null;
		View nextPage = null;

		while(component != null) {
			if(component.getType().equals("page")) {
				View c = (View)component.getData();
				if(currentPage != null) {
					nextPage = c;
					break;
				} else if(c.getVisibility() == View.VISIBLE) {
					currentPage = c;
				}
			}

			component = component.getNext();
		}

		if(nextPage != null) {
			currentPage.setVisibility(View.INVISIBLE);
			nextPage.setVisibility(View.VISIBLE);

			jobForm.pushView(nextPage);
		}
		return "true";
	}

	/**
	 * Shows the top form's first visible page again; used after a subform is popped so the parent
	 * form reappears.
	 */
	public String pushCurrent(String[] children) {
		Component formlet = jobForm.forms.peek();
		Component component = formlet.getChild();
		View currentPage = null;

		while(component != null) {
			if(component.getType().equals("page")) {
				View c = (View)component.getData();
				if(c.getVisibility() == View.VISIBLE) {
					currentPage = c;
					break;
				}
			}

			component = component.getNext();
		}


		if(currentPage != null) {
			jobForm.pushView(currentPage);
		}

		return "true";
	}

	/**
	 * Moves to the last hidden page before the first visible one, writing the controls to the
	 * dataset and reloading them on the way; returns "false" on the first page and "problem" when
	 * no form is open.
	 */
	public String prevpage(String[] children) {
		if(jobForm.forms.isEmpty()) {
		    return "problem";
		}

		Component formlet = jobForm.forms.peek();
		Component component = formlet.getChild();
		View currentPage = null;
		View previousPage = null;

		while(component != null) {
			if(component.getType().equals("page")) {
				View c = (View)component.getData();
				if(c.getVisibility() == View.VISIBLE) {
					currentPage = c;
					break;
				} else {
					previousPage = c;
				}
			}

			component = component.getNext();
		}

		if(previousPage != null) {
			currentPage.setVisibility(View.INVISIBLE);
			previousPage.setVisibility(View.VISIBLE);
			updateDataSet();
			updateBoundControls();

			jobForm.pushView(previousPage);
			return "true";
		} else{
		    return "false";
		}
	}

	/**
	 * Makes every page child visible and shows the one whose name matches the evaluated argument;
	 * an unknown name changes visibility but shows no page.
	 */
	public String page(String[] children) {
		String pagename = evaluate(children[0]);
		Component formlet = jobForm.forms.peek();
		Component component = formlet.getChild();
		View page = null;

		while(component != null) {
			if(component.getType().equals("page")) {
				String name = (String)component.getAttribute("name");
				View c = (View)component.getData();
				c.setVisibility(View.VISIBLE);

				if(name != null && name.equals(pagename))
					page = c;
			}

			component = component.getNext();
		}

		if(page != null) {
			page.setVisibility(View.VISIBLE);
			jobForm.pushView(page);
		}

		return("true");
	}

	/**
	 * Opens the named form as a subform on top of the current one: the current controls are
	 * written to its dataset, without saving, then the new form's first page is shown and its
	 * dataset loaded.
	 */
	public String call(String[] children) {
		String formname = evaluate(children[0]);
		Component formlet = jobForm.getFormlet();

		Component form = formlet.findChildByName(formname);

		if(form != null && form.getType().equals("form")) {

			if(jobForm.forms.size() > 0) {
				updateDataSet();
				Component current = jobForm.forms.peek();
			}

			Component page = form.findChildByType("page");
			View c = (View)page.getData();
			c.setVisibility(View.VISIBLE);
			jobForm.forms.push(form);

			loadDataSet(form);
			setMandatory(form);

			jobForm.pushView(c);

		}
		else {
			CustomToast.makeText(jobForm, "Cannot find form\n'" + formname + "'", Toast.LENGTH_SHORT).show();
		}

		return("true");
	}

	/**
	 * Asks before closing without saving. A copied form goes through cancelSentForm, which deletes
	 * its rows; otherwise the form is only popped and its saved rows stay.
	 */
	public String cancel(String[] children){

		CustomDialog dialog = new CustomDialog (jobForm);
		dialog.setTitle ("Please Confirm")
			   .setMessage ("Close form without saving?")
			   .setPositiveButton ("Yes", new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int which) {
			        	if(jobForm.mFormCopied){
			        		cancelSentForm();
			        	}else{
			        		closeForm(false);
			        	}
			    }
			    })
			    .show();

		return("");
	}

	/**
	 * Replaces the top form with the named form: the current form is written and saved and then
	 * popped, so the new form does not return to it when closed.
	 */
	public String jump(String[] children) {
		String formname = evaluate(children[0]);
		Component formlet = jobForm.getFormlet();

		Component form = formlet.findChildByName(formname);

		if(form != null && form.getType().equals("form")) {
			if(jobForm.forms.size() > 0) {
				updateDataSet();
				saveDataSet();
				Component current = jobForm.forms.pop();
			}

			Component page = form.findChildByType("page");
			View c = (View)page.getData();
			c.setVisibility(View.VISIBLE);
			jobForm.forms.push(form);
			jobForm.pushView(c);

			loadDataSet(form);
			setMandatory(form);
		}
		else {
			CustomToast.makeText(jobForm, "Cannot find form\n'" + formname + "'", Toast.LENGTH_SHORT).show();
		}

		return("true");
	}

	/**
	 * Writes the controls to the current row, then moves to the next row; the dataset listener
	 * reloads the controls.
	 */
	public String next(String[] children) {
		updateDataSet();
		Component form = jobForm.forms.peek();
		CachedDataSet dataSet = (CachedDataSet)form.getAttribute("dataset");

		dataSet.next();

		return("true");
	}

	public String previous(String[] children) {
		updateDataSet();
		Component form = jobForm.forms.peek();
		CachedDataSet dataSet = (CachedDataSet)form.getAttribute("dataset");

		dataSet.previous();

		return("true");
	}

	/**
	 * Writes the current row first so pending edits are kept, then adds a row, fills it from the
	 * defaults and writes them into it.
	 */
	public String insert(String[] children) {
		updateDataSet();
		Component form = jobForm.forms.peek();
		CachedDataSet dataSet = (CachedDataSet)form.getAttribute("dataset");

		dataSet.insertRow();

		setControlDefaults(form);
		updateDataSet();
		updateBoundControls();

		return("true");
	}

	/**
	 * After deleting the last row, a fresh default row is added unless allowempty is "true"; the
	 * controls are reset from the defaults either way.
	 */
	public String delete(String[] children) {
		Component form = jobForm.forms.peek();
		CachedDataSet dataSet = (CachedDataSet)form.getAttribute("dataset");

		dataSet.deleteRow();

		if(dataSet.getRow() == 0) {
			String allowEmpty = (String)form.getAttribute("allowempty");
			if(allowEmpty == null || !allowEmpty.equals("true")) {
				dataSet.insertRow();
			}

			setControlDefaults(form);
			updateDataSet();
			updateBoundControls();
		}

		return("true");
	}

	/**
	 * Sets a control in another form: the form and field names are taken literally and only the
	 * value is evaluated, for example set(Main,notes,^causeway.jobref^).
	 */
	public String set(String[] children) {
		String formName = children[0];
		String component = children[1];
		String value = evaluate(children[2]);
		Log.i(LOG_TAG, "Setting form='" + formName + "' field='" + component + "' to value='" + value + "'");
		Component form = jobForm.getFormlet();

		Component formlet=form.findChildByName(formName);
		Component field = formlet.findDescByName(component);

		setControlValue(field, value);

		return "true";
	}

	/**
	 * Returns the character count of the evaluated argument as text, with null giving "0".
	 */
	public String length(String[] children) {
		String string = evaluate(children[0]);

		if(string == null) {
			return String.valueOf(0);
		}

		return String.valueOf(string.length());
	}

	/**
	 * Concatenates the evaluated arguments; a null result is appended as the text "null".
	 */
	public String cat(String[] children) {
		String s = "";

		for(int i = 0; i < children.length; i++) {
			s += evaluate(children[i]);
		}

		return s;
	}

	/**
	 * Displays the evaluated argument in a toast and returns it, so it can also be used as a
	 * value.
	 */
	public String show(String[] children) {
		String s = evaluate(children[0]);
		CustomToast.makeText(jobForm, s, Toast.LENGTH_SHORT).show();

		return(s);
	}

	/**
	 * Shows the mandatory marker of every enabled mandatory control in the form and hides all
	 * others with GONE, so hidden markers take no space; enableChildControls uses INVISIBLE
	 * instead.
	 */
	private void setMandatory( Component form){
		try{
			ArrayList<Component> lookup = new ArrayList<Component>();
			findDescByAttribute(form, "name", lookup);
			for(int z = 0; z < lookup.size(); z++) {
				Component component = lookup.get(z);
				View c = (View)component.getData();
				if ( c!=null){
					TextView tag = (TextView)c.getTag();
					if (c.isEnabled()){
						String mandatory = (String)component.getAttribute("mandatory");
						if(tag != null){
							if(mandatory != null && mandatory.equalsIgnoreCase("true")){
								tag.setVisibility(View.VISIBLE);
							}else{
								tag.setVisibility(View.GONE);
							}
						}
					}else{
						if (tag!=null)
							tag.setVisibility(View.GONE);
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes this job's rows from every internal table of the formlet; forms that name their own
	 * table are left untouched.
	 */
	public void deleteData() {
		Component formlet = jobForm.formlet;
		String formletName = (String)formlet.getAttribute("name");
		Component form = formlet.getChild();

		while(form != null) {
			if(form.getType().equals("form")) {
				String table = (String)form.getAttribute("table");
				if(table == null) {
					table = formletName + "_" + (String)form.getAttribute("name");
					table = table.toLowerCase();
					dbHelper.getWritableDatabase().delete(table, "formid = ?", new String[]{ this.parameters.get("jobref") });
				}
			}

			form = form.getNext();
		}
	}

	/**
	 * Builds the formlet XML from the saved rows of every internal table for this job: a column
	 * list, then one row per record with values in field order. Binary fields are Base64 with a
	 * "#bin" prefix, and photo fields carry "#photo" plus the file name; when SEND is true each
	 * photo is also queued as its own message.
	 */
	private String getDataAsXML(boolean SEND) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
		StringBuffer xml = new StringBuffer();
		Component formlet = jobForm.formlet;
		String formletName = (String)formlet.getAttribute("name");
		String jobref = this.parameters.get("jobref");
		String company = this.parameters.get("company");

		String titleformname = (String) formlet.getAttribute("titleformname");
		String titlecontrolname = (String) formlet.getAttribute("titlecontrolname");

		// Only the job reference is escaped; the other attribute values are inserted as they are.
		xml.append("<formlet name=\"" + formletName + "\" jobref=\"" + escape(jobref) + "\" company=\"" + company + "\" titleformname=\"" + titleformname + "\" titlecontrolname=\"" + titlecontrolname + "\">\n");
		Component form = formlet.getChild();
		while(form != null) {
			if(form.getType().equals("form")) {
				String table = (String)form.getAttribute("table");
				if(table == null) {
					String tableName = (String)form.getAttribute("name");
					String fqTableName = formletName + "_" + tableName;
					// The field list includes the formid column added by addDataSet at index 0,
					// which the loops below skip.
					List<Component> fields = (List<Component>)form.getAttribute("fields");
					// Reads only rows not flagged as deleted, using the same formid filter as
					// addDataSet.
					String query = "SELECT * FROM \"" + fqTableName + "\" WHERE formid = '" + quoteSql(jobref) + "' and not deleted = '1'";
					CachedDataSet dataSet = new CachedDataSet();
					dataSet.setDbHelper(dbHelper);
					dataSet.setName(fqTableName);
					dataSet.setCommand(query);
					dataSet.populate();
					xml.append("  <dataset name=\"" + tableName + "\">\n");
					for(int i = 1; i < fields.size(); i++) { // start from 1 so as to skip the first field
						Component field = fields.get(i);
						String name = (String)field.getAttribute("name");
						// A "#bin_" prefix is removed from column names, so "#bin_sig" is listed
						// as "sig"; row values are still read under the full name.
						if(name.startsWith("#bin_")) {
							name = name.substring(5);
						}
						xml.append("    <column name=\"" + name + "\"");

						if(field.getType().equals("drawingfield") || field.getType().equals("photofield") || field.getType().equals("sketchfield")) {
							xml.append(" type=\"blob\" ");
						}else if(field.getType().equals("photofield1")){
							xml.append(" type=\"photoblob\" ");
						}

						xml.append("/>\n");
					}

					dataSet.beforeFirst();
					while(dataSet.next()) {
						xml.append("    <row>\n");

						for(int i = 1; i < fields.size(); i++) { // start from 1 so as to skip the first field
							Component field = fields.get(i);
							String name = (String)field.getAttribute("name");
							if(field.getType().equals("drawingfield") || field.getType().equals("photofield") || field.getType().equals("sketchfield")) {
								// A missing blob becomes an empty array, so it is sent as "#bin"
								// with no data after it.
								byte[] blob = (byte[])dataSet.getString(name);
								if(blob == null) blob = new byte[]{};
								String s = Base64.encode(blob); //blob field is sent as base64
								xml.append("      <data value=\"#bin" + s + "\"/>\n");
							}else if(field.getType().equals("photofield1")){
								String photoFileName =(String)dataSet.getString(name);
								// Photos go out as separate messages and the XML refers to them
								// only by file name.
								if(SEND)
									sendPhotoForm(photoFileName);
								xml.append("      <data value=\"" + "#photo" + photoFileName + "\"/>\n");
							}
							else {
								xml.append("      <data value=\"" + escape(
							(String)dataSet.getString(name)) + "\"/>\n");
							}
						}

						xml.append("    </row>\n");
					}

					xml.append("  </dataset>\n");
				}
			}

			form = form.getNext();
		}

		xml.append("</formlet>\n");

		return(xml.toString());
	}

	/**
	 * Returns the last path segment of an existing file, or "" for null or a missing file.
	 */
	private String getPhotoFileName(String photoFileName) {
		if(photoFileName != null) {
			File photoFile = new File(photoFileName);

			if(photoFile.exists()) {
				return photoFile.getName();
			}
		}

		return "";
	}

	/**
	 * Zips the file into a single entry named "blob" and returns the Base64 of the bytes written
	 * so far; null or missing files give the Base64 of an empty array.
	 */
	private String getCompressedPhotoBase64(String photoFileName) throws Exception {
	    InputStream is = null;
	    ByteArrayOutputStream bos = null;
	    try {
	    	byte[] data = new byte[]{};

	    	if(photoFileName != null) {
	    		File photoFile = new File(photoFileName);
		    	if(photoFile.exists()) {
		            is = new FileInputStream(photoFile);
		            bos = new ByteArrayOutputStream();
					ZipOutputStream zos = new ZipOutputStream(bos);
					zos.putNextEntry(new ZipEntry("blob"));
			        int len = 0;
			        byte[] buffer = new byte[2048];
			        while ((len = is.read(buffer)) != -1) {
			            zos.write(buffer, 0, len);
			        }
			        data = bos.toByteArray();
		    	}
	    	}

	        return(Base64.encode(data));
	    }
	    finally {
        	if(is != null) {
        		is.close();
        	}
        	if(bos != null) {
        		bos.close();
        	}
	    }
	}

	/**
	 * FORMLET_DATA3 payload: the XML byte count, the XML bytes, then the sent-form id, or -1 when
	 * none was stored.
	 */
	public void populateMessage(Message message, byte[] FORM_DATA, int sentFormId) throws MessagingException, IOException {
		message.setType("FORMLET_DATA3");
		message.writeInt(FORM_DATA.length);
		message.writeBytes(FORM_DATA);
		message.writeInt(sentFormId);
	}

	/**
	 * Turns XML character references back into characters: the five named entities, decimal &#65;
	 * and hex &#x41; (both "A"). Unknown names are kept as &name;, and an '&' with no later ';' is
	 * copied as it is.
	 */
	public String unescape(String string) {
		Map<String,Integer> entityTable = new HashMap<String,Integer>();

		entityTable.put("quot", 34);
		entityTable.put("amp", 38);
		entityTable.put("lt", 60);
		entityTable.put("gt", 62);
		entityTable.put("apos", 39);

		StringBuffer buffer = new StringBuffer(string.length());
		int length = string.length();

		for(int i = 0; i < length; i++) {
			char ch = string.charAt(i);

			if(ch == '&') {
				int semicolon = string.indexOf(';', i + 1);
				if(semicolon == -1) {
					buffer.append(ch);
					continue;
				} else {
					String entityName = string.substring(i + 1, semicolon);
					int value = -1;

					// A numeric reference is decoded and cast to a single char, so values beyond
					// 16 bits are truncated.
					if(entityName.charAt(0) == '#') {
						char c = entityName.charAt(1);
						if(c == 'x' || c == 'X') {
							value = Integer.valueOf(entityName.substring(2), 16).intValue();
						} else {
							value = Integer.parseInt(entityName.substring(1));
						}
					} else {
						Integer I = entityTable.get(entityName);
						if(I != null) value = I.intValue();
					}

					if(value == -1) {
						buffer.append('&');
						buffer.append(entityName);
						buffer.append(';');
					} else {
						buffer.append((char)value);
					}

					// Skips to the semicolon so that the reference text is not copied as well.
					i = semicolon;
				}
			} else {
				buffer.append(ch);
			}
		}
		return(buffer.toString());
	}

	@Override
	public void onLocation(Location location) {
		// Null fixes are ignored; others are handed to the activity.
		if(location != null) {
			jobForm.updateLocation(location);
		}
	}

	/**
	 * Starts the app-wide location tracker and listens for "location_update" broadcasts, which
	 * arrive in onLocation.
	 */
	public String startTracker(String[] children) {
		App app =(App)jobForm.getApplication();
		app.startLocationTracker();

		mLocationReceiver = new LocationBroadcastReceiver(this);
		// Android 13 and later require an explicit export flag when registering a receiver at run
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			jobForm.registerReceiver(mLocationReceiver, new IntentFilter("location_update"), Context.RECEIVER_EXPORTED);
		} else {
			jobForm.registerReceiver(mLocationReceiver, new IntentFilter("location_update"));
		}

		return"true";
	}

	/**
	 * Stops the tracker; the receiver is unregistered only if startTracker registered one, so
	 * calling this twice is harmless.
	 */
	public String stopTracker(String[] children) {
		App app =(App)jobForm.getApplication();
		app.stopLocationTracker();

		if(mLocationReceiver != null) {
			jobForm.unregisterReceiver(mLocationReceiver);

			mLocationReceiver = null;
		}

		return"true";
	}

	/**
	 * Populates the current form's dataset with the rows produced by its SQL file,
	 * as long as the dataset does not already hold rows.
	 */
	public String insertTableData(String[] children) {
		// Reads the SQL file title from the form's sqlFile attribute; without one, or when the
		// file is not found, "false" is returned.
		Component form = jobForm.forms.peek();
		String sqlFormDetailTitle=(String) form.getAttribute("sqlFile");

		try {
			String stmt=loadStringFromFormDetailCode(sqlFormDetailTitle);
			if(stmt==null){return"false";}
			CachedDataSet dataSet = (CachedDataSet)form.getAttribute("dataset");
			// More than one row means the table was filled earlier; rows flagged as deleted are
			// dropped and the query is not run again.
			if(dataSet.size()>1) {
				excludeDeletedRows(dataSet);
				return "true"; //rows already exist from a previous load
			}

			// Tokens are substituted as SQL literal text, so a value like O'K becomes O''K inside
			// the statement.
			String sql= mapText(stmt, true);
			GenericRawResults rawRes =((DatabaseHelper)jobForm.getHelper()).getCachedDao(FormDetailCode.class).queryRaw(sql);
			List<String[]> results = rawRes.getResults();
			rawRes.close();

			String colVal="";
			for(int r=0;r<results.size();r++){
				String[] result = results.get(r);

				int count= result.length;
				dataSet.insertRow();
				for(int i=0;i<count;i++){
					colVal= result[i];
					 // The result columns fill the dataset's columns by position starting at index
					 // 1, so the query has to list them in table order.
					 dataSet.updateString(i+1,colVal); //table index from 1
				}
				updateDataSet();
				updateBoundControls();

			}
			// One save commits every inserted row.
			dataSet.saveChanges();

		}catch(IOException ex){
			throw new RuntimeException(ex);
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}

		return "true";
	}

	private void excludeDeletedRows(CachedDataSet dataSet) {
		int s =dataSet.size();

		// each pass deletes at most one row flagged as deleted, then rescans from the start
		int count = 1;
		// The loop is also capped at one pass fewer than the starting row count.
		for(int r=1;r<s && count!=dataSet.size();r++){
			dataSet.beforeFirst();
			count = 1;

			boolean wasDeleted =false;
			while (dataSet.next()&&!wasDeleted) {
				Object value =	dataSet.getString("DELETED");
				if (value!=null) {
					String x = (String) value;
					if (x.equals("1")) {
						dataSet.deleteRow();
						wasDeleted =true;
					} else {
						count++;
					}
				}
			}
		}

	}

	/**
	 * Fills a combo list from a CSV form file: a blank entry comes first, then one entry per line
	 * using the first two columns as code and description, for example "A,Alpha"; lines with an
	 * empty code are skipped.
	 */
	void addComboValuesByCSV(List<SpinnerData> comboValues,String csvFormName){
		SpinnerData bs = new SpinnerData();
		bs.code ="";
		bs.desc ="";
		comboValues.add(bs);
		try {
		    byte[] formContent = loadBytesFromFormDetailCode(csvFormName);
		    if(formContent == null) {
		        return;
		    }

		    List<String[]> results = tokeniser(',', 2, formContent);

		    for(int j=0;j<results.size();j++){
		        String[] result = results.get(j);
		        bs = new SpinnerData();
		        bs.code=result[0];
		        bs.desc=result[1];
		        // A line with no delimiter leaves the description null.
		        if(bs.code!=null &&bs.code.length()>0)
	               comboValues.add(bs);
		    }
		}catch (IOException ex) {
			Log.e(LOG_TAG, "Problem reading CSV file", ex);
		}
	}

	/**
	 * Finds a stored form file by its lowercased title and returns its content as text in the
	 * platform default charset; a null name or missing file gives null.
	 */
	private String loadStringFromFormDetailCode(String fileBaseName) throws IOException{
		if(fileBaseName==null) return null;

		FormDetailCode formDetailCode = FormDetailCode.findForFormTitleFull(jobForm.getHelper(),
				fileBaseName.toLowerCase());
		if (formDetailCode != null ){
            return new String(loadFile(formDetailCode.formXml));
		}
		return null;
	}

	/**
	 * Same lookup as loadStringFromFormDetailCode but returns the raw bytes; a null name is not
	 * checked here.
	 */
	private byte[] loadBytesFromFormDetailCode(String fileBaseName) throws IOException{
        FormDetailCode formDetailCode = FormDetailCode.findForFormTitleFull(jobForm.getHelper(),
                fileBaseName.toLowerCase());
        if (formDetailCode != null ) return loadFile(formDetailCode.formXml);
        return null;
	}

	/**
	 * Returns a new array holding the same bytes as formXml.
	 */
	private byte[] loadFile(byte[] formXml) throws IOException{
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try{
			is = new ByteArrayInputStream(formXml);
            bos = new ByteArrayOutputStream();
            int len = 0;
            byte[] buffer = new byte[2048];
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();

		}finally {
			if(is != null) {
				is.close();
			}
			if(bos != null) {
				bos.close();
			}
		}
	}

	/**
	 * Splits each line into up to colCount fields. A double quote toggles quoted mode and is
	 * dropped, delimiters inside quotes are kept, and text after the last field is ignored.
	 * Example with two columns: a,"b,c",d gives "a" and "b,c"; a line x gives "x" and null.
	 */
	public List<String[]> tokeniser(char delimitter ,int colCount,byte[] formContents){

		InputStream is = null;
		List<String[]> values = new ArrayList<String[]>();
		try{
			is = new ByteArrayInputStream(formContents);
			LineNumberReader bis = new LineNumberReader (new BufferedReader( new InputStreamReader(is)));
			String line = "";

			while ((line = bis.readLine()) != null){
				String value = "";
				String[] row=new String[colCount];
				boolean start = false;
				int d = 0;
				for(int i=0;i<line.length();i++){
					char ch =line.charAt(i);

					if(ch=='"'){
						 start = !start;
					}else if(!start){
						if(ch==delimitter){
							row[d]=value;
							d++;
							value = "";
						}else{
							value = value + ch;
						}
					}else{
						value =value + ch;
					}

					// Stops reading a line once colCount fields have been filled.
					if(d >= colCount) break;
				}
				// The text after the last delimiter becomes the final field if there is room for
				// it.
				if(d<colCount){
					row[d]=value;
				}

				values.add(row);
			}

		}catch(IOException ex){
			Log.e(LOG_TAG, "Problem reading CSV file", ex);
		}finally{
			try{
				if(is!=null)is.close();
			}catch(IOException ex){
			}
		}

		return values;
	}


	/**
	 * Closes the form database; dbHelper is null afterwards, so later database calls fail.
	 */
	protected void onDestroy() {

		if( dbHelper != null )
			dbHelper.close();
		dbHelper = null;
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

	protected void onClose() {
	}

    protected void onCreate() {
    }

	protected void onOpen(String title) {
	}

	protected void onResume() {
	}

	protected void onStart() {
	}

	/**
	 * Lists formletName_formName for every form child, without lowercasing and including forms
	 * that name their own table, then checks whether any of those tables has a row for this job.
	 */
	boolean hasExistingData(Component formlet) throws SQLException{
		String formletName = (String)formlet.getAttribute("name");
		String jobref = this.parameters.get("jobref");
		List<String> tables = new ArrayList<String>();
		Component form = formlet.getChild();
		while(form != null) {
			if(form.getType().equals("form")){
				String tableName = (String)form.getAttribute("name");
				String fqTableName = formletName + "_" + tableName;
				tables.add( fqTableName );
			}

			form = form.getNext();
		}
		return hastData(tables, jobref);
	}


	/**
	 * Returns true at the first table that has a row whose formid equals jobref, stopping there.
	 */
	boolean hastData(List<String> tables, String jobref) throws SQLException {

		boolean exists = false;
		Cursor cursor = null;
		try{
			for (String table : tables) {
				String query = String.format("select formid from %s where formid = ?",table);
				cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{jobref});
				int rowCount = cursor.getCount();
				if(rowCount > 0) {
					exists = true;
					break;
				}
			}

		}
		catch (Exception ex){
			//If an exception comes then nothing exists
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return exists;

	}

}
