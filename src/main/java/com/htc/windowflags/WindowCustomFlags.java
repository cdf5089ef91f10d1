/*
 * Reads and writes a customFlags int on WindowManager.LayoutParams through reflection, and
 * resolves the named flag constants once at class load, using 0 for any that are missing.
 * addCustomFlags chains getCustomFlags and setCustomFlags. Access errors are only logged, but a
 * missing customFlags field reaches the caller as NoSuchFieldException.
 */
package com.htc.windowflags;

import android.util.Log;
import android.view.WindowManager;

public class WindowCustomFlags {
    
    private static final String TAG = WindowCustomFlags.class.getSimpleName();
    
    /**
     * A value of 0 means the constant was absent or unreadable; OR-ing 0 in through addCustomFlags
     * sets no bits.
     */
    public static final int forbidImmersiveConfirmation = readCustomFlag("CUSTOM_FLAG_FORBID_IMMERSIVE_CONFIRMATION");
    public static final int forbidTransientStatusBar = readCustomFlag("CUSTOM_FLAG_FORBID_TRANSIENT_STATUS_BAR");
    public static final int forbidTransientNavigationBar = readCustomFlag("CUSTOM_FLAG_FORBID_TRANSIENT_NAVIGATION_BAR");
    public static final int noScreenRotationAnimation = readCustomFlag("CUSTOM_FLAG_NO_SCREEN_ROTATION_ANIMATION");
    public static final int overrideSensorRotation = readCustomFlag("CUSTOM_FLAG_OVERRIDE_SENSOR_ROTATION");

    // Reads a static custom flag constant by reflection; 0 when the platform lacks it.
    private static int readCustomFlag(String name) {
        try {
            // Passing null as the target is how reflection reads a static field.
            return WindowManager.LayoutParams.class.getField(name)
                    .getInt(null);
        } catch (IllegalAccessException e) {
            Log.w(TAG, e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (NoSuchFieldException e) {
            Log.i(TAG, "Unsupported custom flag: " + name);
        }
        return 0;
    }

    public static void addCustomFlags(WindowManager.LayoutParams attrs, int flags)
            throws NoSuchFieldException {
        // Read-modify-write with no locking. For example, existing bits 0x4 OR flags 0x2 writes
        // back 0x6. After a logged read failure the read yields 0, so only the passed bits are
        // written.
        setCustomFlags(attrs, getCustomFlags(attrs) | flags);
    }

    public static int getCustomFlags(WindowManager.LayoutParams attrs)
            throws NoSuchFieldException {
        
        try {
            return WindowManager.LayoutParams.class.getField("customFlags")
                    .getInt(attrs);
        } catch (IllegalAccessException e) {
            Log.w(TAG, e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        }
        // Reached only after a logged access or argument error; NoSuchFieldException is not caught
        // here and passes to the caller.
        return 0;
    }

    public static void setCustomFlags(WindowManager.LayoutParams attrs, int flags)
            throws NoSuchFieldException {
        
        try {
            WindowManager.LayoutParams.class.getField("customFlags")
            .setInt(attrs, flags);
        } catch (IllegalAccessException e) {
            Log.w(TAG, e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        }
    }

}
