/*
 * Uploads queued log records per environment and queued Twitter events from LogDatabase, stopping
 * between steps when told to, when timed out, or when battery and network conditions stop holding.
 * flush checks those conditions, runs one or both senders in the order set by twitterFirst, and
 * merges their results into one FlushResult. Another thread may call setTimedOut or stop; each
 * sender polls the volatile flags through checkInterrupted, which throws private throwables that
 * the sender maps to UNSATISFIED or ERROR_RETRY. Each environment's upload settings come from
 * RemoteConfig, and DeviceInfoManager supplies the device record sent with the first batch.
 */
package com.htc.BiLogClient.core;

import static com.htc.BiLogClient.logging.Logger.debug;
import static com.htc.BiLogClient.logging.Logger.error;
import static com.htc.BiLogClient.logging.Logger.info;
import static com.htc.BiLogClient.logging.Logger.trace;
import static com.htc.BiLogClient.logging.Logger.warn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.List;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.BiLogClient.logging.LogDebug;

class LogFlusher {

    private static final String TAG = "[" + LogFlusher.class.getSimpleName() + "]";

    private Context context;
    private FlushType flushType;

    /**
     * Volatile so that flags set by another thread are seen by the flushing thread at its next
     * checkInterrupted.
     */
    private volatile boolean timedOut = false;
    private volatile boolean stopped = false;

    LogFlusher(Context context, FlushType flushType) {
        this.context = context.getApplicationContext();
        if (null == this.context) {
            this.context = context;
        }
        this.flushType = flushType;
    }

    /**
     * The running sender stops at its next check and returns UNSATISFIED, and flush then skips the
     * second sender.
     */
    void setTimedOut() {
        debug(TAG, "setTimedOut");
        timedOut = true;
    }

    /**
     * Unlike a timeout, a stop makes the running sender return ERROR_RETRY.
     */
    void stop() {
        debug(TAG, "Stop");
        stopped = true;
    }

    /**
     * For FLUSH type twitterFirst is ignored and only environment logs are sent.
     */
    FlushResult flush(boolean twitterFirst) {
        debug(TAG, "Flush type = " + flushType.name());

        FlushResult result;
        if (!canFlush()) {
            result = FlushResult.ERROR_RETRY;
        } else {
            LogDatabase db;
            try {
                db = LogDatabase.getInstance(context);
            } catch (Exception e) {
                error(TAG, "Unable to open database");
                return FlushResult.ERROR_RETRY;
            }

            FlushResult result1;
            FlushResult result2 = null;
            if (flushType == FlushType.FLUSH) {
                // flush environments only
                result1 = flushEnvironments(db);
            } else if (twitterFirst) {
                // flush event with Twitter first
                result1 = flushTwitter(db);
                if (!timedOut && !stopped) {
                    result2 = flushEnvironments(db);
                }
            } else {
                // flush event with Environments first
                result1 = flushEnvironments(db);
                if (!timedOut && !stopped) {
                    result2 = flushTwitter(db);
                }
            }
            // When the second sender was skipped or never planned, result1 is used twice so the
            // merge below sees a single outcome.
            if (null == result2) {
                result2 = result1;
            }

            // ERROR_RETRY wins over UNSATISFIED, and FINISHED needs both the sender results and an
            // empty database. Example: both senders finish but new logs arrived meanwhile, so the
            // result is UNSATISFIED.
            if (result1 == FlushResult.ERROR_RETRY || result2 == FlushResult.ERROR_RETRY) {
                result = FlushResult.ERROR_RETRY;
            } else if (result1 == FlushResult.UNSATISFIED || result2 == FlushResult.UNSATISFIED) {
                result = FlushResult.UNSATISFIED;
            } else if (!db.hasLogs() && !db.hasTwitterEvents()) {
                result = FlushResult.FINISHED;
            } else {
                result = FlushResult.UNSATISFIED;
            }
        }
        return result;
    }

