/*
 * Keeps one process-wide fingerprint session, runs it through FingerprintManagerCompat and passes
 * each result on to soft-referenced listeners. A start sends MSG_END on a main-looper handler;
 * that message creates a new cancellation signal and launches StartFingerprintActivity, whose
 * onCreate posts MSG_START, which calls authenticate. If MSG_START has not arrived after 800 ms
 * the launch is retried. From API N onward a stop goes through CancelFingerprintActivity and
 * MSG_CANCEL_START in the same way, with a retry every 5 s. The INIT/AUTHENTICATING state gates
 * start and stop. init must run before a start, because it creates the handler, manager and
 * internal callback.
 */
package com.htc.pitroad.applock.ui.lockscreen.floatingwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.FingerprintUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class FingerprintController {

    public enum FingerprintState {
        INIT,
        AUTHENTICATING,
        LOCK_OUT
    }

    /**
     * Message codes handled by mainHandler. MSG_END starts a launch cycle and MSG_START calls
     * authenticate; the cancel codes mirror them for stopping.
     */
    private static final int MSG_START = 1;
    private static final int MSG_END = 2;
    private static final int MSG_CANCEL_START = 3;
    private static final int MSG_CANCEL_END = 4;
    private static final int MSG_RETRY_START_DELAY = 5;
    private static final int MSG_RETRY_CANCEL_DELAY = 6;

    /**
     * Listeners are held through SoftReference, so the caller has to keep its own strong reference
     * for a listener to stay notified.
     */
    private ArrayList<SoftReference<FingerprintManagerCompat.AuthenticationCallback>> callbacks;
    private static FingerprintManagerCompat fingerprintManager;
    /**
     * Signal of the current session. Each MSG_END replaces it, and cancelSignal sets it to null.
     */
    private static android.support.v4.os.CancellationSignal cancellationSignal;
    /**
     * Signal captured when a stop is requested from API N onward, so a stop still cancels its own
     * session after a newer session has replaced cancellationSignal.
     */
    private static android.support.v4.os.CancellationSignal pendingCancelSignal;
    private Context context;
    private static Handler mainHandler;
    private static FingerprintAuthCallback authCallback;
    private static FingerprintController instance = null;
    private FingerprintState state = FingerprintState.INIT;
    /**
     * Counts launch retries. After more than 5 retries (six launches in all) release ends the
     * attempt.
     */
    private int authRetryCount = 0;
    private int cancelRetryCount = 0;
    /**
     * One-shot flag that StartFingerprintActivity.onCreate reads and clears.
     */
    private static boolean launchDelayed = false;

    private class FingerprintAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {

        public FingerprintAuthCallback() {
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            AppLockLog.logWarning("onAuthenticationError - errorCode: " + errorCode
                    + "  errString: " + errString);
            // Only a canceled error on API levels above 26 touches the session: it finishes the
            // helper activity and, unless the state is INIT, resets to INIT and starts again.
            // Listeners get the error in every case.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                    && Build.VERSION.SDK_INT > 26) {
                AppLockLog.logWarning("mFingerprintState: " + state); 
                // Since state is INIT at that point, the stopAuthenticating inside
                // restartAuthentication below does nothing, and startAuthenticating sends a fresh
                // MSG_END.
                if (state == FingerprintState.INIT && state != FingerprintState.AUTHENTICATING) {
                    StartFingerprintActivity.finishStartActivity();
                } else {
                    StartFingerprintActivity.finishStartActivity();
                    state = FingerprintState.INIT;
                    AppLockLog.logWarning("onAuthenticationError and restartFingerprint"); 
                    restartAuthentication();
                }
            }
            notifyError(errorCode, errString);
        }


        @Override
        public void onAuthenticationFailed() {
            AppLockLog.logWarning("onAuthenticationFailed");
            // A failed match leaves the state AUTHENTICATING; only the helper activity is closed.
            if (Build.VERSION.SDK_INT > 26) {
                StartFingerprintActivity.finishStartActivity();
            }
            notifyFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            AppLockLog.logWarning(
                    "onAuthenticationHelp - helpCode: " + helpCode + "  helpString: " + helpString);
            // Help code 9004 is not forwarded to listeners.
            if (helpCode != 9004) {
                notifyHelp(helpCode, helpString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            AppLockLog.logWarning("onAuthenticationSucceeded - result: " + result);
            if (Build.VERSION.SDK_INT > 26) {
                StartFingerprintActivity.finishStartActivity();
            }
            notifySucceeded(result);
        }

    }

    private FingerprintController() {
    }

    /**
     * Creates the single instance lazily; init still has to be called on it before a start.
     */
    public static FingerprintController getInstance() {
        if (instance == null) {
            instance = new FingerprintController();
        }
        return instance;
    }

    public void init(Context activity) {
        // A null context returns before any field changes, so earlier state stays in place.
        if (activity == null) {
            AppLockLog.logInfo("fingerprint controller, invalid context");
            return;
        }

        fingerprintManager = FingerprintManagerCompat.from(activity);
        context = activity;

        // Listeners registered before init are dropped here, so addCallback has to follow init.
        clearCallbacks();

        callbacks = new ArrayList<SoftReference<FingerprintManagerCompat.AuthenticationCallback>>();

        authCallback = new FingerprintAuthCallback();

        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                AppLockLog.logWarning("fingerprint authenticate, message:" + msg.what);
                switch (msg.what) {
                // Removing the pending retry here stops the 800 ms retry cycle once the helper
                // activity has come up.
                case MSG_START: {
                    if (mainHandler != null) {
                        mainHandler.removeMessages(MSG_RETRY_START_DELAY);
                        mainHandler.removeMessages(MSG_START);
                    }
                    if (fingerprintManager != null) {
                        AppLockLog.logInfo("fingerprint authenticate, start");
                        fingerprintManager.authenticate(
                                null, 0, cancellationSignal, authCallback, null);
                    }

                    // Below API 28 the helper activity is finished right after authenticate; on
                    // later levels the result callbacks finish it.
                    if (Build.VERSION.SDK_INT < 28) {
                        AppLockLog.logWarning("SDK_INT<28, finish");
                        StartFingerprintActivity.finishStartActivity();
                    }
                }
                    break;
                // No break: after counting the retry, this falls into the MSG_END launch code. For
                // example, with the count at 6 the test below calls release.
                case MSG_RETRY_START_DELAY: {
                    authRetryCount++;
                    AppLockLog.logInfo("Start fingerprint authentication retry:" + authRetryCount);
                }
                case MSG_END: {
                    if (authRetryCount > 5) {
                        release();
                    } else {
                        if (mainHandler != null) {
                            mainHandler.removeMessages(MSG_RETRY_START_DELAY);
                        }
                        if (context != null) {
                            // Each launch gets a new signal, which MSG_START then passes to
                            // authenticate.
                            cancellationSignal = new android.support.v4.os.CancellationSignal();
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.setClass(context, StartFingerprintActivity.class);
                            context.startActivity(intent);
                        }

                        if (mainHandler != null) {
                            Message msgDelayRetry = Message.obtain();
                            msgDelayRetry.what = MSG_RETRY_START_DELAY;
                            // If StartFingerprintActivity has not posted MSG_START within 800 ms,
                            // this message relaunches it.
                            mainHandler.sendMessageDelayed(msgDelayRetry, 800);
                        }
                    }
                }
                    break;

                // Runs from CancelFingerprintActivity.onCreate and ends the cancel retry loop by
                // removing its pending messages.
                case MSG_CANCEL_START: {
                    if (mainHandler != null) {
                        mainHandler.removeMessages(MSG_RETRY_CANCEL_DELAY);
                        mainHandler.removeMessages(MSG_CANCEL_END);
                    }

                    if (fingerprintManager != null) {
                        AppLockLog.logInfo("fingerprint authenticate, cancel");
                        stopCancelSignal();
                    }

                    CancelFingerprintActivity.finishCancelActivity();
                }
                    break;
                // Falls into MSG_CANCEL_END as well. Retries 1 to 3 relaunch the activity, and at
                // 4 the counter is reset and every queued message is dropped.
                case MSG_RETRY_CANCEL_DELAY: {
                    cancelRetryCount++;
                    AppLockLog.logInfo(
                            "Cancel fingerprint authentication retry:" + cancelRetryCount);
                }
                case MSG_CANCEL_END: {
                    if (cancelRetryCount > 3) {
                        cancelRetryCount = 0;
                        // This clears start messages as well as cancel messages, not only the
                        // cancel loop.
                        removeAllMessages();
                    } else {
                        if (mainHandler != null) {
                            mainHandler.removeMessages(MSG_RETRY_CANCEL_DELAY);
                        }
                        if (context != null) {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.setClass(context, CancelFingerprintActivity.class);
                            context.startActivity(intent);
                        }
                        if (mainHandler != null) {
                            Message msgDelayRetry = Message.obtain();
                            msgDelayRetry.what = MSG_RETRY_CANCEL_DELAY;
                            // If the cancel activity has not come up within 5000 ms, it is
                            // relaunched.
                            mainHandler.sendMessageDelayed(msgDelayRetry, 5000);
                        }
                    }
                }
                    break;
                }
            }
        };
    }

    private void removeAllMessages() {
        if (mainHandler != null) {
            mainHandler.removeMessages(MSG_START);
            mainHandler.removeMessages(MSG_END);
            mainHandler.removeMessages(MSG_CANCEL_START);
            mainHandler.removeMessages(MSG_CANCEL_END);
            mainHandler.removeMessages(MSG_RETRY_START_DELAY);
            mainHandler.removeMessages(MSG_RETRY_CANCEL_DELAY);
        }
    }

    public void release() {
        // Messages are removed first; stopAuthenticating may then queue MSG_CANCEL_END, so the
        // cancel cycle still runs after the release.
        removeAllMessages();

        try {
            AppLockLog.logInfo("release");
            stopAuthenticating();
        } catch (Exception e) {
            AppLockLog.logInfo(e.getMessage());
        }
    }

    /**
     * Returns the controller to an uninitialised state: listeners, context and the internal
     * callback are dropped, so init must run again before the next start.
     */
    public void reset() { 

        try {
            release();
            stopCancelSignal();
            context = null;
            authCallback = null;
            state = FingerprintState.INIT; 
            clearCallbacks();
        } catch (Exception e) {
            AppLockLog.logInfo(e.getMessage());
        }
    }

    public boolean hasEnrolledFingerprints() {
        // Both queries return false until init has set the manager.
        return fingerprintManager == null ? false
                : FingerprintUtils.hasEnrolledFingerprints(fingerprintManager);
    }

    public boolean isHardwareDetected() {
        return fingerprintManager == null ? false : fingerprintManager.isHardwareDetected();
    }

    public FingerprintState getState() {
        return state;
    }

    public void setLaunchDelayed(boolean delayed) {
        launchDelayed = delayed;
    }

    public void addCallback(FingerprintManagerCompat.AuthenticationCallback callback) {
        if (callbacks == null) {
            callbacks = new ArrayList<SoftReference<FingerprintManagerCompat.AuthenticationCallback>>();
        }

        // Duplicates are not checked for, so adding a listener twice means it is notified twice.
        // Listeners are removed only by init or reset.
        callbacks.add(new SoftReference<FingerprintManagerCompat.AuthenticationCallback>(callback));
    }

    public void startAuthentication() {
        AppLockLog.logInfo("fingerprint controller, start fingerprint");
        startAuthenticating();
    }

    public void restartAuthentication() {
        AppLockLog.logInfo("fingerprint controller, restart fingerprint");
        stopAuthenticating();
        startAuthenticating();
    }

    public void cancelAuthentication() {
        AppLockLog.logInfo("fingerprint controller, cancel fingerprint");
        stopAuthenticating();
    }

    private void startAuthenticating() {
        // Starts only from INIT. mainHandler is used without a null check, so init must have run
        // before this.
        if (state == FingerprintState.INIT) {
            mainHandler.sendEmptyMessage(MSG_END);
            state = FingerprintState.AUTHENTICATING;
        } else {
            AppLockLog.logInfo("open fingerprint auth failed, status:" + state.name());
        }
    }

    private void stopAuthenticating() {
        if (state == FingerprintState.AUTHENTICATING) {
            // From API N onward the cancel is deferred through CancelFingerprintActivity; below it
            // the signal is canceled directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pendingCancelSignal = cancellationSignal;
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(MSG_CANCEL_END);
                }
            } else {
                cancelSignal();
            }
            // Counters are reset after the message has been queued; MSG_CANCEL_END is handled
            // later, so it sees a cancel count of 0.
            authRetryCount = 0;
            cancelRetryCount = 0;
            state = FingerprintState.INIT;
        }
    }

    public static class StartFingerprintActivity extends Activity {

        /**
         * Holds the most recently created instance so that the static finishStartActivity can
         * close it.
         */
        private static Activity activity = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            AppLockLog.logWarning("start fingerprint activity");
            activity = this;

            if (launchDelayed) {
                launchDelayed = false;
                AppLockLog.logWarning("detect launch fingerprint setting and delay authenticate call");
                Message msg = Message.obtain();
                msg.what = MSG_START;
                if (mainHandler != null) {
                    mainHandler.removeMessages(MSG_RETRY_START_DELAY);
                    // Posts MSG_START after 1000 ms; the 800 ms retry is removed first, because it
                    // would otherwise fire before then and relaunch the activity.
                    mainHandler.sendMessageDelayed(msg, 1000);
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(MSG_START);
                }
            }
        }

        /**
         * Finishes and forgets the recorded activity; a second call only logs.
         */
        public static void finishStartActivity() {
            try {
                if (activity != null) {
                    AppLockLog.logWarning("start fingerprint, finish");
                    activity.finish();
                } else {
                    AppLockLog.logWarning("start fingerprint, invalid context");
                }
                activity = null;
            } catch (Exception e) {
                AppLockLog.logInfo(e.getMessage());
            }
        }

        @Override
        protected void onDestroy() {
            AppLockLog.logWarning("StartFingerprintActivity onDestroy");
            super.onDestroy();
        }
    }

    static void stopCancelSignal() {
        // If no new session has started since the stop, the current signal is canceled and
        // cleared. Otherwise only the older, pending signal is canceled and the new session keeps
        // running.
        if (pendingCancelSignal == cancellationSignal) {
            cancelSignal();
        } else if (pendingCancelSignal != null) {
            pendingCancelSignal.cancel();
        }
        pendingCancelSignal = null;
    }

    public static class CancelFingerprintActivity extends Activity {

        private static Activity activity = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            AppLockLog.logWarning("cancel fingerprint activity");
            activity = this;

            if (mainHandler != null) {
                mainHandler.sendEmptyMessage(MSG_CANCEL_START);
            }
        }

        public static void finishCancelActivity() {
            try {
                if (activity != null) {
                    AppLockLog.logWarning("cancel fingerprint, finish");
                    activity.finish();
                } else {
                    AppLockLog.logWarning("cancel fingerprint, invalid context");
                }
                activity = null;
            } catch (Exception e) {
                AppLockLog.logInfo(e.getMessage());
            }
        }
    }

    /**
     * Cancels the current signal unless it is already canceled, then clears it, so a second call
     * finds it null.
     */
    private static void cancelSignal() {
        AppLockLog.logInfo("[callCancelSignal]+");
        if (cancellationSignal != null) {
            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
                AppLockLog.logInfo(
                        "[callCancelSignal] cancel fingerprint authentication: " + cancellationSignal.isCanceled());
            } else {
                AppLockLog.logInfo("[callCancelSignal] authentication is canceled");
            }
            cancellationSignal = null;
        } else {
            AppLockLog.logInfo("cancellation signal is empty");
        }
    }

    private void notifyError(int errorCode, CharSequence errString) {
        if (callbacks != null) {
            if (!callbacks.isEmpty()) {
                for (SoftReference<FingerprintManagerCompat.AuthenticationCallback> softReference : callbacks) {
                    // Entries whose referent has been collected are skipped; the same pattern is
                    // used in each notify method below.
                    if (softReference != null) {
                        FingerprintManagerCompat.AuthenticationCallback ref = softReference.get();
                        if (ref != null) {
                            ref.onAuthenticationError(errorCode, errString);
                        }
                    }
                }
            }
        }
    }

    private void notifyFailed() {
        if (callbacks != null) {
            if (!callbacks.isEmpty()) {
                for (SoftReference<FingerprintManagerCompat.AuthenticationCallback> softReference : callbacks) {
                    if (softReference != null) {
                        FingerprintManagerCompat.AuthenticationCallback ref = softReference.get();
                        if (ref != null) {
                            ref.onAuthenticationFailed();
                        }
                    }
                }
            }
        }
    }

    private void notifyHelp(int helpCode, CharSequence helpString) {
        if (callbacks != null) {
            if (!callbacks.isEmpty()) {
                for (SoftReference<FingerprintManagerCompat.AuthenticationCallback> softReference : callbacks) {
                    if (softReference != null) {
                        FingerprintManagerCompat.AuthenticationCallback ref = softReference.get();
                        if (ref != null) {
                            ref.onAuthenticationHelp(helpCode, helpString);
                        }
                    }
                }
            }
        }
    }

    private void notifySucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        if (callbacks != null) {
            if (!callbacks.isEmpty()) {
                for (SoftReference<FingerprintManagerCompat.AuthenticationCallback> softReference : callbacks) {
                    if (softReference != null) {
                        FingerprintManagerCompat.AuthenticationCallback ref = softReference.get();
                        if (ref != null) {
                            ref.onAuthenticationSucceeded(result);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears each reference and then the list, and sets the list to null; addCallback creates a
     * new list when it is needed.
     */
    private void clearCallbacks() {
        if (callbacks != null) {
            for (SoftReference<FingerprintManagerCompat.AuthenticationCallback> softReference : callbacks) {
                softReference.clear();
            }
            callbacks.clear();
            callbacks = null;
        }
    }
}
