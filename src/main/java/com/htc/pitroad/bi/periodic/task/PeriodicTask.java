package com.htc.pitroad.bi.periodic.task;

import android.content.Context;

/**
 * Base type for work that runs periodically; each subclass implements runTask.
 */
public abstract class PeriodicTask {
	/**
	 * Runs the task.
	 * @param context context to run the task with
	 */
	public abstract void runTask(Context context);
}
