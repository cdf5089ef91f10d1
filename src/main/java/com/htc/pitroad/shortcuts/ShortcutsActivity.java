/*
 * Serves as a pass-through for the two launcher shortcuts: it reads the intent action set by
 * DynamicShortcuts, opens the boost scan or the junk-file list, and finishes. On API 24 and above,
 * when AppLockUtils.isAdAllowed() is false, AppInfoNotifier's usage-permission check runs first.
 * Without that permission, the tips screen is launched with the target activity class instead.
 */
package com.htc.pitroad.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.boost.ui.PhoneBoostScanningActivity;
import com.htc.pitroad.clean.junkfiles.ui.JunkFilesListActivity;
import com.htc.pitroad.util.LogUtil;

public class ShortcutsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() == null ) {
            LogUtil.logWarning("shortcuts activity", "invalid intent");
        } else {
            if(getIntent().getAction() == null || getIntent().getAction().isEmpty()) {
                LogUtil.logWarning("shortcuts activity", "invalid action");
            } else {
                // Actions are compared exactly with the strings set in
                // DynamicShortcuts.buildShortcuts; any other action starts nothing but still
                // reaches finish().
                if(getIntent().getAction().equals("com.htc.pitroad.LAUNCH_BOOST")) {
                    // for Android N, check ad and app usage access permission
                    if (AppLockUtils.isAdAllowed() == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // need permission
                        launchBoostScreen();
                    } else {
                        // skip to check permission
                        startActivity(new Intent().setClass(this, PhoneBoostScanningActivity.class));
                    }
                } else if(getIntent().getAction().equals("com.htc.pitroad.LAUNCH_CLEAN")) {
                    // for Android N, check ad and app usage access permission
                    if (AppLockUtils.isAdAllowed() == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // need permission
                        if(AppInfoNotifier.getInstance().hasPermission(this) == false) {
                            // no permission
                            LogUtil.logDebug("shortcuts activity", "[checkPermission] Open get usage permission activity and redirect to " +
                                    "JunkFilesListActivity if settings");
                            AppInfoNotifier.getInstance().launchAppInfoTipsFromLanding(this, JunkFilesListActivity.class, true);
                        } else {
                            startActivity(new Intent().setClass(this, JunkFilesListActivity.class));
                        }
                    } else {
                        startActivity(new Intent().setClass(this, JunkFilesListActivity.class));
                    }
                }

                // Finishing right after starting the target keeps this activity out of the back
                // stack; this line is not reached when the intent or its action is missing.
                finish();
            }
        }
    }

    /**
     * Boost counterpart of the clean branch's permission check; the caller runs it only on API 24
     * and above when isAdAllowed() is false.
     */
    private void launchBoostScreen() {
        if(AppInfoNotifier.getInstance().hasPermission(this) == false) {
            // no permission
            LogUtil.logDebug("shortcuts activity","[checkPermission] Open get usage permission activity and redirect to " +
                    "SB if settings");
            AppInfoNotifier.getInstance().launchAppInfoTipsFromLanding(this, PhoneBoostScanningActivity.class, true);
        } else {
            startActivity(new Intent().setClass(this, PhoneBoostScanningActivity.class));
        }
    }
}
