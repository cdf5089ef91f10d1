/*
 * Collects a pattern or PIN through one of two fragments and runs a small step machine on a
 * Handler. The machine either sets up a new credential (enter, confirm, compare, store the hash)
 * or checks an entry against the stored hash. It then acts on the flow read from the intent:
 * redirect, return a result, unlock a package, or answer a pending package-manager uninstall
 * verification. Fragments hand each entry to a listener, which posts it under nextMessageWhat, the
 * step the handler set last, so the handler decides what each entry means. Fingerprint
 * authentication can run alongside through static manager, signal and callback fields; onCreate
 * must run first, since the menu and onResume read the flow, DAOs and fragments it sets.
 */
package com.htc.pitroad.applock.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.dao.PasswordDao;
import com.htc.pitroad.applock.dao.PatternVisibleDao;
import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.security.Hashing;
import com.htc.pitroad.applock.security.LockType;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.applock.util.FingerprintUtils;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.widget.amazingbackground.AmazingBackground;
import com.htc.pitroad.widget.amazingbackground.LandingPageTransition;

import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class PatternActivity extends FragmentActivity implements TrackerProvider {

    /**
     * Each constant carries the int that callers put in the intent under FLOW_TYPE, and fromValue
     * maps that int back. Only the setup flows (1, 4, 5, 6, 8) and verify-type flows (2, 3, 7, 9,
     * 10) lead onCreate to a working step; ERROR and UNKNOWN make it post the error step and
     * finish.
     */
    public enum FlowType {
        ERROR(-1),
        UNKNOWN(0),
        SETUP_AND_REDIRECT(1),
        VERIFY_AND_REDIRECT(2),
        UNLOCK_APP_BY_FLOATING_WINDOW_MENU(3),
        SETUP_AND_FINISH(4),
        APP_LOCK_INIT(5),
        SETUP_FOR_SECURITY_CENTER(6),
        VERIFY_FOR_SECURITY_CENTER(7),
        APP_LOCK_INIT_2(8),
        VERIFY_FOR_PM(9),
        VERIFY_FOR_CLEAR_DATA(10),;

        private int value;

        FlowType(int value) {
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }

        /**
         * Uses an explicit switch, so the mapping does not depend on declaration order. For
         * example fromValue(9) gives VERIFY_FOR_PM, while fromValue(11) or any other unlisted
         * number falls to the default and gives UNKNOWN.
         */
        public static FlowType fromValue(int value) {
            switch (value) {
                case -1:
                    return FlowType.ERROR;
                case 0:
                    return FlowType.UNKNOWN;
                case 1:
                    return FlowType.SETUP_AND_REDIRECT;
                case 2:
                    return FlowType.VERIFY_AND_REDIRECT;
                case 3:
                    return FlowType.UNLOCK_APP_BY_FLOATING_WINDOW_MENU;
                case 4:
                    return FlowType.SETUP_AND_FINISH;
                case 5:
                    return FlowType.APP_LOCK_INIT;
                case 6:
                    return FlowType.SETUP_FOR_SECURITY_CENTER;
                case 7:
                    return FlowType.VERIFY_FOR_SECURITY_CENTER;
                case 8:
                    return FlowType.APP_LOCK_INIT_2;
                case 9:
                    return FlowType.VERIFY_FOR_PM;
                case 10:
                    return FlowType.VERIFY_FOR_CLEAR_DATA;
                default:
                    return FlowType.UNKNOWN;
            }
        }
    }

    /**
     * Intent extra key for the flow number; when the extra is missing, onCreate reads 0, which
     * maps to UNKNOWN and ends in the error step.
     */
    public static final String FLOW_TYPE = "flow";
    /**
     * Tags under which setupFragments adds both fragments to the container in one transaction.
     */
    private static final String PATTERN_FRAGMENT = "PATTERN";
    private static final String PIN_FRAGMENT = "PIN";
    public static final String FROM_NOTIFICATION = "is_from_notification";
    public static final String REQUEST_UNLOCK_APP = "request_unlock_app";
    /**
     * Step codes for FlowHandler. The entry steps are also passed to showStepPrompt so the
     * fragment can pick its prompt, and nextMessageWhat always holds one of them.
     */
    private static final int FLOW_HANDLER_MSG_ERROR = 1000;
    private static final int FLOW_HANDLER_MSG_SETUP_NEW_PATTERN = 1001;
    private static final int FLOW_HANDLER_MSG_CONFIRM = 1002;
    private static final int FLOW_HANDLER_MSG_VERIFY = 1003;
    private static final int FLOW_HANDLER_MSG_COMPARE = 1004;
    private static final int FLOW_HANDLER_MSG_REDIRECT_TO_APP_LOCK_MAIN = 1005;
    private static final int FLOW_HANDLER_MSG_DESTROY = 1006;

    //Fingerprint
    private static SoftCallbackWrapper authCallback;
    /**
     * Static so that cancelFingerprintAuth can remove a delayed post of it from mainHandler. It
     * reads the static manager, signal and callback when it runs, so it uses whatever
     * updateFingerprintState and onCreate assigned last. It passes no crypto object and flags 0,
     * and does nothing while the manager is still null.
     */
    private static final Runnable authenticateRunnable = new Runnable() {
        @Override
        public void run() {
            if (fingerprintManager != null) {
                fingerprintManager.authenticate(null, 0, cancellationSignal, authCallback, null);
            }
        }
    };
    /**
     * Delay in milliseconds before authenticate is called, used only on the first update after the
     * user accepted the fingerprint setup dialog.
     */
    private static final int FINGERPRINT_DELAY = 1000;

    /**
     * Refers to this activity from the anonymous listeners, the fingerprint callbacks and
     * FlowHandler.
     */
    private PatternActivity activity;
    private FlowHandler handler;
    private PasswordDao database;
    private PatternVisibleDao settings;

    private Menu optionsMenu;
    private MenuItem makePatternVisibleItem;
    private MenuItem resetItem;
    private MenuItem fingerprintItem;

    private Bundle intentExtras;
    private FlowType flow = FlowType.UNKNOWN;
    /**
     * Step that the next credential entry is posted to. It starts at ERROR, so an entry that
     * arrives before any step has set it finishes the activity. SETUP_NEW_PATTERN sets it to
     * CONFIRM, while CONFIRM and VERIFY set it to COMPARE.
     */
    private int nextMessageWhat = FLOW_HANDLER_MSG_ERROR;
    private boolean isFromNotification = false;
    /**
     * In setup, the hash of the first entry made in CONFIRM; in verify, the stored hash loaded in
     * VERIFY. COMPARE matches the next entry against it.
     */
    private String hashedPassword;
    /**
     * Set by a wrong entry in COMPARE. Later VERIFY steps then skip the step prompt, so the error
     * shown by showVerifyError stays on screen.
     */
    private boolean passwordMismatch = false;
    private String packageToUnlock;
    /**
     * Filled by prepareVerification from the package-manager extras. The MIN_VALUE defaults are
     * the "not set" marks that it checks against.
     */
    private int pmVerificationId = 0;
    private int pmVerificationAllow = Integer.MIN_VALUE;
    private int pmVerificationReject = Integer.MIN_VALUE;
    /**
     * Set once an allow or reject answer has gone out, so that onPause does not send a second,
     * reject answer.
     */
    private boolean pmVerificationFinished = false;
    /**
     * Set once the clear-data result is decided, by a match, a fingerprint or the back key, so
     * that onPause does not overwrite it with RESULT_CANCELED.
     */
    private boolean clearDataVerified = false;

    private AmazingBackground amazingBackground;
    private LinearLayout fragmentContainer;
    private Button switchButton;

    /**
     * Whichever of the two fragments is in the container. onResume and switchFragment assign it;
     * handler and menu code check it for null before use.
     */
    com.htc.pitroad.applock.ui.activities.AuthScreen currentFragment = null;
    PatternFragment patternFragment = null;
    PinFragment pinFragment = null;

    /**
     * The menu depends on the flow. The package-manager flow hides forget-password and
     * fingerprint. Setup flows hide forget-password and reset and keep the pattern drawn. Other
     * flows show forget-password and add a checkable fingerprint item when hardware exists.
     * Stealth mode follows the stored visibility setting, except in setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_applock_pattern, menu);
        optionsMenu = menu;

        makePatternVisibleItem = menu.findItem(R.id.menu_make_pattern_visible);
        resetItem = menu.findItem(R.id.menu_applock_reset);
        // The reset title is the reset string followed by the demo-mode string in parentheses.
        String resetString = getString(R.string.va_reset) + " (" + getString(R.string.demo_mode) + ")";
        resetItem.setTitle(resetString);
        // Reset is shown only when demo mode is on and ads are allowed. Setup flows hide it again
        // further down.
        if (!AppLockUtils.isDemoMode(this) || !AppLockUtils.isAdAllowed()) {
            resetItem.setVisible(false);
        } else {
            resetItem.setVisible(true);
        }

        if (makePatternVisibleItem != null) {
            makePatternVisibleItem.setChecked(settings.isPatternVisible());
        }

        if (flow == FlowType.VERIFY_FOR_PM) {
            optionsMenu.findItem(R.id.menu_forget_password).setVisible(false);
            updatePatternVisibility(true);

            if (currentFragment != null) {
                currentFragment.setStealthMode(!settings.isPatternVisible());
            }

            // fingerprintItem is created only in the last branch below, so in this flow it is
            // normally still null here.
            if (fingerprintItem != null) {
                fingerprintItem.setVisible(false);
            }
        } else if (flow == FlowType.SETUP_AND_REDIRECT ||
                flow == FlowType.SETUP_AND_FINISH ||
                flow == FlowType.APP_LOCK_INIT ||
                flow == FlowType.SETUP_FOR_SECURITY_CENTER ||
                flow == FlowType.APP_LOCK_INIT_2) {

            optionsMenu.findItem(R.id.menu_forget_password).setVisible(false);
            // In setup the visibility option is hidden and stealth is off, so users always see the
            // credential they are creating.
            updatePatternVisibility(false);

            if (resetItem != null) {
                resetItem.setVisible(false);
            }

            if (currentFragment != null) {
                currentFragment.setStealthMode(false);
            }
        } else {
            optionsMenu.findItem(R.id.menu_forget_password).setVisible(true);
            updatePatternVisibility(true);

            if (currentFragment != null) {
                currentFragment.setStealthMode(!settings.isPatternVisible());
            }

            // The fingerprint item is added in code, not from the menu resource, so
            // onOptionsItemSelected matches it by reference in its default case.
            // updateFingerprintState then sets its check mark and may start an authentication
            // attempt.
            if (fingerprintManager.isHardwareDetected()) {
                fingerprintItem = optionsMenu.add(activity.getString(R.string.applock_menu_title_enable_fingerprint));
                fingerprintItem.setCheckable(true);

                updateFingerprintState();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Deletes every protected app record, resets the launcher lists, clears the
            // reset-password flag and closes the screen.
            case R.id.menu_applock_reset:
                ProtectedAppDao dao = new ProtectedAppDao(this);
                dao.deleteAll();
                AppLockLauncher.resetAllAppList(this);
                AppLockPrefs.setResetPassword(this, false);
                finish();

                break;
            // The check mark is flipped by hand, because Android does not toggle checkable menu
            // items itself. The new state is saved and applied as stealth mode, which hides the
            // pattern when it is not visible.
            case R.id.menu_make_pattern_visible:
                if (makePatternVisibleItem != null) {
                    makePatternVisibleItem.setChecked(!makePatternVisibleItem.isChecked());
                    settings.setPatternVisible(makePatternVisibleItem.isChecked());

                    if (currentFragment != null) {
                        currentFragment.setStealthMode(!settings.isPatternVisible());
                    }
                } else {
                    AppLockLog.logInfo("Make pattern visible is null");
                }
                break;
            case R.id.menu_forget_password:
                // The reset route depends on the configured controller: GOOGLE_SSO goes to the
                // reset-password screen, anything else goes to the security questions. The
                // security-center flow passes its own source or flow value in both cases.
                if (AppLockUtils.getAppLockController(this) == ResetMethod.GOOGLE_SSO) {
                    if (flow != null && flow == FlowType.VERIFY_FOR_SECURITY_CENTER) {
                        AppLockLauncher.launchResetPassword(this, ResetPasswordActivity.ResetSource.FROM_FLOATING_WINDOW);
                    } else {
                        AppLockLauncher.launchResetPassword(this, ResetPasswordActivity.ResetSource.FROM_PATTERN_ACTIVITY);
                    }
                } else {
                    if (flow != null && flow == FlowType.VERIFY_FOR_SECURITY_CENTER) {
                        AppLockLauncher.launchSecurityQuestion(this, SQActivity.SQFlow.VERIFY_BY_ACTIVITY_FOR_SECURITY_CENTER.getValue());
                    } else {
                        AppLockLauncher.launchSecurityQuestion(this, SQActivity.SQFlow.VERIFY_BY_ACTIVITY.getValue());
                    }
                }
                break;
            default:
                if (fingerprintItem == item) {
                    // The new state is the inverse of the current check mark. It is saved before
                    // updateFingerprintState runs, so that call reads it. If the user enables
                    // fingerprint with none enrolled, the item still shows unchecked, because the
                    // mark is userEnabled && enrolled.
                    boolean enable = !item.isChecked();
                    AppLockLog.logWarning("popup menu item click, enable fingerprint: " + enable);
                    AppLockPrefs.setFingerprintEnabled(activity, enable);

                    //Check fingerprint enrolled only on enabling
                    if (enable && !FingerprintUtils.hasEnrolledFingerprints(fingerprintManager)) {
                        showFingerprintDialog();
                    }
                    updateFingerprintState();
                }
                else {
                    AppLockLog.logInfo("unknown menu item");
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the default entry animation; LandingPageTransition animates the background and
        // container instead.
        overridePendingTransition(0, 0);

        AppLockLog.logInfo("on create");
        activity = this;
        handler = new FlowHandler();

        database = new PasswordDao(this);
        settings = new PatternVisibleDao(this);

        if (getIntent() != null) {
            intentExtras = getIntent().getExtras();
            flow = FlowType.fromValue(getIntent().getIntExtra(FLOW_TYPE, 0));
            AppLockLog.logInfo("on create, Flow=" + flow);

            isFromNotification = getIntent().getBooleanExtra(FROM_NOTIFICATION, false);
            AppLockLog.logInfo("from notification:" + isFromNotification);

            if (flow == FlowType.VERIFY_FOR_PM) {
                // The package-manager flow needs a valid id and answer codes before any UI is
                // built; otherwise it posts ERROR and returns without a layout or fragments.
                if (!prepareVerification(getIntent().getExtras())) {
                    handler.sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
                    return;
                }
            }

            ActionBarUtil.createThemeContext(this);
            ActionBarUtil.createActionBar(this, true, true);
            setContentView(R.layout.applock_activity_lock_2);
            amazingBackground = (AmazingBackground) findViewById(R.id.applock_activity_amazing_background);
            fragmentContainer = (LinearLayout) findViewById(R.id.applock_fragment_container);
            switchButton = (Button) findViewById(R.id.switch_fragment);
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchFragment();
                }
            });

            LandingPageTransition.animateFromLandingPage(this, amazingBackground, fragmentContainer, null);

            // The manager and the wrapped callback are static and are replaced on each create.
            // authenticateRunnable therefore reports to the latest activity's fingerprintCallback.
            fingerprintManager = android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(this);
            authCallback = new SoftCallbackWrapper(fingerprintCallback);

            if (flow == FlowType.SETUP_AND_REDIRECT ||
                    flow == FlowType.SETUP_AND_FINISH ||
                    flow == FlowType.APP_LOCK_INIT ||
                    flow == FlowType.SETUP_FOR_SECURITY_CENTER ||
                    flow == FlowType.APP_LOCK_INIT_2) {
                // Setup flows begin at the first-entry step, so the first credential entered is
                // routed to CONFIRM.
                handler.sendEmptyMessage(FLOW_HANDLER_MSG_SETUP_NEW_PATTERN);
                switchButton.setVisibility(View.VISIBLE);
            } else if (flow == FlowType.VERIFY_AND_REDIRECT ||
                    flow == FlowType.VERIFY_FOR_SECURITY_CENTER ||
                    flow == FlowType.VERIFY_FOR_PM ||
                    flow == FlowType.VERIFY_FOR_CLEAR_DATA) {
                handler.sendEmptyMessage(FLOW_HANDLER_MSG_VERIFY);
            } else if (flow == FlowType.UNLOCK_APP_BY_FLOATING_WINDOW_MENU) {
                // Without the package extra no step is posted and nextMessageWhat stays ERROR, so
                // the first entry finishes the activity.
                if (getIntent() != null && getIntent().hasExtra(REQUEST_UNLOCK_APP)) {
                    packageToUnlock = getIntent().getStringExtra(REQUEST_UNLOCK_APP);
                    handler.sendEmptyMessage(FLOW_HANDLER_MSG_VERIFY);
                    AppLockLog.logWarning("unlock by FW:" + packageToUnlock);
                } else {
                    AppLockLog.logError("no package info");
                }
                switchButton.setVisibility(View.INVISIBLE);
            } else {
                // UNKNOWN and ERROR end here. There is no return, so setupFragments still runs
                // before the queued finish.
                AppLockLog.logError("on create, invalid flow:" + flow);
                handler.sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
                switchButton.setVisibility(View.INVISIBLE);
            }
        } else {
            AppLockLog.logError("on create, invalid intent");
            handler.sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
            return;
        }

        setupFragments();

        setTitle(getResources().getString(R.string.applock_action_bar_title));
    }

    /**
     * Both fragments get the intent extras and the same listener and are added at once under their
     * tags. onResume and switchFragment then replace the container contents with the one to show.
     * Nothing is created if the layout has no container.
     */
    private void setupFragments() {
        if (findViewById(R.id.applock_fragment_container) != null) {
            patternFragment = new PatternFragment();
            Bundle args = getIntent().getExtras();
            patternFragment.setArguments(args);
            pinFragment = new PinFragment();
            args = getIntent().getExtras();
            pinFragment.setArguments(args);

            patternFragment.setCredentialListener(fragmentCallback);
            pinFragment.setCredentialListener(fragmentCallback);
            getFragmentManager().beginTransaction().add(R.id.applock_fragment_container, patternFragment, PATTERN_FRAGMENT)
                    .add(R.id.applock_fragment_container, pinFragment, PIN_FRAGMENT).commit();
        }
    }

    /**
     * Toggles between PIN and pattern and clears input both before and after the swap. It restarts
     * at the first-entry step, so a half-made entry of the other type is never compared. The
     * button text names the type the user can switch to next.
     */
    private void switchFragment() {
        if (currentFragment == null) {
            AppLockLog.logError("password activity, switch fragment, invalid fragment");
            finish();
            return;
        }

        currentFragment.clearInput();
        if (currentFragment.getLockType() == LockType.PIN) {
            getFragmentManager().beginTransaction().replace(R.id.applock_fragment_container, patternFragment).commit();
            currentFragment = patternFragment;
            handler.sendEmptyMessage(FLOW_HANDLER_MSG_SETUP_NEW_PATTERN);
            if (switchButton != null) {
                switchButton.setText("Use PIN");
            }
        } else {
            getFragmentManager().beginTransaction().replace(R.id.applock_fragment_container, pinFragment).commit();
            currentFragment = pinFragment;
            handler.sendEmptyMessage(FLOW_HANDLER_MSG_SETUP_NEW_PATTERN);
            if (switchButton != null) {
                switchButton.setText("Use pattern lock");
            }
        }
        currentFragment.clearInput();
    }

    /**
     * Stores the given string under the lock type of the fragment in use, so a PIN and a pattern
     * are kept apart by type. Callers pass the SHA-256 hash; if the fragment, database or value is
     * missing, it finishes without saving.
     */
    private void savePassword(String password) {
        if (currentFragment == null) {
            AppLockLog.logError("save password, invalid fragment");
            finish();
        } else if (database == null) {
            AppLockLog.logError("save password, invalid database");
            finish();
        } else if (password == null ) {
            AppLockLog.logError("save password, invalid pw");
            finish();
        } else {
            database.setPassword(currentFragment.getLockType(), password);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null fragment means onCreate returned early and has already posted ERROR.
        if (patternFragment == null) {
            AppLockLog.logError("password activity, resume without fragments");
            return;
        }

        //Fingerprint
        if (flow == FlowType.VERIFY_AND_REDIRECT || flow == FlowType.VERIFY_FOR_PM) {
            updateFingerprintState();
        }

        if (database == null) {
            AppLockLog.logError("password activity, invalid pw database");
            finish();
        } else {
            if (flow == FlowType.VERIFY_AND_REDIRECT || flow == FlowType.VERIFY_FOR_SECURITY_CENTER
                    || flow == FlowType.VERIFY_FOR_PM || flow == FlowType.VERIFY_FOR_CLEAR_DATA) {
                if (database.getPassword().getType() == LockType.PIN) {
                    getFragmentManager().beginTransaction().replace(R.id.applock_fragment_container, pinFragment).commit();
                    currentFragment = pinFragment;
                    if (switchButton != null) {
                        switchButton.setText("Use pattern lock");
                    }
                    updatePatternVisibility(false);
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.applock_fragment_container, patternFragment).commit();
                    currentFragment = patternFragment;

                    if (switchButton != null) {
                        switchButton.setText("Use PIN");
                    }

                    updatePatternVisibility(true);
                }
            } else {
                getFragmentManager().beginTransaction().replace(R.id.applock_fragment_container, patternFragment).commit();
                currentFragment = patternFragment;
                if (switchButton != null) {
                    switchButton.setText("Use PIN");
                }
                updatePatternVisibility(true);
            }

            currentFragment.clearInput();
            if (switchButton != null) {
                switchButton.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.switch_fragment).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        cancelFingerprintAuth();
        dismissFingerprintDialog();


        if (flow == FlowType.VERIFY_FOR_PM) {
            try {
                // For example, if the user leaves for recents mid-check, no answer has gone out
                // yet, so reject is sent; the flag is cleared afterwards either way.
                if (!pmVerificationFinished) {
                    notifyPackageManager(getPackageManager(), pmVerificationId, pmVerificationReject);
                }
            } catch (Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            } finally {
                pmVerificationFinished = false;
            }
            finish();
        } else if (flow == FlowType.VERIFY_FOR_CLEAR_DATA) {
            if (!clearDataVerified) {
                setResult(Activity.RESULT_CANCELED);
                clearDataVerified = false;
            }
            finish();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AppLockLog.logInfo("on destroy, mPmVerificationFinished:" + pmVerificationFinished);

        if (handler != null) {
            handler.sendEmptyMessage(FLOW_HANDLER_MSG_DESTROY);
        }

        patternFragment = null;
        pinFragment = null;
        currentFragment = null;

        super.onDestroy();
    }

    @Override
    public TrackerWrapper getWrapper() {
        return new TrackerWrapper(ActivityNames.Pattern.name);
    }

    @Override
    public void onBackPressed() {
        AppLockLog.logInfo("on back pressed");

        if (flow == FlowType.VERIFY_FOR_PM) {
            try {
                notifyPackageManager(getPackageManager(), pmVerificationId, pmVerificationReject);
                pmVerificationFinished = true;
            } catch (Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            }
        } else if (flow == FlowType.VERIFY_FOR_CLEAR_DATA) {
            setResult(Activity.RESULT_CANCELED);
            clearDataVerified = true;
        }

        finish();

    }

    //
    // Private functions
    //
    class FlowHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int msgWhat = msg.what;
            AppLockLog.logWarning("msg:" + msgWhat);
            String password;

            switch (msgWhat) {
                // Also serves as the plain finish step after a successful package-manager or
                // clear-data check.
                case FLOW_HANDLER_MSG_ERROR:
                    activity.finish();
                    break;

                // Shows the first prompt. Only setup flows may continue; they route the next entry
                // to CONFIRM.
                case FLOW_HANDLER_MSG_SETUP_NEW_PATTERN:
                    if (currentFragment != null) {
                        currentFragment.showStepPrompt(FLOW_HANDLER_MSG_SETUP_NEW_PATTERN, flow);
                    }

                    if (flow != FlowType.SETUP_AND_REDIRECT &&
                            flow != FlowType.SETUP_AND_FINISH &&
                            flow != FlowType.APP_LOCK_INIT &&
                            flow != FlowType.SETUP_FOR_SECURITY_CENTER &&
                            flow != FlowType.APP_LOCK_INIT_2) {
                        AppLockLog.logError("setup new password, invalid flow");
                        sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
                    } else {
                        nextMessageWhat = FLOW_HANDLER_MSG_CONFIRM;
                    }
                    break;

                // Receives the first entry and keeps its hash as the reference. For example,
                // drawing a shape here stores its hash, and redrawing the same shape in COMPARE
                // matches it, while any other shape gives a mismatch.
                case FLOW_HANDLER_MSG_CONFIRM:
                    if (currentFragment != null) {
                        currentFragment.showStepPrompt(FLOW_HANDLER_MSG_CONFIRM, flow);
                    }

                    password = (String) msg.obj;
                    if (password == null || password.isEmpty()) {
                        AppLockLog.logError("confirm password, invalid password");
                        sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
                    }

                    hashedPassword = Hashing.sha256(password);
                    if (hashedPassword == null) {
                        AppLockLog.logError("confirm password, invalid hash");
                        sendEmptyMessage(FLOW_HANDLER_MSG_SETUP_NEW_PATTERN);
                    }

                    if (flow != FlowType.SETUP_AND_REDIRECT &&
                            flow != FlowType.SETUP_AND_FINISH &&
                            flow != FlowType.APP_LOCK_INIT &&
                            flow != FlowType.SETUP_FOR_SECURITY_CENTER &&
                            flow != FlowType.APP_LOCK_INIT_2) {
                        AppLockLog.logError("confirm password, invalid flow");
                        sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
                    } else {
                        nextMessageWhat = FLOW_HANDLER_MSG_COMPARE;
                    }
                    break;

                case FLOW_HANDLER_MSG_VERIFY:
                    // Reloads the stored hash on every visit, including the repeat visits after
                    // each wrong entry, then routes the next entry to COMPARE.
                    hashedPassword = database.getPassword().getPassword();
                    if (!passwordMismatch) {
                        if (currentFragment != null) {
                            currentFragment.showStepPrompt(FLOW_HANDLER_MSG_VERIFY, flow);
                        }
                    }
                    nextMessageWhat = FLOW_HANDLER_MSG_COMPARE;
                    updatePatternVisibility(true);

                    break;

                case FLOW_HANDLER_MSG_COMPARE:
                    password = (String) msg.obj;
                    // A null entry never matches. handleRedirect receives 1 on a match and 2 on a
                    // mismatch, then the flow-specific action follows.
                    boolean isPasswordMatched = password != null && Hashing.matches(password, hashedPassword);
                    if (isPasswordMatched) {
                        if (currentFragment != null) {
                            currentFragment.handleRedirect(1, flow);
                        }
                    } else {
                        passwordMismatch = true;
                        if (currentFragment != null) {
                            currentFragment.showVerifyError();
                            currentFragment.handleRedirect(2, flow);
                        }
                    }

                    if (flow == FlowType.SETUP_AND_REDIRECT) {
                        // On a mismatch in this flow nothing else is posted, so the step stays
                        // COMPARE and the next entry is compared with the first one again.
                        if (isPasswordMatched) {
                            // What is stored is the SHA-256 hash of the entry, under the lock type
                            // of the fragment in use. VERIFY reads it back through
                            // getPassword and checks it with Hashing.matches.
                            savePassword(Hashing.sha256(password));
                            if (currentFragment.getLockType() == LockType.PATTERN) {
                                Toast.makeText(activity, getResources().getString(R.string.applock_toast_changing_password_succeeded), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, "Unlock PIN changed.", Toast.LENGTH_SHORT).show();
                            }
                            AppLockLauncher.launchMainActivity(activity, false);
                            activity.finish();
                        }
                    } else if (flow == FlowType.VERIFY_AND_REDIRECT) {
                        sendEmptyMessage(isPasswordMatched ? FLOW_HANDLER_MSG_REDIRECT_TO_APP_LOCK_MAIN : FLOW_HANDLER_MSG_VERIFY);
                    } else if (flow == FlowType.UNLOCK_APP_BY_FLOATING_WINDOW_MENU) {
                        if (isPasswordMatched) {
                            AppLockLauncher.updateLockedList(activity, (ArrayList) null);
                            activity.finish();
                        } else {
                            sendEmptyMessage(FLOW_HANDLER_MSG_VERIFY);
                        }
                    } else if (flow == FlowType.SETUP_AND_FINISH) {
                        if (isPasswordMatched) {
                            savePassword(Hashing.sha256(password));
                            activity.finish();
                        } else {
                            // -1 matches no case, so the handler does nothing and the step stays
                            // COMPARE.
                            sendEmptyMessage(-1);
                        }
                    } else if (flow == FlowType.APP_LOCK_INIT) {
                        if (isPasswordMatched) {
                            savePassword(Hashing.sha256(password));
                            // Returns RESULT_OK together with the extras the activity was started
                            // with.
                            setResult(Activity.RESULT_OK, new Intent().putExtras(intentExtras));
                            activity.finish();
                        }
                    } else if (flow == FlowType.APP_LOCK_INIT_2) {
                        if (isPasswordMatched) {
                            savePassword(Hashing.sha256(password));
                            // Continues to the security-question setup in its INIT flow, passing
                            // the original extras along.
                            AppLockLauncher.launchSecurityQuestionSetup(activity, SQSetupActivity.SQSetupFlow.INIT.getValue(), intentExtras);
                            activity.finish();
                        }
                    } else if (flow == FlowType.SETUP_FOR_SECURITY_CENTER) {
                        if (isPasswordMatched) {
                            savePassword(Hashing.sha256(password));
                            setResult(Activity.RESULT_OK, new Intent().putExtras(intentExtras));
                            activity.finish();
                        }
                    } else if (flow == FlowType.VERIFY_FOR_SECURITY_CENTER) {
                        if (isPasswordMatched) {
                            setResult(Activity.RESULT_OK, new Intent().putExtras(intentExtras));
                            activity.finish();
                        } else {
                            sendEmptyMessage(FLOW_HANDLER_MSG_VERIFY);
                        }
                    } else if (flow == FlowType.VERIFY_FOR_PM) {
                        if (isPasswordMatched) {
                            AppLockLog.logError("compare password, for package manager, correct pattern");
                            try {
                                // Sends the allow code and sets the flag so onPause does not also
                                // reject. If the reflective call throws, the flag stays false and
                                // onPause later sends reject.
                                notifyPackageManager(activity.getPackageManager(), pmVerificationId, pmVerificationAllow);
                                pmVerificationFinished = true;
                            } catch (Exception e) {
                                AppLockLog.logException(e.getMessage(), e);
                            }
                            sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
                        } else {
                            sendEmptyMessage(FLOW_HANDLER_MSG_VERIFY);
                        }
                    } else if (flow == FlowType.VERIFY_FOR_CLEAR_DATA) {
                        if (isPasswordMatched) {
                            AppLockLog.logError("compare password, for clear data, correct pattern");
                            setResult(Activity.RESULT_OK);
                            // Marks the result decided so onPause does not overwrite RESULT_OK.
                            clearDataVerified = true;
                            sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
                        } else {
                            sendEmptyMessage(FLOW_HANDLER_MSG_VERIFY);
                        }
                    } else {
                        AppLockLog.logError("compare password, invalid flow");
                        // Any other flow is marked ERROR and the activity finishes.
                        flow = FlowType.ERROR;
                        sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
                    }
                    break;

                case FLOW_HANDLER_MSG_REDIRECT_TO_APP_LOCK_MAIN:
                    // A null calling activity means the screen was not started for a result, so
                    // the main screen is opened; otherwise RESULT_OK and the original extras go
                    // back to the caller.
                    if (getCallingActivity() == null) {
                        AppLockLog.logInfo("launch app lock main activity");
                        AppLockLauncher.launchMainActivity(activity, false);
                    } else {
                        AppLockLog.logInfo("set result");
                        setResult(Activity.RESULT_OK, new Intent().putExtras(intentExtras));
                    }
                    activity.finish();

                    break;

                case FLOW_HANDLER_MSG_DESTROY:
                    // Drops queued steps of every code, so none of them runs against an activity
                    // that is being destroyed.
                    removeMessages(FLOW_HANDLER_MSG_ERROR);
                    removeMessages(FLOW_HANDLER_MSG_SETUP_NEW_PATTERN);
                    removeMessages(FLOW_HANDLER_MSG_CONFIRM);
                    removeMessages(FLOW_HANDLER_MSG_VERIFY);
                    removeMessages(FLOW_HANDLER_MSG_COMPARE);
                    removeMessages(FLOW_HANDLER_MSG_REDIRECT_TO_APP_LOCK_MAIN);
                    removeMessages(FLOW_HANDLER_MSG_DESTROY);

                    database = null;
                    settings = null;

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Posts each entry to the step in nextMessageWhat, with the string in msg.obj; a null entry
     * finishes the activity instead.
     */
    private AuthScreen.PasswordListener fragmentCallback = new AuthScreen.PasswordListener() {
        @Override
        public void onCredentialEntered(String password) {
            final Message msg;
            if (password == null) {
                AppLockLog.logError("on pw detected, invalid pw");
                finish();
            } else {
                AppLockLog.logInfo("on pattern detected");
                msg = handler.obtainMessage(nextMessageWhat, password);
                handler.sendMessage(msg);
            }
        }
    };

    /*
    * Fingerprint
    */
    private static android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager;
    /**
     * Created fresh for each attempt in updateFingerprintState and cleared in
     * cancelFingerprintAuth; static, like the manager and the callback, so it is shared across
     * instances.
     */
    private static android.support.v4.os.CancellationSignal cancellationSignal;
    /**
     * Bound to the main looper; used only for the delayed authenticate call and its removal.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the user accepts the setup dialog. The next updateFingerprintState clears it and
     * delays authenticate by FINGERPRINT_DELAY.
     */
    private static boolean launchFingerprintSettings = false;

    /**
     * INIT means no attempt is running, AUTHENTICATING means authenticate was called, and LOCK_OUT
     * follows error 7. Only INIT lets updateFingerprintState start an attempt, so LOCK_OUT blocks
     * restarts until cancelFingerprintAuth resets the state.
     */
    private enum FingerprintState {
        INIT,
        AUTHENTICATING,
        LOCK_OUT,
    }

    private FingerprintState fingerprintState = FingerprintState.INIT;
    private AlertDialog fingerprintDialog;

    /**
     * The PIN fragment always hides the pattern-visibility option; with the pattern shown, the
     * argument decides.
     */
    private void updatePatternVisibility(boolean visible) {
        if (currentFragment != null && currentFragment.getLockType() == LockType.PIN) {
            if (makePatternVisibleItem != null) {
                makePatternVisibleItem.setVisible(false);
            }
        } else {
            if (makePatternVisibleItem != null) {
                makePatternVisibleItem.setVisible(visible);
            }
        }
    }

    /**
     * Without hardware it tells the fragment fingerprint is off and stops. Otherwise the check
     * mark is set only when fingerprint is both user-enabled and enrolled. An attempt starts only
     * from INIT and only when both are true, while disabling cancels any running attempt. Finally
     * it tells the fragment whether an attempt is running.
     */
    private void updateFingerprintState() {
        if (!fingerprintManager.isHardwareDetected()) {
            AppLockLog.logWarning(" device do not have fingerprint hardware");
            if (currentFragment != null) {
                currentFragment.updateFingerprintState(false);
            }

            return;
        }

        boolean userEnabled = AppLockPrefs.isFingerprintEnabled(activity);
        boolean enrolledFingerprints = FingerprintUtils.hasEnrolledFingerprints(fingerprintManager);
        boolean recentlySetup = FingerprintUtils.isRecentlyInitialized(activity);

        AppLockLog.logWarning("fingerprintUserEnable: " + userEnabled);
        AppLockLog.logWarning("hasEnrolledFingerprints: " + enrolledFingerprints);
        AppLockLog.logWarning("isValidFingerprintSetupHintPeriod: " + recentlySetup);

        if (fingerprintItem != null) {
            fingerprintItem.setChecked(userEnabled && enrolledFingerprints);
        }

        if (enrolledFingerprints) {
            if (userEnabled) {
                if (fingerprintState == FingerprintState.INIT) {
                    cancellationSignal = new android.support.v4.os.CancellationSignal();

                    //Handling scenario like user click launch fingerprint setting and enroll fingerprint
                    if (launchFingerprintSettings) {
                        launchFingerprintSettings = false;
                        AppLockLog.logInfo("detect launch fingerprint setting and delay authenticate call");
                        mainHandler.postDelayed(authenticateRunnable, FINGERPRINT_DELAY);
                    } else {
                        authenticateRunnable.run();
                    }

                    fingerprintState = FingerprintState.AUTHENTICATING;
                }
            } else {
                cancelFingerprintAuth();
            }
        }

        if (currentFragment != null) {
            currentFragment.updateFingerprintState(fingerprintState == FingerprintState.AUTHENTICATING);
        }
    }

    /**
     * Removes a delayed start that has not run yet, cancels a running attempt once, and returns to
     * INIT so the next update can start again.
     */
    private void cancelFingerprintAuth() {
        mainHandler.removeCallbacks(authenticateRunnable);
        if (cancellationSignal != null) {
            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
            cancellationSignal = null;
        }
        fingerprintState = FingerprintState.INIT;
    }

    /**
     * Closes any earlier dialog first, so at most one is shown. The accept listener only records
     * the flag, which the next updateFingerprintState call acts on.
     */
    private void showFingerprintDialog() {
        dismissFingerprintDialog();

        fingerprintDialog = FingerprintUtils.createFingerprintSetupDialog(
                new ContextThemeWrapper(this, R.style.AppTheme_ActionBar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppLockLog.logWarning("launch fingerprint setting");
                        launchFingerprintSettings = true;
                    }
                }, null);

        if (fingerprintDialog != null) {
            fingerprintDialog.show();
        } else {
            AppLockLog.logError("invalid Fingerprint Dialog");
        }
    }

    private void dismissFingerprintDialog() {
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
            fingerprintDialog = null;
        }
    }

    /**
     * Updates fingerprintState from each system callback, then forwards to the wrapped callback
     * through a SoftReference. Once the referent is cleared, the state still updates but nothing
     * is forwarded.
     */
    private class SoftCallbackWrapper extends android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback {
        private final SoftReference<android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback> callbackRef;

        public SoftCallbackWrapper(android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback callback) {
            super();
            callbackRef = new SoftReference<android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback>(callback);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            AppLockLog.logWarning("onAuthenticationError - errorCode: " + errorCode + "  errString: " + errString);

            // A cancel only resets the state, since the code that cancelled handles the UI.
            // Lockout keeps LOCK_OUT so no attempt restarts. Any other error resets to INIT and
            // tells the fragment fingerprint is off.
            switch (errorCode) {
                case 5: // canceled
                    fingerprintState = FingerprintState.INIT;
                    break;

                case 7: // locked out
                    fingerprintState = FingerprintState.LOCK_OUT;
                    if (currentFragment != null) {
                        currentFragment.updateFingerprintState(false);
                    }
                    break;

                default:
                    fingerprintState = FingerprintState.INIT;
                    if (currentFragment != null) {
                        currentFragment.updateFingerprintState(false);
                    }
            }

            android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onAuthenticationError(errorCode, errString);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            AppLockLog.logWarning("onAuthenticationFailed");
            android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onAuthenticationFailed();
            }
        }


        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            AppLockLog.logWarning("onAuthenticationHelp - helpCode: " + helpCode + "  helpString: " + helpString);
            // Help code 9004 is dropped; every other help code is forwarded.
            switch(helpCode) {
                case 9004:
                    break;

                default:
                    android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }
            }
        }

        @Override
        public void onAuthenticationSucceeded(android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result) {
            AppLockLog.logWarning("onAuthenticationSucceeded - result: " + result);
            // Returns to INIT before forwarding, so a later update can start a new attempt.
            fingerprintState = FingerprintState.INIT;
            android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onAuthenticationSucceeded(result);
            }
        }
    }

    /**
     * Only the success method acts. In the package-manager flow it sends the allow response and
     * finishes; the clear-data, security-center and floating-window flows finish as a correct
     * credential would; in every other flow it opens the app lock main screen.
     */
    private android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback fingerprintCallback = new android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {

        }

        @Override
        public void onAuthenticationFailed() {

        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

        }

        @Override
        public void onAuthenticationSucceeded(android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result) {
            if (flow == FlowType.VERIFY_FOR_PM) {
                try {
                    notifyPackageManager(activity.getPackageManager(), pmVerificationId, pmVerificationAllow);
                    pmVerificationFinished = true;
                } catch (Exception e) {
                    AppLockLog.logException(e.getMessage(), e);
                }
                // As for a correct pattern: the answer is marked, so onPause does not reject.
                handler.sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
            } else if (flow == FlowType.VERIFY_FOR_CLEAR_DATA) {
                setResult(Activity.RESULT_OK);
                clearDataVerified = true;
                handler.sendEmptyMessage(FLOW_HANDLER_MSG_ERROR);
            } else if (flow == FlowType.VERIFY_FOR_SECURITY_CENTER) {
                setResult(Activity.RESULT_OK, new Intent().putExtras(intentExtras));
                activity.finish();
            } else if (flow == FlowType.UNLOCK_APP_BY_FLOATING_WINDOW_MENU) {
                AppLockLauncher.updateLockedList(activity, (ArrayList) null);
                activity.finish();
            } else {
                AppLockLauncher.launchMainActivity(activity, false);
            }
        }
    };

    /**
     * Succeeds only when the id is non-zero and neither the allow nor the reject code is
     * Integer.MIN_VALUE. A null bundle or any exception gives false, so with id 0, for example,
     * onCreate posts ERROR.
     */
    private boolean prepareVerification(Bundle intent) {
        boolean result = false;

        try {
            if (intent != null) {
                pmVerificationFinished = false;
                pmVerificationId = intent.getInt("pm_verification_id");
                pmVerificationAllow = intent.getInt("pm_verification_allow");
                pmVerificationReject = intent.getInt("pm_verification_reject");

                AppLockLog.logInfo("pattern activity, prepare verification, pm id:" + pmVerificationId);
                AppLockLog.logInfo("pattern activity, prepare verification, pm allow:" + pmVerificationAllow);
                AppLockLog.logInfo("pattern activity, prepare verification, pm reject:" + pmVerificationReject);

                if (pmVerificationId != 0 && pmVerificationAllow != Integer.MIN_VALUE && pmVerificationReject != Integer.MIN_VALUE) {
                    result = true;
                } else {
                    AppLockLog.logInfo("pattern activity, prepare verification, pm init failed, finish");
                }
            } else {
                AppLockLog.logInfo("pattern activity, prepare verification, invalid extra data");
            }
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }

        return result;
    }


    /**
     * Looks up a public verifyPendingUninstall(int, int) on the runtime class of the package
     * manager and calls it with the id and the answer code. Reflection failures propagate to the
     * callers, which log them.
     */
    private static void notifyPackageManager(PackageManager pm, int verificationId, int verificationCode) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class[] method_arg = new Class[]{int.class, int.class};
        final Object[] method_param = new Object[]{verificationId, verificationCode};
        AppLockLog.logInfo("pattern activity, notifyPackageManager, id:" + verificationId + ", response:" + verificationCode);

        pm.getClass().getMethod("verifyPendingUninstall", method_arg).invoke(pm, method_param);
    }
}
