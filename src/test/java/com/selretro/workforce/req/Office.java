/*
 * Wraps the BackOffice stub for the order and project tests. The constructor starts the stub on
 * port 0 with the data in stubs/server/data and stores a user for the port it reports, so the
 * app's gateway reaches it. queue encodes each message body with DataOutputStream and queues it
 * for eng1; the helpers here queue their messages, then run one exchange. lastXml and count read
 * what the stub has received from the app, and close stops the stub.
 */
package com.selretro.workforce.req;

import com.selretro.workforce.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backoffice.BackOffice;

/** The stub back office for the order and project tests: queue its messages, run one gateway trip. */
public class Office {
    public final BackOffice stub;

    public Office() throws Exception {
        stub = BackOffice.start(0, Paths.get("stubs/server/data"));
        // The user is stored with the port the stub reports, not the 0 passed in.
        TestSupport.storeUser(stub.port());
    }

    /** The codes an order needs: products, a supplier, req status and req user codes, the amend property. */
    public void sendCodes() throws Exception {
        // The products are sent as a zip holding one codes.xml, after the header strings and ints;
        // the zip is written with its length first.
        queue("UpdateProductDB", "P", 1, 2, "01012024", "products.xml", 1, zip("<products install='N'>"
                + product("CP15", "Copper pipe 15mm") + product("EL22", "Elbow 22mm") + product("VA10", "Valve")
                + "</products>"));
        queue("UPDATE_SUPPLIERS", 3, xml("<suppliers><branch companyNo='1' accountId='PL01' supplierId='7'"
                + " branchId='2' location='Leeds' suppName='Plumbline'/></suppliers>"));
        queue("UPDATE_REQ_STATUS_CODES", xml("<ReqStatusCodeVersion><id>2</id><lastAmended>01012024 00:00:00.000"
                + "</lastAmended><reqStatusCodeList><reqStatusCode>60</reqStatusCode><description>With supplier"
                + "</description><inUse>Y</inUse></reqStatusCodeList></ReqStatusCodeVersion>"));
        queue("UPDATE_REQ_USER_CODES", xml("<ReqUserCodeVersion><ReqUserCode><engId>ENG2</engId>"
                + "<firstName>Ann</firstName><secondName>Baker</secondName></ReqUserCode></ReqUserCodeVersion>"));
        // Passed as a String, this body goes through writeUTF rather than as length-prefixed bytes
        // like the other messages.
        queue("UPDATE_REMOTEJOB_PROPERTIES", "<RemoteJobPropertiesVersion><id>1</id><lastAmended>01012024 00:00:00.000"
                + "</lastAmended><remoteJobPropertiesList><rKey>override.delivery.address</rKey><rValue>true</rValue>"
                + "</remoteJobPropertiesList></RemoteJobPropertiesVersion>");
        // One exchange after all five are queued delivers them in a single trip.
        TestSupport.exchange();
    }

    private static String product(String cat, String desc) {
        return "<item catno='" + cat + "' desc='" + desc + "' unitm='1' group='PL' type='S' meas='EACH'"
                + " price='2.50' code='C' matfin='-' dim='-' update_type='0'/>";
    }

    /** The back office's answer to a job upload: job 123456/001 of company 1, uploaded (R). */
    public void sendUploadedJob() throws Exception {
        StringBuilder job = new StringBuilder("<jobForReq><created>true</created><jobNo>123456001R</jobNo>"
                + "<companyNo>1</companyNo><siteAccount>S1</siteAccount><description>Boiler swap</description>"
                + "<address1>1 Mill Lane</address1><address2>Leeds</address2><address3>-</address3><address4>-</address4>"
                + "<postcode>LS1 1AA</postcode><clientAccount>C1</clientAccount>");
        // Adds jobText1 to jobText8, each with its own number as text, for example <jobText3>text
        // 3</jobText3>.
        for (int i = 1; i <= 8; i++) job.append("<jobText" + i + ">text " + i + "</jobText" + i + ">");
        queue("CREATE_JOB_FOR_REQ", xml(job + "</jobForReq>"));
        TestSupport.exchange();
    }

    public void close() {
        stub.stop();
    }

    /** Queues a message for eng1; parts: String (UTF), Integer, byte[] (length, then bytes). */
    public void queue(String type, Object... parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object p : parts) {
            // writeUTF writes a two-byte length, then modified UTF-8, so a string over 65535
            // encoded bytes throws.
            if (p instanceof String) out.writeUTF((String) p);
            else if (p instanceof Integer) out.writeInt((Integer) p);
            else { out.writeInt(((byte[]) p).length); out.write((byte[]) p); }
        }
        stub.queue("eng1", type, bytes.toByteArray());
    }

    public static byte[] xml(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] zip(String s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream at the end of the try writes the zip's end records before the
        // bytes are read out.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("codes.xml"));
            zip.write(xml(s));
        }
        return bytes.toByteArray();
    }

    /** The XML of the last message of type the stub received (int length, then the XML). */
    public String lastXml(String type) throws Exception {
        BackOffice.Received last = null;
        // The loop keeps overwriting, so the last matching message wins; no match returns null.
        for (BackOffice.Received r : stub.received()) if (r.type.equals(type)) last = r;
        if (last == null) return null;
        // The first four bytes hold the length, so copying starts at offset 4: a payload of length
        // 10 followed by 10 bytes gives a 10-byte array.
        byte[] b = new byte[last.payloadReader().readInt()];
        System.arraycopy(last.payload, 4, b, 0, b.length);
        return new String(b, StandardCharsets.UTF_8);
    }

    public int count(String type) {
        int n = 0;
        for (BackOffice.Received r : stub.received()) if (r.type.equals(type)) n++;
        return n;
    }
}
