/*
 * An Android background service that, each time it is started, polls an HTTP(S) messaging gateway:
 * it sends stored outbound messages one per request, stores and acknowledges any message the
 * server returns, then hands stored inbound messages to a MessageProcessor. The work runs on a
 * CheckTask, whose constructor loads the license, queue names and gateway settings into the
 * service's fields before doInBackground runs processOutbound, processInbound and reschedule in
 * that order. Connection progress is published as sticky status broadcasts. A wakeup alarm is
 * re-armed while messages remain or the app's task is running; otherwise a final sign-off is
 * queued once, and after that the service stops itself.
 */
package com.selretro.workforce.messaging;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.messaging.handler.ServiceHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

public class MessageConnectionImpl extends OrmLiteBaseService<DatabaseHelper> implements ServiceHelper  {
	
	private final String TAG = getClass().getSimpleName();

	/**
	 * The first short of every plaintext packet is POLL_REQUEST or ACKNOWLEDGE_REQUEST, while
	 * PROTOCOL_VERSION opens the outer frame that carries the user name, digest and ciphertext.
	 */
	private static final short POLL_REQUEST = 0;
	private static final short ACKNOWLEDGE_REQUEST = 1;
	public static final int STATUS_MESSAGE = 3;
	private static final short PROTOCOL_VERSION = 1;
	public static final int NEW_MESSAGE = 4;
	
	/**
	 * Set true in onStartCommand and false in onDestroy; volatile so that a read on another thread
	 * sees the latest write.
	 */
	public static volatile boolean running = false;
	
	/**
	 * Both queue names are built in the CheckTask constructor by appending a fixed suffix to the
	 * license user.
	 */
	private String outboundQueue;
	private String inboundQueue;
	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;
	private ConnectivityManager mConnectManager;
	private MessageProcessor mMessageProcessor;
	private LicenseDetail mLicenseDetail;

