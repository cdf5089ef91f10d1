/*
 * Static helpers over several private SharedPreferences files: a string set and a key/value file
 * for talkback entries, a per-package first-boosted marker, and single-key removal from the list
 * that GameTuningEngine writes. Every write goes through apply(), so it returns before the data
 * reaches disk.
 */
package com.htc.pitroad.gametuning.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.Set;

/**
 * Host preference related stuff.
 */
public class PreferenceHelper {
    
    /**
     * Replaces the whole stored set under a single key.
     */
    public static void saveTalkbackDisabledList(Context context, Set<String> disabledTalkbackList) {
        SharedPreferences sp = context.getSharedPreferences(
                "preference_talkback_disabled_list", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putStringSet("talkback_disabled_list", disabledTalkbackList);
        editor.apply();
    }
    
    public static Set<String> getTalkbackDisabledList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "preference_talkback_disabled_list", Context.MODE_PRIVATE);
        // Returns null when nothing has been saved yet, so callers must handle a missing set.
        return sp.getStringSet("talkback_disabled_list", null);
    }
    
    /**
     * Empties the named preference file; apply() completes the write asynchronously.
     */
    public static void clearPreference(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(
                name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }
    
    /**
     * Clears both talkback files: the disabled set and the extra key/value list.
     */
    public static void clearTalkbackPreferences(Context context) {
        clearPreference(context, "preference_talkback_disabled_list");
        clearPreference(context, "preference_talkback_extra_list");
    }

    /**
     * true stores the FIRST_GAME_BOOSTED marker under the package name; false removes the key,
     * which isAppFirstBoosted then reads as not boosted.
     */
    public static void setPackageFirstBoosted(Context context,String packageName, boolean set) {
        final String TAG = "GT GameTuningPreferenceHelper";
        Log.w(TAG, "setPackage4FirstBoosted packageName: " + packageName + " set: " + set);
        SharedPreferences sp = context.getSharedPreferences(
                "com.htc.pitroad_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (set) {
            editor.putString(packageName, "FIRST_GAME_BOOSTED");
        } else {
            editor.remove(packageName);
        }
        editor.apply();
    }

    public static boolean isAppFirstBoosted(Context context, String packageName){
        final String TAG = "GT GameTuningPreferenceHelper";
        Log.w(TAG, "isAppFirstBoosted packageName: " + packageName);
        boolean ret = true;
        SharedPreferences sp = context.getSharedPreferences("com.htc.pitroad_preferences", Context.MODE_PRIVATE);
        // Any stored value other than the marker, including the default returned for a missing
        // key, gives false.
        String boosted = sp.getString(packageName, "NOT_FIRST_GAME_BOOSTED");
        Log.w(TAG, "boosted: " + boosted);
        if (boosted.equals("FIRST_GAME_BOOSTED")) {
            Log.w(TAG, "return true");
            ret = true;
        } else {
            Log.w(TAG, "return false");
            ret = false;
        }
        return ret;
    }
    
    public static void saveTalkbackExtra(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(
                "preference_talkback_extra_list", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }
    
    /**
     * Returns every entry of the extra file; values have an unknown type because any type could
     * have been stored.
     */
    public static Map<String, ?> getTalkbackExtraList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "preference_talkback_extra_list", Context.MODE_PRIVATE);
        return sp.getAll();
    }

    /**
     * Removes one key from preference_store_list, the file that
     * GameTuningEngine.savePreferenceInternal rebuilds; mode 0 equals Context.MODE_PRIVATE.
     */
    public static void removeAppFromPreference(Context context, String keyName){
        final String TAG = "GT GameTuningPreferenceHelper";
        Log.w(TAG, "+removeAppFromPreference keyName: " + keyName);
        SharedPreferences sp = context.getSharedPreferences("preference_store_list", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(keyName);
        editor.apply();
        Log.w(TAG, "-removeAppFromPreference");
    }
}
