/*
 * Picks the UrlConnectionType for a URL by its prefix: text starting with "https" gets an
 * HttpsConnection and anything else an HttpConnection.
 */
package com.selretro.workforce.messaging.security;

import java.io.IOException;

public class ConnectionFactory {

    private ConnectionFactory() {}

    public static UrlConnectionType getConnection(String urlString) throws IOException {

        if (urlString.startsWith("https")) {
            return new HttpsConnection(urlString);
        } else {
            return new HttpConnection(urlString);
        }
    }
}
