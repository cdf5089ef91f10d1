/*
 * Keeps app-miner state in one private SharedPreferences file: battery capacity, a power profile
 * version string, sync flags and timestamp, a support flag and a first-install stage. Every getter
 * and setter first checks the handle, so with a null Context the getters return their defaults and
 * the setters do nothing. Setters write with commit, except the first-install stage, which goes
 * through saveInt and apply. Reading the first-install stage may copy a nonzero value from an
 * older preference file into this one.
 */
package com.htc.pitroad.appminer.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.pitroad.util.LogUtil;

public class AppPreferences {
    private final static String TAG = "SharePreferenceHelper";
    
    private static final String GENERAL_FILE_NAME = "com.htc.pitroad.appminer";
    
    /* these are the preference keys for appminer */
    private static final String PREF_KEY_BATTERY_CAPACITY = "BATTERY_CAPACITY";
    private static final String PREF_KEY_LAST_POWER_PROFILE_VERSION = "LAST_POWER_PROFILE_VERSION";
    private static final String PREF_KEY_LAST_SYNCED_FORCE_STATUS = "LAST_SYNCED_FORCE_STATUS";
    private static final String PREF_KEY_LAST_SYNCED_ERROR = "LAST_SYNCED_ERROR";
    private static final String PREF_KEY_LAST_SYNCED_ALL_DATA_TIMESTAMP = "LAST_SYNCED_ALL_DATA_TIMESTAMP";
    private static final String PREF_KEY_HAVE_BROADCASE_SYNCED_ALL_DATA = "HAVE_BROADCAST_SYNCED_ALL_DATA";
    private static final String PREF_KEY_HAVE_TURNED_USAGE_STATS = "HAVE_TURNED_USAGE_STATS";
    private static final String PREF_KEY_POWERBOTICS_SUPPORT = "POWERBOTICS_SUPPORT";
    private static final String PREF_KEY_APPINFO_FIRST_INSTALL_STAGE = "APPINFO_FIRST_INSTALL_STAGE";

    /**
     * Kept only so getFirstInstallStage can open the older preference file on demand.
     */
    private Context context;
    private SharedPreferences prefs;
    // for migration preference file
    private SharedPreferences oldPrefs;
        
    public AppPreferences(Context c) {
        if (null == c) {
            LogUtil.logDebug(TAG, "context is null!!");
        }
        
        context = c;
        // prefs is non-null only when context is non-null, and every accessor tests prefs before
        // use.
        prefs = (null != context) ? context.getSharedPreferences(GENERAL_FILE_NAME, Context.MODE_PRIVATE) : null;
    }

    public float getBatteryCapacity() {
        // -2.0f comes back both when the key was never stored and when there is no prefs handle,
        // so callers see the same sentinel in both cases.
        return (null != prefs) ? prefs.getFloat(PREF_KEY_BATTERY_CAPACITY, -2.0f) : -2.0f;
    }

    public void setBatteryCapacity(float value) {
        // commit writes to disk synchronously on the calling thread and returns a success flag,
        // which is ignored here and in the other setters.
        if (null != prefs)
            prefs.edit().putFloat(PREF_KEY_BATTERY_CAPACITY, value).commit();
    }

    public String getLastPowerProfileVersion() {
        return (null != prefs) ? prefs.getString(PREF_KEY_LAST_POWER_PROFILE_VERSION, "")
                : "";
    }

    public void setLastPowerProfileVersion(String value) {
        if (null != prefs)
            prefs.edit().putString(PREF_KEY_LAST_POWER_PROFILE_VERSION, value).commit();
    }

    public boolean getLastSyncedForceStatus() {
        return (null != prefs) ? prefs.getBoolean(PREF_KEY_LAST_SYNCED_FORCE_STATUS, false)
                : false;
    }

    public void setLastSyncedForceStatus(boolean value) {
        if (null != prefs)
            prefs.edit().putBoolean(PREF_KEY_LAST_SYNCED_FORCE_STATUS, value).commit();
    }

