/*
 * Reads and writes keys in the provider's bi_shared_preferences file through content URIs.
 * getBoolean queries a per-key URI, and Editor gathers values that apply sends to the provider as
 * one insert.
 */
package com.htc.pitroad.bi.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.pitroad.R;
import com.htc.pitroad.bi.BiUtils;

public class BiSharedPreferences {
    private Context context;
    private static Uri baseUri;

    /**
     * Returns a new wrapper on each call; a null context throws.
     */
    public static BiSharedPreferences getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        return new BiSharedPreferences(context);
    }

    private BiSharedPreferences(Context context) {
        this.context = context;
    }

    private static boolean getBooleanValue(Cursor cursor, boolean defaultValue) {
        boolean ret = defaultValue;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Reads the 1 or 0 the provider returns for booleans; a null cursor, or an empty
                // one as for a missing key, keeps the default.
                ret = cursor.getInt(0) > 0;

            }
            cursor.close();
        }

        return ret;
    }

    public boolean getBoolean(String key, boolean defalutValue) {
        Cursor cursor = context.getContentResolver().query(buildUri(context, key, "boolean"), null, null, null, null);
        return getBooleanValue(cursor, defalutValue);
    }

    public Editor edit() {
        return new Editor(context);
    }

    private static void initBaseUri(Context context) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content");
        uriBuilder.authority(context.getResources().getString(R.string.bi_provider_authority));
        uriBuilder.appendPath("bi_shared_preferences");
        baseUri = uriBuilder.build();
    }

    private static final Uri buildUri(Context context, String key, String type) {
        if (baseUri == null) {
            initBaseUri(context);
        }

        // For example, key foo and type boolean append foo and then boolean after
        // bi_shared_preferences.
        return baseUri.buildUpon().appendPath(key).appendPath(type).build();
    }

    public static class Editor {
        private ContentValues values = new ContentValues();
        Context context;

        private Editor(Context context) {
            this.context = context;
        }

        public void apply() {
            try {
                // The provider's insert for this path uses only the values, not the key and type
                // segments, so the fixed words key and type only fill the wildcard slots.
                context.getContentResolver().insert(buildUri(context, "key", "type"), values);
            } catch (IllegalArgumentException e) {
                BiUtils.BiLog.warn("BiSharedPreference" ,"[apply] Exception " + e);
            }
        }

        public void commit() {
            apply();
        }

        public Editor putBoolean(String key, boolean value) {
            // Values stay in the editor after apply, so a second apply sends them again.
            values.put(key, value);
            return this;
        }

    }
}
