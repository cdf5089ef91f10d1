/*
 * Runs BI work on one background thread in list order, from a list capped at 500 entries. init
 * creates the list with an InitTask at its head and starts the worker; until then enqueue ignores
 * every task. Log posts go to the tail, and agreement and flush tasks go to the front, behind a
 * pending InitTask. When the list is full, posts are dropped and front-queued tasks push out the
 * last entry.
 */
package com.htc.BiLogClient;

import android.content.Context;
import android.os.SystemClock;

import com.htc.BiLogClient.core.BiProvider;
import com.htc.BiLogClient.core.JobIdHelper;
import com.htc.BiLogClient.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class LogQueue {
  private static class FlushTask implements Runnable {
    @Override
    public void run() {
      BiProvider.notifyEnabledChanged(appContext);
    }
  }

   private static class InitTask implements Runnable {
    boolean agreed;

    InitTask(boolean agreed) {
      this.agreed = agreed;
    }

    @Override
    public void run() {
      Logger.trace(TAG, "PostInit start");
      // The provider component is checked and job ids are set up before the default agreement is
      // stored and listeners are notified.
      BiProvider.verifyProviderComponent(appContext);
      JobIdHelper.initialize(appContext);
      BiProvider.setDefaultUserAgreement(appContext, this.agreed);
      BiProvider.notifyEnabledChanged(appContext);
      Logger.trace(TAG, "PostInit end");
    }
  }

  private static class PostLogTask implements Runnable {
    String category;
    String data;

    PostLogTask(String category, String data) {
      this.category = category;
      this.data = data;
    }

    @Override
    public void run() {
      Logger.trace(TAG, "Post a BI log to provider");
      BiProvider.addBiLog(appContext, category, data);
    }
  }

  private static class UserAgreementTask implements Runnable {
    boolean agreed;

    UserAgreementTask(boolean agreed) {
      this.agreed = agreed;
    }

    @Override
    public void run() {
      Logger.debug(TAG, "Update user agreement");
      BiProvider.setDefaultUserAgreement(appContext, this.agreed);
    }
  }

  private static class WorkerThread extends Thread {
    WorkerThread() {
      super("BiLogger");
    }

    @Override
    public void run() {
      // The worker blocks on the queue monitor while the list is empty and wakes through notifyAll
      // in enqueue. Each task runs outside the lock so producers are not held up. An interrupt is
      // only logged and the loop never exits.
      while (true) {
        Runnable task;
        synchronized (queue) {
          if (queue.isEmpty()) {
            try {
              queue.wait();
            } catch (InterruptedException e) {
              Logger.warn(TAG, "BiLogQueue was interrupted!?");
            }
            continue;
          } else {
            task = queue.remove(0);
          }
        }
        task.run();
      }
    }
  }

  private static final long DROP_LOG_INTERVAL = TimeUnit.MINUTES.toMillis(1);
  private static final String TAG;
  private static Context appContext;
  private static long droppedCount;
  private static long lastDropLogTime;
  private static List<Runnable> queue;
  private static WorkerThread worker;
  static {
    TAG = "[" + LogQueue.class.getSimpleName() + "]";

    appContext = null;
    queue = null;
    worker = null;
    lastDropLogTime = 0;
    droppedCount = 0;
  }

  /**
   * Synchronized on the class, so concurrent first calls create only one list and one worker;
   * later calls, including those with another context, change nothing.
   */
  static synchronized void init(Context context, boolean agreed) {
    if (queue == null) {
      appContext = context.getApplicationContext();
      if (appContext == null) {
        appContext = context;
      }
      List<Runnable> tasks = new ArrayList<>(500);
      // The InitTask is added before the list is published, so it is the first task the worker
      // runs.
      tasks.add(new InitTask(agreed));
      queue = tasks;
      worker = new WorkerThread();
      worker.start();
    }
  }

   static void updateUserAgreement(boolean agreed) {
    enqueue(new UserAgreementTask(agreed), true);
  }

   static void post(String type, String data) {
    submit(new PostLogTask(type, data));
  }

   static void flush() {
    enqueue(new FlushTask(), true);
  }

  private static void submit(Runnable task) {
    enqueue(task, false);
  }

  private static int frontIndex() {
    // Index 1 when an InitTask is still waiting at the head, so front-queued tasks never run
    // before initialization.
    return !queue.isEmpty() && queue.get(0) instanceof InitTask ? 1 : 0;
  }

   // Front-queued tasks still get in when the queue is full; the last task is dropped instead.
   private static void enqueue(Runnable task, boolean waitBisInitFlag) {
    // Before init the list is null, so the task is discarded without any log.
    if (queue != null) {
      synchronized (queue) {
        // A list holding 499 tasks still accepts one more; at 500 the overflow branch is taken.
        if (queue.size() < 500) {
          if (waitBisInitFlag) {
            // A front-queued task runs before every task already waiting, except a pending init task.
            queue.add(frontIndex(), task);
          } else {
            queue.add(task);
          }
        } else {
          if (waitBisInitFlag) {
            queue.add(frontIndex(), task);
            queue.remove(queue.size() - 1);
          }
          // Counts both rejected tail posts and tasks evicted from the end.
          droppedCount++;
          // At most one warning per minute of uptime, reporting drops accumulated since the last
          // one. Because lastDropLogTime starts at 0, a drop is reported immediately only once
          // uptime exceeds 60000 ms.
          if (SystemClock.uptimeMillis() > lastDropLogTime + DROP_LOG_INTERVAL) {
            Logger.warn(TAG, droppedCount + " tasks dropped!");
            droppedCount = 0;
            lastDropLogTime = SystemClock.uptimeMillis();
          }
        }
        // Wakes the worker in case it is waiting on an empty list.
        queue.notifyAll();
      }
    }
  }
}
