/*
 * Builds a JOB_PHOTO_LARGE message with the same text fields as the v2 sender, but moves the
 * length-prefixed image from the middle to the very end.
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
 * Send the image as a length and blob
 *
 */
public class PhotoSenderImpl_v3 implements PhotoSender {

	public PhotoSenderImpl_v3() {
	}
	
	@Override
	public List<Message> buildPhotoList(StdActivity activity, JobPhoto photo) throws IOException, MessagingException {
		List<Message> list = new ArrayList<>();
		
		Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
		msg.setType("JOB_PHOTO_LARGE");

		msg.writeShort((short)photo.jobDetails.companyNo);
		msg.writeUTF(photo.jobDetails.getFormattedJob());
		msg.writeUTF(photo.getFileName());
		msg.writeLong(photo.sentDate.getTime());
		
		msg.writeUTF((photo.longtitude.length() > 0)? photo.longtitude : "0");
		msg.writeUTF((photo.latitude.length() > 0)? photo.latitude : "0");
		
		msg.writeUTF(photo.provider + " - " + photo.notes);
		// With no image in the middle, the status, the empty slot and the three scan fields follow
		// the provider and notes text directly.
		msg.writeUTF(photo.jobStatusDesc);
		msg.writeUTF("");
		msg.writeUTF(photo.jobDetails.engCode);
		msg.writeUTF(photo.scanCode);
		msg.writeUTF(photo.scanNotes);
		
		// The photo bytes are read only after every text field is written, so the image is the
		// last block: its int length, then the bytes.
		byte[] image = photo.getPhotoBytes();
		msg.writeInt(image.length);
		msg.writeBytes(image);
		
		list.add(msg);
		return list;
	}
}