    private FlushResult flushEnvironments(LogDatabase db) {
        FlushResult result;
        try {
            // FLUSH sends a single batch and then finishes
            final boolean finishAfterSend = flushType == FlushType.FLUSH;
            final boolean finishAfterConfig = flushType == FlushType.FLUSH;
            // The prefix is "f/" for FLUSH and "s/" otherwise, and it is passed to each upload.
            String uploadSource = flushType == FlushType.FLUSH ? "f/" : "s/";

            List<String> environments = db.getEnvironments();
            if (environments.isEmpty()) {
                debug(TAG, "No BI log");
                result = FlushResult.FINISHED;
            } else {
                boolean error = false;
                for (String env : environments) {
                    debug(TAG, "Flushing env " + env);

                    RemoteConfig config = RemoteConfig.getInstance(env);
                    // A config failure skips only this environment; the others are still sent, and
                    // the error makes the overall result ERROR_RETRY after the loop.
                    if (!config.ensureFresh(context, db)) {
                        warn(TAG, "Unable to update config for env " + env);
                        error = true;
                        continue;
                    }
                    checkInterrupted();

                    final boolean compress = config.isCompress();

                    DeviceInfoManager deviceInfoMan = DeviceInfoManager.getInstance(context);
                    // A missing serial purges the logs of all environments, not just this one, and
                    // ends the flush as FINISHED.
                    if (!deviceInfoMan.ensureSerialPresent()) {
                        warn(TAG, "Purge database due to missing permission");
                        // normally this is caused by lack of permission or something wrong happened
                        db.clearLogs();
                        return FlushResult.FINISHED;
                    }

                    // Built once per environment and null when nothing changed. After a commit the
                    // next environment gets null unless the values changed again.
                    String deviceInfoJson = deviceInfoMan.buildChangedJson();

                    // Drains the environment batch by batch, rechecking the enabled setting and
                    // interruption before each batch.
                    while (db.hasLogsForEnvironment(env)) {
                        if (!DeviceUtils.isBiEnabled(context)) {
                            debug(TAG, "Purge database due to disabled");
                            db.clearLogs();
                            return FlushResult.FINISHED;
                        }

                        checkInterrupted();

                        trace(TAG, "Flushing");
                        LogBatch logBatch = LogUploader.buildPackage(
                            context,
                            db,
                            env,
                            finishAfterConfig,
                            deviceInfoJson,
                            compress
                        );
                        // A null batch ends the whole sender as FINISHED, even if later
                        // environments still have logs.
                        if (null == logBatch) {
                            return FlushResult.FINISHED;
                        }

                        // A failed upload returns before deletion, so the same records are sent
                        // again next time.
                        if (!LogUploader.upload(context, env, logBatch.data, compress, uploadSource)) {
                            return FlushResult.ERROR_RETRY;
                        }

                        // Records are deleted only after a successful upload. The device record is
                        // committed after the first batch that carried it, then dropped so later
                        // batches do not resend it.
                        db.deleteLogs(logBatch.ids);
                        if (null != deviceInfoJson) {
                            deviceInfoJson = null;
                            DeviceInfoManager.getInstance(context).commit();
                        }
                        if (finishAfterSend) {
                            return FlushResult.FINISHED;
                        }
                    }
                }
                if (error) {
                    warn(TAG, "Failed to upload logs");
                    result = FlushResult.ERROR_RETRY;
                } else {
                    result = FlushResult.FINISHED;
                }
            }
        } catch (FlushTimedOutException e) {
            result = FlushResult.UNSATISFIED;
        } catch (FlushAbortedException | Exception e) {
            if (LogDebug.debugEnabled) {
                warn(TAG, "Failed to upload logs", e);
            } else {
                warn(TAG, "Failed to upload logs");
            }
            result = FlushResult.ERROR_RETRY;
        }
        return result;
    }

