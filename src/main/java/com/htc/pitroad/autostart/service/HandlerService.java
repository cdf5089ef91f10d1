/*
 * Provides an abstract started service that cannot be bound. onCreate builds a UI handler on the
 * creating thread's looper and a worker handler on a new HandlerThread, and subclasses implement
 * handleUiMessage and handleWorkerMessage to process messages posted to each. onDestroy quits the
 * worker looper and clears workerHandler, so no further worker messages are processed.
 */
package com.htc.pitroad.autostart.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class HandlerService extends Service {

    /**
     * volatile so threads that post messages see the handlers once they are assigned.
     */
    protected volatile UiHandler uiHandler = null;
    protected volatile WorkerHandler workerHandler = null;

    protected abstract void handleUiMessage(Message msg);

    protected abstract void handleWorkerMessage(Message msg);

    @Override
    public void onCreate() {
        super.onCreate();
        initHandlers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseHandlers();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through
        // startService intents.
        return null;
    }

    // creates the UI handler and a worker thread with its handler
    private void initHandlers() {

        uiHandler = new UiHandler();
        // The worker thread is named after the concrete subclass.
        HandlerThread thread = new HandlerThread(getClass().getName());
        thread.start();
        // getLooper blocks until the new thread has prepared its looper, so the handler always
        // gets a live looper.
        workerHandler = new WorkerHandler(thread.getLooper());
    }

    private void releaseHandlers() {

        Looper quiter = workerHandler.getLooper();
        if (quiter != null) {
            // quit discards messages still pending, so queued stop requests are not run after
            // destruction.
            quiter.quit();
        }

        workerHandler = null;
    }

    // UI handler
    public final class UiHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            handleUiMessage(msg);
        }
    }

    // Worker handler
    public final class WorkerHandler extends Handler {

        private WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleWorkerMessage(msg);
        }
    }

}
