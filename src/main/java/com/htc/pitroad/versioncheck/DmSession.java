package com.htc.pitroad.versioncheck;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.htc.lib1.dm.exception.DMCacheException;
import com.htc.lib1.dm.exception.DMException;
import com.htc.lib1.dm.exception.DMThreadException;
import com.htc.lib1.dm.exception.DMWrongVersionKeyException;
import com.htc.lib1.dm.solo.ConfigManager;
import com.htc.pitroad.R;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

/**
 * class for DM server
 */
public class DmSession {

    /**
     * callback when get version from dm server.
     */
    public interface VersionCallback {
        /**
         * called with the value read from DM server, or null.
         */
        void onResult(String lastVersion);
    }

    /**
     * Static, so it is shared by every DmSession in the process. If getInstance throws, it stays
     * null and the next constructor tries again.
     */
    private static ConfigManager configManager = null;
    private VersionCallback callback = null;

    /**
     * Constructor of DmSession.
     * @param application: global environment.
     */
    public DmSession(Application application) {
        if (configManager == null) {
            try {
                configManager = ConfigManager.getInstance(application, "YOUR_DM_APP_KEY");
            } catch (DMWrongVersionKeyException e) {
                LogUtil.logError("DmSession", "DMWrongVersionKeyException \n"
                        + e.toString());
                e.printStackTrace();
            } catch (DMCacheException e) {
                LogUtil.logError("DmSession", "DMCacheException \n" + e.toString());
                e.printStackTrace();
            } catch (DMException e) {
                LogUtil.logError("DmSession", "DMException \n" + e.toString());
                e.printStackTrace();
            }
        }

        // init() runs on every construction, including when the manager already existed.
        if (configManager != null) {
            configManager.init();
        }
    }

    /**
     * get value.
     * @param key: The Key name which you want to get value.
     * @return String value in DM by Key
     */
    public String getValue(String key) {
        // Runs on the caller's thread. Returns null when there is no manager or a
        // DMThreadException is caught.
        try {
            if (configManager != null) {
                // Passing null as the default gives null when the key has no value.
                String value = configManager.getStringValue(key, null);
                LogUtil.logInfo("DmSession", "value = "+value);
                return value;
            }
        } catch (DMThreadException e) {
            LogUtil.logError("DmSession", "DMThreadException \n" + e.toString());
        }

        return null;
    }

    /**
     * get value from dm server and when process done, it will use callback to notify result.
     * @param context: environment.
     * @param key: The Key name which you want to get value.
     * @param callback: callback
     */
    public void requestValue(final Context context, final String key, VersionCallback callback) {
        // Held on the instance: a later requestValue on the same DmSession replaces the callback
        // that an earlier, still-running task will report to.
        this.callback = callback;

        AsyncTask<Object, Void, String> asyncTask = new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... args) {
                // Runs on a background thread, so the DM read and the setting read stay off the
                // main thread.
                return readValue(args);
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread, so the callback may touch the UI.
                notifyResult(result);
            }

            protected String readValue(Object... args) {
                try {
                    // Only these two keys depend on the notification setting, which counts as on
                    // when unset. Other keys, such as "strLastVersion_Setting", are always read.
                    if("strLastVersion_test".equals(key) || "strLastVersion".equals(key)){ // request version
                        final String preKey = context.getString(R.string.pre_notifications_key);
                        // skip the version request when the notification setting is off
                        if(!CommonUtil.readSettingProvider(context,preKey,Boolean.TRUE)){
                            return null;
                        }
                    }
                    if (configManager != null) {
                        String value = configManager.getStringValue(key, null);
                        LogUtil.logInfo("DmSession", "value = "+value);
                        return value;
                    }
                } catch (DMThreadException e) {
                    LogUtil.logError("DmSession", "DMThreadException \n" + e.toString());
                }
                return null;
            }

            protected void notifyResult(String result) {
                super.onPostExecute(result);
                if (DmSession.this.callback != null) {
                    DmSession.this.callback.onResult(result);
                }
            }
        };

        asyncTask.execute();
    }
}
