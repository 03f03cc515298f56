/*
 * Common interface of HttpConnection and HttpsConnection, so callers can send a body and read a
 * reply without knowing the scheme.
 */
package com.selretro.workforce.messaging.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

public interface UrlConnectionType {

    /**
     * In both implementations this makes the request a binary POST with Len as its Content-Length.
     */
    public void set(String Len) throws ProtocolException;

    public int getContentLength();

    public InputStream getInputStream() throws IOException;

    public void disconnect();

    public OutputStream getOutputStream() throws IOException;

    public int getResponseCode() throws IOException;
}
