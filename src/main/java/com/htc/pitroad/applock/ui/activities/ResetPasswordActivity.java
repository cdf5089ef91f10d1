/*
 * Runs the reset of a forgotten pattern. requestVerificationCode asks LockCodeClient on a
 * background thread to send a code, and on success swaps in VerifyEmailFragment, where verifyCode
 * checks what the user typed. Both requests identify the user through getDeviceAccount, which
 * decrypts the stored security answer once and caches it. A verified code launches the pattern
 * setup flow chosen by resetSource, clears the reset flag and finishes. Failures are reported
 * through showError dialogs; the two fragments created in onCreate are reused and set to null in
 * onDestroy.
 */
package com.htc.pitroad.applock.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.htc.cs.pconn.GenerateLockAppsCodeRequestMsg;
import com.htc.cs.pconn.GenerateLockAppsCodeResponseMsg;
import com.htc.cs.pconn.VerifyLockAppsCodeRequestMsg;
import com.htc.cs.pconn.VerifyLockAppsCodeResponseMsg;
import com.htc.pitroad.R;
import com.htc.pitroad.applock.security.AesCipher;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.applock.util.LockCodeClient;
import com.htc.pitroad.util.ActionBarUtil;

public class ResetPasswordActivity extends FragmentActivity {
    /**
     * The error kinds that showError maps to dialogs.
     */
    private enum ResetError {CONNECTION_FAILED, VERIFICATION_CODE_EXPIRED, INVALID_VERIFICATION_CODE, NO_NETWORK}

    /* Fragment reference for reuse*/
    private ResetEmailFragment firstFragment = null;
    private VerifyEmailFragment secondFragment = null;
    /**
     * Replaced in onCreate by the value of the "verify_flow" extra.
     */
    private ResetSource resetSource = ResetSource.FROM_PATTERN_ACTIVITY;
    /**
     * An empty value means the account has not been loaded yet; getDeviceAccount fills it on first
     * use.
     */
    private String accountName = "";
    private TextView titleView = null;

    /**
     * The int value travels in the "verify_flow" extra.
     */
    public enum ResetSource {
        FROM_FLOATING_WINDOW(0), FROM_PATTERN_ACTIVITY(1);

        private int value;

        private ResetSource(int value) {
            this.value = value;
        }

        /**
         * Maps 0 to FROM_FLOATING_WINDOW and every other value to FROM_PATTERN_ACTIVITY; for
         * example, 5 gives FROM_PATTERN_ACTIVITY.
         */
        public static ResetSource fromValue(int value) {
            switch(value) {
                case 0:
                     return FROM_FLOATING_WINDOW;
                case 1:
                default:
                    return FROM_PATTERN_ACTIVITY;
            }
        }

        public int getValue() {
            return this.value;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.applock_activity_reset_password);

        ActionBarUtil.createThemeContext(this);
        titleView = (TextView)ActionBarUtil.createActionBar(this, true, true).getContainer().findViewById(R.id.primary);
        titleView.setText(getResources().getString(R.string.applock_action_bar_title));

        firstFragment = ResetEmailFragment.newInstance(getIntent().getExtras());
        secondFragment = VerifyEmailFragment.newInstance(getIntent().getExtras());

        if(null != getIntent()) {
            // Bundle.getInt returns 0 for a missing key, and fromValue maps 0 to
            // FROM_FLOATING_WINDOW.
            resetSource = ResetSource.fromValue(getIntent().getExtras().getInt("verify_flow"));
        }
    }