    public boolean getLastSyncedError() {
        return (null != prefs) ? prefs.getBoolean(PREF_KEY_LAST_SYNCED_ERROR, false) : false;
    }

    public void setLastSyncedError(boolean value) {
        if (null != prefs)
            prefs.edit().putBoolean(PREF_KEY_LAST_SYNCED_ERROR, value).commit();
    }

    public long getLastSyncedAllDataTimestamp() {
        return (null != prefs) ? prefs.getLong(PREF_KEY_LAST_SYNCED_ALL_DATA_TIMESTAMP, 0L)
                : 0L;
    }

    public void setLastSyncedAllDataTimestamp(long value) {
        if (null != prefs)
            prefs.edit().putLong(PREF_KEY_LAST_SYNCED_ALL_DATA_TIMESTAMP, value).commit();
    }

    public boolean getHaveBroadcastSyncedAllData() {
        return (null != prefs) ? prefs.getBoolean(PREF_KEY_HAVE_BROADCASE_SYNCED_ALL_DATA, false)
                : false;
    }

    public void setHaveBroadcastSyncedAllData(boolean value) {
        if (null != prefs)
            prefs.edit().putBoolean(PREF_KEY_HAVE_BROADCASE_SYNCED_ALL_DATA, value).commit();
    }

    public boolean getHaveTurnedUsageStats() {
        return (null != prefs) ? prefs.getBoolean(PREF_KEY_HAVE_TURNED_USAGE_STATS, false) : false;
    }

    public void setHaveTurnedUsageStats(boolean value) {
        if (null != prefs)
            prefs.edit().putBoolean(PREF_KEY_HAVE_TURNED_USAGE_STATS, value).commit();
    }

    public boolean getPowerboticsSupport() {
        return (null != prefs) ? prefs.getBoolean(PREF_KEY_POWERBOTICS_SUPPORT, false) : false;
    }

    public void setPowerboticsSupport(boolean value) {
        if (null != prefs)
            prefs.edit().putBoolean(PREF_KEY_POWERBOTICS_SUPPORT, value).commit();
    }

    /**
     * Unlike getPowerboticsSupport, which gives false both for a stored false and for a missing
     * key, contains tells a never-stored flag apart from a stored one.
     */
    public boolean hasPowerboticsSupport() {
        return (null != prefs) ? prefs.contains(PREF_KEY_POWERBOTICS_SUPPORT) : false;
    }
    
    /**
     * Zero means unset, and only then is the older file read. Example: this file holds 0 and the
     * old file holds 3, so 3 is copied over and returned, and the next call reads 3 here and skips
     * the old file. If both hold 0, the old file is checked again on every call.
     */
    public int getFirstInstallStage() {
        int ret = 0;

        if (null != prefs) {
            ret = prefs.getInt(PREF_KEY_APPINFO_FIRST_INSTALL_STAGE, 0);
            
            if (0 == ret) {
                // migration for old preference
                if (null == oldPrefs)
                    oldPrefs = context.getSharedPreferences("com.htc.pitroad_preferences", Context.MODE_MULTI_PROCESS);
                
                // context is non-null here because prefs is only created from a non-null context.
                ret = oldPrefs.getInt(PREF_KEY_APPINFO_FIRST_INSTALL_STAGE, 0);
                LogUtil.logDebug(TAG, "[getFirstInstallStage] load old preference, value: " + ret);
                
                // Copies the value into this file so later calls find a nonzero value and never
                // reach the old file again.
                if (0 != ret)
                    setFirstInstallStage(ret);
                
                // release it
                oldPrefs = null;
            }
        }
        
        return ret;
    }

    public void setFirstInstallStage(int value) {
        saveInt(PREF_KEY_APPINFO_FIRST_INSTALL_STAGE, value);
    }
    
    /**
     * apply updates the in-memory map at once and writes to disk in the background, so a getInt
     * right after this sees the new value.
     */
    private void saveInt(String key, int value) {
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }
}
