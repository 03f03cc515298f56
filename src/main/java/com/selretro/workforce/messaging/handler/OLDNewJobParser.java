/*
 * Reads a new-job message field by field into fresh ClientDetails, SiteDetails and JobDetails
 * objects, plus the optional SOR transport and plant-item list, all left in public fields for the
 * handler to save. parseMessage reads in a fixed order: a version string, a company number, the
 * job number, 44 strings placed by position, and, for vixen messages, a length-prefixed plant XML
 * block and a priority description. Helpers split comma-separated addresses, parse dates and
 * unmarshal XML. A parser holds one message's results, so each message needs a new instance.
 */
package com.selretro.workforce.messaging.handler;

import android.util.Log;

import com.selretro.workforce.entities.job.ClientDetails;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.plant.PlantItemList;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class parses a message with message protocol of NEWJOB_MSG.
 */
public class OLDNewJobParser {
    private final String TAG = getClass().getName();

    /**
     * Two digits each for day, month, year, hour and minute, ten characters in all;
     * SimpleDateFormat is not thread-safe, so one parser must stay on one thread.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmm");

    public ClientDetails clientDetails;
    public SiteDetails siteDetails;
    public JobDetails jobDetails;

    /**
     * Both stay null when the message has no SOR XML or no plant block, and the handler tests for
     * that.
     */
    public OLDJobSorTransport mSORTransport;
    public PlantItemList mPlantItemList;

    /**
     * The three records start empty so parsing can assign their fields directly.
     */
    public OLDNewJobParser() {
        clientDetails = new ClientDetails();
        siteDetails = new SiteDetails();
        jobDetails = new JobDetails();
    }

