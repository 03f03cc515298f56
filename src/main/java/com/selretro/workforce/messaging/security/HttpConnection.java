/*
 * Wraps a java.net HttpURLConnection, behind UrlConnectionType, for one uncached request that both
 * sends and reads a body. The constructor opens and configures the connection, then callers call
 * set, write through getOutputStream and read the status and reply.
 */
package com.selretro.workforce.messaging.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class HttpConnection implements UrlConnectionType {

    private HttpURLConnection mConn;

    public HttpConnection(String urlString) throws IOException {

        URL url = new URL(urlString);

        // The cast holds only for http and https URLs; any other scheme throws ClassCastException
        // here.
        mConn = (HttpURLConnection) url.openConnection();
        mConn.setUseCaches(false);
        mConn.setDoOutput(true);
        mConn.setDoInput(true);
        // Asks for the socket to be closed after the reply instead of being kept for reuse.
        mConn.setRequestProperty("connection", "close");
        // Limits only the connect step; no read timeout is set.
        mConn.setConnectTimeout(10000 /* milliseconds */);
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
