/*
 * Sends a byte payload over a connection obtained from ConnectionFactory and reads back the
 * response body. open must run first, because send, receive and close all use the connection it
 * stores; the expected order is open, send, receive, close.
 */
package com.selretro.workforce.messaging;

import com.selretro.workforce.messaging.security.ConnectionFactory;
import com.selretro.workforce.messaging.security.UrlConnectionType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GatewayConnectionImpl {

    private UrlConnectionType connection;
    private final String TAG = this.getClass().getSimpleName();

    public void open(String url) throws IOException {
        connection = ConnectionFactory.getConnection(url);
    }

    public int send(byte[] data) throws IOException {
        // Passes the payload length as a decimal string, 0 for null data, before the body is
        // written.
        connection.set(Integer.toString(data != null ? data.length : 0));

        OutputStream out = connection.getOutputStream();
        try {
            if (data != null) {
                out.write(data);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }

        return connection.getResponseCode();
    }

    public byte[] receive() throws IOException {
        DataInputStream in = null;
        try {
            int contentLength = connection.getContentLength();
            // A length of zero or below yields an empty array without opening the input stream.
            if (contentLength > 0) {
                byte[] data = new byte[contentLength];
                int read = 0;
                in = new DataInputStream(connection.getInputStream());
                while (read < contentLength) {
                    int cnt = in.read(data, read, contentLength - read);
                    // If the stream ends early, the full-length array is still returned with its
                    // unread tail left as zeros.
                    if (cnt == -1) {
                        break;
                    } else {
                        read += cnt;
                    }
                }
                return data;
            }

            return new byte[0];
        } finally {
            if (in != null) {
                // Close errors are swallowed so they cannot replace the result or an earlier
                // exception.
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void close() throws IOException {
        connection.disconnect();
    }
}
