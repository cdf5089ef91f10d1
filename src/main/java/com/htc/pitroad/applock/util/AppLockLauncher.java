/*
 * Builds intents for the app-lock services and screens. Service helpers send an action string to
 * AppLockService or AppLockIntentService via startService, and that action string is all that
 * tells one request from another. Activity helpers form chains of overloads that fill in default
 * values. Each chain ends in one full method that sets the flags and extras and starts the
 * activity. The class holds no state, and its extra keys must match the keys that the receiving
 * services and activities read.
 */
package com.htc.pitroad.applock.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.pitroad.applock.services.AppLockIntentService;
import com.htc.pitroad.applock.services.AppLockService;
import com.htc.pitroad.applock.ui.activities.AppLockMainActivity;
import com.htc.pitroad.applock.ui.activities.PatternActivity;
import com.htc.pitroad.applock.ui.activities.ResetPasswordActivity;
import com.htc.pitroad.applock.ui.activities.SQActivity;
import com.htc.pitroad.applock.ui.activities.SQSetupActivity;
import com.htc.pitroad.applock.ui.login.GoogleLoginActivity;

import java.util.ArrayList;

public class AppLockLauncher {
    private static final String TAG = "[" + AppLockLauncher.class.getSimpleName() + "]";
    /**
     * This is the only helper that catches failures from startService; the others let exceptions
     * reach their caller.
     */
    public static void startService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, AppLockService.class);
            serviceIntent.setAction("start_service");
            context.startService(serviceIntent);
        } catch (Exception e) {
            AppLockLog.logError(e.getMessage());
        }
    }

    /**
     * With a null list no "remove_protected_list" extra is attached, so the service receives the
     * update action without a list.
     */
    public static void updateLockedList(Context context, ArrayList<String> list) {
        Intent serviceIntent = new Intent(context, AppLockService.class);
        serviceIntent.setAction("update_locked_list");

        if (null != list) {
            serviceIntent.putStringArrayListExtra("remove_protected_list", list);
        }
        context.startService(serviceIntent);
    }

    public static void resetAllAppList(Context context) {
        Intent serviceIntent = new Intent(context, AppLockService.class);
        serviceIntent.setAction("reset_all_app_list");
        context.startService(serviceIntent);
    }

    /**
     * Stopping is sent as an ordinary start request with the "stop_service" action instead of
     * through Context.stopService, so it is up to the service's handling of that action.
     */
    public static void stopService(Context context) {
        Intent serviceIntent = new Intent(context, AppLockService.class);
        serviceIntent.setAction("stop_service");
        context.startService(serviceIntent);
    }

    /**
     * Defaults: no target package, FLAG_ACTIVITY_NO_HISTORY, and both is_from_notification and
     * launch_from_landingpage set to false.
     */
    public static void launchPattern(Context context, PatternActivity.FlowType flowType) {
        launchPatternForAppFromNotification(
                context, flowType, null, Intent.FLAG_ACTIVITY_NO_HISTORY, false);
    }

    /**
     * The flags are 0, so unlike the other pattern helpers NO_HISTORY is not set. protectActivity
     * is passed as launchPatternFull's isFromNotification argument, so it ends up in the
     * is_from_notification extra.
     */
    public static void launchPatternWithFlags(
            Context context, PatternActivity.FlowType flowType, boolean protectActivity, boolean isFromLandingPage) {
        launchPatternFull(context, flowType, null, 0, protectActivity, isFromLandingPage);
    }

    /**
     * The caller's flags are ORed with NO_HISTORY, so that flag is always present; for example,
     * passing FLAG_ACTIVITY_NEW_TASK gives NEW_TASK | NO_HISTORY.
     */
    public static void launchPatternForApp(
            Context context, PatternActivity.FlowType flowType, String packageName, int flags) {
        launchPatternForAppFromNotification(
                context, flowType, packageName, Intent.FLAG_ACTIVITY_NO_HISTORY | flags, false);
    }

    /**
     * The flags are passed through untouched; launchPattern and launchPatternForApp route through
     * here, and the landing-page flag is always false on this path.
     */
    public static void launchPatternForAppFromNotification(Context context, PatternActivity.FlowType flowType, String packageName, int flags, boolean isFromNotification) {
        launchPatternFull(context, flowType, packageName, flags, isFromNotification, false);
    }

    /**
     * flowType must not be null, because getValue is called on it. setFlags replaces any flags the
     * intent already had instead of adding to them.
     */
    public static void launchPatternFull(Context context, PatternActivity.FlowType flowType,
                                         String packageName, int flags, boolean isFromNotification, boolean isLaunchFromLandingPage) {
        Intent intent = new Intent().setClass(context, PatternActivity.class);
        intent.setFlags(flags);
        intent.putExtra("flow", flowType.getValue());

        // request_unlock_app is only attached for a real package, so the activity can use its
        // presence to tell an app unlock from the other flows.
        if (null != packageName) {
            intent.putExtra("request_unlock_app", packageName);
        }

        intent.putExtra("is_from_notification", isFromNotification);
        intent.putExtra("launch_from_landingpage", isLaunchFromLandingPage);

        context.startActivity(intent);
    }

    public static void launchSecurityQuestionSetup(Context context, int flow, Bundle bundle) {
        Intent intent = new Intent().setClass(context, SQSetupActivity.class);
        intent.putExtra("sq_setup_flow", flow);

        // putExtras runs after sq_setup_flow is set, so a bundle entry with that same key would
        // overwrite the flow value.
        if (null != bundle) {
            intent.putExtras(bundle);
        }

        context.startActivity(intent);
    }

    /**
     * This goes through the chain with flags 0 and no bundle, ending in
     * launchSecurityQuestionFull.
     */
    public static void launchSecurityQuestion(Context context, int flow) {
        launchSecurityQuestionWithFlags(context, flow, 0);
    }

    public static void launchSecurityQuestionWithFlags(Context context, int flow, int flags) {
        launchSecurityQuestionFull(context, flow, flags, null);
    }

    public static void launchSecurityQuestionFull(Context context, int flow, int flags, Bundle bundle) {
        Intent intent = new Intent().setClass(context, SQActivity.class);
        intent.setFlags(flags);
        intent.putExtra("sq_flow", flow);

        if (null != bundle) {
            intent.putExtras(bundle);
        }

        context.startActivity(intent);
    }

    /**
     * The default flag is FLAG_ACTIVITY_NEW_TASK, which the platform requires when starting an
     * activity from a non-activity context such as a service or receiver.
     */
    public static void launchMainActivity(Context context, boolean isProtectedByLockedActivity) {
        launchMainActivityWithFlags(context, isProtectedByLockedActivity, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void launchMainActivityWithFlags(Context context, boolean isProtectedByLockedActivity, int flags) {
        Intent intent = new Intent().setClass(context, AppLockMainActivity.class);
        intent.setFlags(flags);
        intent.putExtra("protect_activity", isProtectedByLockedActivity);
        context.startActivity(intent);
    }

    /**
     * Two separate requests go out: AppLockService gets "notify_app_removed" under the key
     * "package_name", and AppLockIntentService gets "remove_suggested_apps" under the key
     * "app_package_name". Both receivers must read their own key.
     */
    public static void notifyAppRemoved(Context context, String appPackage) {
        if (null == context) {
            AppLockLog.logDebug("notify installed, invalid context");
            return;
        }

        if (null == appPackage || appPackage.isEmpty()) {
            AppLockLog.logDebug("notify installed, invalid package");
        }

        Intent intent = new Intent(context, AppLockService.class);
        intent.setAction("notify_app_removed");
        intent.putExtra("package_name", appPackage);
        context.startService(intent);

        // for remove app from list
        Intent intentToRemoveSuggestedApp = new Intent(context, AppLockIntentService.class);
        intentToRemoveSuggestedApp.setAction("remove_suggested_apps");
        intentToRemoveSuggestedApp.putExtra("app_package_name", appPackage);
        context.startService(intentToRemoveSuggestedApp);

    }

    public static void requestLoadAd(Context context) {
        if (null == context) {
            AppLockLog.logDebug("notify installed, invalid context");
            return;
        }

        Intent intent = new Intent(context, AppLockService.class);
        intent.setAction("request_load_ad");
        context.startService(intent);
    }

    /**
     * NEW_TASK allows a launch from any context, CLEAR_TOP brings an existing login instance
     * forward by clearing the activities above it, and NO_HISTORY drops the activity once the user
     * leaves it. verify_flow is only set when a source is given.
     */
    public static void launchGoogleLogin(Context context, GoogleLoginActivity.LoginSource source) {
        if (null == context) {
            AppLockLog.logDebug("launch google SSO, invalid context");
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, GoogleLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (null != source) {
            intent.putExtra("verify_flow", source.getCode());
        }

        context.startActivity(intent);
    }

    public static void clearLatestPackage(Context context) {
        if (null == context) {
            AppLockLog.logDebug("notify clear latest package, invalid context");
            return;
        }

        Intent intent = new Intent(context, AppLockService.class);
        intent.setAction("clear_latest_package");
        context.startService(intent);
    }

    public static void syncAllData(Context context) {
        if (null == context) {
            AppLockLog.logDebug("notify clear latest package, invalid context");
            return;
        }

        // Unlike most service helpers, this one targets AppLockIntentService rather than
        // AppLockService.
        Intent intent = new Intent(context, AppLockIntentService.class);
        intent.setAction("sync_all_data");
        context.startService(intent);
    }

    public static void launchResetPassword(Context context, ResetPasswordActivity.ResetSource source) {
        launchResetPasswordWithFlags(context, source, 0);
    }

    /**
     * source must not be null. It is stored under the same "verify_flow" key that the Google login
     * helper uses, but it comes from getValue rather than getCode.
     */
    public static void launchResetPasswordWithFlags(Context context, ResetPasswordActivity.ResetSource source, int flags) {
        Intent intent = new Intent().setClass(context, ResetPasswordActivity.class);
        intent.putExtra("verify_flow", source.getValue());
        intent.setFlags(flags);
        context.startActivity(intent);
    }
}
