/*
 * Exposes four gift-server calls: status, date, code generation and code verification. Each
 * follows the same path. When the read-gift-file flag is on, it first tries to build the response
 * from a JSON file on external storage, or from a built-in JSON default for that response type.
 * Only if that yields null does it create a ConnectionManager for the configured host and make the
 * real request. Responses are returned as-is, and callers check status codes and null themselves.
 */
package com.htc.pitroad.gift;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.htc.cs.pconn.ConnectionManager;
import com.htc.cs.pconn.GenerateCodeRequestMsg;
import com.htc.cs.pconn.GenerateCodeResponseMsg;
import com.htc.cs.pconn.GiftDateResponseMsg;
import com.htc.cs.pconn.GiftStatusResponseMsg;
import com.htc.cs.pconn.VerifyCodeRequestMsg;
import com.htc.cs.pconn.VerifyCodeResponseMsg;
import com.htc.pitroad.gift.util.GiftUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Adapted version of connection manager, to based on debugging/dev mode preference, to read mock data or dispatch to server
 *
 */
public class GiftServerAdapter {

    private static final String TAG = "ConnMgrAdapter";
    private static final Gson gson = new Gson();


    public static GiftStatusResponseMsg getGiftStatus(Context context) {
        GiftStatusResponseMsg response = null;
        // With the flag off, the file is never read and the server is always queried.
        if (GiftConfig.readGiftFile) {
            response = readMockResponse(context, "giftStatus", GiftStatusResponseMsg.class);
        }
        if (response == null) {
            // A new ConnectionManager is built for each call. The two false arguments are passed
            // unchanged to every one of the four requests.
            ConnectionManager manager = new ConnectionManager(GiftConfig.giftServer, false, false);
            response = manager.queryGiftStatus(context);
        }
        return response;
    }

    public static GenerateCodeResponseMsg generateCode(Context context, GenerateCodeRequestMsg request) {
        GenerateCodeResponseMsg response = null;
        if (GiftConfig.readGiftFile) {
            response = readMockResponse(context, "generateCode", GenerateCodeResponseMsg.class);
        }
        if (response == null) {
            ConnectionManager manager = new ConnectionManager(GiftConfig.giftServer, false, false);
            response = manager.generateCodeForEmail(context, request);
        }
        return response;
    }

    public static VerifyCodeResponseMsg verifyCode(Context context, VerifyCodeRequestMsg request) {
        VerifyCodeResponseMsg response = null;
        if (GiftConfig.readGiftFile) {
            response = readMockResponse(context, "verifyCode", VerifyCodeResponseMsg.class);
        }
        if (response == null) {
            ConnectionManager manager = new ConnectionManager(GiftConfig.giftServer, false, false);
            response = manager.verifyCodeForEmail(context, request);
        }
        return response;
    }

    public static GiftDateResponseMsg getGiftDate(Context context, String program) {
        GiftDateResponseMsg response = null;
        if (GiftConfig.readGiftFile) {
            response = readMockResponse(context, "giftDate", GiftDateResponseMsg.class);
        }
        if (response == null) {
            ConnectionManager manager = new ConnectionManager(GiftConfig.giftServer, false, false);
            // The program name is sent only to the server. The file-based path ignores it and
            // reads the same file for every program.
            response = manager.queryGiftDate(context, program);
        }
        return response;
    }


    /**
     * NOTES: this method assumes file will read from:
     * <pre>
     * &lt;external_store &gt; [root] --> [test_data] --> [${fileName}]
     * </pre><p>
     * and content must be in JSON format, corresponding to given type,
     *
     * @param fileName      name of json file belonged to data source
     * @param responseClass response message class
     * @param <T>           type of response message class
     *
     * @return null if nothing was read and no default mock data applies.
     */
    private static <T> T readMockResponse(Context context, String fileName, Class<T> responseClass) {
        String jsonContent;
        // The file is named after the request, for example "giftStatus", with no extension, under
        // a test_data folder in the external storage root.
        File data = new File(new File(Environment.getExternalStorageDirectory(), "test_data"), fileName);
        jsonContent = readFileContent(data);
        // A missing, unreadable or empty file leads here, because readFileContent returns null or
        // "" for those cases.
        if (TextUtils.isEmpty(jsonContent)) {
            Log.d(TAG, "read empty from file:" + data.getAbsolutePath() + " -> apply default");
            // fall back to default mock data
            if (responseClass == GiftStatusResponseMsg.class) {
                jsonContent = "{\"giftStatusResponse\":{\"actionCode\":\"gift1\",\"actionStatus\":102},\"statusCode\":200}";
            } else if (responseClass == GenerateCodeResponseMsg.class) {
                jsonContent = "{\"generateResult\":0,\"statusCode\":200}";
            } else if (responseClass == VerifyCodeResponseMsg.class) {
                jsonContent = "{\"verifyResult\":0,\"statusCode\":200}";
            } else if (responseClass == GiftDateResponseMsg.class) {
                jsonContent = "{\"statusCode\":\"200\",\"activate\":\"2016-07-19 00:00:00+0800\",\"publish\":\"2016-07-29 00:00:00+0800\",\"waiting\":\"2016-07-25 00:00:00+0800\"}";
            }
        }
        T response = null;
        if (!TextUtils.isEmpty(jsonContent)) {
            // Gson maps the JSON onto the response class. Malformed JSON isn't caught here, so
            // Gson's exception reaches the caller.
            response = gson.fromJson(jsonContent, responseClass);
            Log.d(TAG, "read from file:" + jsonContent + " --> " + response);
        }
        return response;
    }

    private static String readFileContent(File dataFile) {
        // A missing file is logged by name only and yields null.
        if (dataFile.exists()) {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile)));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    // Lines are joined with '\n', and the final newline is trimmed below. For
                    // example, lines "a" and "b" give "a\nb", and an empty file gives "".
                    sb.append('\n');
                }
                if (sb.length() != 0) {
                    sb.setLength(sb.length() - 1);
                }
                return sb.toString();
            } catch (Exception e) {
                Log.d(TAG, "read file error!!", e);
            } finally {
                if (br != null) {
                    // The reader is closed on both the success and the error path. The null check
                    // covers a failure while opening the file.
                    GiftUtils.closeQuietly(br);
                }
            }
        } else {
            Log.d(TAG, "file not existed:" + dataFile.getName());
        }
        return null;
    }
}
