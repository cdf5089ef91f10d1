/*
 * Exposes app preferences and an ad on/off status to other processes through a content provider.
 * Queries are routed by the static UriMatcher to one of three reads: the ad status, one preference
 * by key and type, or whether a key exists. Each read is answered as a one-row MatrixCursor.
 * Update writes ContentValues into preferences. onCreate first calls syncAdState, so the
 * manage-ads preference is seeded before any query reads it. The static cursor helpers are for
 * callers that read these one-column results and want a default when nothing comes back.
 */
package com.htc.pitroad.settings.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.htc.device.DeviceHelper;
import com.htc.pitroad.R;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.util.SystemPropertyUtil;

import java.util.Map;

public class SettingsProvider extends ContentProvider {
	public static final String TAG = "SettingsProvider";
	
	// uri id
	private static final int ID_AD_SWITCH_STATUS = 0;
	private static final int ID_SET_PREFERENCE = 1;
    private static final int ID_GET_PREFERENCE = 2;
    private static final int ID_CONTAIN_PREFERENCE = 3;

	// declare for syncAdState method
	private static final String KEY_HAS_RECOVERY_OCEAN_M_AD_OPTION = "HAS_RECOVERY_OCEAN_M_AD_OPTION";
    /**
     * NO_MATCH is -1, so any URI not added below falls to the default branch of query or update
     * and throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);

	static {
		uriMatcher.addURI("com.htc.pitroad.settings.SettingsProvider.authority", "ad_switch_status", ID_AD_SWITCH_STATUS);

        uriMatcher.addURI("com.htc.pitroad.settings.SettingsProvider.authority", "set_preference", ID_SET_PREFERENCE);
        // The two wildcards are the key and the type name, read later as path segments 1 and 2;
        // segment 0 is the literal get_preference.
        uriMatcher.addURI("com.htc.pitroad.settings.SettingsProvider.authority", "get_preference/*/*", ID_GET_PREFERENCE);
        uriMatcher.addURI("com.htc.pitroad.settings.SettingsProvider.authority", "contain_preference/*", ID_CONTAIN_PREFERENCE);
	}

	@Override
    public boolean onCreate() {
        LogUtil.logDebug(TAG, "onCreate+");

        // Runs before any query is served, so getAdSwitchStatus sees a manage-ads value this call
        // may have just written.
        syncAdState();

        return true;
    }

	@Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        LogUtil.logDebug(TAG, "query+");

        MatrixCursor cursor = null;
        Context context = getContext();
        switch (uriMatcher.match(uri)) {
            case ID_AD_SWITCH_STATUS:
                LogUtil.logDebug(TAG, "[query] ad_switch_status");

                int enable = getAdSwitchStatus(context);

                cursor = new MatrixCursor(
                        new String[] { "ad_switch_status" });
                cursor.addRow(new Object[] { enable });
                break;

            case ID_GET_PREFERENCE:
                // For a path get_preference/foo/boolean, key is foo and type is boolean.
                String key = uri.getPathSegments().get(1);
                String type = uri.getPathSegments().get(2);
                LogUtil.logDebug(TAG, "[query] get_preference, key = " + key + ", type = " + type);

                // return null if key does not existed in prefs
                if(PrefsHelper.contains2(context, key) == false) {
                    LogUtil.logWarning(TAG, "[query] get_preference, key = " + key + " doesn't existed, return null.");
                    // Callers get a null cursor rather than a row holding a default, so
                    // getBooleanFromCursor and getIntFromCursor fall back to their own defaults.
                    return null;
                }

                Object value = getSettingsPreference(context, key, type);
                // Unlike the other two cases, the column is named after the key itself, so there
                // is no fixed column name; the client helpers read index 0.
                cursor = new MatrixCursor(new String[] { key });
                cursor.addRow(new Object[] { value });
                break;

            case ID_CONTAIN_PREFERENCE:
                String check_key = uri.getPathSegments().get(1);
                LogUtil.logDebug(TAG, "[query] contain_preference, key = " + check_key);

                boolean contain = PrefsHelper.contains2(context, check_key);
                cursor = new MatrixCursor(new String[] { "contain_preference" });
                // Stored as 1 or 0 so getBooleanFromCursor can decode it with its > 0 test.
                cursor.addRow(new Object[] { (contain? 1:0) });
                break;

            default:
                LogUtil.logError(TAG, "Unknown URI:" + uri);
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

        LogUtil.logDebug(TAG, "query-");
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LogUtil.logDebug(TAG, "update+");

        Context context = getContext();
        switch (uriMatcher.match(uri)) {
            case ID_SET_PREFERENCE:
                setSettingsPreference(context, values);
                break;

            default:
                LogUtil.logError(TAG, "Unknown URI:" + uri);
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }

        LogUtil.logDebug(TAG, "update-");
        // Returns 0 even after preferences were written; a failure shows only as an exception.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Maps the type segment, matched case-sensitively, to a typed PrefsHelper read. A boolean
     * comes back as 1 or 0, a missing string as null and a missing integer as 0. Long, float and
     * any other name throw IllegalArgumentException, which propagates out of query.
     */
    private Object getSettingsPreference(Context context, String key, String type) {
        LogUtil.logDebug(TAG, "getSettingsPreference+");
        
        Object value = null;

        if ("string".equals(type)) {
            value = PrefsHelper.getString2(context, key, null);
        } else if ("boolean".equals(type)) {
            value = PrefsHelper.getBoolean2(context, key, false) ? 1 : 0;
        } else if ("integer".equals(type)) {
            value = PrefsHelper.getInt2(context, key, 0);
        } else if ("long".equals(type)) {
            throw new IllegalArgumentException("[query] Unsupported type");
        } else if ("float".equals(type)) {
            throw new IllegalArgumentException("[query] Unsupported type");
        } else {
            throw new IllegalArgumentException("[query] Unsupported type");
        }

        return value;
    }

    /**
     * Writes each ContentValues entry with the saver that matches its runtime class: String,
     * Boolean and Integer are stored, while null, Long, Float or any other class throws. Entries
     * saved before a rejected one stay saved. An empty ContentValues writes nothing.
     */
    private void setSettingsPreference(Context context, ContentValues values) {
        LogUtil.logDebug(TAG, "setSettingsPreference+");

        // get key-value pairs from values
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            LogUtil.logDebug(TAG, "[setSettingsPreference] key = " + key +", value = " + value);
            if(value == null) {
                throw new IllegalArgumentException("[setSettingsPreference] preference value is empty");
            } else if(value instanceof String) {
                PrefsHelper.saveString(context, key, (String)value);
            } else if(value instanceof Boolean) {
                PrefsHelper.saveBoolean(context, key, (Boolean)value);
            } else if(value instanceof Integer) {
                PrefsHelper.saveInt(context, key, (Integer)value);
            } else if(value instanceof Long) {
                throw new IllegalArgumentException("[setSettingsPreference] Unsupported preference type");
            } else if(value instanceof Float) {
                throw new IllegalArgumentException("[setSettingsPreference] Unsupported preference type");
            } else {
                throw new IllegalArgumentException("[setSettingsPreference] Unsupported preference type ");
            }
        }
    }

    /**
     * Turns the manage-ads preference into the value that query reports. When
     * DeviceHelper.isHtcDevice() is false the result is 1. Otherwise the pref is read with default
     * true and inverted: stored true gives 0, stored false gives 1, and a missing key also gives
     * 0.
     */
    private int getAdSwitchStatus(Context context) {
        LogUtil.logDebug(TAG, "getAdSwitchStatus+");

        int isAdsEnabled = 1;

        if (!DeviceHelper.isHtcDevice()) {
            // NOT htc devices, enable ads
            LogUtil.logDebug(TAG, "NOT htc devices, enable ads.");

            isAdsEnabled = 1;
        } else {
            // htc devices, check pref

            boolean state = PrefsHelper.getBoolean2(context, context.getResources().getString(R.string.pre_manage_ads_key), true);
            LogUtil.logDebug(TAG, "[HTC devices] Don't show ads on Boost+:" + state);

            isAdsEnabled = (state == false)? 1:0;
        }

        return isAdsEnabled;
    }


	// Client helper
    public static boolean getBooleanFromCursor(Cursor cursor, boolean defaultValue) {
        boolean result = defaultValue;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0) > 0;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same contract as getBooleanFromCursor, but returns the raw int, such as the 1 or 0 of
     * ad_switch_status.
     */
    public static int getIntFromCursor(Cursor cursor, int defaultValue) {
        int result = defaultValue;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

	/**
	 * Seeds or corrects the manage-ads preference at provider start. If the pref exists, it is
	 * forced to true once on devices matched by isOceanM, and the marker key is written so later
	 * starts skip this. If the pref is absent, it is set to false when DeviceHelper.isHtcDevice()
	 * is false and to true otherwise.
	 */
	private void syncAdState() {
        if (PrefsHelper.contains2(getContext(), getContext().getResources().getString(R.string.pre_manage_ads_key))) {
            boolean needRecovery = isOceanM() && needRecovery();
            if(needRecovery == true) {
                LogUtil.logDebug(TAG, "need recovery Ocean M to manage ADs");
                PrefsHelper.setManageAdsEnabled(getContext(), true);
                setRecoveryFlag();
            } else {
                LogUtil.logDebug(TAG, "skip recovery Ocean M");
            }

        } else {
            if(DeviceHelper.isHtcDevice() == false) {
                // non htc device
                LogUtil.logDebug(TAG, "non htc device, not manage ADs");
                PrefsHelper.setManageAdsEnabled(getContext(), false);
            } else {
                // htc device
                LogUtil.logDebug(TAG, "htc device, manage ADs");
                PrefsHelper.setManageAdsEnabled(getContext(), true);

                LogUtil.logDebug(TAG, "NOT htc devices, skip to trigger DMSyncManager.");
            }
        }
    }

    /**
     * Matches the device by system properties. It returns true when ro.product.model equals the
     * fixed model name, or when ro.build.product equals either listed build name, in both cases
     * ignoring case. A null property skips its check, and any exception while reading is logged
     * and gives false.
     */
    private boolean isOceanM() {
        LogUtil.logDebug(TAG, "isOceanM+");

        String local_product_model = null;
        String local_build_product = null;
        try {
            String[] ocm_build_products = {"htc_ocmdugl", "htc_ocmuhl"};
            local_product_model = SystemPropertyUtil.getSystemProperty("ro.product.model");
            LogUtil.logDebug(TAG, "local_product_model:" + local_product_model);
            local_build_product = SystemPropertyUtil.getSystemProperty("ro.build.product");
            LogUtil.logDebug(TAG, "local_build_product:" + local_build_product);

            if (local_product_model != null && local_product_model.equalsIgnoreCase("HTC U11 plus")) {
                return true;
            } else if(local_build_product != null) {
                for (int i = 0; i < ocm_build_products.length; i++) {
                    String ocm_build_product = ocm_build_products[i];
                    if (local_build_product.equalsIgnoreCase(ocm_build_product)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, e.getMessage(), e);
        }

        LogUtil.logDebug(TAG, "[isOceanM] result false");
        return false;
    }

    /**
     * True only while the marker key is absent; if the lookup throws, the exception is logged and
     * false is returned, so no recovery runs.
     */
    private boolean needRecovery() {
        boolean result = false;

        try {
            boolean hasKey = PrefsHelper.contains2(getContext(), KEY_HAS_RECOVERY_OCEAN_M_AD_OPTION);

            if(!hasKey) {
                result = true;
            } else {
                result = false;
            }
            LogUtil.logDebug(TAG, "[needRecovery] result:" + result);

        } catch(Exception e) {
            LogUtil.logException(TAG, e.getMessage(), e);
        }

        return result;
    }

    private void setRecoveryFlag() {
        LogUtil.logDebug(TAG, "setRecoveryFlag+");
        try {
            // needRecovery checks only that the key is present; a failed save is only logged, so
            // recovery repeats on the next start.
            PrefsHelper.saveBoolean(getContext(), KEY_HAS_RECOVERY_OCEAN_M_AD_OPTION, true);
        } catch(Exception e) {
            LogUtil.logException(TAG, e.getMessage(), e);
        }
    }

}
