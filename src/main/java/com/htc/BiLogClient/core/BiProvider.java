/*
 * Serves both as the client-side API and as the provider that stores logs. Static methods build
 * content URIs under the package's ".BiLog.Provider" authority and send inserts and call()
 * requests through ProviderClient. The provider instance handling those requests writes records
 * into LogDatabase and keeps agreement state in shared preferences. Every static entry point runs
 * ensureUris first, because the clients are created there. A successful insert, or a default
 * agreement that turns positive while logs exist, triggers flushIfNeeded, which picks BiJobService
 * or BiLegacyService by platform level.
 */
package com.htc.BiLogClient.core;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.BiLogClient.logging.Logger;
import com.htc.BiLogClient.logging.ProviderClient;
import com.htc.BiLogClient.logging.SharedPrefs;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues logs through a {@link ContentProvider} and schedules flushing when new logs arrive.
 */
public class BiProvider extends ContentProvider {
    private static final String TAG = "[BiProvider]";

    /**
     * Built once by ensureUris and shared by all static calls in the process; null until the first
     * call.
     */
    private static Uri baseUri = null;
    private static Uri biLogUri = null;
    private static Uri twitterEventUri = null;

    private static ProviderClient baseClient = null;
    private static ProviderClient biLogClient = null;
    private static ProviderClient twitterClient = null;

    /**
     * Becomes true once the main thread has run the posted Runnable, or once a call arrives on the
     * main thread or from this process; until then waitForProcessReady2 blocks other callers.
     */
    private static AtomicBoolean processReady = new AtomicBoolean(false);
    private static Handler mainHandler = null;

    /**
     * Remember that a disabled store was already cleared, so repeated enable-change notices purge
     * it only once until it is enabled again.
     */
    private static boolean biLogPurged = false;
    private static boolean twitterPurged = false;

    /**
     * Checks that the provider component is declared with the expected authority.
     */
    public static void verifyProviderComponent(Context context) {
        ComponentName providerCname = new ComponentName(context, BiProvider.class.getName());
        Intent intent = new Intent().setComponent(providerCname);
        PackageManager pm = context.getPackageManager();

        // The first match is used to compare its declared authority with the one ensureUris
        // builds, since the static clients only reach a provider with that authority.
        List<ResolveInfo> resolved = pm.queryIntentContentProviders(intent, PackageManager.MATCH_ALL);
        if (resolved.isEmpty()) {
            throw new IllegalStateException("Missing necessary component " + providerCname.toShortString());
        } else {
            ProviderInfo providerInfo = resolved.get(0).providerInfo;
            if (providerInfo == null) {
                throw new IllegalStateException("Incorrect necessary component " + providerCname.toShortString());
            }

            String biLogAuthority = context.getPackageName() + ".BiLog.Provider";
            if (!biLogAuthority.equals(providerInfo.authority)) {
                Logger.error(TAG, "Please check if 'applicationId' is set correctly in gradle files");
                throw new IllegalStateException("Expected authority '" + biLogAuthority
                        + "' but found '" + providerInfo.authority + "' for " + providerCname.toShortString());
            }
        }
    }

    /**
     * Store BI log. Will be sent by flushing service.
     */
    public static void addBiLog(Context context, String category, String message) {
        ensureUris(context);

        try {
            // The record carries the caller's current time. The provider side stores it only while
            // BI logging is enabled and only logs write failures, so nothing reports a dropped
            // record back here.
            ContentValues values =
                    LogDatabase.buildRecordValues(System.currentTimeMillis(), category, message);
            biLogClient.insert(context, values);
        } catch (RemoteException e) {
            Logger.debug(TAG, "Failed to add BI log", e);
        }
    }

    /**
     * Stores the default user agreement in the provider process.
     */
    public static void setDefaultUserAgreement(Context context, boolean agreed) {
        ensureUris(context);

        Bundle extras = new Bundle();
        extras.putBoolean("default_user_agreement", agreed);
        // A single attempt without retry; a failure is only logged inside callOnce.
        BiProvider.callOnce(context, "methodSetDefaultUserAgreement", null, extras);
    }

    /**
     * Check if user agreement is already filled.
     */
    public static boolean hasUserAgreement(Context context) {
        ensureUris(context);

        // Retried once. If both attempts fail, or the reply lacks the key, agreement is reported
        // as false, so callers such as the flush services do nothing.
        Bundle result = BiProvider.callWithRetry(context, "methodHasUserAgreement", null, null);
        if (result != null && result.containsKey("has_user_agreement")) {
            return result.getBoolean("has_user_agreement");
        } else {
            Logger.error(TAG, "Failed to check user agreement!");
            return false;
        }
    }

