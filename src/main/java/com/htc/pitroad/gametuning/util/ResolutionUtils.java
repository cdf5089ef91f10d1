/*
 * Classifies the display into a resolution class, maps that class to a lower target, and applies
 * the target to an app through a PackageManager method found by reflection. isChangeResAPI looks
 * up that Method and caches it. isDeviceResolutionSupport and getDisplayResolution classify the
 * display by its shorter side, and getDowngradeResolution turns the class into a target one step
 * down. changeAPPsRes re-checks both support tests before it invokes the cached Method, which also
 * ensures the Method has been looked up, and then kills the app's background processes. All
 * lookups are cached in static fields that are never cleared.
 */
package com.htc.pitroad.gametuning.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class ResolutionUtils {
    private static final String TAG = "GT ResUtils";
    /**
     * Stays null when classification throws, so a device that cannot be classified is measured
     * again on every getDisplayResolution call.
     */
    private static DisplayResolution cachedDisplayResolution = null;
    private static Boolean changeResApiSupported;
    private static Boolean deviceResolutionSupported = null;
    private static Integer apiVersion = null;
    /**
     * Set only by isChangeResAPI; changeAPPsRes invokes it without a lookup of its own.
     */
    private static Method setForcedDimensionMethod = null;

    /**
     * Display classes, keyed by the shorter side of the screen in pixels.
     */
    public enum DisplayResolution {
        DISPLAY_RESOLUTION_1440 ( 1440 ),
        DISPLAY_RESOLUTION_1080 ( 1080 ),
        DISPLAY_RESOLUTION_720 ( 720 );
        private int value;

        DisplayResolution(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Values passed to setForcedDimension; 0 is what resumeAPPsRes sends to undo a downgrade.
     */
    public enum DowngradeResolution {
        DOWNGRADE_RESOLUTION_1080 ( 1080 ),
        DOWNGRADE_RESOLUTION_720 ( 720 ),
        DOWNGRADE_RESOLUTION_450 ( 450 ),
        RESUME_TO_DEFAULT_RESOLUTION ( 0 );
        private int value;

        DowngradeResolution(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static boolean isDeviceResolutionSupport(Context context) {
        boolean ret = false;

        if (context == null) {
            Log.w(TAG, "[isDeviceResolutionSupport] context null.");
        } else {
            // A classification failure is caught here and cached as unsupported, unlike
            // getDisplayResolution, which retries each time.
            if (deviceResolutionSupported == null) {
                try {
                    DisplayResolution resolution = ResolutionUtils.getDisplayResolution(context);
                    Log.d(TAG, "[isDeviceResolutionSupport] resolution = "
                            + resolution.getValue());
                    if (resolution == DisplayResolution.DISPLAY_RESOLUTION_1440
                            || resolution == DisplayResolution.DISPLAY_RESOLUTION_1080
                            || resolution == DisplayResolution.DISPLAY_RESOLUTION_720) {
                        ret = true;
                        deviceResolutionSupported = new Boolean(ret);
                    } else {
                        deviceResolutionSupported = new Boolean(ret);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "[isDeviceResolutionSupport] The Device doesn't support");
                    deviceResolutionSupported = new Boolean(ret);
                }

            }
            Log.d(TAG, "[isDeviceResolutionSupport] " + deviceResolutionSupported.booleanValue());
            ret = deviceResolutionSupported;
        }

        return ret;
    }

    private static int getDisplayMinResolution(Context context) {
        int ret = 0;
        if (context == null) {
            Log.w(TAG, "[getDisplayMinResolution] context null.");
        } else {
            Point point = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getRealSize(point);

            // Taking the minimum makes the result independent of orientation: a 1440x2560 screen
            // gives 1440 in portrait and in landscape.
            ret = Math.min(point.x, point.y);
            Log.d(TAG, "[getDisplayMinResolution] x: " + point.x + " ,y: " + point.y);

        }
        return ret;
    }

    public static DisplayResolution getDisplayResolution(Context context) throws Exception {
        DisplayResolution ret = null;

        if (context == null) {
            Log.w(TAG, "[getDisplayResolution] context null.");
            throw new Exception();
        } else {

            if (null != cachedDisplayResolution) {
                ret = cachedDisplayResolution;
            } else {
                final int resolution1440 = DisplayResolution.DISPLAY_RESOLUTION_1440.getValue();
                final int resolution1080 = DisplayResolution.DISPLAY_RESOLUTION_1080.getValue();
                final int resolution720 = DisplayResolution.DISPLAY_RESOLUTION_720.getValue();

                // Classify by the shorter side of the real display size
                int value = getDisplayMinResolution(context);
                // For example, a 1080x1920 screen gives 1080, which fails >= 1440 and passes >=
                // 1080, so it becomes the 1080 class; any value below 720 throws.
                if (value >= resolution1440) {
                    cachedDisplayResolution = DisplayResolution.DISPLAY_RESOLUTION_1440;
                } else if (value < resolution1440 && value >= resolution1080) {
                    cachedDisplayResolution = DisplayResolution.DISPLAY_RESOLUTION_1080;
                } else if (value < resolution1080 && value >= resolution720) {
                    cachedDisplayResolution = DisplayResolution.DISPLAY_RESOLUTION_720;
                } else {
                    Log.w(TAG, "[getDisplayResolution] Classify failed. MinResolution = " + value);
                    cachedDisplayResolution = null;
                    throw new Exception();
                }
                ret = cachedDisplayResolution;
            }
        }

        return ret;
    }

    /**
     * Maps each class exactly one step down: 1440 to 1080, 1080 to 720, 720 to 450. A null class
     * throws.
     */
    private static DowngradeResolution getDowngradeResolutions(
            DisplayResolution currentResolution) throws Exception {
        DowngradeResolution ret;

        if (currentResolution == null) {
            Log.w(TAG, "[getDowngradeResolutions] currentResolution null.");
            throw new Exception();
        } else {
            switch (currentResolution) {
                case DISPLAY_RESOLUTION_1440:
                    ret = DowngradeResolution.DOWNGRADE_RESOLUTION_1080;
                    break;
                case DISPLAY_RESOLUTION_1080:
                    ret = DowngradeResolution.DOWNGRADE_RESOLUTION_720;
                    break;
                case DISPLAY_RESOLUTION_720:
                    ret = DowngradeResolution.DOWNGRADE_RESOLUTION_450;
                    break;
                default:
                    Log.w(TAG, "[getDowngradeResolutions] can't get resolution");
                    throw new Exception();
            }
        }
        return ret;
    }

    public static DowngradeResolution getDowngradeResolution(Context context) throws Exception {
        DowngradeResolution ret = null;

        if (context == null) {
            Log.w(TAG, "[getDowngradeResolution] context null");
            throw new Exception();
        } else {
            // Throws when the display cannot be classified.
            ret = getDowngradeResolutions(getDisplayResolution(context));
        }
        return ret;

    }

    public static boolean isChangeResAPI(Context context) {
        boolean ret = false;

        if (context == null) {
            Log.w(TAG, "[isChangeResAPI] context null");
        } else {
            if (null == changeResApiSupported) {
                try {
                    // getMethod searches the concrete PackageManager implementation and its
                    // supertypes for a public method with this signature.
                    Class<? extends PackageManager> pmC = context.getPackageManager().getClass();

                    // Look up the platform's hidden resolution-forcing API by reflection
                    if (null == setForcedDimensionMethod) {
                        setForcedDimensionMethod = pmC.getMethod("setForcedDimension", String.class, int.class);
                    }

                    ret = true;
                    changeResApiSupported = new Boolean(ret);
                    Log.d(TAG, "[isChangeResAPI] API");

                } catch (NoSuchMethodException e) {
                    Log.w(TAG, "[isChangeResAPI] No API");
                    changeResApiSupported = new Boolean(ret);
                }
            }
            Log.d(TAG, "[isChangeResAPI] " + changeResApiSupported.booleanValue());
            // A null context returns false and leaves the cache unset.
            ret = changeResApiSupported.booleanValue();
        }

        return ret;
    }

    public static void resumeAPPsRes(Context context, String packageName) throws Exception {
        Log.d(TAG, "[resumeAPPsRes] packageName = " + packageName);
        // Resuming is a change to the value 0, so it goes through the same support checks and the
        // same app kill.
        if (context == null || packageName == null) {
            Log.w(TAG, "[resumeAPPsRes] context or packageName null");
            throw new Exception();
        } else {
            changeAPPsRes(context, packageName, DowngradeResolution.RESUME_TO_DEFAULT_RESOLUTION);
        }
    }

    public static void changeAPPsRes(Context context, String packageName,
            DowngradeResolution resolution) throws Exception {
        if (context == null || packageName == null) {
            Log.w(TAG, "[changeAPPsRes] context or packageName null");
            throw new Exception();
        } else if (false == isChangeResAPI(context) || false == isDeviceResolutionSupport(context)) {
            Log.w(TAG, "[changeAPPsRes] Not supported");
            throw new Exception();
        }
        try {
            Log.d(TAG, "[changeAPPsRes] " + packageName + ", " + resolution.getValue());
            // The second argument is the target value, for example 720 for
            // DOWNGRADE_RESOLUTION_720, or 0 when resuming.
            setForcedDimensionMethod.invoke(
                    context.getPackageManager(), packageName, resolution.getValue());

            // Kill the app so the new resolution takes effect on its next start
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // killBackgroundProcesses requires the KILL_BACKGROUND_PROCESSES permission and does
            // not stop a process that is in the foreground.
            am.killBackgroundProcesses(packageName);
        } catch (Exception e) {
            // Any failure, including a null resolution or a rejected reflective call, is rethrown
            // as a bare Exception.
            Log.w(TAG, "[changeAPPsRes] failed." + e.getCause());
            throw new Exception();
        }

    }

    public static int getChangeResolutionAPIversion() throws Exception {
        if (null == ResolutionUtils.apiVersion) {
            Object result = null;
            try {
                // Invoking with a null receiver works only for a static method; any failure is
                // rethrown as a bare Exception.
                Method method = Resources.class.getDeclaredMethod("getAppScalingVersion");
                result = method.invoke(null);
            } catch (Exception e) {
                Log.w(TAG, "[getChangeResolutionAPIversion] failed." + e.getCause());
                throw new Exception();
            }
            // The version is cached only when the result is an Integer, so a failed lookup is
            // tried again on the next call.
            if (result instanceof Integer) {
                apiVersion = (Integer)result;
            }else{
                Log.w(TAG, "[getChangeResolutionAPIversion] failed. result not Integer");
                throw new Exception();
            }
        }
        Log.d(TAG, "[getChangeResolutionAPIversion] version = " + apiVersion);
        return apiVersion;
    }

}
