package com.htc.pitroad.ai;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.htc.pitroad.ai.senders.AiClientSender;
import com.htc.pitroad.ai.senders.BaseSender;
import com.htc.pitroad.ai.senders.data.AiClientData;
import com.htc.pitroad.util.LogUtil;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide entry for the suggestion cards sent to the AI client. Each send builds the event's
 * AiClientData and hands it to AiClientSender on a worker thread, since the provider calls block.
 * The callback gets exactly one result on the main looper: the sender's, or false with a
 * TimeoutException when none arrived within timeoutMs.
 */
public class AiManager {
    private static final String TAG = "Ai AiManager";
    private static AiManager instance = null;

    private final Context appContext;
    private final Handler workHandler;
    private final Handler mainHandler;
    private final AiClientSender sender = new AiClientSender();

    private AiManager(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerThread thread = new HandlerThread("AiManager");
        thread.start();
        workHandler = new Handler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized AiManager getInstance(Context context) {
        if (instance == null) {
            instance = new AiManager(context);
        }
        return instance;
    }

    public void sendLowStorage(String freeStorageLevel, long timeoutMs, BaseSender.SendCallback callback) {
        send(new AiClientData.Builder()
                .setEventName(AiClientData.EVENT_NAME_LOW_STORAGE)
                .setFreeStorageLevel(freeStorageLevel)
                .create(), timeoutMs, callback);
    }

    public void sendRarelyApps(String notUsedDays, long timeoutMs, BaseSender.SendCallback callback) {
        send(new AiClientData.Builder()
                .setEventName(AiClientData.EVENT_NAME_RARELY_USED_APPS)
                .setNotUsedDays(notUsedDays)
                .create(), timeoutMs, callback);
    }

    public void sendEnableSmartBoost(long timeoutMs, BaseSender.SendCallback callback) {
        send(new AiClientData.Builder()
                .setEventName(AiClientData.EVENT_NAME_ENABLE_SMART_BOOST)
                .create(), timeoutMs, callback);
    }

    public void sendPowerOptimizationPlan(long timeoutMs, BaseSender.SendCallback callback) {
        send(new AiClientData.Builder()
                .setEventName(AiClientData.EVENT_NAME_POWER_OPTIMIZATION_PLAN)
                .create(), timeoutMs, callback);
    }

    private void send(final AiClientData data, final long timeoutMs, final BaseSender.SendCallback callback) {
        LogUtil.logDebug(TAG, "[send] " + data.toJson() + ", timeout: " + timeoutMs);
        final AtomicBoolean answered = new AtomicBoolean(false);

        final BaseSender.SendCallback once = new BaseSender.SendCallback() {
            @Override
            public void onResult(boolean result, long noticeId, Exception e) {
                if (answered.compareAndSet(false, true) && callback != null) {
                    callback.onResult(result, noticeId, e);
                }
            }
        };

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                LogUtil.logWarning(TAG, "[send] no answer in " + timeoutMs + " ms");
                once.onResult(false, -1L, new TimeoutException("AI client did not answer in " + timeoutMs + " ms"));
            }
        };
        if (timeoutMs > 0) {
            mainHandler.postDelayed(timeout, timeoutMs);
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                sender.sendData(appContext, data, new BaseSender.SendCallback() {
                    @Override
                    public void onResult(boolean result, long noticeId, Exception e) {
                        mainHandler.removeCallbacks(timeout);
                        once.onResult(result, noticeId, e);
                    }
                });
            }
        });
    }
}
