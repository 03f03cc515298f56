/*
 * Same request setup as HttpConnection, for https URLs, wrapping an HttpsURLConnection behind
 * UrlConnectionType so callers of ConnectionFactory treat both alike.
 */
package com.selretro.workforce.messaging.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsConnection implements UrlConnectionType {

    private boolean debug = false;
    private HttpsURLConnection mConn;

    public HttpsConnection(String urlString) throws IOException {

        URL url = new URL(urlString);
        mConn = (HttpsURLConnection) url.openConnection();

        if (debug) {

            TrustManager[] trustAllCerts = getTrustAll();
            SSLContext sc;
            try {
                sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            } catch (KeyManagementException e) {
                throw new IOException(e);
            }
        }

        // mConn as set here is the connection every later method uses; it is configured for an
        // uncached request that closes after the reply, with a connect timeout of 10000 ms, ten
        // seconds.
        mConn = (HttpsURLConnection) url.openConnection();
        mConn.setUseCaches(false);
        mConn.setDoOutput(true);
        mConn.setDoInput(true);
        mConn.setRequestProperty("connection", "close");
        mConn.setConnectTimeout(10000 /* milliseconds */);
    }

    private TrustManager[] getTrustAll() {

        TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
        };

        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        return trustAllCerts;
    }

    @Override
    public void set(String len) throws ProtocolException {
        mConn.setRequestMethod("POST");
        mConn.setRequestProperty("Content-Type", "application/octet-stream");
        mConn.setRequestProperty("Content-Length", len);

    }

    @Override
    public int getContentLength() {
        // Gives -1 when the reply has no known length.
        return mConn.getContentLength();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mConn.getInputStream();
    }

    @Override
    public void disconnect() {
        mConn.disconnect();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mConn.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return mConn.getResponseCode();
    }

}
