/*
 * Delivers a notice to the AI client's content provider in two calls: it first asks the provider
 * whether sending is allowed, then adds the notice and reports the outcome through the callback.
 * Both calls pass the data's JSON as the argument and read the boolean success key from the
 * returned bundle. isAiClientActive runs only the first check and returns its answer directly.
 */
package com.htc.pitroad.ai.senders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.htc.pitroad.ai.senders.data.BaseData;
import com.htc.pitroad.util.LogUtil;

public class AiClientSender extends BaseSender {

    /**
     * These strings build the provider URI, name the call method and give the keys read from the
     * returned bundles.
     */
    private final String authority      = "com.htc.aiclient.provider.presentation";
    private final String addNoticeMethod = "pl_method_addnotice";
    private final String noticeIdKey    = "pl_bundle_key_long_noticeid";
    private final String successKey     = "pl_bundle_key_boolean_success";

    private LogUtil logger;

    @Override
    protected void doSend(final Context context, final BaseData data, final SendCallback callback) {
        // With no context or data the method returns without calling back, so the callback never
        // receives a result.
        if (null == context || null == data) {
            Log.w("Ai AiClientSender", "[onSendData] params error.");
            return;
        }

        String strJson = data.toJson();
        LogUtil.logDebug("Ai AiClientSender", "[onSendData] Json = " + strJson);

        Uri uri = Uri.parse("content://" +  authority);
        Bundle outBundle = null;

        // Check Agreement.
        Exception exception = null;
        final Exception finalException;
        try {
            // A thrown exception is kept so that a null bundle can be reported with its cause. If
            // the provider simply returns null, the callback receives a null exception.
            outBundle =  context.getContentResolver().call(uri, "pl_method_isactive", strJson, null);
        } catch (Exception e) {
            LogUtil.logWarning("Ai AiClientSender", "[onSendData] call Provider" + " agreement failed. " + e);
            exception = e;
        }
        finalException = exception;

        // [Boolean] isAgreed.
        // true  - send data to Ai Client.
        // false - drop data.
        boolean isAgreed = false;
        // A failed check does not return early; isAgreed stays false, so the send block below is
        // skipped.
        if (outBundle==null) {
            LogUtil.logWarning("Ai AiClientSender", "[onSendData] call agreement failed, bundle Null");
            if(callback != null) {
                notifyCallback(context, callback, false, -1L, finalException);
            }
        } else {
            isAgreed = outBundle.getBoolean(successKey, false);
            if (!isAgreed) {
                LogUtil.logWarning("Ai AiClientSender", "[onSendData] not agreed.");
                // The exception is only handed to the callback, never thrown.
                NotAgreedException notAgreed = new NotAgreedException("User Not Agrees to send Data");
                if(callback != null) {
                    notifyCallback(context, callback, false, -1L, notAgreed);
                }
            } else {
                LogUtil.logDebug("Ai AiClientSender", "[onSendData] agreed.");
            }
        }

        // Call provider to send Data.
        if (isAgreed) {
            try {
                // The first call did not throw if execution reaches here, so exception stays null
                // unless this call throws.
                outBundle =  context.getContentResolver().call(uri, addNoticeMethod, strJson, null);
            } catch (Exception e) {
                LogUtil.logWarning("Ai AiClientSender", "[onSendData] call Provider failed. " + e);
                exception = e;
                outBundle = null;
            }

            if (outBundle==null) {
                LogUtil.logWarning("Ai AiClientSender", "[onSendData] failed, bundle Null");
                if (callback != null) {
                    notifyCallback(context, callback, false, -1L, exception);
                }
                return;
            }

            // A missing success key reads as false and a missing notice id as -1, which is the
            // same id passed for every failure above.
            boolean result = outBundle.getBoolean(successKey);
            long noticeID = outBundle.getLong(noticeIdKey, -1);
            LogUtil.logDebug("Ai AiClientSender", "[onSendData] result   = " + result);
            LogUtil.logDebug("Ai AiClientSender", "[onSendData] noticeID = " + noticeID);

            if (callback != null) {
                notifyCallback(context, callback, result, noticeID, null);
            }
        }
    }

    /**
     * With a context, onResult is posted to the main looper and runs later on the main thread,
     * after doSend has returned. Without one, it runs at once on the calling thread. doSend
     * returns early on a null context, so its callbacks always go through the post.
     */
    private void notifyCallback (final Context context, final SendCallback callback, final boolean result, final long noticeId, final Exception exception) {
        if (callback == null) {
            return;
        }

        if (context == null) {
            callback.onResult(result, noticeId, exception);
        } else {
            Handler _handler = new Handler(context.getMainLooper());
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, noticeId, exception);
                }
            });
        }
    }

    public boolean isAiClientActive(Context context, BaseData data) {
        boolean result = false;

        if (null == context || null == data) {
            Log.w("Ai AiClientSender", "[isAiClientActive] params error.");
            return result;
        }


        String json = data.toJson();
        LogUtil.logDebug("Ai AiClientSender", "[isAiClientActive] Json = " + json);

        Uri uri = Uri.parse("content://" + authority);

        Bundle outBundle = null;
        // Check Agreement.
        try {
            // No callback is involved here: a thrown exception, a null bundle or a false success
            // flag all give false.
            outBundle = context.getContentResolver().call(uri, "pl_method_isactive", json, null);
        } catch (Exception e) {
            LogUtil.logWarning("Ai AiClientSender", "[isAiClientActive] call Provider agreement failed. " + e);
            return result;
        }


        // [Boolean] result.
        // true  - Ai client is active. Safe to call sending data.
        // false - Ai client is not active. Drop data.
        if (outBundle==null) {
            LogUtil.logWarning("Ai AiClientSender", "[isAiClientActive] call agreement failed, bundle Null");
        } else {
            result = outBundle.getBoolean(successKey, false);
            if (!result) {
                LogUtil.logWarning("Ai AiClientSender", "[isAiClientActive] not agreed.");
            } else {
                LogUtil.logDebug("Ai AiClientSender", "[isAiClientActive] agreed.");
            }
        }

        return result;
    }

    /**
     * Signals a refusal from the provider's check; doSend passes it to the callback rather than
     * throwing it.
     */
    public static class NotAgreedException extends RuntimeException {
        public NotAgreedException(String message) {
            super(message);
        }
    }
}
