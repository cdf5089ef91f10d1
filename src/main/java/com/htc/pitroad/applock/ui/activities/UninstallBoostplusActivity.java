/*
 * Answers the package manager's pending-uninstall verification for this app, using hidden
 * PackageManager members reached by reflection. onCreate calls initPmVerification to read the
 * verification id from the intent and the allow and reject codes from constants. If app lock setup
 * never finished, it answers allow at once. Otherwise it hands the id, both codes and a flow value
 * to PatternActivity in a fresh task so the pattern screen can answer. Every path except a null
 * intent finishes the activity inside onCreate.
 */
package com.htc.pitroad.applock.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Try to prevent the uninstall of Boost +, if the app is protected.
 */
public class UninstallBoostplusActivity extends Activity {

    /**
     * 0 for the id and Integer.MIN_VALUE for both codes mark values not yet read;
     * initPmVerification checks for them.
     */
    private String pmVerificationIdName;
    private int pmVerificationId;
    private int pmVerificationAllow;
    private int pmVerificationReject;

    public UninstallBoostplusActivity() {
        pmVerificationIdName = null;
        pmVerificationId = 0;
        pmVerificationAllow = Integer.MIN_VALUE;
        pmVerificationReject = Integer.MIN_VALUE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState_) {
        super.onCreate(savedInstanceState_);
        // Portrait is requested on every SDK level except 26.
        if (Build.VERSION.SDK_INT != 26)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppLockLog.logInfo("uninstall boost+, on create");

        final Intent intent = getIntent();
        if (null == intent) {
            AppLockLog.logError("uninstall boost+, invalid intent");
            return;
        }

        // A false result skips to the final finish, so no verification answer is sent.
        if (initPmVerification(intent)) {

            final boolean hasFinishedAppLockInit = AppLockPrefs.isInitialized(this);
            AppLockLog.logInfo("uninstall boost+, finished app lock init:" + hasFinishedAppLockInit);

            // Before setup finishes, the uninstall is allowed without a pattern. A reflection
            // failure here is logged, and the request is left unanswered.
            if (!hasFinishedAppLockInit) {
                try {
                    notifyPackageManager(getPackageManager(), pmVerificationId, pmVerificationAllow);
                } catch (Exception e) {
                    AppLockLog.logException(e.getMessage(), e);
                }
            } else {
                // Defaults to the pattern screen's verify-for-package-manager flow when the caller
                // gives none.
                int flow = intent.getIntExtra("flow", PatternActivity.FlowType.VERIFY_FOR_PM.getValue());

                Bundle bundle = new Bundle();
                bundle.putInt("flow", flow);
                bundle.putInt("pm_verification_id", pmVerificationId);
                bundle.putInt("pm_verification_allow", pmVerificationAllow);
                bundle.putInt("pm_verification_reject", pmVerificationReject);

                Intent patternIntent = new Intent().setClass(this, PatternActivity.class);
                // NEW_TASK with CLEAR_TASK starts PatternActivity in a fresh task; the bundle
                // carries the id and both codes so that screen can send the answer itself.
                patternIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                patternIntent.putExtras(bundle);
                startActivity(patternIntent);

                finish();
                return;
            }
        }
        // Answered, or nothing to answer: the translucent screen leaves no window behind.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the extra's key name from a constant, then the id from the intent, then both codes. It
     * returns true only when the id is non-zero and neither code is still Integer.MIN_VALUE. Any
     * reflection exception is logged and yields false.
     */
    private boolean initPmVerification(Intent intent_) {

        boolean rtn = false;

        try {
            pmVerificationIdName = readStringField(getPackageManager(), "EXTRA_VERIFICATION_ID");

            if (null != intent_) {
                pmVerificationId = intent_.getIntExtra(pmVerificationIdName, 0);
                AppLockLog.logInfo("uninstall boost+, pm verification id name:" + pmVerificationIdName);
                AppLockLog.logInfo("uninstall boost+, pm verification id value:" + pmVerificationId);
            }

            pmVerificationAllow = readIntField(getPackageManager(), "VERIFICATION_ALLOW");
            pmVerificationReject = readIntField(getPackageManager(), "VERIFICATION_REJECT");
            AppLockLog.logInfo("uninstall boost+, pm allow:" + pmVerificationAllow);
            AppLockLog.logInfo("uninstall boost+, pm reject:" + pmVerificationReject);

            if (0 == pmVerificationId ||
                    Integer.MIN_VALUE == pmVerificationAllow ||
                    Integer.MIN_VALUE == pmVerificationReject) {
                AppLockLog.logInfo("uninstall boost+, pm init failed, finish");
                rtn = false;
            } else {
                rtn = true;
            }
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
            rtn = false;
        }

        return rtn;
    }

    /**
     * Looks up a public verifyPendingUninstall(int, int) on the runtime class and invokes it. If
     * the method is missing, NoSuchMethodException reaches the caller.
     */
    private static void notifyPackageManager(PackageManager packageManager_, int id_, int allow_)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?>[] types = {int.class, int.class};
        Object[] params = {id_, allow_};
        AppLockLog.logInfo("uninstall boost+, notifyPackageManager, id:" + id_ + ", response:" + allow_);
        packageManager_.getClass().getMethod("verifyPendingUninstall", types).invoke(packageManager_, params);
    }


    private static String readStringField(PackageManager packageManager_, String fieldName_)
            throws IllegalAccessException, NoSuchFieldException {
        // getField finds public fields, including static constants, where the instance passed to
        // get is ignored. A null value makes toString throw, which initPmVerification catches.
        Field field = packageManager_.getClass().getField(fieldName_);
        field.setAccessible(true);
        Object obj = field.get(packageManager_);
        String str = obj.toString();
        return str;
    }

    private static int readIntField(PackageManager packageManager_, String fieldName_)
            throws IllegalAccessException, NoSuchFieldException {
        // getInt throws IllegalArgumentException when the field cannot widen to int;
        // initPmVerification catches it like the other failures.
        Field field = packageManager_.getClass().getField(fieldName_);
        field.setAccessible(true);
        int integer = field.getInt(packageManager_);
        return integer;
    }
}
