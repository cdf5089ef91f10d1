/*
 * Controls clearing of the app's user data. When app lock has been set up, a verification activity
 * is started through an implicit action, and data is cleared only if it returns RESULT_OK;
 * otherwise data is cleared at once. onCreate and onActivityResult both check
 * AppLockPrefs.isInitialized, and both paths end with finish.
 */
package com.htc.pitroad.applock.ui.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.util.LogUtil;

public class ManageSpaceActivity extends Activity {

    /**
     * Identifies the verification request so that onActivityResult can tell its result apart from
     * any other.
     */
    private final int requestCode = 20161207;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLockPrefs.isInitialized(getApplicationContext())) {
            LogUtil.logDebug("ManageSpaceActivity", "[onCreate] App Lock is inited, launch pattern activity.");

            Intent intent = new Intent();
            intent.setAction("com.htc.pitroad.applock.ACTION_CLEAR_DATA_VERIFICATION");
            intent.addCategory("android.intent.category.DEFAULT");
            // NO_HISTORY keeps the verification screen off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("flow", 10);
            startActivityForResult(intent, requestCode);
        } else {
            LogUtil.logDebug("ManageSpaceActivity", "[onCreate] App Lock is not init, directly clear data.");
            clearUserData();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Initialization is checked again at result time; if app lock is not initialized by then,
        // nothing is cleared.
        if (AppLockPrefs.isInitialized(getApplicationContext())) {
            if ((requestCode == this.requestCode) && (resultCode == RESULT_OK)) {
                LogUtil.logDebug("ManageSpaceActivity", "[onActivityResult] Matched request code and RESULT_OK, clear data.");
                clearUserData();
            } else if ((requestCode == this.requestCode) && (resultCode != RESULT_OK)) {
                LogUtil.logDebug("ManageSpaceActivity", "[onActivityResult] Matched request code but not RESULT_OK, skip clear data.");
            } else if (requestCode != this.requestCode) {
                LogUtil.logDebug("ManageSpaceActivity", "[onActivityResult] NOT matched code, skip clear data.");
            }
        } else {
            LogUtil.logDebug("ManageSpaceActivity", "[onActivityResult] App Lock is not init.");
        }
        finish();
    }

    /**
     * Exceptions from clearApplicationUserData are logged and swallowed, so the calling path still
     * reaches finish.
     */
    private synchronized void clearUserData() {
        try {
            LogUtil.logDebug("ManageSpaceActivity", "[clearApplicationUserData] +++");
            ((ActivityManager)getSystemService("activity")).clearApplicationUserData();
        } catch (Exception e) {
            LogUtil.logException("ManageSpaceActivity", "[clearApplicationUserData] failed.", e);
        }
    }
}