    /**
     * Reads in the exact order the sender writes, so this sequence cannot change on one side only;
     * fields not reached keep their defaults when reading stops early.
     */
    public void parseMessage(Message m, boolean isVixen) throws IOException, MessagingException, Exception {
        int parmCt = 0;
        int messageVersion = 1;
        try {
            // A non-numeric version is logged and messageVersion stays 1; the string has still
            // been consumed, so the company number is read next either way.
            try {
                String version = m.readUTF();
                messageVersion = Integer.parseInt(version);
            } catch (Exception ex) {
                Log.w(TAG, "Protocol not in correct format defaulting to " + messageVersion);
            }

            // The company number is copied to client, site and job so all three are saved under
            // the same company.
            jobDetails.companyNo = m.readInt();
            siteDetails.companyNo = jobDetails.companyNo;
            clientDetails.companyNo = jobDetails.companyNo;

            jobDetails.jobNo = m.readUTF(); /** jobNo */

            // Position alone decides where each string goes; every case reads exactly one string,
            // so the loop consumes 44 values in all.
            for (int i = 1; i <= 44; i++) {
                parmCt = i;
                String param = m.readUTF();
                switch (i) {
                    case 1:
                        jobDetails.engCode = param; /** engCode */
                        break;
                    case 2:
                    // While description is still null, field 2 sets it and field 3 appends a space
                    // and its own text, so "Leak" and "in roof" give "Leak in roof"; an empty
                    // field 2 leaves a leading space.
                    case 3:
                        if (jobDetails.description == null) {
                            jobDetails.description = param; /** description */
                        } else {
                            jobDetails.description += " ";
                            jobDetails.description += param;
                        }
                        break;
                    case 4:
                        siteDetails.accountNo = param; /** jobClientAcc  */
                        break;
                    case 5:
                        jobDetails.jobDate = parseDate(param); /** jobDate */
                        break;
                    case 6:
                        jobDetails.priority = param; /** priority */
                        break;
                    case 7:
                        parseAndSetJobAddress(param); /** address */
                        break;
                    case 8:
                        jobDetails.postcode = param; /** postcode */
                        break;
                    case 9:
                        jobDetails.contact = param; /** contact */
                        break;
                    case 10:
                        jobDetails.phone = param; /** phone */
                        break;
                    case 11:
                        jobDetails.orderNo = param; /** orderNo */
                        break;
                    case 12:
                        jobDetails.location = param; /** location */
                        break;
                    case 13:
                        jobDetails.loggedDate = parseDate(param); /** loggedDate */
                        break;
                    case 14:
                        jobDetails.workSchedule1 = param; /** workSchedule1 */
                        break;
                    case 15:
                        jobDetails.workSchedule2 = param; /** workSchedule2 */
                        break;
                    case 16:
                        jobDetails.workSchedule3 = param; /** workSchedule3 */
                        break;
                    case 17:
                        jobDetails.workSchedule4 = param; /** workSchedule4 */
                        break;
                    case 18:
                        jobDetails.earliestVisit = parseDate(param); /** earliestVisit */
                        break;
                    case 19:
                        jobDetails.latesetVisit = parseDate(param); /** latestVisit */
                        break;
                    case 20:
                        jobDetails.jobText1 = param; /** I_jobText1 */
                        break;
                    case 21:
                        jobDetails.jobText2 = param; /** I_jobText2 */
                        break;
                    case 22:
                        jobDetails.jobText3 = param; /** I_jobText3 */
                        break;
                    case 23:
                        jobDetails.jobText4 = param; /** I_jobText4 */
                        break;
                    case 24:
                        jobDetails.jobText5 = param; /** I_jobText5 */
                        break;
                    case 25:
                        jobDetails.jobText6 = param; /** I_jobText6 */
                        break;
                    case 26:
                        jobDetails.jobText7 = param; /** I_jobText7 */
                        break;
                    case 27:
                        jobDetails.jobText8 = param; /** I_jobText8 */
                        break;
                    // Site texts 1 to 4 and the location name go both to the site and to the job's
                    // custom fields; the handler later sets the custom fields again from the
                    // stored site.
                    case 28: /** siteText1 */
                        siteDetails.comment1 = param;
                        jobDetails.customField1 = param;
                        break;
                    case 29: /** siteText2 */
                        siteDetails.comment2 = param;
                        jobDetails.customField2 = param;
                        break;
                    case 30: /** siteText3 */
                        siteDetails.comment3 = param;
                        jobDetails.customField3 = param;
                        break;
                    case 31: /** siteText4 */
                        siteDetails.comment4 = param;
                        jobDetails.customField4 = param;
                        break;
                    case 32: /** costRef */
                        jobDetails.costingRef = param;
                        break;
                    case 33: /** location name*/
                        siteDetails.name = param;
                        jobDetails.customField5 = param;
                        break;
                    case 34: /** client account */
                        clientDetails.accountNo = param;
                        break;
                    case 35: /** client name */
                        clientDetails.name = param;
                        break;
                    case 36: /** client address */
                        parseAndSetClientAddress(param);
                        break;
                    case 37: /** client postcode */
                        clientDetails.postcode = param;
                        break;
                    case 38: /** client contact */
                        clientDetails.contact = param;
                        break;
                    case 39: /** client phone */
                        clientDetails.phone = param;
                        break;
                    case 40: /** client comments */
                        clientDetails.comments = param;
                        break;
                    // A non-blank resend reason makes the handler notify this job as an update.
                    case 41: /** resendReason */
                        jobDetails.resendReason = param;
                        break;
                    case 42: /** Email */
                        clientDetails.email = param;
                        break;
                    case 43: /** Not used */
                        break;
                    // A blank value leaves mSORTransport null.
                    case 44: /** Job sors */
                        parseJobSors(param);
                        break;
                    default:
                        Log.e(TAG, "Error: Incorrect message format The NEWJOB_MSG "
                                + m.getMessageID() + " has too many parameters.");
                        throw new MessagingException(
                                "Error: Incorrect message format The NEWJOB_MSG "
                                        + m.getMessageID() + " has too many parameters.");
                }
            }
            // These two trailing parts are read only for vixen messages; each logs and skips its
            // own failures, so parsing still completes.
            if (isVixen) {
                parseWorkItems(m);
                includePriorityDescription(m);
            }
        } catch (IOException e) {
            Log.e(TAG, "ERROR reading message: if index = 42 or less then possibly old fotrmat message received: index =  " + parmCt);
        }
    }

    /**
     * Unmarshal failures other than IOException propagate out of parseMessage to the handler,
     * which logs them and stores nothing.
     */
    private void parseJobSors(String sorXML) throws Exception {
        if (!sorXML.trim().equals("")) {
            mSORTransport = XMLMarshaller.loadFromXML(sorXML, OLDJobSorTransport.class);
        }
    }

