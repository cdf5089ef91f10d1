package com.htc.cs.pconn;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Static helpers for building request values.
 */
final class UrlUtil {
    private static final String TAG = "pconn";

    /**
     * A tool for URL encoding (to avoid illegal query character in URI."%" , "/" and etc).
     * @param s the string to be encoded.
     * @return the encoded string.
     */
    public static String encodeURL(String s) {
        String encodeStr = "";

        // Null or empty input returns "", as does an encoding failure.
        if (TextUtils.isEmpty(s)) return encodeStr;

        try {
            // Form encoding: a space becomes "+" and "/" becomes "%2F".
            encodeStr = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Fail encoding", e);
        }

        return encodeStr;
    }

    /**
     * A tool to generate hash code.
     * 
     * @param s the string to be hashed.
     * @return the hashed string.
     */
    public static String getHashCode(String s) {
        String hashCode = "";

        // Null or empty input returns "", as does any digest failure.
        if (TextUtils.isEmpty(s)) return hashCode;

        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            // Uses the platform default charset.
            digester.update(s.getBytes());
            byte[] bytes = digester.digest();
            int base64Flags = Base64.NO_PADDING | Base64.NO_WRAP
                    | Base64.URL_SAFE;
            // 32 digest bytes give 43 characters without padding, using '-' and '_' in place of
            // '+' and '/'.
            hashCode = Base64.encodeToString(bytes, base64Flags);
        } catch (Exception e) {
            Log.e(TAG, "fail to hash" + e.getMessage());
        }

        return hashCode;
    }
}
