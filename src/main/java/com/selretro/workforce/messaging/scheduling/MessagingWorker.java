/*
 * Exchanges messages with the gateway over HTTP or HTTPS and drives the local message queues for
 * one licensed user. The constructor reads the license and gateway settings. processOutbound then
 * repeatedly sends one queued outbound message, or an empty poll, and stores and acknowledges any
 * reply, until a pass neither sends nor receives. processInbound hands stored inbound messages to
 * MessageProcessor, and shouldReschedule decides whether the periodic job keeps running, queueing
 * a final sign-off once the app has stopped. Every request and response carries a digest and is
 * encrypted with a key derived from the license password.
 */
package com.selretro.workforce.messaging.scheduling;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.messaging.Encryptor;
import com.selretro.workforce.messaging.GatewayConnectionImpl;
import com.selretro.workforce.messaging.MessageConnectionStatus;
import com.selretro.workforce.messaging.MessageImpl;
import com.selretro.workforce.messaging.MessageProcessor;
import com.selretro.workforce.messaging.MessageStore;
import com.selretro.workforce.messaging.MessagingException;
import com.selretro.workforce.messaging.ServiceDestroyedException;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.selretro.workforce.messaging.handler.ServiceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

public class MessagingWorker {
  private final String TAG = getClass().getSimpleName();
  public static final int STATUS_MESSAGE = 3;
  public static final int NEW_MESSAGE = 4;
  /**
   * Sent unencrypted at the start of each request frame, ahead of the user name.
   */
  private static final short PROTOCOL_VERSION = 1;
  /**
   * Request types, written as the first short of the encrypted request body.
   */
  private static final short POLL_REQUEST = 0;
  private static final short ACKNOWLEDGE_REQUEST = 1;
  private String mProtocol;
  private String mHost;
  private String mPort;
  private String outboundQueue;
  private String inboundQueue;
  private LicenseDetail mLicenseDetail;
  private ServiceHelper mServiceHelper;
  private MessageProcessor mMessageProcessor;

  public MessagingWorker(ServiceHelper serviceHelper) {
    mServiceHelper = serviceHelper;
    //Get the license
    mLicenseDetail = LicenseDetail.getLicense(getHelper());
    // set up queue names
    outboundQueue = mLicenseDetail.user + "_jobsclient_out";
    // Queue names derive from the licensed user, e.g. user eng1 gives eng1_jobsclient_out and
    // eng1_jobsclient_in.
    inboundQueue = mLicenseDetail.user + "_jobsclient_in";
    mMessageProcessor = new MessageProcessor(this.mServiceHelper);
    //Obtain address etc from repository
    Configuration config = Configuration.findForProperty(getHelper(), "workforce.use.tls");
    if (config != null) {
      // Only a value of true, in any letter case, selects https; any other value or a missing
      // property gives http.
      mProtocol = (config.value.equalsIgnoreCase("true")) ? "https" : "http";
    } else {
      mProtocol = "http";
    }
    config = Configuration.findForProperty(getHelper(), "gateway");
    // A missing gateway or port returns early with the field left null; processOutbound still
    // runs, and String.format renders null into the URL as the text null.
    if (config == null) {
      Log.e(TAG, "Host not set cannot continue");
      mHost = null;
      return;
    } else {
      mHost = config.value;
    }
    config = Configuration.findForProperty(getHelper(), "port");
    if (config == null) {
      Log.e(TAG, "Port not set cannot continue");
      mPort = null;
      return;
    } else {
      mPort = config.value;
    }
    // Read crash count
    SharedPreferences pref = getApplicationContext().getSharedPreferences("mwf-crash-count", Context.MODE_PRIVATE);
    pref.getInt("test", 0);
  }

  public DatabaseHelper getHelper() {
    return mServiceHelper.getHelper();
  }

  public Context getApplicationContext() {
    return mServiceHelper.getApplicationContext();
  }


