package com.htc.pitroad.applock.util;

import android.content.Context;

import com.htc.pitroad.bi.BiBuilders.PrdAccumEventBuilder;

/**
 * This class is responsible for sending bi events.
 * <p>Note: make sure context is set before calling.</p>
 */
public class BiSender {

    // local context
    private static Context context;

    // Singleton
    private static volatile BiSender instance = null;

    /**
     * Private constructor to avoid multiple instances.
     */
    private BiSender() {
    }

    /**
     * Get a singleton.
     *
     * @return
     */
    public static BiSender getInstance() {
        if (instance == null) {
            synchronized (BiSender.class) {
                if (instance == null) {
                    instance = new BiSender();
                }
            }
        }
        return instance;
    }

    /**
     * Set the context.
     *
     * @param context
     */
    public void setContext(Context context) {
        // The context is static, so all callers share it and it stays set until clearContext runs.
        BiSender.context = context;
    }

    /**
     * Clear the saved context.
     */
    public void clearContext() {
        if (context != null) {
            context = null;
        }
    }

    /**
     * Send bi report.
     *
     * @param builder
     */
    public void sendBi(PrdAccumEventBuilder builder) {

        do {
            // Without a context or a builder the report is dropped after logging; nothing is kept
            // for later.
            if (context == null) {
                AppLockLog.logError("[BiSender] invalid context");
                break;
            }

            if (builder == null) {
                AppLockLog.logError("[BiSender] invalid builder");
                break;
            }

            // Sending happens on a new thread, so this returns before the report is saved.
            AppLockUtils.sendBiReportAsync(context, builder);

        } while (false);
    }

}
