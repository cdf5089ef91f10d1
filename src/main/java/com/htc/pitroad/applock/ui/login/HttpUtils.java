package com.htc.pitroad.applock.ui.login;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.htc.pitroad.applock.util.AppLockLog;

/**
 * Http utilities used by the login flow.
 */
public final class HttpUtils {

    /**
     * Makes a http post request and get access to token and refresh token
     *
     * @param url URL to retrieve data.
     * @param code Auth code to exchange for access token.
     * @param clientId String Client ID.
     * @param clientSecret String Client Secret.
     * @param redirectUri String Redirect URI.
     * @param grantType Oauth grant type.
     * @return the parsed JSON response, or null on failure
     */
    public static JSONObject requestAccessToken(String url, String code, String clientId, String clientSecret, String redirectUri,
                                     String grantType) {
        JSONObject jObject = null;
        Map<String, String> headers = new HashMap<>();

        // field:header name, value:header value
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        // The keys are the OAuth token-request field names. A HashMap has no fixed order, so the
        // pairs can appear in any order in the body, and form decoding does not depend on order.
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("redirect_uri", redirectUri);
        params.put("grant_type", grantType);

        byte[] mByteParams = null;
        String mEncodeParams = encodeParams(params);
        try {
            // If UTF-8 encoding fails, mByteParams stays null and postRequest sends the POST with
            // no body.
            mByteParams = mEncodeParams.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLockLog.logException("Error encode parameters " + e.getMessage(), e);
        }
        String result = postRequest(url, headers, mByteParams);
        // The response carries the tokens, so only its presence is logged
        AppLockLog.logInfo("getToken json: " + (result != null ? "received" : "null"));
        try {
            // postRequest returns null on any failure or non-200 status. The JSONObject
            // constructor then throws, and the catch turns that into a null return. A body that is
            // not a JSON object also gives null.
            jObject = new JSONObject(result);
        } catch (Exception e) {
            AppLockLog.logException("Error parsing data " + e.getMessage(), e);
            jObject = null;
        }
        return jObject;
    }

    /**
     * Makes a http get request to load user profile
     *
     * @param url URL to retrieve data.
     * @return the parsed JSON response, or null on failure
     */
    public static JSONObject fetchProfile(String url) {
        JSONObject jObject = null;

        // Passing null headers skips the header loop in getRequest.
        String result = getRequest(url, null);
        AppLockLog.logInfo("getProfile json: " + result);
        try {
            jObject = new JSONObject(result);
        } catch (Exception e) {
            AppLockLog.logException("Error parsing data " + e.getMessage(), e);
            jObject = null;
        }
        return jObject;
    }

