package com.htc.pitroad.appminer.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.htc.pitroad.util.LogUtil;

/**
 * Base class for polling threads. Screen broadcasts set the suspended flag, and subclasses call
 * pauseAndWait to block until resumeMonitoring notifies the lock.
 */
public class BaseMonitorThread extends Thread {

	public static enum ThreadState {
		INITIAL, RUNNING, SLEEPING, PAUSE, STOP
	}

	// Broadcast receiver
	private BroadcastReceiver screenReceiver;

	// Thread control
	private Object monitorLock;
	private boolean running;
	private boolean suspended;
	private final String TAG = "BaseMonitorThread";
	private Context context;
	private ThreadState state;

	// App usage
	protected long lastTimestamp;

	public BaseMonitorThread(Context context) {
		super();
		this.running = false;
		this.suspended = false;
		this.context = context;
		this.monitorLock = new Object();
		setState(ThreadState.INITIAL);
	}

	protected Context getContext() {
		return context;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setState(ThreadState state) {
		this.state = state;
	}

	private void registerScreenReceiver() {
		try {
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("android.intent.action.SCREEN_OFF");
			intentfilter.addAction("android.intent.action.USER_PRESENT");
			intentfilter.addAction("android.intent.action.SCREEN_ON");
			intentfilter.addAction("android.intent.action.TIME_SET");
			intentfilter.addAction("android.intent.action.TIMEZONE_CHANGED");

			// Screen off suspends, screen on resumes, and time changes reset lastTimestamp.
			screenReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("android.intent.action.SCREEN_OFF")) {
						LogUtil.logDebug(TAG, "[registerBroadcastReceiver] ACTION_SCREEN_OFF");
						onScreenOff();
					} else if (action.equals("android.intent.action.USER_PRESENT")) {
						LogUtil.logDebug(TAG, "[registerBroadcastReceiver] ACTION_USER_PRESENT");
						onUserPresent();
					} else if (action.equals("android.intent.action.SCREEN_ON")) {
						LogUtil.logDebug(TAG, "[registerBroadcastReceiver] ACTION_SCREEN_ON");
						onScreenOn();
					} else if (action.equals("android.intent.action.TIME_SET") || action.equals("android.intent.action.TIMEZONE_CHANGED")) {
						onTimeChanged();
					}
				}
			};
			// Registered on the application context so the receiver is not tied to the lifetime of
			// the context passed in.
			context.getApplicationContext().registerReceiver(screenReceiver, intentfilter);
			LogUtil.logDebug(TAG, "[registerBroadcastReceiver] registered");
		} catch (Exception e) {
			LogUtil.logDebug(TAG, "[registerBroadcastReceiver] register failed");
		}
	}

	private void unregisterScreenReceiver() {
		try {
			context.getApplicationContext().unregisterReceiver(screenReceiver);
			LogUtil.logDebug(TAG, "[unRegisterBroadcastReceiver] unregistered");
		} catch (Exception e) {
			LogUtil.logDebug(TAG, "[unRegisterBroadcastReceiver] unregister failed");
		}
	}

	/**
	 * After a clock or timezone change, timestamps taken earlier no longer compare correctly with
	 * the new time, so the base restarts from now.
	 */
	protected void onTimeChanged() {
		lastTimestamp = System.currentTimeMillis();
	}

	protected void onScreenOff() {
		suspendMonitoring();
	}

	protected void onScreenOn() {
		resumeMonitoring();
	}

	protected void onUserPresent() {

	}

	/**
	 * A Thread object can be started only once, so after stopMonitoring a new instance is needed
	 * to monitor again.
	 */
	public void startMonitoring() {
		if (!this.running) {
			this.running = true;
			this.suspended = false;
			registerScreenReceiver();
			start();
		}
	}

	/**
	 * Clears the flags and wakes a thread blocked in pauseAndWait.
	 */
	public void stopMonitoring() {
		if (this.running) {
			this.running = false;
			synchronized (monitorLock) {
				this.suspended = false;
				monitorLock.notifyAll();
			}
			unregisterScreenReceiver();
		}
	}

	public void resumeMonitoring() {
		// Notifies only when the thread reports PAUSE; otherwise clearing the flag is enough,
		// since the loop checks it every pass.
		try {
			synchronized (monitorLock) {
				this.suspended = false;
				if (state == ThreadState.PAUSE) {
					monitorLock.notify();
				}
			}
		} catch (Exception e) {
			LogUtil.logException(TAG, e.getMessage(), e);
		}
	}

	public void suspendMonitoring() {
		this.suspended = true;
	}

	/**
	 * PAUSE is set before waiting so that resumeMonitoring knows a notify is needed; RUNNING is
	 * restored once woken.
	 */
	protected void pauseAndWait() throws InterruptedException {
		setState(ThreadState.PAUSE);
		synchronized (monitorLock) {
			// UsageStatsThread also waits here unsuspended, until its permission check resumes it.
			if (!this.suspended) {
				this.monitorLock.wait();
			}
			while (this.suspended) {
				this.monitorLock.wait();
			}
		}
		setState(ThreadState.RUNNING);
	}

}
