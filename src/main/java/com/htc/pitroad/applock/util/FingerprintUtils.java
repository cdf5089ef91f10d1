package com.htc.pitroad.applock.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.htc.pitroad.R;

import java.util.concurrent.TimeUnit;

/**
 * Utils of fingerprint
 */
public class FingerprintUtils {

    /**
     * Check if there are fingerprints enrolled.
     *
     * @param fingerprintManager
     * @return the fingerprint manager's result, or false if the manager is null or fails.
     */
    public static boolean hasEnrolledFingerprints(android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager) {
        boolean hasEnrolledFingerprints = false;
        if (fingerprintManager == null) {
            AppLockLog.logInfo("invalid fingerprint manager");
        } else {
            try {
                // Any exception from the manager is logged and counts as no enrolled fingerprints.
                hasEnrolledFingerprints = fingerprintManager.hasEnrolledFingerprints();
            } catch (Exception ex) {
                AppLockLog.logInfo(ex.getMessage());
            }
        }

        return hasEnrolledFingerprints;
    }

    /**
     * This checks whether the fingerprint feature is available.
     *
     * @param context
     * @return true if the fingerprint feature is available.
     */
    public static boolean isFingerprintFeatureEnabled(Context context) {
        boolean shouldEnabled = false;
        android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager = android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(context);
        // When isHardwareDetected() is false the feature is reported off, whatever the user setting is.
        if (fingerprintManager.isHardwareDetected()) {
            boolean fingerprintUserEnable = AppLockPrefs.isFingerprintEnabled(context);
            boolean hasEnrolledFingerprints = hasEnrolledFingerprints(fingerprintManager);
            AppLockLog.logInfo("[check fingerprint feature] fingerprintUserEnable: " + fingerprintUserEnable);
            AppLockLog.logInfo("[check fingerprint feature] hasEnrolledFingerprints: " + hasEnrolledFingerprints);
            // Both the user's setting and at least one enrolled fingerprint are needed.
            if (fingerprintUserEnable && hasEnrolledFingerprints) {
                shouldEnabled = true;
            }
        } else {
            AppLockLog.logWarning("[check fingerprint feature] device do not have fingerprint hardware");
        }
        return shouldEnabled;
    }

    /**
     * This checks whether the fingerprint setup message should be shown to user.
     *
     * @param context
     * @return true if it should be shown.
     */
    public static boolean shouldPromptFingerprintSetup(Context context) {
        boolean shouldPrompt = false;
        if (context == null) {
            AppLockLog.logError("[check fingerprint feature] invalid context");
        } else {
            android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager = android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(context);
            if (fingerprintManager.isHardwareDetected()) {
                boolean hasEnrolledFingerprints = hasEnrolledFingerprints(fingerprintManager);
                boolean isRecentFt30 = isRecentlyInitialized(context);
                AppLockLog.logWarning("[check fingerprint ad enable] Enrolled: " + hasEnrolledFingerprints +
                        ", isValidHint: " + isRecentFt30);
                // The setup prompt is offered only within three days of app lock init and only
                // while nothing is enrolled.
                if (isRecentFt30 && !hasEnrolledFingerprints) {
                    shouldPrompt = true;
                }
            } else {
                AppLockLog.logWarning("[check fingerprint ad enable] device do not have fingerprint hardware");
            }
        }
        return shouldPrompt;
    }

    /**
     * This is used to launch fingerprint settings in fingerprint setup dialog.
     *
     * @param context
     */
    public static void launchFingerprintSettings(Context context) {
        if (context == null) {
            AppLockLog.logError("launchFingerprintSetting fail, context is null");
        } else {
            Intent intent = new Intent();
            if (!(context instanceof Activity)) {
                // Starting an activity from a non-activity context needs a new task, otherwise
                // startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            try {
                intent.setAction("com.htc.settings.FINGERPRINT_SETTINGS");
                context.startActivity(intent);
            } catch (Exception e) {
                // Fall back to general settings if fingerprint settings can't be launched.
                intent.setAction(Settings.ACTION_SETTINGS);
                // The fallback reuses the same intent and flags; if it fails too, the exception
                // reaches the caller.
                context.startActivity(intent);
            }
        }
    }

    /**
     * Creates fingerprint setup dialog.
     *
     * @param context
     * @return the dialog, or null if context is null.
     */
    public static AlertDialog createDefaultFingerprintSetupDialog(final Context context) {
        // With null listeners the buttons only launch settings or dismiss.
        return createFingerprintSetupDialog(context, null, null);
    }

    /**
     * Creates fingerprint setup dialog.
     *
     * @param context
     * @param positiveListener
     * @param negativeListener
     * @return the dialog, or null if context is null.
     */
    public static AlertDialog createFingerprintSetupDialog(
            final Context context,
            final DialogInterface.OnClickListener positiveListener,
            final DialogInterface.OnClickListener negativeListener) {

        AlertDialog dialog = null;
        if (context == null) {
            AppLockLog.logError("createConfirmSetupFingerprintDialog fail, context is null");

        } else {
            // The dialog cannot be cancelled, so the user must pick a button; it is created here
            // but not shown.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.applock_dialog_setup_fingerprint_title)
                    .setMessage(R.string.applock_dialog_setup_fingerprint_message)
                    .setPositiveButton(R.string.applock_dialog_setup_fingerprint_positive_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The caller's listener runs first, then settings are launched
                                    // and the dialog dismissed, so the listener still gets an open
                                    // dialog.
                                    if (positiveListener != null) {
                                        positiveListener.onClick(dialog, which);
                                    }
                                    FingerprintUtils.launchFingerprintSettings(context);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.applock_dialog_setup_fingerprint_negative_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (negativeListener != null) {
                                        negativeListener.onClick(dialog, which);
                                    }
                                    dialog.dismiss();
                                }
                            })
                    .setCancelable(false)
                    .create();
        }

        return dialog;
    }

    /**
     * This checks whether app lock was initialized less than three days ago.
     *
     * @param context
     * @return true if the initialization time is within the last three days.
     */
    public static boolean isRecentlyInitialized(Context context) {
        boolean isRecentlyInitialized = false;
        long applockInitTime = AppLockPrefs.getInitTimestamp(context);
        // An init time of 0 or less means none was recorded; a negative difference, from a clock
        // set back, also counts as not recent.
        if (applockInitTime > 0) {
            long timeDiff = System.currentTimeMillis() - applockInitTime;
            if (timeDiff >= 0) {
                AppLockLog.logInfo("applockInitTime: " + applockInitTime + ", timeDiff: " + timeDiff +
                        ", days: " + TimeUnit.MILLISECONDS.toDays(timeDiff));
                // toDays truncates: 71 hours gives 2 days and passes, 72 hours gives 3 days and
                // fails.
                if (TimeUnit.MILLISECONDS.toDays(timeDiff) < 3) {
                    isRecentlyInitialized = true;
                }
            }
        }
        return isRecentlyInitialized;
    }
}