    /**
     * Should call when BiLog related switches changed
     */
    public static void notifyEnabledChanged(Context context) {
        ensureUris(context);

        BiProvider.callWithRetry(context, "methodNotifyEnabledChanged", null, null);
    }

    /**
     * Returns null only when both attempts threw. On the main thread the one-second pause is
     * skipped so that thread is not blocked, and the retry follows immediately.
     */
    private static Bundle callWithRetry(Context context, String method, String url, Bundle extras) {
        Bundle result = callOnce(context, method, url, extras);
        if (result == null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            result = callOnce(context, method, url, extras);
        }
        return result;
    }

    /**
     * A null reply becomes an empty Bundle, so null marks only a call that threw. callWithRetry
     * therefore retries failed IPC, not provider methods that simply return nothing.
     */
    private static Bundle callOnce(Context context, String method, String url, Bundle extras) {
        Bundle result;
        try {
            result = baseClient.call(context, method, url, extras);
            if (result == null) {
                result = new Bundle();
            }

        } catch (Exception e) {
            Logger.trace(TAG, "Failed IPC call to " + baseUri, e);
            result = null;
        }
        return result;
    }

    /**
     * Synchronized so that concurrent first callers build the URIs and clients only once. baseUri
     * serves as the marker, so the other fields are set whenever it is non-null.
     */
    private static synchronized void ensureUris(Context context) {
        if (baseUri == null) {
            String biLogAuthority = context.getPackageName() + ".BiLog.Provider";
            baseUri = new Uri.Builder().scheme("content").authority(biLogAuthority).build();
            baseClient = new ProviderClient(baseUri);

            biLogUri = new Uri.Builder().scheme("content").authority(biLogAuthority)
                    .path("bi_log").build();
            biLogClient = new ProviderClient(biLogUri);

            twitterEventUri = new Uri.Builder().scheme("content").authority(biLogAuthority)
                    .path("twitter_event").build();
            twitterClient = new ProviderClient(twitterEventUri);
        }
    }

    /**
     * Holds calls from other processes until the main thread's message queue reaches the posted
     * Runnable. The handler is created and the Runnable posted only once, and later waiters share
     * the same notification. An interrupt ends the wait without setting the flag.
     */
    private static void waitForProcessReady2() {
        synchronized (processReady) {
            if (!processReady.get()) {
                // A wait on the main thread would block the very Runnable that ends it, so
                // main-thread and same-process calls mark readiness directly.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Logger.trace(TAG, "waitForProcessReady(): This is main thread.");
                    setProcessReady();
                } else if (Process.myPid() == Binder.getCallingPid()) {
                    Logger.trace(TAG, "waitForProcessReady(): This is in-process call.");
                    setProcessReady();
                } else {
                    if (mainHandler == null) {
                        mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setProcessReady();
                            }
                        });
                    }

