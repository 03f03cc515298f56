package com.selretro.workforce;

import com.selretro.workforce.entities.Configuration;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The cloud web services (the property lookup) over HTTPS. The address comes from the settings
 * JobListActivity.checkCloud requires: "causeway.cloud.schema" (the URL scheme, https) and
 * "causeway.cloud.url" (host and port). The server is trusted as messaging/security/HttpsConnection
 * trusts the gateway: by the platform's trust store.
 */
public class CloudService {

	private final String mBaseUrl;

	/**
	 * Fails, with checkCloud's words, when either setting is missing or blank.
	 */
	public CloudService(StdActivity activity) throws IOException {
		Configuration cUrl = Configuration.findForProperty(activity.getHelper(), "causeway.cloud.url");
		Configuration cSchema = Configuration.findForProperty(activity.getHelper(), "causeway.cloud.schema");

		// A value of only spaces counts as not configured.
		if (cUrl == null || cUrl.value.trim().equals("")) {
			throw new IOException("causeway.cloud has not been configured");
		}
		if (cSchema == null || cSchema.value.trim().equals("")) {
			throw new IOException("causeway.cloud.schema has not been configured");
		}
		mBaseUrl = cSchema.value.trim() + "://" + cUrl.value.trim();
	}

	/**
	 * Opens a GET connection to path (which starts with "/") on the cloud server; the request is
	 * made when the caller reads the input stream.
	 */
	public HttpsURLConnection execute(String path) throws IOException {
		URL url = new URL(mBaseUrl + path);
		// The cast throws ClassCastException when the schema is not https.
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setDoInput(true);
		// Asks the server to close the connection after the reply, so no socket is kept alive.
		conn.setRequestProperty("connection", "close");
		conn.setConnectTimeout(10000 /* milliseconds */);
		return conn;
	}
}
