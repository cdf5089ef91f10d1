/*
 * Loads a raw Android resource into a String for AdsConfiguration.fromResourceId, returning null
 * on every failure so callers only need to test for null.
 */
package com.htc.ads.config;

import android.content.Context;
import android.content.res.Resources;

import com.htc.ads.log.AdLogger;

import java.io.IOException;
import java.io.InputStream;

class RawConfigLoader {

    /**
     * Reads a raw resource as a UTF-8 string, or returns null on failure.
     */
    public static String readRawResource(Context context, int rawResId) {
        // Resource ids are positive, so zero or a negative id is rejected without touching
        // resources.
        if ((context == null) || rawResId <= 0) {
            AdLogger.warn(TAG, "[ConfigHelper][loadAdConfig] Parameters error. isNull(context) = " + (context == null) + ", rawFileId = " + rawResId);
            return null;
        }

        String configString = null;

        // load the raw json file and close immediately.
        InputStream stream = null;
        try {
            stream = context.getResources().openRawResource(rawResId);

            if (stream != null) {
                // The buffer is sized from available() and filled by a single read. If that read
                // returns fewer bytes than available reported, the text is dropped and null is
                // returned. An empty resource gives size 0, a read of 0 and an empty string.
                int size = stream.available();
                byte[] buffer = new byte[size];
                // read the raw json file
                int length = stream.read(buffer);
                if (length == size) {
                    configString = new String(buffer, "UTF-8");
                } else {
                    AdLogger.warn(TAG, "[parseFrom] buffer size (" + size + ") != real alloc size (" + length + ")");
                }
            }
        } catch (IOException e) {
            AdLogger.error(TAG, "[ConfigHelper][parseFrom] can't load from: " + rawResId, e);
        } catch (Resources.NotFoundException e) {
            AdLogger.error(TAG, "[ConfigHelper][parseFrom] can't find: " + rawResId, e);
        } finally {
            // The stream is closed on every path, and a close failure is only logged, leaving any
            // text already read as the result.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    AdLogger.error(TAG, "[ConfigHelper][parseFrom] close InputStream fail: ", e);
                }
            }
        }

        return configString;
    }

    private static final String TAG = "[ConfigHelper]";

}