    /**
     * Method calling HttpURLConnection and get HTTP response
     *
     * @param mURL The url
     * @param mRequestHeader Request Headers
     * @param mPostData Request body, or null for none
     * @return the response body, or null on failure
     */
    public static String postRequest(String mURL, Map<String, String> mRequestHeader, byte[] mPostData) {

        InputStream inStream = null;
        HttpURLConnection conn = null;
        String responseJson = null;

        /* Start a POST request */
        try {
            // open URLConnection
            URL url = new URL(mURL);
            conn = (HttpURLConnection) url.openConnection();

            // set read timeout 5sec.
            conn.setReadTimeout(5 * 1000);

            // set connection timeout 20sec.
            conn.setConnectTimeout(20 * 1000);

            // set use input stream, this is a default value
            conn.setDoInput(true);

            // set request method
            conn.setRequestMethod("POST");

            // not use caches
            conn.setUseCaches(false);

            // set request headers
            if (mRequestHeader != null && !mRequestHeader.isEmpty()) {
                // setRequestProperty overwrites, so a later entry replaces an earlier value for
                // the same header name.
                for (Map.Entry<String, String> entry : mRequestHeader.entrySet())
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // set post data
            if (mPostData != null) {

                // set use output stream
                conn.setDoOutput(true);
                // This must come after all request setup, because headers and method can no longer
                // be changed once the connection is connected.
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());

                try {
                    out.write(mPostData);
                    out.flush();

                } finally {
                    closeStream(out);
                }
            }

            // getResponseCode sends the request if it has not been sent yet. It blocks until the
            // status line arrives, within the timeouts set above (20 s to connect, 5 s per read).
            int statusCode = conn.getResponseCode();
            // Only 200 is accepted. Any other status, including other 2xx codes, leaves the result
            // null and the error body unread.
            if (statusCode == HttpURLConnection.HTTP_OK) {

                // get input stream
                inStream = conn.getInputStream();
                responseJson = readStream(inStream);
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL or a timeout, is logged and becomes a null
            // return instead of propagating.
            AppLockLog.logException("HttpURLConnection_POST=" + e.toString(), e);
        } finally {
            // This runs on every path. Both calls tolerate a connection or stream that was never
            // opened.
            if (conn != null) {

                // disconnect http connection
                conn.disconnect();
            }

            // close input stream
            closeStream(inStream);
        }

        return responseJson;
    }

    /**
     * Method calling HttpURLConnection and get HTTP response
     *
     * @param mURL The URL
     * @param mRequestHeader Request Headers
     * @return the response body, or null on failure
     */
    public static String getRequest(String mURL, Map<String, String> mRequestHeader) {

        InputStream inStream = null;
        HttpURLConnection conn = null;
        String responseJson = null;

        try {

            // open URLConnection
            URL url = new URL(mURL);
            conn = (HttpURLConnection) url.openConnection();

            // set request method
            conn.setRequestMethod("GET");

            // set use input stream, this is a default value
            conn.setDoInput(true);

            // set use output stream, default value is false
            conn.setDoOutput(false);

            // set connection timeout 20sec.
            conn.setConnectTimeout(20 * 1000);

            // set read timeout 5sec.
            conn.setReadTimeout(5 * 1000);

            // set request headers
            if (mRequestHeader != null) {
                for (Map.Entry<String, String> entry : mRequestHeader.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // start connect
            int statusCode = conn.getResponseCode();
            AppLockLog.logInfo("connection.getContentEncoding() " + conn.getContentEncoding());
            // Same rule as postRequest: only 200 produces a body, and anything else returns null.
            if (statusCode == HttpURLConnection.HTTP_OK) {

                // get input stream
                inStream = conn.getInputStream();
                responseJson = readStream(inStream);
            }
        } catch (Exception e) {
            AppLockLog.logException("HttpURLConnection_GET=" + e.toString(), e);
        } finally {

            // close input stream
            closeStream(inStream);
            if (conn != null) {

                // disconnect http connection
                conn.disconnect();
            }
        }
        return responseJson;
    }

    /**
     * Method converting InputStream to String
     *
     * @param in The input stream
     * @return the stream content, or null on failure
     */
    public static String readStream(InputStream in) {
        String responseJson = null;
        try {
            // The response is decoded as UTF-8 whatever its declared charset. The 8-char buffer
            // only affects how much is read at a time.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
            StringBuilder builder = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so a multi-line body comes back with its lines
            // joined directly. The reader is not closed here; the caller closes the underlying
            // stream.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            responseJson = builder.toString();
        } catch (Exception e) {
            AppLockLog.logException("Error converting result " + e.getMessage(), e);
        }
        return responseJson;
    }

    /**
     * Method encodes parameters
     *
     * @param params Map of key:value pairs
     * @return the form-encoded parameters
     */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder bodyBuilder = new StringBuilder();
        boolean isFirstParam = true;
        if (params != null) {
            // Only values are URL-encoded. Keys are appended as given, so they must already be
            // form-safe. Example: {"a": "x y"} gives "a=x+y".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!isFirstParam) {
                    bodyBuilder.append('&');
                }

                try {
                    String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                    bodyBuilder.append(entry.getKey()).append('=').append(value);
                    // The flag is cleared only after a pair has been written, so a failed first
                    // pair does not produce a leading '&'.
                    isFirstParam = false;
                } catch (Exception e) {
                    AppLockLog.logException("encode value error", e);
                }
            }
        }
        return bodyBuilder.toString();
    }

    /**
     * Method handling Connection and Stream closes
     *
     * @param c Closable to close
     * @return String describing error if any.
     */
    public static final String closeStream(Closeable c) {
        // Null is accepted so callers can close streams that were never opened.
        if (c == null) return null;
        try {
            c.close();
        } catch (IOException e) {
            // The error is returned instead of thrown, so finally blocks can call this without a
            // nested try. A null return means the stream closed or there was nothing to close.
            return e.getMessage();
        }
        return null;
    }
}
