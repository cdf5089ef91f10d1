/*
 * Runs one HTTP exchange against the URL in hostPort and gathers the body, response headers,
 * status and byte counts into an HttpSenderResult. connectByPost can gzip the body through
 * ZipUtil, sets content and encoding headers, writes the body and then reads the reply;
 * connectByGet only sets headers and reads. Both methods unpack a gzip reply, turn the header map
 * into HttpHeader objects, size them with getHeaderSize, and use a negative status code when no
 * HTTP status could be read. The size counters are instance fields updated step by step during a
 * call, so calls on one sender must not overlap if each result is to carry its own counts.
 */
package com.htc.cs.pconn;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Sends one POST or GET to hostPort over HttpURLConnection and returns body, headers, status and
 * size counts. The size fields are instance state that connectByPost and connectByGet reset at the
 * start of each call.
 */
class HttpSender {
    private static final String TAG = "pconn";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ACCEPT_ENCODING_GZIP = "gzip";
    private static final String CONTENT_ENCODING_GZIP = "gzip";
    private boolean debugEnabled;

    protected String hostPort = null;
    protected int timeout = 10 * 1000; //in milliseconds
    /**
     * Both counters add header name and value characters to body bytes, and the finally blocks
     * copy them into uploadedSize and downloadedSize.
     */
    protected int requestPacketSize = 0;
    protected int responsePacketSize = 0;

    private HttpSender() {}
    public HttpSender(String hostPort, int timeoutInMilliseconds, boolean debugEnabled) {
        this.hostPort = hostPort;
        // Only a positive value replaces the default, so passing 0 or -5 keeps 10000 ms; the same
        // value is used as both the connect and the read timeout.
        if (timeoutInMilliseconds > 0) {
            this.timeout = timeoutInMilliseconds;
        }
        this.debugEnabled = debugEnabled;
    }

    /**
     * Non-static inner class, so a result can only be created through an HttpSender instance;
     * statusCode holds the HTTP status when one was read and a negative constant below otherwise.
     */
    public class HttpSenderResult {
        /*
         * result http status code
         */
        public int statusCode;
        /**
         * Left null unless the whole response was read without an exception.
         */
        public byte[] resultBytes;
        public HttpHeader[] responseHeaders;
        public int uploadedSize;
        public int downloadedSize;
        /*
         * statusCode for STATUS_DEFAULT
         */
        public static final int STATUS_DEFAULT = -1;
        /*
         * statusCode for connection exception case
         */
        public static final int STATUS_CONNECTION_EXCEPTION = -2;
        /*
         * statusCode for no query data case
         */
        public static final int STATUS_NO_QUERY_DATA = -3;
        /*
         * statusCode for wrong json case
         */
        public static final int STATUS_WRONG_JSON_STRING = -4;
        /*
         * statusCode for no url case
         */
        public static final int STATUS_NO_URL = -5;
    }