	/**
	 * Filled from Configuration by the CheckTask constructor; a null host or port makes
	 * doInBackground skip the network work.
	 */
	private String mProtocol;
	private String mHost;
	private String mPort;
	private String mPollTime;
	private String mJobInline;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		Log.i(TAG, "Service Stopped");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Service Started");
		running = true;
		// Each start command builds a new CheckTask, so configuration and license are reloaded on
		// every alarm-driven start.
		new CheckTask().execute();
		return START_STICKY;
	}
	
	private void acknowledge(String messageID, Context context) {
		MessageStore.deleteMessage(getHelper(), messageID, context);
	}

	/**
	 * Every path, including both catch blocks, returns true, so CheckTask always goes on to
	 * processInbound.
	 */
	private boolean processOutbound() {
		GatewayConnectionImpl connection = null;

		try {
			NetworkInfo network = mConnectManager.getActiveNetworkInfo();
			if (network == null || !network.isAvailable()
					|| !network.isConnected()) {
				sendStatus(MessageConnectionStatus.NOCONNECTION,
						"NO CONNECTION");
				Log.w(TAG, "No usable network. Skipping gateway connection.");
				return true;
			}			
			connection = new GatewayConnectionImpl();
			
			// Key is the first 8 bytes of the password followed by a fixed suffix
			byte[] encryptionKey = new byte[8];
			// Appending the eight-character suffix ensures the source array holds at least eight
			// bytes, so the copy cannot run past its end.
			System.arraycopy((mLicenseDetail.passwd + "';g.p[gf").getBytes(), 0, encryptionKey, 0, 8);

			Encryptor encryptor = new Encryptor(encryptionKey);

			// Each pass reopens the connection and sends at most one outbound message. The loop
			// ends on any non-200 result, or once a pass sends nothing and gets nothing back.
			// Example: with two queued messages and an idle server, pass one sends A, pass two
			// sends B, and pass three sends an empty poll and then stops.
			do {
				String url = String.format("%s://%s:%s/gateway/MessagingServlet", mProtocol, mHost, mPort);
				Log.i(TAG, "Open gateway connection " + url);
				connection.open(url);

				MessageImpl message = MessageStore.getMessage(
						getHelper(), outboundQueue, getApplicationContext());

				if (message == null) {
					Log.i(TAG, "Nothing to send");
				} else {
					Log.i(TAG, "Sending message");
				}

				sendStatus(MessageConnectionStatus.CONNECTING, "CONNECTING");

				// sendRequest maps a socket timeout to 504 and an authentication-challenge
				// IOException to 401, so both reach the status branches below rather than the
				// catch blocks.
				int resultCode = sendRequest(connection, message, encryptor);
				if (resultCode == 200) {
					sendStatus(MessageConnectionStatus.CONNECTED, "CONNECTED");
				} else {
					if (resultCode == 401) {
						sendStatus(MessageConnectionStatus.AUTHORIZATION_FAILED, "INVALID CREDENTIALS");
					} else {
						Log.w(TAG, "No connection");
						sendStatus(MessageConnectionStatus.NOCONNECTION, "NO CONNECTION "
								+ Integer.toString(resultCode));
					}
					break;
				}

				boolean haveMore = getResponse(connection, encryptor);

				if (message == null && !haveMore) {
					break;
				}

			} while (true);
			

		} catch (ConnectException ce) {
			Log.w(TAG, ce.getMessage());
			sendStatus(MessageConnectionStatus.ERROR, "No connection - " + ce.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			sendStatus(MessageConnectionStatus.ERROR, "Error in message connection - " + e.getMessage());
		} finally {
			if (connection != null) {
				// Close the connection
				try {
					connection.close();
				} catch (IOException e) {
					Log.e(TAG, "Connection close failed", e);
				}
			}
		}

		return true;
	}

	/**
	 * A sticky broadcast lets a receiver that registers later still get the latest status.
	 * Throwable is caught so that a failed broadcast never ends the polling cycle.
	 */
	private void sendStatus(int statusCode, String status) {
		try {
			Intent connectionStatus = new Intent(
					MessageConnectionStatus.STATUS_CHANGE);
			connectionStatus.putExtra("code", statusCode);
			connectionStatus.putExtra("info", status);
			connectionStatus.putExtra("dateTime", System.currentTimeMillis());
			sendStickyBroadcast(connectionStatus); 
		} catch (Throwable t) {
			Log.e(TAG, "Problem sending status broadcast", t);
		}
	}

	/**
	 * The plaintext is a command short, the client type, a count of 0 or 1, and then, if the count
	 * is 1, the message fields and a length-prefixed payload. The digest is taken over this
	 * plaintext before encryption and is sent ahead of the ciphertext.
	 */
	private int sendRequest(GatewayConnectionImpl connection,
			MessageImpl message, Encryptor encryptor) throws IOException, MessagingException, ServiceDestroyedException, Exception {
		int resultCode = 200;

		ByteArrayOutputStream bufferStream = null;

		try {
			bufferStream = new ByteArrayOutputStream();
			DataOutputStream bufferWriter = new DataOutputStream(bufferStream);

			// Request command
			bufferWriter.writeShort(POLL_REQUEST);

			// Client type
			bufferWriter.writeUTF("jobsclient");		

			if (message != null) {
				bufferWriter.writeInt(1);

				bufferWriter.writeUTF(message.getMessageID());
				bufferWriter.writeUTF(message.getRecipient());
				bufferWriter.writeUTF(message.getDestination());
				bufferWriter.writeLong(message.getTimestamp());
				bufferWriter.writeLong(message.getTimeToLive());

				bufferWriter.writeUTF(message.getType());

				byte[] messageData = message.getPayload();
				bufferWriter.writeInt(messageData.length);
				bufferWriter.write(messageData);

			} else {
				bufferWriter.writeInt(0);
			}

			bufferWriter.flush();

			byte[] packet = bufferStream.toByteArray();
			byte[] encPack = encryptor.digest(packet);
			packet = encryptor.encrypt(packet);

			// reset discards the plaintext that has already been flushed, so the same writer can
			// build the outer frame into the same buffer.
			bufferStream.reset();

			bufferWriter.writeShort(PROTOCOL_VERSION);
			bufferWriter.writeUTF(mLicenseDetail.user);
			bufferWriter.write(encPack);
			bufferWriter.write(packet);

			bufferWriter.close();
			packet = bufferStream.toByteArray();

			try {
				resultCode = connection.send(packet);
			} catch (SocketTimeoutException se) {
				Log.w(TAG, "Connection timedout");
				resultCode = 504;
			} catch (IOException e) {
				if (e.getMessage().contains("authentication challenge")) {
					Log.w(TAG, "Invalid credentials");
					resultCode = 401;
				} else {
					throw e;
				}
			}

			// The message is deleted only after a 200. On any other code it stays in the outbound
			// queue and is sent again in a later cycle.
			if (resultCode == 200 && message != null) {
				// We've sent the message now, so we can delete it
				MessageStore.deleteMessage(getHelper(),
						message.getMessageID(), getApplicationContext());
			}

		} finally {
			if (bufferStream != null) {
				bufferStream.close();
			}
		}

		return resultCode;
	}

	/**
	 * The response is a 20-byte digest followed by ciphertext. The decrypted data must hash to
	 * that digest, and then it holds a count followed, when the count is positive, by one message.
	 * Returns true only when a message was stored, which tells processOutbound to poll again.
	 */
	private boolean getResponse(GatewayConnectionImpl connection,
			Encryptor encryptor) throws IOException, MessagingException,
			Exception {

		ByteArrayInputStream bufferStream = null;
		DataInputStream bufferReader = null;
		MessageImpl message = null;

		int lengthOfHashTag = 20;

		try {
			
			byte[] encData = connection.receive();
			
			// An empty body means the server had nothing to deliver, so the method returns false.
			if(encData.length > 0) {

				byte[] digest = new byte[lengthOfHashTag];
				System.arraycopy(encData, 0, digest, 0, lengthOfHashTag);
	
				byte encByte[] = new byte[encData.length - lengthOfHashTag];
				System.arraycopy(encData, lengthOfHashTag, encByte, 0, encByte.length);
	
				byte[] decData = encryptor.decrypt(encByte);
				byte[] digData = encryptor.digest(decData);
	
				if (!Arrays.equals(digData, digest)) {
					throw new Exception("Message altered in transit: digests do not match");
				}
	
				bufferStream = new ByteArrayInputStream(decData);
				bufferReader = new DataInputStream(bufferStream);
	
				int length = bufferReader.readInt();
				if (length > 0) {
					String messageID = bufferReader.readUTF();
	
					String sender = bufferReader.readUTF();
					String senderDomain = bufferReader.readUTF();
					long timestamp = bufferReader.readLong();
					String type = bufferReader.readUTF();
					
					if (type.equals("JOB_MESSAGE")) {
						Log.d(TAG, "Job message received");
					}
					
					byte[] payload = new byte[bufferReader.readInt()];
					bufferReader.read(payload);
	
					message = new MessageImpl();
					// The destination is not in the wire format; it is set locally on every
					// received message.
					message.setDestination(ToDestination.JOBS_CLIENT);
					message.setMessageID(messageID);
					message.setSender(sender);
					message.setSenderDomain(senderDomain);
					message.setTimestamp(timestamp);
					message.setType(type);
					message.setPayload(payload);
				}
			}

		} finally {
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
					Log.e(TAG, "Connection close failed", e);
				}
			}
		}

		// The message is stored before the acknowledgement is sent. If acknowledging throws, the
		// stored copy remains and the exception ends the outbound loop through processOutbound's
		// catch blocks.
		if (message != null) {
			MessageStore.addMessage(getHelper(), inboundQueue, message,
					getApplicationContext());
			acknowledgeMessage(message.getMessageID(), encryptor);
		}

		return message != null;
	}

	/**
	 * Uses a separate connection of its own and the same framing as sendRequest, with
	 * ACKNOWLEDGE_REQUEST and one message ID. A non-200 reply is only logged.
	 */
	private void acknowledgeMessage(String messageID, Encryptor encryptor) throws Exception {

		GatewayConnectionImpl connection = null;
		try {
			String url = String.format("%s://%s:%s/gateway/MessagingServlet", mProtocol, mHost, mPort);
			connection = new GatewayConnectionImpl();
			connection.open(url);
			
			
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
			DataOutputStream bufferWriter = new DataOutputStream(bufferStream);

			// Acknowledge command
			bufferWriter.writeShort(ACKNOWLEDGE_REQUEST);

			// Client type
			bufferWriter.writeUTF("jobsclient");

			// Acknowledged Message ID's
			bufferWriter.writeUTF(messageID);
			bufferWriter.flush();

			byte[] packet = bufferStream.toByteArray();
			byte[] encPack = encryptor.digest(packet);
			packet = encryptor.encrypt(packet);
			
			bufferStream.reset();
			
			bufferWriter.writeShort(PROTOCOL_VERSION);
			bufferWriter.writeUTF(mLicenseDetail.user);
			bufferWriter.write(encPack);
			bufferWriter.write(packet);
			
			bufferWriter.close();
			packet = bufferStream.toByteArray();

			if(packet != null) {
				int resultCode = connection.send(packet);
				if(resultCode != 200) {
					Log.w(TAG, "Aknowledge failed for messageID");
				}
			}
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					Log.e(TAG, "Connection close failed", e);
				}
			}
		}

	}

	/**
	 * Drains the inbound queue: each message goes to the processor and is then deleted by ID. A
	 * MessagingException stops the drain and leaves the remaining messages for the next cycle.
	 */
	private void processInbound() {
		try {
			MessageImpl message = null;

			do {

				message = MessageStore.getMessage(getHelper(),
						inboundQueue, getApplicationContext());
				if (message != null) {
					mMessageProcessor.onMessage(message);
					acknowledge(message.getMessageID(), getApplicationContext());
				}
			} while (message != null);

		} catch (MessagingException me) {
			Log.e(TAG, me.getMessage(), me);
		}
	}

	/**
	 * Example: the queue is empty, the app is not running, JOBSCLIENT is licensed and the status
	 * is not "810". This cycle queues the sign-off and re-arms the alarm. The next cycle sends it
	 * and, with the queue empty and the status now "810", stops the service.
	 */
	private void reschedule() {
		if (MessageStore.getMessageCount(getHelper()) > 0 || isAppRunning()) {
			setAlarm();
		} else {
			if (shouldSignOff()) {
				Log.i(TAG, "Sending final sign off message");
				sendFinalSignOff();
				setAlarm();
			} else {
				Log.i(TAG, "App is no longer running. Will not reschedule");
				stopSelf();
			}
		}
	}

	/**
	 * mPollTime is milliseconds added to elapsedRealtime, so "60000" fires about one minute after
	 * this call. The alarm is one-shot and is re-armed each cycle.
	 */
	private void setAlarm() {
		long interval = Long.parseLong(mPollTime);

		long waitTime = SystemClock.elapsedRealtime() + interval;
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				waitTime, mPendingIntent);	
	}
	
	/**
	 * Called at the start of each cycle so that a pending alarm is dropped while this cycle runs;
	 * reschedule arms the next one.
	 */
	private void cancelExisting() {
		mAlarmManager.cancel(mPendingIntent); 
	}

	class CheckTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... params) {
			
			try {
				cancelExisting();
				// Make sure we have a host & port defined - if we don't could be a config issue so ignore & reschedule
				if(mHost == null || mPort == null) {
					return null;
				}
				
				// Only process inbound queue if outbound queue processed OK.
				if(processOutbound()){
					processInbound();	
				}
				
			} finally {
				// In the finally block, so the next alarm or stopSelf is decided even after an
				// early return for missing host or port, or after an exception.
				reschedule();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Void result) {
			
		}

		@Override
		protected void onCancelled(Void result) {
			// A cancelled task still decides the next alarm, so polling does not silently end.
			reschedule();
			onCancelled();
		}

		/**
		 * Runs on the thread that constructs the task, before execute. A missing host, port or
		 * poll time returns early and leaves the later settings unread.
		 */
		CheckTask() {
			mLicenseDetail = LicenseDetail.getLicense(getHelper());
			outboundQueue = mLicenseDetail.user + "_jobsclient_out";
			inboundQueue = mLicenseDetail.user + "_jobsclient_in";

			mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent checkIntent = new Intent(MessageConnectionImpl.this, AlarmReceiver.class);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this receiver, so
			// cancelExisting and setAlarm act on the one created here.
			mPendingIntent = PendingIntent.getBroadcast(MessageConnectionImpl.this,
					0, checkIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
			mConnectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			mMessageProcessor = new MessageProcessor(MessageConnectionImpl.this);
			
			// Protocol
			Configuration config = Configuration.findForProperty(getHelper(), "workforce.use.tls");
			if (config != null) {
				// Only a case-insensitive "true" selects https; any other value, or no property,
				// gives http.
				mProtocol = config.value.equalsIgnoreCase("true") ? "https" : "http";
			} else {
				mProtocol = "http";
			}
			
			// Host		
			config = Configuration.findForProperty(getHelper(), "gateway");
			if (config == null) {
				Log.e(TAG, "Host not set cannot continue");
				mHost = null;
				return;
			} 
			mHost = config.value;
			
			// Port
			config = Configuration.findForProperty(getHelper(), "port");
			if (config == null) {
				Log.e(TAG, "Port not set cannot continue");
				mPort = null;
				return;
			} 
			mPort = config.value;
			
			// Poll time
			config = Configuration.findForProperty(getHelper(), "poll_time");
			if (config == null) {
				Log.e(TAG, "Poll time not set cannot continue");
				mPollTime = null;
				return;
			} 
			mPollTime = config.value;
			
			// Inline process
			config = Configuration.findForProperty(getHelper(), "job_process_inline");
			if (config == null) {
				mJobInline = "false";
			} else {
				mJobInline = config.value;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	/**
	 * True if any running task's base activity belongs to this package; this keeps polling alive
	 * while the app is in use.
	 */
	public boolean isAppRunning() {

		ActivityManager acm = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> procInfos = acm.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo procInfo : procInfos) {
			if (getPackageName().equalsIgnoreCase(procInfo.baseActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only when JOBSCLIENT is licensed and the stored sign-on status is not "810". Because
	 * sendFinalSignOff sets it to "810", a sign-off is queued at most once until that status
	 * changes.
	 */
	private boolean shouldSignOff() {
		boolean app = LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.JOBSCLIENT); 
		if (app) {
			Configuration sc = Configuration.checkSignOnStatus(getHelper());
			if (sc.value.equals("810")) {
				app = false;
			}
		}
		return app;
	}
	
	/**
	 * The payload is three UTF fields, a timestamp and a mileage string. Any exception is logged,
	 * and the status is then left unchanged.
	 */
	private void sendFinalSignOff() {
		try {

			int mileage = getMileage(getHelper());
			// The ID is user, client type, current milliseconds and a fixed 1, joined by hyphens.
			String messageID = String.format("%s-%s-%d-%d", mLicenseDetail.user, "jobsclient", System.currentTimeMillis(), 1);

			MessageImpl message = new MessageImpl();
			message.setMessageID(messageID);
			message.setSender(mLicenseDetail.user);
			message.setSenderDomain("jobsclient");
			message.setRecipient(ToUser.SERVER);
			message.setDestination(ToDestination.JOBS_SERVICE);
			message.setType("ENG_STATUS");
			message.writeUTF("1");
			message.writeUTF("1");
			message.writeUTF("810");
			message.writeLong(System.currentTimeMillis());

			// The mileage is zero-padded to seven digits, so 1234 becomes "0001234".
			message.writeUTF(String.format("%07d", mileage));

			MessageStore.addMessage(getHelper(), outboundQueue, message, null);
			Configuration sc = Configuration.checkSignOnStatus(getHelper());
			sc.value = "810";
			sc.update(getHelper());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * The last recorded end mileage is preferred, then the configured start mileage; with neither
	 * present the result is 0.
	 */
	private Integer getMileage(DatabaseHelper helper) {
		JobStatusProgress lastProgress = JobStatusProgress.findLastMileage(helper);

		int result = 0;
		if (lastProgress != null && lastProgress.endMileage != null) {
			result = lastProgress.endMileage;
		} else {
			Configuration startConfig = Configuration.findForProperty(helper, "causeway.mileage");
			if (startConfig != null) {
				result = Integer.parseInt(startConfig.value);
			}
		}

		return result;
	}
}
