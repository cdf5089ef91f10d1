/*
 * Static helpers for the logging client's device checks. They cover a cached test of whether the
 * running package is on the high-volume list, a SHA3-224 hex digest of a string, and battery
 * charge and level tests read from the sticky battery broadcast. They also cover the device serial
 * with unusable values mapped to null, an API level test, and the two feature flags read through
 * FileFlags.
 */
package com.htc.BiLogClient.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

public class DeviceUtils
{
    private static final String tag;
    /**
     * Package names treated as producing large volumes of logs; names must match exactly.
     */
    private static final String[] hugeLogPackages;
    static {
        tag = "[" + DeviceUtils.class.getSimpleName() + "]";
        hugeLogPackages = new String[] {
                "com.htc.aiclient"
        };
    }

    /**
     * Cached for the life of the process and computed from the first context passed in.
     */
    private static boolean checked = false;
    private static boolean hugeLogApp = false;

    private static void checkHugeLogApp(Context context)
    {
        if (!checked)
        {
            // Set before the lookup, so a null package name is never queried again and hugeLogApp
            // stays false.
            checked = true;
            String pkgName = context.getPackageName();
            if (pkgName == null)
            {
                Logger.warn(tag, "Unable to query package name");
            } else {
                for (String huge : hugeLogPackages) {
                    if (pkgName.equals(huge))
                    {
                        Logger.infoRedacted(tag, pkgName + " is huge log app");
                        hugeLogApp = true;
                        return;
                    }
                }
            }
        }
    }

    public static boolean isHugeLogApp(Context context)
    {
        checkHugeLogApp(context);
        return hugeLogApp;
    }

    /**
     * Returns the uppercase hex of the SHA3-224 digest of the UTF-8 bytes, so the 28-byte digest
     * becomes 56 characters. A null or empty input, or an exception while hashing, gives an empty
     * string.
     */
    public static String hashHex(String msg)
    {
        byte[] hash = null;
        if (!TextUtils.isEmpty(msg))
        {
            try
            {
                org.bouncycastle.jcajce.provider.digest.SHA3.DigestSHA3 digest = new org.bouncycastle.jcajce.provider.digest.SHA3.Digest224();
                digest.update(msg.getBytes("UTF-8"));
                hash = digest.digest();
            }
            catch (Exception ex)
            {
                Logger.error(tag, "Hashing failed: " + msg, ex);
            }
        }

        String string;
        if (hash != null)
        {
            StringBuilder builder = new StringBuilder();
            for (byte h : hash) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, which prints as FF
                // instead of a sign-extended value.
                builder.append(String.format("%02X", h & 0xFF));
            }
            string = builder.toString();
        }
        else
        {
            string = "";
        }

        return string;
    }

    /**
     * Selects which rule isBatteryCondition applies to the charge state and level.
     */
    public enum ChargeMode
    {
        CHARGING_AND_NOT_LOW,
        CHARGING_OR_HIGH
    }

    public static boolean isBatteryCharging(Context context)
    {
        boolean charging = false;
        // Passing a null receiver registers nothing and returns the last sticky battery broadcast,
        // or null if there is none.
        Intent intent = context.registerReceiver(
                (BroadcastReceiver)null,
                new IntentFilter("android.intent.action.BATTERY_CHANGED")
        );
        if (intent == null) {
            Logger.debug(tag, "Cannot send log now because without sticky intent of battery status be found");
        } else {
            int status = intent.getIntExtra("status", -1);
            boolean isCharging;
            // Status 2 or 5 counts as charging; any other value, including the -1 default, does
            // not.
            if (status == 2)
            {
                isCharging = true;
            }
            else
            {
                isCharging = false;
            }
            if (status == 5)
            {
                isCharging = true;
            }
            if (isCharging) {
                charging = true;
            }
        }
        return charging;
    }


    public static boolean isChargingAndNotLow(Context context)
    {
        return isBatteryCondition(context, ChargeMode.CHARGING_AND_NOT_LOW);
    }

    public static boolean isChargingOrHigh(Context context)
    {
        return isBatteryCondition(context, ChargeMode.CHARGING_OR_HIGH);
    }

    /**
     * Returns false when no battery broadcast is available.
     */
    public static boolean isBatteryCondition(Context context, ChargeMode mode)
    {
        boolean result = false;
        Intent intent = context.registerReceiver(
                (BroadcastReceiver)null,
                new IntentFilter("android.intent.action.BATTERY_CHANGED")
        );
        if (intent == null) {
            Logger.debug(tag, "Cannot send log now because without sticky intent of battery status be found");
        } else {

            boolean isCharging;

            int status = intent.getIntExtra("status", -1);
            if (status == 2)
            {
                isCharging = true;
            }
            else
            {
                isCharging = false;
            }
            if (status == 5) {
                isCharging = true;
            }

            int lvl = intent.getIntExtra("level", -1);
            int max = intent.getIntExtra("scale", -1);

            // Level as a fraction of scale. For example, level 25 of scale 100 gives 0.25, which
            // is logged as 25.
            float station = (float)lvl / max;

            Logger.info(tag, "Charging = " + isCharging + ", level = " + (int)(station * 100.0f));

            if (mode == ChargeMode.CHARGING_AND_NOT_LOW)
            {
                // Charging at 0.25 fails this rule because the level must be above 0.3; exactly
                // 0.3 also fails.
                result = isCharging && station > 0.3f;
            }
            else
            {
                // Charging at any level passes, and so does a level above 0.8 without charging,
                // such as 0.85 unplugged.
                result = isCharging || station > 0.8f;
            }
        }
        return result;
    }

    public static String getDeviceSerial()
    {
        String serial;
        // From API 26 the serial comes from Build.getSerial, which throws SecurityException when
        // the permission is missing. That exception, an empty value or "unknown" all give null.
        // Older versions return Build.SERIAL unchanged.
        if (Build.VERSION.SDK_INT >= 26)
        {
            try {
                serial = Build.getSerial();
                if (TextUtils.isEmpty(serial) || "unknown".equals(serial)) {
                    serial = null;
                }
            } catch (SecurityException ex) {
                Logger.debug(tag, "Unable to retrieve device SN");
                serial = null;
            }
        }
        else
        {
            serial = Build.SERIAL;
        }
        return serial;
    }

    public static boolean isNougatOrLater()
    {
        return Build.VERSION.SDK_INT >= 24;
    }


    /**
     * Both flags are reversed, so a feature reads as enabled while its flag file is absent.
     */
    public static boolean isBiEnabled(Context context)
    {
        return FileFlags.isFlagSet(context, LogSettings.biFlag);
    }

    public static boolean isTeEnabled(Context context)
    {
        return FileFlags.isFlagSet(context, LogSettings.teFlag);
    }
}
