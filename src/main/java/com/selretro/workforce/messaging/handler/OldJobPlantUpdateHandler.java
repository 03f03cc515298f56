/*
 * Job variant of the plant update. The no-plant marker is "No Job Pl", each saved item is linked
 * to the job whose number equals the message's task reference, and the plant request status is set
 * on that job.
 */
package com.selretro.workforce.messaging.handler;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.plant.JobPlantItem;
import com.selretro.workforce.entities.plant.PlantItem;

import java.util.List;

public class OldJobPlantUpdateHandler extends OldPlantUpdateHandler {
    public static final String NAME = "JOBPLANT_MSG";

    @Override
    protected void updatePlantRequest(DatabaseHelper helper, int companyNo, String jobRef, String taskRef, String status) throws Exception {
        // Updates the job's plant request by company and task reference; the site reference
        // argument is not passed on.
        JobDetails.updateJobPlantRequest(helper, companyNo, taskRef, status);
    }

    @Override
    protected boolean isNoPlant(List<PlantItem> plantItems) throws Exception {
        return (plantItems.size() == 1 && plantItems.get(0).plantRef.equals("No Job Pl"));
    }

    @Override
    protected void addLink(DatabaseHelper helper, PlantItem item, int company, String jobRef) throws Exception {
        JobPlantItem signItem = new JobPlantItem();
        JobDetails jobDetails = new JobDetails();
        jobDetails.companyNo = company;
        jobDetails.jobNo = jobRef;
        // findForJobNo loads the job by company and job number into this object, so the link
        // points at the stored job rather than an empty one.
        jobDetails.findForJobNo(helper);
        signItem.jobDetails = jobDetails;
        signItem.plantItem = item;
        signItem.createIfNotExists(helper);
    }

}
