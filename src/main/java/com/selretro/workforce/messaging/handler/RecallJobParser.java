/*
 * Reads a recall message into a fresh JobDetails: a leading string that is discarded, then the job
 * number, then the company number, in that order.
 */
package com.selretro.workforce.messaging.handler;

import android.util.Log;

import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessagingException;

import java.io.IOException;

public class RecallJobParser {

    private final String LOG_TAG = getClass().getName();
    public JobDetails jobDetails =  new JobDetails();

    public void parseMessage(Message message) throws IOException,
            MessagingException {
        try {
            // data type, not used
            message.readUTF();
            jobDetails.jobNo = message.readUTF();
            jobDetails.companyNo = message.readInt();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

}
