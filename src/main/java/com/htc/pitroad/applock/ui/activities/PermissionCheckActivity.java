/*
 * Routes the user by permission and lock state each time the activity resumes, then finishes.
 * Without the app-info permission, it opens the tips screen, passing this class and the
 * landing-page flag. With the permission, it opens the pattern screen in VERIFY_AND_REDIRECT mode
 * if app lock is initialized, or in APP_LOCK_INIT_2 setup mode if not. In both pattern modes the
 * notification and landing-page flags are forwarded.
 */
package com.htc.pitroad.applock.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;

public class PermissionCheckActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLockLog.logInfo("[permission check] on resume");
        if (getIntent() == null) {
            AppLockLog.logError("[permission check] invalid intent");
            setResult(RESULT_CANCELED);
            finish();

        }
        if (!AppInfoNotifier.getInstance().hasPermission(this)) {
            // Only the landing-page flag is forwarded on this path; the notification flag is not
            // read here.
            AppInfoNotifier.getInstance().launchAppInfoTipsFromLanding(
                    this,
                    PermissionCheckActivity.class,
                    getIntent().getBooleanExtra(
                            "launch_from_landingpage",
                            false));
        } else {
            boolean isFromNotification = false;
            boolean isFromLandingPage = false;
            if (getIntent() != null) {
                isFromNotification =getIntent().getBooleanExtra(
                        "is_from_notification",
                        false);
                isFromLandingPage = getIntent().getBooleanExtra(
                        "launch_from_landingpage",
                        false);
            }
            if (AppLockPrefs.isInitialized(this)) {
                // The null and 0 arguments fill the launcher's remaining parameters for the verify
                // flow.
                AppLockLauncher.launchPatternFull(this,
                        PatternActivity.FlowType.VERIFY_AND_REDIRECT,
                        null,
                        0,
                        isFromNotification,
                        isFromLandingPage);
            } else {
                AppLockLauncher.launchPatternWithFlags(this,
                        PatternActivity.FlowType.APP_LOCK_INIT_2,
                        isFromNotification,
                        isFromLandingPage);
            }
        }
        finish();
    }

}