  boolean processOutbound() {
    GatewayConnectionImpl conn = null;
    try {
      conn = new GatewayConnectionImpl();
      // The key is the first 8 bytes of the password followed by a fixed eight-character suffix,
      // so 8 bytes are available even for a short password.
      byte[] xorkey = new byte[8];
      String temp = mLicenseDetail.passwd + "';g.p[gf";
      System.arraycopy(temp.getBytes(), 0, xorkey, 0, 8);
      Encryptor xor = new Encryptor(xorkey);

      // Each pass sends at most one outbound message, or an empty poll when none is queued, then
      // reads one reply. The loop ends on any non-200 response or on a pass that neither sent nor
      // received. With two queued messages and one waiting reply, for example, it runs three
      // passes: m1 sent with a reply, m2 sent, then an empty poll with no reply.
      for (; ; ) {
        String url = String.format("%s://%s:%s/gateway/MessagingServlet", mProtocol, mHost, mPort);
        Log.i(TAG, "Open gateway connection " + url);
        conn.open(url);
        MessageImpl msg = MessageStore.getMessage(getHelper(), outboundQueue, getApplicationContext());
        if (msg == null) {
          Log.i(TAG, "Nothing to send");
        } else {
          Log.i(TAG, "Sending message");
        }
        sendStatus(MessageConnectionStatus.CONNECTING, "CONNECTING");
        int response = sendRequest(conn, msg, xor);
        // 401 gets its own status so a credentials failure can be told apart; every other code,
        // including the 504 used for timeouts, reports NO CONNECTION with that code.
        if (response != 200) {
          if (response == 401) {
            sendStatus(MessageConnectionStatus.AUTHORIZATION_FAILED, "INVALID CREDENTIALS");
            break;
          } else {
            Log.w(TAG, "No connection");
            sendStatus(MessageConnectionStatus.NOCONNECTION, "NO CONNECTION " + response);
            break;
          }
        }
        sendStatus(MessageConnectionStatus.CONNECTED, "CONNECTED");
        boolean gotMessage = getResponse(conn, xor);
        if (msg == null) {
          // If nothing has been sent exit loop
          if (!gotMessage) {
            break;
          }
        }
      }
    } catch (ConnectException e) {
      // Both catches return true, like the normal exit, so the caller goes on to the inbound pass;
      // messages not sent with a 200 stay in the outbound queue.
      Log.w(TAG, e.getMessage());
      sendStatus(MessageConnectionStatus.ERROR, "No connection - " + e.getMessage());
      return true;
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      sendStatus(MessageConnectionStatus.ERROR, "Error in message connection - " + e.getMessage());
      return true;
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (IOException e) {
          Log.e(TAG, "Connection close failed", e);
        }
      }
    }
    return true;
  }

  /**
   * Broadcasts a sticky status change intent.
   *
   * @param code
   *          status code
   * @param status
   *          status description
   */
  private void sendStatus(int code, String status) {
    try {
      Intent intent = new Intent("Status Changed");
      intent.putExtra("code", code);
      intent.putExtra("info", status);
      intent.putExtra("dateTime", System.currentTimeMillis());
      getApplicationContext().sendStickyBroadcast(intent);
    } catch (Throwable e) {
      Log.e(TAG, "Problem sending status broadcast", e);
    }
  }

  /**
   * <p>
   * Performs a service request to the server. This method can be used to:
   * </p>
   * <ul>
   * <li>Poll for any available messages</li>
   * <li>Send a message to the server</li>
   * </ul>
   * <p>
   * The request is encoded and sent over the url connection.
   * </p>
   *
   */

  private int sendRequest(GatewayConnectionImpl conn, MessageImpl msg, Encryptor xor) throws IOException, MessagingException,
          ServiceDestroyedException, Exception {
    // Defaults to 200 and is replaced by the send result or by a code mapped from a send failure.
    int responseCode = 200;
    ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bufOut);
    // Inner body: request type, client id, a message count of 1 or 0, and for 1 the message fields
    // followed by a length-prefixed payload.
    out.writeShort(POLL_REQUEST);
    out.writeUTF("jobsclient");
    if (msg != null) {
      out.writeInt(1);
      out.writeUTF(msg.getMessageID());
      out.writeUTF(msg.getRecipient());
      out.writeUTF(msg.getDestination());
      out.writeLong(msg.getTimestamp());
      out.writeLong(msg.getTimeToLive());
      out.writeUTF(msg.getType());
      byte[] data = msg.getPayload();
      out.writeInt(data.length);
      out.write(data);
    } else {
      out.writeInt(0);
    }
    out.flush();
    byte[] temp = bufOut.toByteArray();
    // The digest covers the plaintext body and travels beside the ciphertext, so the receiver can
    // check the body after decrypting.
    byte[] digest = xor.digest(temp);
    byte[] encData = xor.encrypt(temp);
    // The buffer is reset and reused through the same stream to build the outer frame: protocol
    // version, user name in the clear, digest, then the encrypted body.
    bufOut.reset();
    out.writeShort(PROTOCOL_VERSION);
    out.writeUTF(mLicenseDetail.user);
    out.write(digest);
    out.write(encData);
    out.close();
    byte[] bytes = bufOut.toByteArray();
    try {
      responseCode = conn.send(bytes);
    } catch (SocketTimeoutException e) {
      Log.w(TAG, "Connection timedout");
      responseCode = 504;
    } catch (IOException e) {
      String msgText = e.getMessage();
      if (msgText.contains("authentication challenge")) {
        Log.w(TAG, "Invalid credentials");
        responseCode = 401;
      } else {
        throw e;
      }
    } catch (Throwable e) {
      throw e;
    }
    // Delete sent message
    if (responseCode == 200 && msg != null) {
      MessageStore.deleteMessage(getHelper(), msg.getMessageID(),getApplicationContext());
    }
    return responseCode;
  }

  private boolean getResponse(GatewayConnectionImpl con, Encryptor xor) throws IOException, MessagingException, Exception {

    byte[] data = con.receive();
    int msgCount = 0;
    MessageImpl msg = null;
    // The response layout is a 20-byte digest followed by the encrypted body; an empty response
    // means no message and returns false.
    if (data.length > 0) {
      byte[] digest = new byte[20];
      System.arraycopy(data, 0, digest, 0, 20);
      int wpos = data.length - 20;
      byte[] rec = new byte[wpos];
      System.arraycopy(data, 20, rec, 0, wpos);
      data = xor.decrypt(rec);
      // The digest is recomputed over the decrypted bytes; a mismatch throws, which
      // processOutbound catches and reports as an ERROR status.
      if (!Arrays.equals(xor.digest(data), digest)) {
        throw new Exception("Message altered in transit: digests do not match");
      }
      // have the message now parse to message objects
      try (DataInputStream inData = new DataInputStream(new ByteArrayInputStream(data))) {
        msgCount = inData.readInt();
        // Only the first message is read even if the count is higher; the processOutbound loop
        // polls again for as long as replies keep arriving.
        if (msgCount > 0) {
          String msgID = inData.readUTF();
          String sender = inData.readUTF();
          String senderDomain = inData.readUTF();
          long timestamp = inData.readLong();
          String messageType = inData.readUTF();
          if (messageType.equals("JOB_MESSAGE")) {
            Log.d(TAG, "Job message received");
          }
          byte[] payload = new byte[inData.readInt()];
          inData.read(payload);
          msg = new MessageImpl();
          msg.setRecipient(mLicenseDetail.user);
          msg.setDestination(ToDestination.JOBS_CLIENT);
          msg.setMessageID(msgID);
          msg.setSender(sender);
          msg.setSenderDomain(senderDomain);
          msg.setTimestamp(timestamp);
          msg.setType(messageType);
          msg.setPayload(payload);
        }
      }
    }
    // Add to incoming queue
    if (msg != null) {
      MessageStore.addMessage(getHelper(), inboundQueue, msg,getApplicationContext());
      acknowledgeMessage(msg.getMessageID(), xor);
    }
    return msg != null;
  }

  private void acknowledgeMessage(String msgId, Encryptor xor) throws Exception {
    // Acknowledgements open their own connection and use the same framing as sendRequest, around a
    // body of request type, client id and message id.
    GatewayConnectionImpl conn = null;
    try {
      String url = String.format("%s://%s:%s/gateway/MessagingServlet", mProtocol, mHost, mPort);
      conn = new GatewayConnectionImpl();
      conn.open(url);
      ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bufOut);
      out.writeShort(ACKNOWLEDGE_REQUEST);
      // Write sender id of ack device
      out.writeUTF("jobsclient");
      out.writeUTF(msgId);
      out.flush();

      byte[] temp = bufOut.toByteArray();
      byte[] digest = xor.digest(temp);
      byte[] encData = xor.encrypt(temp);
      bufOut.reset();
      out.writeShort(PROTOCOL_VERSION);
      out.writeUTF(mLicenseDetail.user);
      out.write(digest);
      out.write(encData);
      out.close();
      byte[] bytes = bufOut.toByteArray();
      if (bytes != null) {
        int code = conn.send(bytes);
        if (code != 200) {
          Log.w(TAG, "Aknowledge failed for messageID");
        }
      }
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (IOException e) {
          Log.e(TAG, "Connection close failed", e);
        }
      }
    }
  }

  void processInbound() {
    try {
      // Drains the inbound queue one message at a time, deleting each only after onMessage
      // returns; a MessagingException ends the drain and leaves that message queued for a later
      // run.
      for (; ; ) {
        MessageImpl msg = MessageStore.getMessage(getHelper(), inboundQueue,getApplicationContext());
        if (msg != null) {
          mMessageProcessor.onMessage(msg);
          MessageStore.deleteMessage(getHelper(), msg.getMessageID(),getApplicationContext());
        }
        else {
          break;
        }
      }
    } catch (MessagingException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  public boolean shouldReschedule() {
    // Returns false only when no messages are stored, the app is not running and no sign-off is
    // due. When a sign-off is due it is queued and true is returned so a later run sends it; that
    // run sees status 810 and can then return false.
    int messageCount = MessageStore.getMessageCount(getHelper());
    if (messageCount <= 0 && !isAppRunning()) {
      if (shouldSignOff()) {
        Log.i(TAG, "Sending final sign off message");
        sendFinalSignOff();
        return true;
      } else {
        Log.i(TAG, "App is no longer running. Will not reschedule");
        return false;
      }
    }
    return true;
  }

  private boolean isAppRunning() {
    // The app counts as running when any current task's base activity belongs to this package,
    // compared ignoring case.
    ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
    for (ActivityManager.RunningTaskInfo runningAppInfo : taskInfo) {
      if (getApplicationContext().getPackageName().equalsIgnoreCase(runningAppInfo.baseActivity.getPackageName())) {
        return true;
      }
    }
    return false;
  }

  private boolean shouldSignOff() {
    // Sign-off is due only when the jobs client is licensed and the stored sign-on status is not
    // already 810.
    boolean jobsClientLicensed = LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.JOBSCLIENT);
    if (jobsClientLicensed) {
      Configuration config = Configuration.checkSignOnStatus(getHelper());
      if (config.value.equals("810")) {
        jobsClientLicensed = false;
      }
    }
    return jobsClientLicensed;
  }

  private void sendFinalSignOff() {
    // Any exception is logged and skips the remaining steps; an unparsable stored mileage, for
    // instance, means nothing is queued and the status stays unchanged.
    try {
      Integer mileage = getMileage();
      // The message id joins the user, the client id, the current milliseconds and 1 with dashes.
      String logon = String.format("%s-%s-%d-%d", mLicenseDetail.user, "jobsclient", System.currentTimeMillis(), 1);
      MessageImpl logonMsg = new MessageImpl();
      logonMsg.setMessageID(logon);
      logonMsg.setSender(mLicenseDetail.user);
      logonMsg.setSenderDomain("jobsclient");
      logonMsg.setRecipient(ToUser.SERVER);
      logonMsg.setDestination(ToDestination.JOBS_SERVICE);
      logonMsg.setType("ENG_STATUS");
      logonMsg.writeUTF("1");
      logonMsg.writeUTF("1");
      logonMsg.writeUTF("810");
      logonMsg.writeLong(System.currentTimeMillis());
      // Mileage is zero-padded to seven digits, e.g. 1234 becomes 0001234.
      logonMsg.writeUTF(String.format("%07d", mileage));

      // Add to queue
      MessageStore.addMessage(getHelper(), outboundQueue, logonMsg, null);
      // Recording status 810 makes shouldSignOff false from then on, so the sign-off is queued
      // only once.
      Configuration config = Configuration.checkSignOnStatus(getHelper());
      config.value = "810";
      config.update(getHelper());
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  private Integer getMileage() {
    int mileage = 0;
    // Prefers the end mileage of the last job progress record, then the causeway.mileage setting,
    // else 0; a non-numeric setting throws NumberFormatException.
    JobStatusProgress status = JobStatusProgress.findLastMileage(getHelper());
    if (status != null && status.endMileage != null) {
      mileage = status.endMileage;
    } else {
      Configuration config = Configuration.findForProperty(getHelper(), "causeway.mileage");
      if (config != null) {
        mileage = Integer.parseInt(config.value);
      }
    }
    return mileage;
  }

}