    /**
     * When enableCompress is set, the bytes sent and counted are the gzip output rather than
     * postBytes; httpHeaders must not be null here, because its length is read without a check.
     */
    public HttpSenderResult connectByPost(byte[] postBytes, HttpHeader[] httpHeaders, boolean isJsonFormat, boolean enableCompress) {
        byte[] qBytes = postBytes;
        if (enableCompress) {
            if (debugEnabled) Log.d(TAG, "gzip compress the data in connectByPost().");
            qBytes = ZipUtil.gzipCompress(qBytes, debugEnabled);
        } else {
            if (debugEnabled) Log.d(TAG, "Didn't gzip compress the data in connectByPost().");
        }
        HttpURLConnection httpURLConn = null;
        HttpSenderResult result = new HttpSenderResult();
        requestPacketSize = 0;
        responsePacketSize = 0;
        try {
            URL url = new URL(hostPort);
            httpURLConn = (HttpURLConnection)url.openConnection();
            httpURLConn.setRequestMethod("POST");
            httpURLConn.setDoOutput(true);
            httpURLConn.setDoInput(true);
            httpURLConn.setUseCaches(false);
            // stream the request body in chunks of the default size
            httpURLConn.setChunkedStreamingMode(0);
            requestPacketSize = 0;
            responsePacketSize = 0;

            // Stays -1 when the hostPort length check below skips the exchange, so callers can
            // tell "nothing sent" apart from a failure (-2).
            result.statusCode = HttpSenderResult.STATUS_DEFAULT;

            // A null hostPort has already failed in new URL and gone to the catch; a string
            // shorter than 7 characters skips the whole exchange and leaves both sizes at 0.
            if (hostPort != null && hostPort.length() >= 7) {
                httpURLConn.setConnectTimeout(timeout);
                httpURLConn.setReadTimeout(timeout);
                /*
                 * set the content type
                 */
                if (isJsonFormat) httpURLConn.setRequestProperty("Content-Type", "application/json");

                /*
                 * set the gzip content coding header
                 */
                if (enableCompress) httpURLConn.setRequestProperty("Content-Encoding", CONTENT_ENCODING_GZIP);

                /*
                 * copy the given headers; Accept-Encoding is always sent as gzip
                 */
                boolean gzipDefined = false;
                for (int i = 0; i < httpHeaders.length; i++) {
                    // Whatever Accept-Encoding value the caller passes is replaced with gzip, and
                    // the check after the loop adds it when absent, so the request always asks for
                    // gzip.
                    if (httpHeaders[i].getName().equalsIgnoreCase(HEADER_ACCEPT_ENCODING)) {
                        httpURLConn.setRequestProperty(HEADER_ACCEPT_ENCODING, ACCEPT_ENCODING_GZIP);
                        gzipDefined = true;
                    } else {
                        httpURLConn.setRequestProperty(httpHeaders[i].getName(), httpHeaders[i].getValue());
                    }
                }
                if (!gzipDefined) httpURLConn.setRequestProperty(HEADER_ACCEPT_ENCODING, ACCEPT_ENCODING_GZIP);

                // Count the request packet size
                Iterator<Map.Entry<String, List<String>>> iter = httpURLConn.getRequestProperties().entrySet().iterator();
                int count = 0;
                while (iter.hasNext()) {
                    Map.Entry<String, List<String>> entry = iter.next();
                    if (debugEnabled) Log.d(TAG, "REQUEST HEADER: " + entry.getKey() + " " + entry.getValue().toString());
                    requestPacketSize += entry.getKey().length() + entry.getValue().toString().length();
                    count++;
                }

                /*
                 * post data to target url.
                 */
                if (debugEnabled) Log.d(TAG, "Before HttpURLConnection.connect()");
                // All request properties must be set before connect, since HttpURLConnection
                // rejects setRequestProperty once connected.
                httpURLConn.connect();
                OutputStream outputs = new BufferedOutputStream(httpURLConn.getOutputStream());
                outputs.write(qBytes);
                outputs.flush();
                outputs.close();
                // Added only after the body was fully written, so a write failure leaves just the
                // header count in uploadedSize.
                requestPacketSize += qBytes.length;

                if (debugEnabled) Log.d(TAG, "After HttpURLConnection.connect()");

                // get normal server response
                InputStream ins = httpURLConn.getInputStream();
                /*
                 * gzip decompress the response data.
                 */
                if (CONTENT_ENCODING_GZIP.equals(httpURLConn.getContentEncoding())) {
                    ins = new GZIPInputStream(ins);

                    Log.d(TAG, "gzipinputstream in use");
                }
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                byte[] bytes = new byte[512];
                int bytesRead = 0;
                try {
                    // Reads up to 512 bytes at a time until -1; the finally closes the stream even
                    // when a read throws.
                    while ((bytesRead = ins.read(bytes, 0, bytes.length)) != -1) {
                        bais.write(bytes, 0, bytesRead);
                    }
                } finally {
                    ins.close();
                }
                bais.flush();

                // store the server response bytes
                result.resultBytes = bais.toByteArray();

                /*
                 * get response header.
                 */
                Map<String, List<String>> headers = httpURLConn.getHeaderFields();
                // One HttpHeader per header name; several values for a name are joined as the
                // list's bracketed text, e.g. "[text/plain]".
                HttpHeader[] respHeaders = new HttpHeader[headers.size()];
                Iterator<Map.Entry<String, List<String>>> iter2 = headers.entrySet().iterator();
                int index = 0;
                while (iter2.hasNext()) {
                    Map.Entry<String, List<String>> entry = iter2.next();
                    respHeaders[index] = new HttpHeader(entry.getKey(), entry.getValue().toString());
                    if (debugEnabled) Log.d(TAG, "RESPONSE HEADER: " + entry.getKey() + " " + entry.getValue().toString());
                    index++;
                }
                result.responseHeaders = respHeaders;

                result.statusCode = httpURLConn.getResponseCode();

                // Get the response packet size
                responsePacketSize = result.resultBytes.length + getHeaderSize(respHeaders);
            }
        } catch (Exception ex) {
            // getInputStream throws for error statuses such as 404, so the code is read back from
            // the connection; if that also fails the result stays -2, and resultBytes and
            // responseHeaders stay null.
            int resCode = HttpSenderResult.STATUS_CONNECTION_EXCEPTION;
            if (httpURLConn != null) {
                try {
                    resCode = httpURLConn.getResponseCode();
                    Log.e(TAG, "response code: " + resCode + ", response message: " + httpURLConn.getResponseMessage());
                } catch (Exception ee) {
                    Log.d(TAG, "cannot get response message/code");
                }
            }
            if (ex != null) {
                if (debugEnabled) Log.e(TAG, "connection fail", ex);
                else Log.e(TAG, "connection fail");
            }
            result.statusCode = resCode;
        } finally {
            if (httpURLConn != null) {
                httpURLConn.disconnect();
            }
            if (debugEnabled) Log.d(TAG, "Set Http stuff as null");

            // Runs after disconnect on every path, so a failed call still reports whatever was
            // counted before the exception.
            result.uploadedSize = requestPacketSize;
            result.downloadedSize = responsePacketSize;
        }
        if (debugEnabled) Log.d(TAG, "HttpStatus=" + result.statusCode);
        return result;
    }