    /**
     * Every resume puts the first fragment back in the container, so returning to this activity
     * restarts at the email step even if the verify fragment was showing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Show the first fragment in ResetEmailFragment
        getFragmentManager().beginTransaction().replace(R.id.applock_fragment_container, firstFragment).commit();
    }

    @Override
    protected void onDestroy() {
        // Pending async callbacks check these fields for null, so after destroy they skip all
        // fragment calls.
        firstFragment = null;
        secondFragment = null;

        super.onDestroy();
    }

    /**
     * Send email verification code
     *
     * @return false when there is no network and no request was sent
     */
    protected boolean requestVerificationCode(boolean showError) {
        // Check network state
        if(!AppLockUtils.isNetworkConnected(this)) {
            // The no-network dialog is always shown; the flag only decides whether the verify
            // fragment's resend timer is cancelled.
            showError(ResetError.NO_NETWORK);
            if(showError && secondFragment != null) {
                secondFragment.cancelResendTimer();
            }

            return false;
        }

        // The flag is stored through init because an anonymous class takes no constructor
        // arguments. The request runs on the thread pool rather than the default serial executor,
        // and handleResponse runs on the main thread.
        new AsyncTask<Void, Void, GenerateLockAppsCodeResponseMsg>() {

            private boolean cancelOnError;

            // Returns this so that the call can be chained into executeOnExecutor.
            public AsyncTask<Void, Void, GenerateLockAppsCodeResponseMsg> init(boolean cancelOnError) {
                this.cancelOnError = cancelOnError;
                return this;
            }
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected GenerateLockAppsCodeResponseMsg doInBackground(Void... params) {
                return sendRequest();
            }

            @Override
            protected void onPostExecute(GenerateLockAppsCodeResponseMsg msg) {
                handleResponse(msg);
            }

            protected GenerateLockAppsCodeResponseMsg sendRequest() {
                // The request carries the decrypted account and the same flag.
                GenerateLockAppsCodeRequestMsg requestMsg =
                        new GenerateLockAppsCodeRequestMsg(getDeviceAccount(),
                                cancelOnError);
                return LockCodeClient.generateLockAppsCode(ResetPasswordActivity.this, requestMsg);
            }

            // A true flag marks a resend from the verify fragment, whose timer is cancelled on
            // failure; a false flag marks the first send, whose button is re-enabled whatever the
            // outcome.
            protected void handleResponse(GenerateLockAppsCodeResponseMsg msg) {
                /* Set button as clickable again */
                if (!cancelOnError && firstFragment != null) {
                    firstFragment.enableSendButton();
                }

                if (null != msg) {
                    AppLockLog.logInfo("send email, on post execute, status code:" + msg.statusCode);
                } else {
                    AppLockLog.logInfo("send email, on post execute, invalid msg");
                }

                // A null message or any status other than 200 is treated as a connection failure.
                if (null == msg || 200 != msg.statusCode) {
                    showError(ResetError.CONNECTION_FAILED);
                    if (cancelOnError && secondFragment != null) {
                        secondFragment.cancelResendTimer();
                    }
                } else {
                    // Result 0 or 1 moves to code entry; any other value leaves the current screen
                    // as it is and shows no message.
                    switch (msg.generateResult) {
                        case 0:
                        case 1:
                            // Go forward to fill verification code
                            if (secondFragment != null) {
                                // commitAllowingStateLoss is used because this callback can arrive
                                // after the activity state is saved, when a plain commit would
                                // throw.
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.applock_fragment_container, secondFragment).commitAllowingStateLoss();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }.init(showError).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Verify verification code from user input
     */
    protected void verifyCode(final String code) {
        // A null or empty code returns without sending a request or showing a message.
        if (null == code || code.isEmpty()) {
            return;
        }

        new AsyncTask<Void, Void, VerifyLockAppsCodeResponseMsg>() {

            @Override
            protected void onPreExecute() {
            }
            @Override
            protected VerifyLockAppsCodeResponseMsg doInBackground(Void... params) {
                return sendRequest();
            }

            @Override
            protected void onPostExecute(VerifyLockAppsCodeResponseMsg msg) {
                handleResponse(msg);
            }

            protected VerifyLockAppsCodeResponseMsg sendRequest() {
                VerifyLockAppsCodeRequestMsg requestMsg =
                        new VerifyLockAppsCodeRequestMsg(getDeviceAccount(), code);
                return LockCodeClient.verifyLockAppsCode(ResetPasswordActivity.this, requestMsg);
            }

            protected void handleResponse(VerifyLockAppsCodeResponseMsg msg) {
                AppLockLog.logInfo("verify code response:" + msg);
                // The resend timer is reset on every response, including failures, before the
                // result is checked.
                if (secondFragment != null) {
                    secondFragment.resetResendTimer();
                }

                if(null == msg || 200 != msg.statusCode) {
                    // No response or an error status
                    showError(ResetError.CONNECTION_FAILED);
                    return;
                }

                // verifyResult 0 is success, 1 is an invalid code, 2 is an expired code, and any
                // other value is ignored.
                switch (msg.verifyResult) {
                    case 0:
                        // Coming from the pattern screen, setup redirects afterwards; coming from
                        // the floating window, setup finishes instead and is launched with
                        // FLAG_ACTIVITY_NEW_TASK.
                        if (resetSource == ResetSource.FROM_PATTERN_ACTIVITY) {
                            AppLockLauncher.launchPattern(ResetPasswordActivity.this,
                                    PatternActivity.FlowType.SETUP_AND_REDIRECT);
                        } else if (resetSource == ResetSource.FROM_FLOATING_WINDOW){
                            AppLockLauncher.launchPatternForApp(ResetPasswordActivity.this,
                                    PatternActivity.FlowType.SETUP_AND_FINISH,
                                    null,
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        finish();
                        // This still runs after finish, because finish only schedules the
                        // teardown.
                        AppLockPrefs.setResetPassword(ResetPasswordActivity.this, false);
                        break;
                    case 1:
                        // Show error message
                        showError(ResetError.INVALID_VERIFICATION_CODE);
                        break;
                    case 2:
                        // Show error message
                        showError(ResetError.VERIFICATION_CODE_EXPIRED);
                        break;
                    default:
                        break;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The no-network dialog's click and cancel handlers only dismiss it; the other kinds show a
     * title, a body and a confirm label.
     */
    private void showError(ResetError error) {
        switch (error) {
            case NO_NETWORK:
                AppLockUtils.showNoNetworkDialog(this, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                    }
                });
                break;
            case CONNECTION_FAILED:
                AppLockUtils.showMessageDialog(this,
                        getResources().getString(R.string.applock_connection_failed_title),
                        getResources().getString(R.string.applock_connection_failed_body),
                        getResources().getString(R.string.landing_page_talkback_dialog_confirm));
                break;
            case INVALID_VERIFICATION_CODE:
                AppLockUtils.showMessageDialog(this,
                        getResources().getString(R.string.applock_invalid_verification_code_title),
                        getResources().getString(R.string.applock_invalid_verification_code_body),
                        getResources().getString(R.string.landing_page_talkback_dialog_confirm));
                break;
            case VERIFICATION_CODE_EXPIRED:
                AppLockUtils.showMessageDialog(this,
                        getResources().getString(R.string.applock_verification_code_expired_title),
                        getResources().getString(R.string.applock_verification_code_expired_body),
                        getResources().getString(R.string.landing_page_talkback_dialog_confirm));
                break;
            default:
                break;
        }
    }

    /**
     * Decrypts the stored security answer with AesCipher and caches it. On an exception the error
     * is logged and the cached value stays as it was, so a later call tries again. The method is
     * called from the request tasks' background threads.
     */
    protected String getDeviceAccount() {
        if(accountName == null || accountName.isEmpty()) {
            try {
                AesCipher cipher = new AesCipher.Builder().build(this);
                accountName = cipher.decrypt(AppLockPrefs.getSqAnswer(this));
            } catch (Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            }
        }
        return accountName;
    }

    /**
     * Uses a plain commit, so it must be called before the activity state is saved.
     */
    protected void showSecondFragment() {
        // Show the second fragment in VerifyEmailFragment
        getFragmentManager().beginTransaction().replace(R.id.applock_fragment_container, secondFragment).commit();
    }

    /**
     * Does nothing until onCreate has created titleView.
     */
    protected void setTitleResId(int resId) {
        if(null != titleView) {
            titleView.setText(getResources().getString(resId));
        }
    }
}
