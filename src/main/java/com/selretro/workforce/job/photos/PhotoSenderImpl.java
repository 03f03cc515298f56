/*
 * Builds one JOB_PHOTO message that carries the job identity, the photo metadata and the raw image
 * bytes, and returns it in a one-element list.
 */
package com.selretro.workforce.job.photos;

import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobPhoto;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessagingException;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Send the image as a binary blob
 *
 */
public class PhotoSenderImpl implements PhotoSender {

	@Override
	public List<Message> buildPhotoList(StdActivity activity, JobPhoto photo) throws IOException, MessagingException {
		List<Message> list = new ArrayList<>();
		
		byte[] image = photo.getPhotoBytes();

		Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
		msg.setType("JOB_PHOTO");
	
		// The company number is narrowed to a short, so only values from -32768 to 32767 arrive
		// unchanged.
		msg.writeShort((short)photo.jobDetails.companyNo);
		msg.writeUTF(photo.jobDetails.getFormattedJob());
		msg.writeUTF(photo.getFileName());
		msg.writeLong(photo.sentDate.getTime());
		
		// An empty coordinate is sent as "0"; a null one would throw NullPointerException at
		// length().
		msg.writeUTF((photo.longtitude.length() > 0)? photo.longtitude : "0");
		msg.writeUTF((photo.latitude.length() > 0)? photo.latitude : "0");
		
		msg.writeUTF(photo.provider + " - " + photo.notes);

		// The int byte count comes before the bytes, which marks where the image ends and the
		// status text begins.
		msg.writeInt(image.length);
		msg.writeBytes(image);
		msg.writeUTF(photo.jobStatusDesc);
		msg.writeUTF("");
	
		list.add(msg);
		return list;
	}

}