                    try {
                        Logger.debug(TAG, "waitForProcessReady(): Waiting...");
                        processReady.wait();
                        Logger.debug(TAG, "waitForProcessReady(): Ready");
                    } catch (InterruptedException e) {
                        Logger.debug(TAG, "waitForProcessReady(): interrupted!");
                    }
                }
            }
        }
    }

    /**
     * Flag and notify happen under the same monitor that waitForProcessReady2 checks and waits
     * with, so no waiter can miss the notify between its check and its wait.
     */
    private static void setProcessReady() {
        synchronized (processReady) {
            Logger.trace(TAG, "waitForProcessReady(): Set process ready");
            processReady.set(true);
            processReady.notifyAll();
        }
    }

    // --- ContentProvider --------------------------------------------------------------------

    @Override
    public boolean onCreate() {
        ensureUris(getContext());
        Logger.trace(TAG, "onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null) {
            Logger.warn(TAG, "Received empty values");
        }

        // The path after the authority selects the store: "bi_log" or "twitter_event", matching
        // the URIs built in ensureUris.
        String path = getPathSegment(uri);
        switch (path) {
            case "bi_log":
                try {
                    // Records arriving while BI logging is disabled are dropped, and write
                    // failures are only logged, so flushIfNeeded runs only after a successful
                    // write.
                    if (DeviceUtils.isBiEnabled(getContext())) {
                        LogDatabase.getInstance(getContext()).insertLog(values);
                        flushIfNeeded();
                    }
                } catch (Exception e) {
                    Logger.trace(TAG, "Failed to write BI log", e);
                }
                break;

            case "twitter_event":
                // Events are kept only while the feature is enabled and credentials have been
                // saved, for example through methodSetTwitterAuthInfo.
                if (DeviceUtils.isTeEnabled(getContext()) && TwitterSender.hasCredentials(getContext())) {
                    try {
                        LogDatabase.getInstance(getContext()).insertTwitterEvent(values);
                        flushIfNeeded();
                    } catch (Exception e) {
                        Logger.trace(TAG, "Failed to write Twitter event", e);
                    }
                } else {
                    Logger.warn(TAG, "Drop event due to Twitter info is not intialized");
                }
                break;

            default:
                Logger.warn(TAG, "Unknown uri path " + path);
                break;
        }
        // Always null, so callers get no URI for the inserted row.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Bundle call(String method, String url, Bundle extras) {
        // Every method, including the agreement query, waits for process readiness first.
        waitForProcessReady2();

        Logger.trace(TAG, "call " + method);
        // Unknown methods and most known ones return null, which callOnce on the client side turns
        // into an empty Bundle.
        switch (method) {
            case "methodSetDefaultUserAgreement":
                setDefaultAgreement(extras);
                break;
            case "methodSetTwitterAuthInfo":
                setTwitterAuth(extras);
                break;
            case "methodHasUserAgreement":
                return getAgreementBundle();
            case "methodNotifyEnabledChanged":
                purgeDisabledDatabases();
                break;
        }

        return null;
    }

    /**
     * Nougat and later use BiJobService; older platforms arm BiLegacyService's alarm, which
     * ignores repeated requests while one is pending.
     */
    private void flushIfNeeded() {
        if (DeviceUtils.isNougatOrLater()) {
            BiJobService.schedule(getContext(), false);
        } else {
            BiLegacyService.scheduleAutoFlush(getContext());
        }
    }

    /**
     * Strips one leading slash, e.g. "/bi_log" becomes "bi_log".
     */
    private String getPathSegment(Uri uri) {
        String path = uri.getPath();
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Agreement is evaluated again through getAgreementBundle rather than taken from the argument,
     * so a false default can still count as agreed through the dialog flag.
     */
    private synchronized void setDefaultAgreement(Bundle extras) {
        boolean agreed = extras.getBoolean("default_user_agreement");

        Logger.debug(TAG, "Set default agreement to " + agreed);
        SharedPrefs.getPrefs(getContext()).edit()
                .putBoolean("default_user_agreement", agreed)
                .apply();

        // If there are logs and user approves agreement, start upload logs
        if (getAgreementBundle().getBoolean("has_user_agreement")) {
            LogDatabase database = LogDatabase.getInstance(getContext());
            if (database.hasLogs() || database.hasTwitterEvents()) {
                flushIfNeeded();
            }
        }
    }

    private synchronized void setTwitterAuth(Bundle extras) {
        TwitterSender
                .saveCredentials(getContext(), extras.getString("twitter_auth_key"), extras.getString("twitter_auth_secret"));
    }

    /**
     * A missing default counts as agreed. Only when the stored default is false does the separate
     * "show_user_agree_dialog" file decide: a stored false there counts as agreement, while
     * missing or true does not. E.g. default false with dialog flag false gives true.
     */
    private Bundle getAgreementBundle() {
        boolean hasAgreement;

        // Try both defined agreement and exist flag
        hasAgreement = SharedPrefs.getPrefs(getContext())
                .getBoolean("default_user_agreement", true);
        if (!hasAgreement) {
            hasAgreement = (getContext().getSharedPreferences(
                    "show_user_agree_dialog", Context.MODE_PRIVATE)
                    .getBoolean("show_user_agree_dialog", true) == false);
        }

        Bundle result = new Bundle();
        result.putBoolean("has_user_agreement", hasAgreement);
        return result;
    }

    /**
     * Clears each store whose switch is off, at most once per off period because of the static
     * flags; turning a switch back on rearms its purge. The flags are per process, so after a
     * restart a still-disabled store is cleared again.
     */
    private void purgeDisabledDatabases() {
        if (!DeviceUtils.isBiEnabled(getContext())) {
            if (!biLogPurged) {
                biLogPurged = true;
                Logger.debug(TAG, "Purge BI database due to disabled");
                LogDatabase.getInstance(getContext()).clearLogs();
            }
        } else {
            biLogPurged = false;
        }

        if (!DeviceUtils.isTeEnabled(getContext())) {
            if (!twitterPurged) {
                twitterPurged = true;
                Logger.debug(TAG, "Purge TE database due to disabled");
                LogDatabase.getInstance(getContext()).clearTwitterEvents();
            }
        } else {
            twitterPurged = false;
        }
    }
}
