/*
 * Defines how one job photo is turned into the list of messages that carry it to the jobs service.
 */
package com.selretro.workforce.job.photos;

import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobPhoto;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessagingException;

import java.io.IOException;
import java.util.List;

public interface PhotoSender {
	public List<Message> buildPhotoList(StdActivity activity, JobPhoto photo) throws IOException, MessagingException;
}