    /**
     * Unlike connectByPost, no body is sent, Accept-Encoding is not forced, null httpHeaders is
     * allowed, and only responsePacketSize is reset, so uploadedSize stays at its default 0.
     */
    public HttpSenderResult connectByGet(HttpHeader[] httpHeaders, boolean isJsonFormat, boolean enableCompress) {

        HttpURLConnection httpURLConn = null;
        HttpSenderResult result = new HttpSenderResult();
        try {
            responsePacketSize = 0;
            URL url = new URL(hostPort);

            if(debugEnabled) Log.d(TAG, "[connectByGet] url: " + url.toString());
            httpURLConn = (HttpURLConnection)url.openConnection();

            httpURLConn.setRequestMethod("GET");

            result.statusCode = HttpSenderResult.STATUS_DEFAULT;

            if (hostPort != null && hostPort.length() >= 7) {
                httpURLConn.setConnectTimeout(timeout);
                httpURLConn.setReadTimeout(timeout);
                /*
                 * set the content type
                 */
                if (isJsonFormat) httpURLConn.setRequestProperty("Content-Type", "application/json");

                if (httpHeaders != null) {
                    for (int i = 0; i < httpHeaders.length; i++) {
                        httpURLConn.setRequestProperty(httpHeaders[i].getName(), httpHeaders[i].getValue());
                    }
                }

                // Asking for the response code is what sends the request here, as there is no
                // explicit connect call.
                int respCode = httpURLConn.getResponseCode();
                if(debugEnabled) Log.d(TAG, "[connectByGet] Response Code: " + respCode);


                if (debugEnabled) Log.d(TAG, "After HttpURLConnection.connect()");

                // get normal server response
                InputStream ins = httpURLConn.getInputStream();
                /*
                 * gzip decompress the response data.
                 */
                if (CONTENT_ENCODING_GZIP.equals(httpURLConn.getContentEncoding())) {
                    ins = new GZIPInputStream(ins);

                    Log.d(TAG, "gzipinputstream in use");
                }
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                byte[] bytes = new byte[512];
                int bytesRead = 0;
                try {
                    while ((bytesRead = ins.read(bytes, 0, bytes.length)) != -1) {
                        bais.write(bytes, 0, bytesRead);
                    }
                } finally {
                    ins.close();
                }
                bais.flush();

                // store the server response bytes
                result.resultBytes = bais.toByteArray();

                /*
                 * get response header.
                 */
                Map<String, List<String>> headers = httpURLConn.getHeaderFields();
                HttpHeader[] respHeaders = new HttpHeader[headers.size()];
                Iterator<Map.Entry<String, List<String>>> iter2 = headers.entrySet().iterator();
                int index = 0;
                while (iter2.hasNext()) {
                    Map.Entry<String, List<String>> entry = iter2.next();
                    respHeaders[index] = new HttpHeader(entry.getKey(), entry.getValue().toString());
                    if (debugEnabled) Log.d(TAG, "RESPONSE HEADER: " + entry.getKey() + " " + entry.getValue().toString());
                    index++;
                }
                result.responseHeaders = respHeaders;

                result.statusCode = respCode;

                // Get the response packet size
                responsePacketSize = result.resultBytes.length + getHeaderSize(respHeaders);
            }
        } catch (Exception ex) {
            int resCode = HttpSenderResult.STATUS_CONNECTION_EXCEPTION;
            if (httpURLConn != null) {
                try {
                    resCode = httpURLConn.getResponseCode();
                    Log.e(TAG, "response code: " + resCode + ", response message: " + httpURLConn.getResponseMessage());
                } catch (Exception ee) {
                    Log.d(TAG, "cannot get response message/code");
                }
            }
            if (ex != null) {
                if (debugEnabled) Log.e(TAG, "connection fail", ex);
                else Log.e(TAG, "connection fail");
            }
            result.statusCode = resCode;
        } finally {
            if (httpURLConn != null) {
                httpURLConn.disconnect();
            }
            if (debugEnabled) Log.d(TAG, "Set Http stuff as null");

            result.downloadedSize = responsePacketSize;
        }
        if (debugEnabled) Log.d(TAG, "HttpStatus=" + result.statusCode);
        return result;
    }

    /**
     * Header names may be null (the status line entry, for example), so each part is added only
     * when non-null; e.g. a null name with value "[HTTP/1.1 200 OK]" adds 17.
     */
    private int getHeaderSize(HttpHeader[] httpHeaders) {
        int retVal = 0;
        for (int i=0; i<httpHeaders.length; i++) {
            if (httpHeaders[i].getName() != null) retVal += httpHeaders[i].getName().length();
            if (httpHeaders[i].getValue() != null) retVal += httpHeaders[i].getValue().length();
        }
        return retVal;
    }
}
