/*
 * Gives engines a message loop on two threads: a main handler on the thread that constructs the
 * engine, and a worker HandlerThread started in the constructor. Subclasses implement the start,
 * stop, attach and message hooks. The post methods queue messages, and each ProxyHandler routes
 * them back to onMainMessage or onWorkerMessage. The worker handler is created lazily under the
 * worker thread's lock. release, allowed only for the current foreground activity, stops the
 * engine, detaches the main handler, then quits and joins the worker thread.
 */
package com.htc.pitroad.gametuning.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * base of engines on main and worker threads, with reference to current foreground activity
 */

public abstract class EngineBase {

    /**
     * The constructor reads this when it names the worker thread, and each ProxyHandler copies it
     * when created. A value a subclass assigns in its own initializers therefore reaches only
     * handlers created later, such as the lazily built worker handler.
     */
    protected String tag = "GT EngineBase";

    protected ProxyHandler workerHandler = null;

    /**
     * This class never assigns it, so until a subclass does, only release(null) gets past the
     * check.
     */
    protected Activity foregroundActivity = null;

    private final Thread ownerThread = Thread.currentThread();

    public void start() {
        onStart();
    }

    protected EngineBase() {
        // The constructing thread must have a Looper, because the main handler binds to
        // Looper.myLooper().
        mainHandler = new ProxyHandler(this, Looper.myLooper(), false);

        workerThread = new HandlerThread(tag + "worker thread") {
            @Override
            public void run() {
                Log.d(tag, "[EngineBase] run worker");
                super.run();
            }
        };
        workerThread.start();
    }

    /**
     * Stops the engine and its worker thread if the given activity is the foreground one.
     */
    public void release(Activity activity) {
        Log.d(tag, "[release]");
        if (foregroundActivity != activity) {
            Log.w(tag, "[release] not the foreground activity. Skip it");
            return;
        }

        onStop();
        // After detaching, main messages that are still queued are dropped in handleMessage
        // instead of reaching the stopped engine.
        mainHandler.detach();

        if (workerThread != null) {
            final HandlerThread theThread = workerThread;
            // The fields are cleared under the same lock that ensureWorkerHandler takes, so it
            // cannot build a handler for a thread that is quitting.
            synchronized (theThread) {
                workerThread = null;
                workerHandler = null;
                // quit() discards pending worker messages without running them.
                theThread.quit();
            }

            try {
                // The join runs after the lock is released, because HandlerThread synchronizes on
                // itself while preparing its looper.
                theThread.join();
            } catch (InterruptedException e) {
                Log.w(tag, "[release] Interrupted while waiting for worker thread");
            }
        } else {
            Log.d(tag, "[release] stopped.");
        }
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void onWorkerMessage(Message msg);

    protected abstract void onMainMessage(Message msg);

    public void attach(Activity activity) {
        onAttach(activity);
    }

    protected abstract void onAttach(Activity activity);

    // make sure handler is accessible
    public boolean ensureWorkerHandler() {
        boolean return_val = false;
        // local copy of the worker thread
        final HandlerThread theThread = workerThread;
        if (theThread == null) {
            Log.w(tag, "no worker thread");
        } else {
            synchronized (theThread) {
                if (workerHandler != null) {
                    return_val = true;
                } else {
                    // looper is null if the thread is no longer alive
                    Looper myLooper = theThread.getLooper();
                    // For a live thread, getLooper waits until the looper has been prepared.
                    if (myLooper != null) {
                        workerHandler = new ProxyHandler(this, myLooper, true);
                        return_val = true;
                    }
                }
            }
        }
        return return_val;
    }

    private boolean sendMessage(Handler handler, int what, int param1, int param2, Object obj,
            long delay, boolean clean) {
        if (handler == null) {
            return false;
        }
        // drop pending messages of the same kind first
        if (clean) {
            handler.removeMessages(what);
        }
        Message msg = Message.obtain(handler, what, param1, param2, obj);
        if (msg == null) {
            return false;
        }
        if (delay <= 0) {
            return handler.sendMessage(msg);
        } else {
            return handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Returns null until ensureWorkerHandler or a worker post has created the handler, and again
     * after release.
     */
    protected ProxyHandler getWorkerHandler() {
        if (workerHandler == null) {
            Log.w(tag, "get workerThreadHandler fail, no handler");
            return null;
        } else {
            return workerHandler;
        }
    }

    protected final ProxyHandler mainHandler;

    protected final boolean postMainMessage(int what, Object obj) {
        return sendMessage(mainHandler, what, 0, 0, obj, 0, false);
    }

    protected final boolean postMainMessageArgs(int msg, int param1, int param2, Object obj) {
        return sendMessage(mainHandler, msg, param1, param2, obj, 0, false);
    }

    // started on construction, cleared on release
    private HandlerThread workerThread = null;

    protected final boolean postWorkerMessage(int what) {
        if (ensureWorkerHandler()) {
            return sendMessage(workerHandler, what, 0, 0, null, 0, false);
        }
        return false;
    }

    protected final boolean postWorkerMessageArgs(int msg, int param1, int param2, Object obj) {
        if (ensureWorkerHandler()) {
            return sendMessage(workerHandler, msg, param1, param2, obj, 0, false);
        }
        return false;
    }

    public final boolean isOwnerThread() {
        // The owner is the constructing thread, whose Looper also runs the main handler.
        return Thread.currentThread() == ownerThread;
    }

    // forwards messages to the engine until detached
    static final class ProxyHandler extends Handler {
        private final String tag;
        /**
         * Not final so that detach can cut the link; being a static nested class, the handler
         * reaches the engine only through this field.
         */
        private EngineBase engine;
        private final boolean isWorker;

        public ProxyHandler(EngineBase engine, Looper looper, boolean isWorker) {
            super(looper);
            this.tag = engine.tag;
            this.engine = engine;
            this.isWorker = isWorker;
        }

        @Override
        public void handleMessage(Message msg) {
            if (engine == null) {
                Log.w(tag, "[ProxyHandler] Engine has been released.");
                return;
            } else {
                Log.d(tag, "[ProxyHandler] Handle message " + msg.what);
                if (isWorker) {
                    engine.onWorkerMessage(msg);
                } else {
                    engine.onMainMessage(msg);
                }
            }
        }

        public void detach() {
            this.engine = null;
        }
    }

}
