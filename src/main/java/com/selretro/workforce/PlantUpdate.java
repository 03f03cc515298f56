package com.selretro.workforce;

import android.content.Intent;
import android.widget.Toast;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantItemRequest;
import com.selretro.workforce.entities.plant.PlantItemUpdateList;
import com.selretro.workforce.entities.plant.PlantStatus;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

import java.util.Date;
import java.util.List;

/**
 * Sends the plant changed on a job's site and asks the back office for the site's plant: from the
 * plant list, and from the complete and off-site screens when assets auto-submit.
 */
public class PlantUpdate {

	/**
	 * Message type of the update that sendChangedPlant() sends to the jobs service.
	 */
	public static final String PLANT_ITEM_UPDATE = "PLANT_ITEM_UPDATE";

	/**
	 * Set when the user asks for the site plant from the plant list; the next site request goes
	 * out as a user request and clears it.
	 */
	public static boolean siteRequestRequired = false;

	private int mJobId;
	private int mSiteId;
	private StdActivity mActivity;

	public PlantUpdate(int jobId, int siteId, StdActivity activity) {
		mJobId = jobId;
		mSiteId = siteId;
		mActivity = activity;
	}

	/**
	 * Sends the site's new, edited and removed plant in one PLANT_ITEM_UPDATE message (a
	 * PlantItemUpdateList, its XML length first), then marks the sent plant SENT and deletes the
	 * removed plant. Screens showing plant refresh on the "Data Update" broadcast.
	 * @param showResult tell the user what was sent
	 */
	public void sendChangedPlant(boolean showResult) {
		try {
			DatabaseHelper helper = mActivity.getHelper();
			JobDetails job = JobDetails.findForId(helper, mJobId);
			SiteDetails site = SiteDetails.findForId(helper, mSiteId);
			List<PlantItem> changed = PlantItem.findForSiteToSend(helper, mSiteId);
			// Nothing changed: no message and no database change, and a toast only when asked for.
			if (changed.size() == 0) {
				if (showResult)
					CustomToast.makeText(mActivity, "No asset changes to send", Toast.LENGTH_SHORT).show();
				return;
			}

			PlantItemUpdateList updateList = new PlantItemUpdateList();
			updateList.company = site.companyNo;
			updateList.siteRef = site.accountNo;
			updateList.taskRef = job.jobNo;
			updateList.setPlantItems(changed);
			updateList.clearWorkItems();
			byte[] xml = XMLMarshaller.toXML(updateList);

			Message msg = mActivity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
			msg.setType(PLANT_ITEM_UPDATE);
			// Length first, so the receiver knows how many XML bytes follow.
			msg.writeInt(xml.length);
			msg.writeBytes(xml);
			mActivity.sendMessage(msg);

			// Only after the message is handed to sendMessage(); a failure before this leaves
			// every plant state unchanged.
			for (PlantItem item : changed) {
				// Removed plant keeps its removed state instead of becoming SENT.
				if (item.getChangeState() != PlantStatus.REMOVED && item.getChangeState() != PlantStatus.REMOVED_SENT)
					item.setChangeState(PlantStatus.SENT);
				item.removeDeletedItem(helper);
			}
			// Sent after all items are updated, so refreshed screens see the new states.
			mActivity.sendBroadcast(new Intent("Data Update"));
			if (showResult)
				CustomToast.makeText(mActivity, "Assets sent", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// Any failure, database or marshalling, reaches the caller unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Asks for the site's plant as a PlantItemRequest (SITE_PLANT_ITEM_REQUEST); the reply is
	 * SITE_PLANT_ITEM_MSG.
	 */
	public void sendSitePlantRequest() {
		try {
			DatabaseHelper helper = mActivity.getHelper();
			JobDetails job = JobDetails.findForId(helper, mJobId);
			SiteDetails site = SiteDetails.findForId(helper, mSiteId);
			PlantItemRequest request = new PlantItemRequest();
			request.company = site.companyNo;
			request.siteRef = site.accountNo;
			request.taskRef = job.jobNo;
			request.msgType = PlantItemRequest.SITE_PLANT_ITEM_REQUEST;
			// Read and cleared before sending, so only this request counts as the user's; the flag
			// stays cleared even if sending fails.
			boolean userRequest = siteRequestRequired;
			request.setUserRequest(userRequest);
			siteRequestRequired = false;
			byte[] xml = XMLMarshaller.toXML(request);

			Message msg = mActivity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
			msg.setType(request.msgType);
			msg.writeInt(xml.length);
			msg.writeBytes(xml);
			mActivity.sendMessage(msg);
			// The site is marked requested only after the message is handed over.
			siteRequested(helper, site, userRequest);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The older request (SITE_PLANT_REQUEST): version "1", company, job number and site account
	 * as text; the reply is SITEPLANT_MSG.
	 */
	public void sendSitePlantRequestOld() {
		try {
			DatabaseHelper helper = mActivity.getHelper();
			JobDetails job = JobDetails.findForId(helper, mJobId);
			SiteDetails site = SiteDetails.findForId(helper, mSiteId);
			Message msg = mActivity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
			// The field order is part of the message: version, company number, job number, site
			// account.
			msg.setType("SITE_PLANT_REQUEST");
			msg.writeUTF("1");
			msg.writeUTF(String.valueOf(site.companyNo));
			msg.writeUTF(job.jobNo);
			msg.writeUTF(site.accountNo);
			mActivity.sendMessage(msg);
			// Cleared only after the send here, so a failed send leaves the flag set.
			boolean userRequest = siteRequestRequired;
			siteRequestRequired = false;
			siteRequested(helper, site, userRequest);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void siteRequested(DatabaseHelper helper, SiteDetails site, boolean userRequest) throws Exception {
		// Records the request state and time on the site.
		site.plantReqState = PlantItem.PLANT_REQUESTED;
		site.plantReqDate = new Date();
		site.update(helper);
		if (userRequest)
			CustomToast.makeText(mActivity, "Assets requested", Toast.LENGTH_SHORT).show();
	}

	/**
	 * When assets auto-submit, a complete or off-site job's plant is read-only, and its plant was
	 * already sent and requested by the progress screen: no request by hand then.
	 */
	public boolean allowPlantRequest() {
		JobDetails job = JobDetails.findForId(mActivity.getHelper(), mJobId);
		// Both must hold: with auto-submit off, or for an open on-site job, the request is
		// allowed.
		if (JobPropertyCode.autoSubmitAssets(mActivity.getHelper()) && (job.isComplete() || job.isOffSite())) {
			CustomToast.makeText(mActivity, "Assets cannot be requested for this job", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
