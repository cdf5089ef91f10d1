package com.htc.pitroad.versioncheck;

import android.app.Application;
import android.content.Context;

import com.htc.pitroad.util.LogUtil;

/**
 * util class for Dm suggestion rates.
 */
public class SuggestionRateUtil {
    private static SuggestionRateUtil instance = null;

    /**
     * get single instance.
     * @return SuggestionRateUtil instance
     */
    public static SuggestionRateUtil getInstance() {
        if (instance == null) {
            instance = new SuggestionRateUtil();
        }
        return instance;
    }

    /**
     * request value from DM with key.
     * @param context: environment.
     * @param key: dm key.
     * @param application: system application.
     * @param callback: Version callback.
     */
    public void requestSuggestionRate(Context context, String key, Application application, DmSession.VersionCallback callback) {
        // Result comes through callback on the main thread. For "strLastVersion" or
        // "strLastVersion_test" it is null while notifications are off.
        LogUtil.logInfo("SuggestionRateUtil", "getSuggestionRate key:" +key);
        // Every call builds a new DmSession, which runs init() on the shared manager again.
        DmSession ds = new DmSession(application);
        ds.requestValue(context, key , callback);
    }

    /**
     * get suggestion rate.
     * @param context: environment.
     * @param key: dm key.
     * @param application: system application.
     * @return String suggestion rate
     */
    public String getSuggestionRate(Context context, String key, Application application) {
        // Reads synchronously on the caller's thread and returns null when nothing can be read.
        LogUtil.logInfo("SuggestionRateUtil", "getSuggestionRate key:" +key);
        DmSession ds = new DmSession(application);
        return ds.getValue(key);
    }
}