    /**
     * Reads an int byte count and then that many bytes of plant-item XML; zero means none, a
     * negative count is logged and skipped, and any failure is logged with mPlantItemList left
     * null.
     */
    private void parseWorkItems(Message m) {
        try {
            int len = m.readInt();
            if (len == 0) {
                Log.i(TAG, "No Plant Items Found");
            } else if (len < 0) {
                Log.e(TAG, "Invalid plant item length: " + len);
            } else {
                byte[] ba = readLengthPrefixedBytes(m, len);
                mPlantItemList = XMLMarshaller.loadFromXML(ba, PlantItemList.class);
            }
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Collects len bytes in pieces of at most 8192, so memory grows with the bytes actually read
     * instead of being reserved from the count up front. For len 20000 the reads are 8192, 8192
     * and then a fresh 3616-byte array. Full pieces reuse one buffer, which works because out
     * copies each before the next read. The caller ensures len is positive.
     */
    private static byte[] readLengthPrefixedBytes(Message m, int len) throws Exception {
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunkSize);
            byte[] part = n == chunkSize ? chunk : new byte[n];
            m.readBytes(part);
            out.write(part, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Date is ddMMyyHHmm; returns Date(1) when it cannot be parsed.
     */
    private Date parseDate(String date) {
        // A ParseException keeps this default, so callers never get null back for a bad date.
        Date dt = new Date(1L);
        try {
            dt = sdf.parse(date);
        } catch (ParseException e) {
        }
        return dt;
    }

    private void parseAndSetClientAddress(String addressStr) {
        String[] address = parseAndSetAddress(addressStr);
        clientDetails.address1 = address[0];
        clientDetails.address2 = address[1];
        clientDetails.address3 = address[2];
        clientDetails.address4 = address[3];
    }

    private void parseAndSetJobAddress(String addressStr) {
        String[] address = parseAndSetAddress(addressStr);
        jobDetails.address1 = address[0];
        jobDetails.address2 = address[1];
        jobDetails.address3 = address[2];
        jobDetails.address4 = address[3];
    }

    /**
     * Splits on the first three commas into four trimmed parts; everything after the third comma,
     * commas included, becomes the fourth. For "a, b ,c,d,e" the result is a, b, c and "d,e".
     * Empty segments stay "", so ",b" gives "", b, "", "", and null or empty input gives four
     * empty strings.
     */
    private String[] parseAndSetAddress(String addressStr) {
        String[] address = new String[] {"", "", "", ""};
        if (addressStr == null || addressStr.length() == 0) return address;
        int ix1, ix2, ix3, ix4;

        // With no comma, the whole trimmed string becomes the first part.
        if ((ix1 = addressStr.indexOf(",")) < 0) {
            address[0] = addressStr.trim();
            return address;
        }
        else {
            if (ix1 > 0) {
                address[0] = addressStr.substring(0, ix1).trim();
            }
        }

        if ((ix2 = addressStr.indexOf(",", ix1 + 1)) < 0) {
            // Only text after the comma is taken, so "a," leaves the second part empty.
            if ((ix1+1) < addressStr.length()) address[1] = addressStr.substring(ix1+1).trim();
            return address;
        }
        else {
            if (ix2 > ix1+1) {
                address[1] = addressStr.substring(ix1+1, ix2).trim();
            }
        }
        if ((ix3 = addressStr.indexOf(",", ix2 + 1)) < 0) {
            if ((ix2+1) < addressStr.length()) address[2] = addressStr.substring(ix2+1).trim();
            return address;
        }
        else {
            if (ix3 > ix2+1) {
                address[2] = addressStr.substring(ix2+1, ix3).trim();
            }
        }
        ix4 = ix3+1;
        // The fourth part is everything after the third comma, trimmed only at its ends.
        if (ix4 < addressStr.length()) {
            address[3] = addressStr.substring(ix4).trim();
        }
        return address;
    }

    /**
     * Reads one more string that replaces the priority from field 6; if the read fails, field 6's
     * value stays.
     */
    private void includePriorityDescription(Message m) {
        try {
            String priorityDescr = m.readUTF();
            jobDetails.priority = priorityDescr;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
