/*
 * Builds a JOB_PHOTO_PLUS message that writes the same fields in the same order as the JOB_PHOTO
 * sender, then appends engCode, scanCode and scanNotes, and returns it in a one-element list.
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

public class PhotoSenderImpl_v2 implements PhotoSender {

	@Override
	public List<Message> buildPhotoList(StdActivity activity, JobPhoto photo) throws IOException, MessagingException {
		List<Message> list = new ArrayList<>();
		
		byte[] image = photo.getPhotoBytes();

		Message msg = activity.createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
		// Only this type string and the three trailing fields differ from PhotoSenderImpl, so a
		// change to the shared leading fields must be made in both.
		msg.setType("JOB_PHOTO_PLUS");
	
		msg.writeShort((short)photo.jobDetails.companyNo);
		msg.writeUTF(photo.jobDetails.getFormattedJob());
		msg.writeUTF(photo.getFileName());
		msg.writeLong(photo.sentDate.getTime());
		
		msg.writeUTF((photo.longtitude.length() > 0)? photo.longtitude : "0");
		msg.writeUTF((photo.latitude.length() > 0)? photo.latitude : "0");
		
		msg.writeUTF(photo.provider + " - " + photo.notes);

		msg.writeInt(image.length);
		msg.writeBytes(image);
		msg.writeUTF(photo.jobStatusDesc);
		msg.writeUTF("");
		// These fields come after the empty-string slot, so every field before them keeps its
		// JOB_PHOTO position.
		msg.writeUTF(photo.jobDetails.engCode);
		msg.writeUTF(photo.scanCode);
		msg.writeUTF(photo.scanNotes);
	
		list.add(msg);
		return list;
	}


}
