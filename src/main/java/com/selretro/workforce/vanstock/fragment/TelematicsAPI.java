/*
 * Static client for a token-protected JSON web API. setServer copies host, port and account
 * settings from App into static fields shared by every call. getToken posts a password-grant form
 * to the OAuth address and parses an AccessToken. doGet joins the base address, a method path and
 * an encoded query, sends the bearer token and parses the JSON reply into one object or a list.
 * Both requests pass their address through address(), which swaps in the configured host and port
 * when a host is set.
 */
package com.selretro.workforce.vanstock.fragment;

import android.util.Log;

import com.selretro.workforce.App;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelematicsAPI {
    private static final String TAG = TelematicsAPI.class.getCanonicalName();
    private static final String BASE = "https://telematics.example/workforce/api";
    private static final String OAUTH_URL = "https://telematics.example/auth/oauth/account/token";

    /**
     * One mapper is shared by all requests.
     */
    private static ObjectMapper mMapper = new ObjectMapper();
    /**
     * The settings telematics.host and telematics.port; when the host is set, it and the port
     * take the place of the addresses' own.
     */
    private static String mHost = "";
    private static String mPort = "";
    /** The settings telematics.username and telematics.password: the account of the token request. */
    private static String mUsername = "";
    private static String mPassword = "";

    public static void setServer(App app) {
        mHost = app.getProperty("telematics.host");
        mPort = app.getProperty("telematics.port");
        mUsername = app.getProperty("telematics.username");
        mPassword = app.getProperty("telematics.password");
    }

    private static String address(String url) throws MalformedURLException {
        if (mHost.length() == 0) return url;
        URL u = new URL(url);
        return new URL(u.getProtocol(), mHost, mPort.length() == 0 ? -1 : Integer.parseInt(mPort), u.getFile()).toString();
    }

    /**
     * Same as the five-argument form with list false, so the reply is parsed into a single object
     * of clazz.
     */
    public static <T> T doGet(String token, String method, Map<String, String> args, Class<T> clazz)
            throws IOException {
        return doGet(token, method, args, clazz, false);
    }

    public static <T> T doGet(String token, String method, Map<String, String> args, Class<T> clazz, boolean list)
            throws IOException {
        // Only the base is rewritten; method is appended as given, so it must start with "/", as
        // "/nearestassets" does.
        String spec = String.format("%s%s", address(BASE), method);
        // Example: lat, lon and maxdist 16000 give
        // ".../nearestassets?lat=...&lon=...&maxdist=16000", with pair order following the map's
        // iteration.
        String url = encodeQuery(spec, args, "UTF-8");
        Log.d(TAG, url);
        int respCode;
        T result;

        URL obj = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");

            // Sends the request; any status other than 200 becomes a RuntimeException carrying the
            // code.
            respCode = connection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                InputStream is = null;
                try {
                    is = connection.getInputStream();
                    if (list) {
                        // Builds a List type with clazz as element type so each array item is
                        // parsed as clazz; callers cast the result.
                        CollectionType listType = mMapper.getTypeFactory().constructCollectionType(List.class, clazz);
                        result = mMapper.readValue(is, listType);
                    } else {
                        result = mMapper.readValue(is, clazz);
                    }
                } finally {
                    is.close();
                }
            } else {
                throw new RuntimeException("Unable to get data = " + respCode);
            }
        } finally {
            // Runs on success and on every exception, releasing the connection.
            connection.disconnect();
        }

        return result;
    }

    /**
     * Adds "?" only for a non-empty map, then key=value pairs joined by "&", each key and value
     * URL-encoded; for example {a: "x y"} gives url?a=x+y. An unsupported encoding name is
     * rethrown unchecked.
     */
    private static String encodeQuery(String url, Map<String, String> parameters, String encoding) {
        StringBuilder encodedUrl = new StringBuilder(url);

        if (parameters.size() > 0) {
            encodedUrl.append("?");
        }
        try {
            boolean firstPair = true;
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (!firstPair) {
                    encodedUrl.append("&");
                }

                encodedUrl.append(URLEncoder.encode(parameter.getKey(), encoding));
                encodedUrl.append("=");
                encodedUrl.append(URLEncoder.encode(parameter.getValue(), encoding));

                firstPair = false;
            }

            return encodedUrl.toString();

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + encoding, e);
        }
    }

    /**
     * Builds a form body with the same encoding as encodeQuery but no "?" prefix; an empty map
     * yields "".
     */
    private static String encodePost(Map<String, String> parameters, String encoding) {
        StringBuilder encodedUrl = new StringBuilder();

        try {
            boolean firstPair = true;
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (!firstPair) {
                    encodedUrl.append("&");
                }

                encodedUrl.append(URLEncoder.encode(parameter.getKey(), encoding));
                encodedUrl.append("=");
                encodedUrl.append(URLEncoder.encode(parameter.getValue(), encoding));

                firstPair = false;
            }

            return encodedUrl.toString();

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + encoding, e);
        }
    }

    public static AccessToken getToken() throws IOException {
        Map<String, String> inputs = new HashMap<>();
        // Password-grant form: grant_type, username and password taken from the settings loaded by
        // setServer.
        inputs.put("grant_type", "password");
        inputs.put("username", mUsername);
        inputs.put("password", mPassword);

        URL obj = new URL(address(OAUTH_URL));
        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

        int respCode;
        AccessToken result;
        try {

            // Both connect and read give up after 15 seconds.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            // Output must be enabled before getOutputStream can write the form body.
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodePost(inputs, "UTF-8"));
            writer.flush();
            // The body is fully written and closed before getResponseCode sends the request and
            // reads the reply.
            writer.close();
            os.close();

            respCode = connection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                InputStream is = null;
                try {
                    is = connection.getInputStream();
                    result = mMapper.readValue(is, AccessToken.class);
                } finally {
                    is.close();
                }
            } else {
                // Any status other than 200 is thrown as a RuntimeException with the code.
                throw new RuntimeException("Unable to get token = " + respCode);
            }
        } finally {
            connection.disconnect();
        }
        return result;
    }
}
