/*
 * Makes one request to the gateway's licence servlet, using the licence record and the gateway,
 * port and TLS settings from the local database. The request is the user, then the password, as
 * DataOutput UTF strings. The reply is a UTF token, an int count and that many pairs of UTF app
 * name and date. Each pair is saved as a licensed app before the token is saved on the licence
 * row.
 */
package com.selretro.workforce;

import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.messaging.GatewayConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * The licence service's client ("update licence"): sends the stored user and password to the
 * licence servlet of the gateway in the settings and stores the token and licensed apps it
 * answers with. message tells the user how it went.
 */
public class CredentialProcessor {
    /**
     * Left for the caller to show after updateUser; it is not set when a database error is
     * rethrown.
     */
    public String message;
    private final StdActivity mActivity;

    public CredentialProcessor(StdActivity activity) {
        mActivity = activity;
    }

    public void updateUser() {
        DatabaseHelper helper = mActivity.getHelper();
        LicenseDetail lic = LicenseDetail.getLicense(helper);
        Configuration tls = Configuration.findForProperty(helper, "workforce.use.tls");
        Configuration host = Configuration.findForProperty(helper, "gateway");
        Configuration port = Configuration.findForProperty(helper, "port");
        // The TLS setting is optional, but the licence, host and port are all needed to build the
        // request.
        if (lic == null || host == null || port == null) {
            message = "Enter the user and gateway in the settings first";
            return;
        }
        // Only the value true, in any case, selects https; any other value or a missing setting
        // gives http.
        String protocol = tls != null && tls.value.equalsIgnoreCase("true") ? "https" : "http";
        GatewayConnectionImpl conn = new GatewayConnectionImpl();
        try {
            conn.open(String.format("%s://%s:%s/gateway/LicenseServlet", protocol, host.value, port.value));
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(request);
            out.writeUTF(lic.user);
            out.writeUTF(lic.passwd);
            int response = conn.send(request.toByteArray());
            if (response != 200) {
                message = "Licence refused (" + response + ")";
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(conn.receive()));
            lic.token = in.readUTF();
            // A count of zero or less stores no apps. Apps are saved one at a time, so a reply cut
            // short leaves the earlier apps saved and the stored token unchanged.
            for (int i = in.readInt(); i > 0; i--) {
                LicensedApp app = new LicensedApp();
                app.appName = in.readUTF();
                app.appDate = in.readUTF();
                app.licenseDetails = lic;
                app.createOrUpdate(helper);
            }
            lic.update(helper);
            message = "Licence updated";
        } catch (IOException e) {
            // Network failures and short replies (EOFException from the reads) become a message
            // for the user. Database errors are not caught here and are rethrown unchecked.
            message = "Licence update failed: " + e.getMessage();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // Closing a connection that never opened may throw. That is ignored so it cannot
                // replace the message already set.
                conn.close();
            } catch (Exception ignore) {
                // not connected
            }
        }
    }
}
