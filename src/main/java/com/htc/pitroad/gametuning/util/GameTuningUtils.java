/*
 * Decides whether game tuning can run, and turns it on or off for each app by forcing a lower
 * rendering resolution. isGameTuningSupported combines the framework check in ResolutionUtils with
 * a query to a security-center content provider. Both that combined answer and the security-center
 * answer are cached in static fields for the life of the process. isAppEnableGameTuning reads an
 * app's current forced dimension. setAppEnableGameTuning picks a target resolution, preferring a
 * predefined per-package override, and hands it to ResolutionUtils. Failures in the per-app
 * methods surface as a bare Exception after a log line.
 */
package com.htc.pitroad.gametuning.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.htc.pitroad.gametuning.predefined.LocalPredefineList;
import com.htc.pitroad.gametuning.util.ResolutionUtils.DowngradeResolution;
import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.Field;
import java.util.Map;

public class GameTuningUtils {
    private static final String TAG = "GT " + GameTuningUtils.class.getSimpleName();
    private static LogUtil logger;

    /**
     * Tri-state caches where null means not yet computed; once set they are never reset, so later
     * changes in device state are not seen until the process restarts.
     */
    private static Boolean disabledBySc = null;
    private static Boolean gameTuningSupported = null;

    public static boolean isGameTuningSupported(Context context) {
        boolean ret = false;

        // A null context returns false without filling the cache, so a later call with a real
        // context still computes the answer.
        if (context == null) {
            Log.w(TAG, "[isGameTuningSupported] context = null");
        } else {
            if (null == gameTuningSupported) {
                // Because && short-circuits, the security center is queried only when the
                // framework check passes.
                if (true == isFrameworkSupportGameTuning(context) && !isDisabledBySC(context)) {
                    ret = true;
                    gameTuningSupported = new Boolean(ret);
                } else {
                    gameTuningSupported = new Boolean(ret);
                }
            }
            ret = gameTuningSupported;
        }

        return ret;
    }

    public static boolean isFrameworkSupportGameTuning(Context context) {
        boolean ret = false;

        if (context == null) {
            Log.w(TAG, "[isFrameworkSupportGameTuning] context = null");
        } else {
            if (true == ResolutionUtils.isChangeResAPI(context) && true == ResolutionUtils.isDeviceResolutionSupport(context)) {
                ret = true;
            }

            Log.d(TAG, "[isFrameworkSupportGameTuning] " + ret);
        }

        return ret;
    }

    public static boolean isDisabledBySC(Context context) {
        boolean ret = false;

        if (context == null) {
            Log.w(TAG, "[isDisabledBySC] context = null");
        } else {
            if (null == disabledBySc) {
                Cursor cursor = null;

                Uri uri = Uri.parse("content://com.htc.securitycenter.provider");
                // No projection or selection is given, and only column 0 of the first row is read.
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                // A null cursor leaves ret false, so the feature is treated as not disabled and
                // that answer is cached.
                if (cursor == null) {
                    Log.w(TAG, "[isDisabledBySC] cursor = null");
                } else {
                    if (cursor.moveToFirst()) {
                        int testInt = cursor.getInt(0);

                        // A value of 0 from the security center means the feature is disabled
                        ret = (testInt == 0);
                        Log.d(TAG, "[isDisabledBySC] value = " + cursor.getInt(0));
                    } else {
                        // An empty cursor likewise leaves ret false, meaning not disabled.
                        Log.w(TAG, "[isDisabledBySC] cursor error");
                    }

                }
                if (cursor != null) {
                    cursor.close();
                }
                // Cached even when the query failed, so the provider is asked at most once per
                // process.
                disabledBySc = new Boolean(ret);
            }
            Log.d(TAG, "[isDisabledBySC] disable = " + disabledBySc.booleanValue());
            ret = disabledBySc;
        }

        return ret;
    }

    /**
     * Reads the hidden forcedDimension field of the package's ApplicationInfo by reflection; any
     * positive value counts as enabled. An unknown package or a missing field throws.
     */
    public static boolean isAppEnableGameTuning(Context context, String packageName) throws Exception {
        boolean ret = false;

        if (context == null) {
            Log.w(TAG, "[isAppEnableGameTuning] context is null");
            throw new Exception();
        } else {
            try {
                final android.content.pm.ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                final Field fieldMember = ai.getClass().getField("forcedDimension");
                int value = fieldMember.getInt(ai);
                Log.d(TAG, "[isAppEnableGameTuning] Package = " + packageName + ", Value=" + value);
                if (value > 0) {
                    ret = true;
                }
            } catch (Exception e) {
                // The caught exception is not chained, so callers only see a bare Exception.
                Log.w(TAG, "[isAppEnableGameTuning] failed. " + e.getCause());
                throw new Exception();
            }
        }
        return ret;
    }

    public static void setAppEnableGameTuning(Context context, String packageName, boolean Enable) throws Exception {
        Log.d(TAG, "[setAppEnableGameTuning] packageName = " + packageName + ", Enable = " + Enable);
        if (context == null) {
            Log.w(TAG, "[setAppEnableGameTuning] context null.");
            throw new Exception();
        } else {
            if (Enable) {
                DowngradeResolution downgradeResolution;
                try {
                    Map<String, DowngradeResolution> resolutionOverrides = LocalPredefineList.getResolutionOverrides();
                    if (resolutionOverrides != null
                            && resolutionOverrides.size() > 0 && resolutionOverrides.containsKey(packageName)) {
                        downgradeResolution = resolutionOverrides.get(packageName);
                        logger.logDebug(TAG, "[setAppEnableGameTuning] Fixed resolution = " + downgradeResolution);
                        // An override is used only when it is below the display class. For
                        // example, a 1080 override on a 1080-class display gives 1080 >= 1080, so
                        // the default mapping is used instead and yields 720.
                        if (downgradeResolution.getValue() >= ResolutionUtils.getDisplayResolution(context).getValue()) {
                            Log.w(TAG, "[setAppEnableGameTuning] Use default mapping");
                            downgradeResolution = ResolutionUtils.getDowngradeResolution(context);
                        }
                    } else {
                        // With no override, the display class maps one step down, for example 1440
                        // to 1080.
                        downgradeResolution = ResolutionUtils.getDowngradeResolution(context);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "[setAppEnableGameTuning] Get Downgrade Resolution error");
                    throw new Exception();
                }
                try {
                    ResolutionUtils.changeAPPsRes(context, packageName, downgradeResolution);
                } catch (Exception e) {
                    Log.w(TAG, "[setAppEnableGameTuning] changeAPPsResolution error." + e.getCause());
                    throw new Exception();
                }
            } else {
                try {
                    // Disabling sends the value 0 through the same change path.
                    ResolutionUtils.resumeAPPsRes(context, packageName);
                } catch (Exception e) {
                    Log.w(TAG, "[setAppEnableGameTuning] resumeAPPsResolution error." + e.getCause());
                    throw new Exception();
                }
            }
        }
    }
}