    private FlushResult flushTwitter(LogDatabase db) {
        FlushResult result;
        try {
            // Checked in order: nothing queued finishes at once, then a disabled setting or
            // missing debug package or credentials clears every queued event and finishes.
            if (!db.hasTwitterEvents()) {
                debug(TAG, "No twitter event");
                result = FlushResult.FINISHED;
            } else if (!DeviceUtils.isTeEnabled(context)) {
                // disabled, so drop all pending twitter events
                debug(TAG, "Purge database due to disabled");
                db.clearTwitterEvents();
                result = FlushResult.FINISHED;
            } else if (!TwitterSender.isDebugPackage(context) || !TwitterSender.hasCredentials(context)) {
                // twitter info is missing, so clear all Twitter events
                db.clearTwitterEvents();
                warn(TAG, "Purge database due to missing twitter info");
                result = FlushResult.FINISHED;
            } else {
                checkInterrupted();
                // One token is fetched and reused for every post in the loop; an empty token gives
                // ERROR_RETRY.
                String token = TwitterSender.fetchBearerToken(context);
                if (TextUtils.isEmpty(token)) {
                    result = FlushResult.ERROR_RETRY;
                } else {
                    // The loop ends only through a break, and each path sets result first.
                    do {
                        if (!db.hasTwitterEvents()) {
                            result = FlushResult.FINISHED;
                            break;
                        }

                        checkInterrupted();
                        // After a 400 the batch is not deleted and the loop sends the same events
                        // one at a time. The flag is static, so later flushes in the process also
                        // send singly.
                        if (bulkSendEnabled) {
                            LogBatch logBatch = TwitterSender.packEvents(db);
                            if (null == logBatch) {
                                error(TAG, "Failed to query twitter events!?");
                                result = FlushResult.FINISHED;
                                break;
                            }

                            int code = TwitterSender.postEvent(token, logBatch.data);
                            if (code == 200) {
                                debug(TAG, "Send twitter events successfully");
                                db.deleteTwitterEvents(logBatch.ids);
                            } else if (code == 400) {
                                // the package exceeds the limitation on Twitter side
                                debug(TAG, "Twitter rejected the massive payload. "
                                      + "Try to send events one by one.");
                                bulkSendEnabled = false;
                            } else {
                                debug(TAG, "Twitter server return error " + code);
                                result = FlushResult.ERROR_RETRY;
                                break;
                            }
                        } else {
                            LogBatch logBatch = TwitterSender.packSingleEvent(db);
                            if (null == logBatch) {
                                error(TAG, "Failed to query twitter events!?");
                                result = FlushResult.FINISHED;
                                break;
                            }

                            // In single mode any non-200 code, including 400, ends with
                            // ERROR_RETRY.
                            int code = TwitterSender.postEvent(token, logBatch.data);
                            if (code == 200) {
                                debug(TAG, "Send twitter event successfully");
                                db.deleteTwitterEvents(logBatch.ids);
                            } else {
                                debug(TAG, "Twitter server return error " + code);
                                result = FlushResult.ERROR_RETRY;
                                break;
                            }
                        }
                    } while (true);
                }
            }
        } catch (FlushTimedOutException e) {
            result = FlushResult.UNSATISFIED;
        } catch (FlushAbortedException | Exception e) {
            if (LogDebug.debugEnabled) {
                warn(TAG, "Failed to upload logs", e);
            } else {
                warn(TAG, "Failed to upload logs");
            }
            result = FlushResult.ERROR_RETRY;
        }

        return result;
    }

    /**
     * A stop is checked first. Failing conditions also set stopped, so any later check aborts at
     * once; a timeout is checked last.
     */
    private void checkInterrupted() throws FlushTimedOutException, FlushAbortedException {
        if (stopped) {
            throw new FlushAbortedException();
        } else if (!canFlush()) {
            debug(TAG, "Should setUnsatisfied flush");
            stopped = true;
            throw new FlushAbortedException();
        } else if (timedOut) {
            throw new FlushTimedOutException();
        }
    }

    /**
     * FLUSH and ALL need charging or high battery, while AUTO needs charging and not low. Network
     * is checked only before Nougat: manual types need a connected, non-roaming network and AUTO
     * needs Wi-Fi. On Nougat and later, only the battery is checked here.
     */
    private boolean canFlush() {
        boolean manual = flushType != FlushType.AUTO;
        if (manual) {
            if (!DeviceUtils.isChargingOrHigh(context)) {
                info(TAG, "Battery low and not charging");
                return false;
            }
        } else {
            if (!DeviceUtils.isChargingAndNotLow(context)) {
                info(TAG, "Battery low or not charging");
                return false;
            }
        }

        if (!DeviceUtils.isNougatOrLater()) {
            ConnectivityManager connectivityMan =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivityMan) {
                warn(TAG, "ConnectivityManager is null so we don't know the network status");
                return false;
            } else {
                NetworkInfo info = connectivityMan.getActiveNetworkInfo();
                if (null == info || !info.isConnected()) {
                    info(TAG, "network is unavailable");
                    return false;
                } else if (manual) {
                    if (info.isRoaming()) {
                        info(TAG, "network is roaming");
                        return false;
                    }
                } else if (ConnectivityManager.TYPE_WIFI != info.getType()) {
                    info(TAG, "wifi is unavailable");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Extending Throwable instead of Exception makes these checked, so checkInterrupted declares
     * them and each sender catches them by name.
     */
    private static class FlushTimedOutException extends Throwable {
    }

    private static class FlushAbortedException extends Throwable {
    }

    /**
     * ERROR_RETRY marks a failure, UNSATISFIED means work may remain or the run was cut short by a
     * timeout, and FINISHED means nothing is left to send.
     */
    enum FlushResult {
        FINISHED,
        ERROR_RETRY,
        UNSATISFIED
    }

    enum FlushType {
        AUTO,
        @Deprecated
        FLUSH,
        ALL
    }

    /**
     * ids names the records to delete after a successful upload; data is the payload posted.
     */
    static class LogBatch {
        List<LogDatabase.LogRecord> ids;
        byte[] data;
    }

    /**
     * Shared by all instances. It starts true and the only assignment sets it false, so after one
     * 400 it stays off for the life of the process.
     */
    private static boolean bulkSendEnabled = true;

}
