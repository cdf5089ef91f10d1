package com.htc.pitroad.boost.task;

import android.os.AsyncTask;

import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.BoostAppUtil;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.boost.ui.PhoneBoostScanningActivity;

import java.util.List;

/**
 * Sums the memory of the enabled killable apps, saves a history record and reports the total to
 * the activity.
 */
public class MemoryScanTask extends AsyncTask<Void, Integer, Long> {

	private PhoneBoostScanningActivity activity = null;

	public MemoryScanTask(PhoneBoostScanningActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// The list is cleared here and again on cancel, so stale rows never stay on screen.
		activity.clearProcessList();
	}

	@Override
	protected Long doInBackground(Void... params) {
		long sum = 0;
		// If the task is cancelled before it starts, it returns 0 and saves no history.
		if (!isCancelled()) {
			// History record: "<time>#<package>:<memory>#..."
			StringBuilder sb = new StringBuilder();
			sb.append(System.currentTimeMillis()).append("#");
			List<RunningAppInfo> appList = BoostAppUtil.getKillableApps(activity);
			long totalMemory = 0;
			for (RunningAppInfo info : appList) {
				// Cancelling mid-loop still saves a partial record holding the apps scanned so
				// far.
				if (isCancelled()) {
					break;
				}
				// Disabled apps appear neither in the total nor in the record.
				if (info.enabled) {
					totalMemory += info.lastActiveTime;
					sb.append(info.label).append(":")
							.append(info.lastActiveTime).append("#");
				}
			}
			BoostPrefs.setTmpKilledApps(activity, sb.toString());
			sum = totalMemory;
		}
		return sum;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}

	@Override
	protected void onCancelled() {
		activity.clearProcessList();
	}

	@Override
	protected void onPostExecute(Long result) {
		showResult(result);
	}

	/**
	 * Hook only. This class never publishes progress.
	 */
	protected void updateProgress(Integer... progress) {

	}

	protected void showResult(Long result) {
		activity.onScanComplete(result);
	}
}
