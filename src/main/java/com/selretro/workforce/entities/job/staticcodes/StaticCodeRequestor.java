/*
 * Builds the messages that ask the server to check the locally stored code tables, then sends them
 * all in one call. The main checkCodes method picks version classes from the licensed applications
 * and the service API level. For each class it loads the stored version row, or makes a new one
 * with setNew, and writes its message name and XML into one CHECK_ALL_CODES message. Extra
 * messages follow for product and supplier codes, form detail codes, screen configs and the app
 * version. Errors are logged and never rethrown.
 */
package com.selretro.workforce.entities.job.staticcodes;

import android.util.Log;

import com.selretro.workforce.AcivityHelper;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.LicensedApp.Applications;
import com.selretro.workforce.entities.SystemCode;
import com.selretro.workforce.entities.SystemCodeVersion;
import com.selretro.workforce.entities.plant.staticcodes.ConditionCodeVersion;
import com.selretro.workforce.entities.plant.staticcodes.HealthCodeVersion;
import com.selretro.workforce.entities.plant.staticcodes.PlantLocationVersion;
import com.selretro.workforce.entities.plant.staticcodes.PlantManufacturerVersion;
import com.selretro.workforce.entities.plant.staticcodes.PlantTypeVersion;
import com.selretro.workforce.entities.plant.staticcodes.SpecificCodeVersion;
import com.selretro.workforce.entities.req.staticcodes.ProductCodeVersion;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCodeVersion;
import com.selretro.workforce.entities.req.staticcodes.SupplierCodeVersion;
import com.selretro.workforce.entities.screenconfig.staticcodes.ScreenConfig;
import com.selretro.workforce.entities.screenconfig.staticcodes.ScreenConfigVersion;
import com.selretro.workforce.entities.timesheet.staticcodes.IndirectJobCodeVersion;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCodeVersion;
import com.selretro.workforce.entities.timesheet.staticcodes.TimesheetUserCodeVersion;
import com.selretro.workforce.entities.vanstock.staticcodes.VanstockCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessagingException;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class StaticCodeRequestor {

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	
	public void checkCodes(AcivityHelper activityHelper) {
		// Calls the main overload with forceUpdate false, so product codes are requested only
		// while their updatedRequested flag is unset.
		checkCodes(activityHelper, false);		
	}
	
	public void checkCodes(AcivityHelper activityHelper, boolean forceUpdate) {
		try {
			// The API level decides which version classes go into the message. For example, api 3
			// selects SingleFormDetailCodeVersion instead of FormDetailCodeVersion, and only api 6
			// or higher adds the three plant location, type and manufacturer versions.
			int api = SystemCode.getServiceAPI(activityHelper.getHelper());
			
			Message message = activityHelper.createMessage(ToUser.SERVER, ToDestination.CODES_SERVICE);
			message.setType("CHECK_ALL_CODES");

			List<Class<?>> allCodes = new ArrayList<Class<?>>();

			allCodes.add(SystemCodeVersion.class);
			allCodes.add(JobPropertyCodeVersion.class);

			// The jobs and project branches exclude each other, so if both are licensed only the
			// jobs branch runs.
			if (LicensedApp.isApplicationLicensed(activityHelper.getHelper(), Applications.JOBSCLIENT)) {
				allCodes.add(CompleteCodeVersion.class);
				allCodes.add(ExpenseCodeVersion.class);
				if (api > 2) {
					allCodes.add(SingleFormDetailCodeVersion.class);
				} else {
					allCodes.add(FormDetailCodeVersion.class);
				}
				allCodes.add(FormTriggerCodeVersion.class);
				allCodes.add(JobStageCodeVersion.class);
				allCodes.add(JobStatusCodeVersion.class);
				allCodes.add(OffSiteCodeVersion.class);				
				allCodes.add(PlantActionCodeVersion.class);
				allCodes.add(PlantProblemCodeVersion.class);
				allCodes.add(RefuseCodeVersion.class);
				allCodes.add(StatusProgressCodeVersion.class);
				allCodes.add(ShortCodeVersion.class);
				
				allCodes.add(ConditionCodeVersion.class);
				allCodes.add(HealthCodeVersion.class);
				allCodes.add(SpecificCodeVersion.class);	
				
				if (api > 5) {
					allCodes.add(PlantLocationVersion.class);
					allCodes.add(PlantTypeVersion.class);
					allCodes.add(PlantManufacturerVersion.class);
				}

			} else if (LicensedApp.isApplicationLicensed(activityHelper.getHelper(), Applications.PROJECTCLIENT)) {
				if (api > 2) {
					allCodes.add(SingleFormDetailCodeVersion.class);
				} else {
					allCodes.add(FormDetailCodeVersion.class);
				}
				allCodes.add(FormTriggerCodeVersion.class);
			}

			// The timesheet, vanstock and order checks are independent of each other and of the
			// jobs and project choice.
			if (LicensedApp.isApplicationLicensed(activityHelper.getHelper(), Applications.TIMESHEETCLIENT)) {
				allCodes.add(IndirectJobCodeVersion.class);
				allCodes.add(PayCodeVersion.class);
				allCodes.add(TimesheetUserCodeVersion.class);
			}

			if (LicensedApp.isApplicationLicensed(activityHelper.getHelper(), Applications.VANSTOCKCLIENT)) {
				allCodes.add(VanstockCodeVersion.class);
			}

			if (LicensedApp.isApplicationLicensed(activityHelper.getHelper(), Applications.ORDERCLIENT)) {
				allCodes.add(ReqStatusCodeVersion.class);
			}

			// The count is written before the entries, which then follow in list order.
			message.writeInt(allCodes.size());

			for (Class<?> clazz : allCodes) {
				// Each call appends a message name and an XML string for one version class.
				checkCodes(clazz, activityHelper.getHelper(), message);
			}

			List<Message> allMessages = new ArrayList<Message>();

			allMessages.add(message);

			if (LicensedApp.isApplicationLicensed(activityHelper.getHelper(), Applications.ORDERCLIENT)) {
				ProductCodeVersion productCodeversion = getCodes(activityHelper.getHelper(), ProductCodeVersion.class);
				// Sets the flag and calls update before the message is built, so a later call
				// without forceUpdate skips the product request.
				if (forceUpdate || !productCodeversion.updatedRequested) {
					productCodeversion.updatedRequested = true;
					productCodeversion.update(activityHelper.getHelper());

					Message prodCodeMessage = activityHelper.createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
					prodCodeMessage.setType(productCodeversion.getMessageName());
					// Writes the literal "2", then the major and minor ids of the stored product
					// version.
					prodCodeMessage.writeUTF("2");
					prodCodeMessage.writeInt(productCodeversion.majorId);
					prodCodeMessage.writeInt(productCodeversion.minorId);
					allMessages.add(prodCodeMessage);
				}

				// Unlike product codes, the supplier message is added on every call, with no flag.
				SupplierCodeVersion supplierCodeversion = getCodes(activityHelper.getHelper(), SupplierCodeVersion.class);
				Message supplierCodeMessage = activityHelper.createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
				supplierCodeMessage.setType(supplierCodeversion.getMessageName());
				supplierCodeMessage.writeInt(supplierCodeversion.id);
				allMessages.add(supplierCodeMessage);
			}

			// Form detail codes go in their own message as length-prefixed XML, not in
			// CHECK_ALL_CODES.
			if (LicensedApp.isApplicationLicensed(activityHelper.getHelper(), Applications.JOBSCLIENT) || LicensedApp.isApplicationLicensed(activityHelper.getHelper(), Applications.PROJECTCLIENT)) {

				Message formDetailMessage = activityHelper.createMessage(ToUser.SERVER, ToDestination.CODES_SERVICE);

				formDetailMessage.setType("CHECK_FORM_DETAIL_CODE2");

				checkFormDetailCodes(activityHelper.getHelper(), formDetailMessage);

				allMessages.add(formDetailMessage);
			}

			// Screen configs are checked only for the jobs client at API level 6 or higher.
			if (api > 5 && LicensedApp.isApplicationLicensed(activityHelper.getHelper(), Applications.JOBSCLIENT)) {

				Message screenConfigMessage = activityHelper.createMessage(ToUser.SERVER, ToDestination.CODES_SERVICE);

				screenConfigMessage.setType("CHECK_SCREEN_CONFIG");

				checkScreenConfig(activityHelper.getHelper(), screenConfigMessage);

				allMessages.add(screenConfigMessage);
			}

			// At API level 7 or higher the app's version code is also reported.
			if (api > 6){

				Message api2Message = activityHelper.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);

				api2Message.setType("UPDATE_WORKFORCE_API");

				setWorkforceAPI(activityHelper, api2Message);

				allMessages.add(api2Message);
				
			}
			
			// All messages are sent together: codes first, then product, supplier, form detail,
			// screen config and API.
			activityHelper.sendMessages(allMessages);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the first stored form detail version, or a new one when the table is empty. Each
	 * code's formXml is set to empty bytes, so the XML sent holds no form bodies. A null
	 * lastAmended is replaced by the zero epoch date, and the rebuilt list is set back on the
	 * version.
	 */
	private FormDetailCodeVersion getFormDetailCodes(DatabaseHelper databaseHelper) throws SQLException {

		Dao<FormDetailCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(FormDetailCodeVersion.class);

		List<FormDetailCodeVersion> formDetailCodeVersions = versionDao.queryForAll();

		if (formDetailCodeVersions.size() == 0) {
			FormDetailCodeVersion formDetailCodeVersion = new FormDetailCodeVersion();
			formDetailCodeVersion.setNew();
			return formDetailCodeVersion;
		} else {
			FormDetailCodeVersion formDetailCodeVersion = formDetailCodeVersions.get(0);
			Collection<FormDetailCode> newCodeList = new ArrayList<FormDetailCode>();

			for (FormDetailCode formDetail : formDetailCodeVersion.getCodeList()) {
				formDetail.formXml = "".getBytes();
				if (formDetail.lastAmended == null) {
					formDetail.lastAmended = new Date(0);
				}
				newCodeList.add(formDetail);
			}
			formDetailCodeVersion.setCodeList(newCodeList);
			return formDetailCodeVersion;
		}
	}

	protected void checkFormDetailCodes(DatabaseHelper databaseHelper, Message message) {
		try {
			FormDetailCodeVersion versionInfo = getFormDetailCodes(databaseHelper);
			byte[] code = XMLMarshaller.toXML(versionInfo);
			// The length is written before the bytes. Failures are logged, not rethrown, so the
			// caller still adds the message.
			message.writeInt(code.length);
			message.writeBytes(code);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);			
		}
	}
	
	
	protected void checkScreenConfig(DatabaseHelper databaseHelper, Message message) {
		try {
			ScreenConfigVersion versionInfo = getScreenConfigs(databaseHelper);
			byte[] code = XMLMarshaller.toXML(versionInfo);
			message.writeInt(code.length);
			message.writeBytes(code);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}
	
	
	/**
	 * Follows the same pattern as getFormDetailCodes: it takes the first row or a new one, blanks
	 * screenXml, and replaces a null lastAmended with the zero epoch date.
	 */
	private ScreenConfigVersion getScreenConfigs(DatabaseHelper databaseHelper) throws SQLException {

		Dao<ScreenConfigVersion, Integer> versionDao = databaseHelper.getCachedDao(ScreenConfigVersion.class);

		List<ScreenConfigVersion> screenConfigVersions = versionDao.queryForAll();

		if (screenConfigVersions.size() == 0) {
			ScreenConfigVersion screenConfigVersion = new ScreenConfigVersion();
			screenConfigVersion.setNew();
			return screenConfigVersion;
		} else {
			ScreenConfigVersion screenConfigVersion = screenConfigVersions.get(0);
			Collection<ScreenConfig> newScreenConfigs = new ArrayList<ScreenConfig>();

			for (ScreenConfig screenConfig : screenConfigVersion.getConfigList()) {
				screenConfig.screenXml = "".getBytes();
				if (screenConfig.lastAmended == null) {
					screenConfig.lastAmended = new Date(0);
				}
				newScreenConfigs.add(screenConfig);
			}
			screenConfigVersion.setConfigList(newScreenConfigs);
			return screenConfigVersion;
		}
	}
	
	
	
	/**
	 * Returns the first row of the table for classType. If the table is empty, it creates an
	 * instance through the no-argument constructor and calls setNew. For example, on an empty
	 * ShortCodeVersion table this gives id 0 and an epoch lastAmended. The cast needs classType to
	 * implement Versionable.
	 */
	private <T, db> T getCodes(DatabaseHelper helper, Class<T> classType) throws SQLException, IllegalAccessException, InstantiationException {

		Dao<T, Integer> versionDao = helper.getCachedDao(classType);
		
		List<T> codeVersions = versionDao.queryForAll();
		
		if(codeVersions.size() == 0){
			T newType = classType.newInstance();
			Versionable version = (Versionable) newType;
			version.setNew();
			return newType;
		}else{
			return codeVersions.get(0);
		}
	}
	
	/**
	 * Clears the version's list, then writes its message name, for example CHECK_SHORT_CODE. In
	 * checkCodes this runs before the XML is made.
	 */
	private void setMessageName(Message message, Versionable forVersion) throws MessagingException{
		forVersion.clearList();
		message.writeUTF(forVersion.getMessageName());
	}
	
	private <T,db> void checkCodes(Class<T> classType, DatabaseHelper databaseHelper, Message message){
		
		try {
			T codeVersion = getCodes(databaseHelper, classType);
			Versionable versionable = (Versionable) codeVersion;
			setMessageName(message, versionable);
			byte[] code = XMLMarshaller.toXML(codeVersion);
			// Unlike the form detail and screen config messages, this XML is written as a UTF
			// string with no length prefix. It is decoded with the platform default charset.
			message.writeUTF(new String(code));
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);			
		}
	}
	

	/**
	 * Sends the app's version code as length-prefixed XML. Failures are logged, and the caller
	 * still adds the message.
	 */
	protected void setWorkforceAPI(AcivityHelper helper, Message message) {
		try {

			WorkforceAPI api = new WorkforceAPI();
			
			api.api = helper.getVersionCode();

			byte[] code = XMLMarshaller.toXML(api);

			message.writeInt(code.length);

			message.writeBytes(code);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);			
		}
	}
	
}
