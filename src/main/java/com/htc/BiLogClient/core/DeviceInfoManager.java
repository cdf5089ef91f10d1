/*
 * Tracks the device's hashed serial, model and SIM country and operator, and compares them with
 * the copy saved in shared preferences. The single instance loads the saved values once, when it
 * is built. buildChangedJson refreshes the SIM fields, sets a changed flag when current and saved
 * values differ, and returns a JSON record only while that flag is set. commit then copies the
 * current values into the saved copy and persists them. Because the flag is cleared only in
 * commit, calling commit only after the record was delivered means a failed delivery rebuilds the
 * same record on the next call.
 */
package com.htc.BiLogClient.core;

import static com.htc.BiLogClient.logging.Logger.error;
import static com.htc.BiLogClient.logging.Logger.infoRedacted;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.BiLogClient.logging.SharedPrefs;

class DeviceInfoManager {

    private static final String TAG = "[" + DeviceInfoManager.class.getSimpleName() + "]";
    private static final long WEEK_IN_MILLIS = TimeUnit.DAYS.toMillis(7);

    private Context context;

    private static DeviceInfoManager sInstance = null;

    /**
     * currentInfo holds live values and savedInfo mirrors what was last persisted.
     * buildChangedJson compares them field by field through DeviceInfo.equals.
     */
    private DeviceInfo currentInfo = new DeviceInfo();
    private DeviceInfo savedInfo = new DeviceInfo();
    private long lastSaveTime = 0;
    /**
     * Once buildChangedJson sets this, it stays true until commit, even if the live values later
     * match the saved ones again.
     */
    private boolean changed = false;

    /**
     * Plain holder for the four strings; every field may be null, and equality treats two nulls as
     * equal.
     */
    private static class DeviceInfo {

        String serial = null;
        String modelId = null;
        String countryIso = null;
        String simOperator = null;

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o != null && o instanceof DeviceInfo) {
                DeviceInfo rhs = (DeviceInfo) o;
                result = equalsNullSafe(serial, rhs.serial)
                         && equalsNullSafe(modelId, rhs.modelId)
                         && equalsNullSafe(countryIso, rhs.countryIso)
                         && equalsNullSafe(simOperator, rhs.simOperator);
            }
            return result;
        }

        public void copyFrom(DeviceInfo info) {
            serial = info.serial;
            modelId = info.modelId;
            countryIso = info.countryIso;
            simOperator = info.simOperator;
        }

        static boolean equalsNullSafe(String lhs, String rhs) {
            // Traced: (null, null) gives true, (null, "x") gives false, ("x", null) gives false
            // through String.equals.
            return null != lhs ? lhs.equals(rhs) : null == rhs;
        }

        @Override
        public String toString() {
            return "DeviceInfo{"
                   + "serial=" + serial
                   + ", modelId=" + modelId
                   + ", countryIso=" + countryIso
                   + ", simOperator=" + simOperator
                   + "}";
        }

    }

    /**
     * Synchronized, so concurrent first calls still create one instance. The context given on
     * later calls is ignored.
     */
    public static synchronized DeviceInfoManager getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new DeviceInfoManager(context);
        }
        return sInstance;
    }

    protected DeviceInfoManager(Context context) {
        // The application context is preferred so the long-lived singleton does not keep a
        // shorter-lived context; the given context is used if that is null.
        this.context = context.getApplicationContext();
        if (null == this.context) {
            this.context = context;
        }

        // Country and operator are not filled here and stay null until refreshSimInfo runs. The
        // serial can come out empty, which ensureSerialPresent retries.
        currentInfo.serial = DeviceUtils.hashHex(DeviceUtils.getDeviceSerial());
        currentInfo.modelId = Build.MODEL;

        SharedPreferences prefs = SharedPrefs.getPrefs(context);

        savedInfo.serial = prefs.getString("saved_device_info_serial", null);
        savedInfo.modelId = prefs.getString("saved_device_info_model_id", null);
        savedInfo.countryIso = prefs.getString("saved_device_info_country_iso", null);
        savedInfo.simOperator = prefs.getString("saved_device_info_sim_operator", null);

        // Zero when nothing has been saved yet.
        lastSaveTime = prefs.getLong("saved_device_info_save_time", 0);
    }

    /**
     * Retries the serial lookup only while it is null or empty, and reports whether a value is now
     * present. LogFlusher purges all queued logs when this returns false.
     */
    boolean ensureSerialPresent() {
        if (TextUtils.isEmpty(currentInfo.serial)) {
            currentInfo.serial = DeviceUtils.hashHex(DeviceUtils.getDeviceSerial());
        }
        return !TextUtils.isEmpty(currentInfo.serial);
    }

    public String buildChangedJson() {
        refreshSimInfo();

        // OR-ing with the old flag keeps a detected change pending across calls until commit
        // clears it.
        changed = changed || !currentInfo.equals(savedInfo);
        String result = null;
        if (changed) {
            infoRedacted(TAG, "DeviceInfo changed: " + currentInfo.toString(), "DeviceInfo changed");

            JSONObject json = new JSONObject();
            try {
                json.put("category", "device_info");
                json.put("serial_num", currentInfo.serial);
                json.put("model_id", currentInfo.modelId);
                json.put("country_code", currentInfo.countryIso);
                json.put("operator_plmn", currentInfo.simOperator);
                json.put("app_id", context.getPackageName());
                // result stays null if building the JSON fails, the same value returned when
                // nothing changed.
                result = json.toString();
            } catch (JSONException e) {
                error(TAG, "Unable to parse device info", e);
            }
        }
        return result;
    }

    public void commit() {
        if (changed) {
            // The flag is cleared and the saved copy replaced before persisting, so a later
            // buildChangedJson compares against the newly committed values.
            changed = false;
            savedInfo.copyFrom(currentInfo);
            lastSaveTime = System.currentTimeMillis();

            SharedPrefs.getPrefs(context)
                    .edit()
                    .putString("saved_device_info_serial", savedInfo.serial)
                    .putString("saved_device_info_model_id", savedInfo.modelId)
                    .putString("saved_device_info_country_iso", savedInfo.countryIso)
                    .putString("saved_device_info_sim_operator", savedInfo.simOperator)
                    .putLong("saved_device_info_save_time", lastSaveTime)
                    .apply();
            infoRedacted(TAG, "Commit DeviceInfo = " + savedInfo.toString());
        }
    }

    /**
     * If the telephony service is unavailable, the previous country and operator values are kept.
     */
    private void refreshSimInfo() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            currentInfo.countryIso = tm.getSimCountryIso();
            currentInfo.simOperator = tm.getSimOperator();
        }
    }

}
