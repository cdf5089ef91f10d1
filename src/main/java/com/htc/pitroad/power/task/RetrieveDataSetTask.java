/*
 * Loads, off the main thread, the power history and per-category usage that RecommendationActivity
 * displays. doInBackground requires kept data older than three days plus one hour. It then loads
 * the history and the background, foreground and cloud usage into one PowerDataSets. The success
 * flag tells onPostExecute whether to hand that data to the activity or to fall back, depending on
 * mode, to a retry or an empty state.
 */
package com.htc.pitroad.power.task;

import android.content.Context;
import android.os.AsyncTask;

import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.power.chart.PowerDataSets;
import com.htc.pitroad.power.ui.RecommendationActivity;
import com.htc.pitroad.util.LogUtil;

import java.lang.ref.WeakReference;

public class RetrieveDataSetTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "[Pw]RetrieveDataSetTask";

    private PowerDataSets powerData = new PowerDataSets();
    private Context context = null;
    private int mode;
    private boolean success = false;
    /**
     * Held weakly so a pending task does not keep the activity alive; onPostExecute does nothing
     * once the activity has been collected.
     */
    private WeakReference<RecommendationActivity> activityRef;

    public RetrieveDataSetTask(RecommendationActivity activity, int mode) {
        this.activityRef = new WeakReference<RecommendationActivity>(activity);
        this.context = activity.getApplicationContext();
        this.mode = mode;
    }

    protected Void doInBackground(Void... params) {
        LogUtil.logDebug(TAG, "doInBackground+");
        long currentTime = System.currentTimeMillis();

        // get kept power data time
        long lastKeptTime = AppInfoServiceHelper.getInstance().getLastUpdateTime();

        // could not get correct kept power time
        if (lastKeptTime == -1L) {
            LogUtil.logWarning(TAG,
                    "Can't get correct kept power time!!! Stop and check reason why!!!");
            return null;
        }

        // Check whether kept time is equal or more than 3 days
        long expectedStartTime = currentTime - 259200000L - 3600000L;
        // Same rule as in the saving-time task: with now at hour 100, data must have been kept
        // since hour 27 or earlier.
        LogUtil.logDebug(TAG, "kept start=[" + lastKeptTime + "] "
                + DateUtils.formatDateTime(lastKeptTime) + "  hopeStart=[" + expectedStartTime + "]");
        if (lastKeptTime > expectedStartTime) {
            LogUtil.logWarning(TAG, "kept data is not more than 3 days!!!");
            return null;
        }

        // No start time is set here, and the usage lists are read only when loadPowerHistory
        // reports success.
        powerData.setCurrentTime(currentTime);
        this.success = powerData.loadPowerHistory();

        if (this.success == false) {
            LogUtil.logWarning(TAG,
                    "task stop!!! Cause can't retrieve the power data!!!");
            return null;
        }
        powerData.retrieveBackgroundUsage(this.context);
        powerData.retrieveForegroundUsage(this.context);
        powerData.retrieveCloudUsage(this.context);

        LogUtil.logDebug(TAG, "doInBackground take time=["
                + (System.currentTimeMillis() - currentTime) + "]");
        success = true;
        return null;
    }

    protected void onPostExecute(Void result) {
        LogUtil.logDebug(TAG, "onPostExecute+  mIsSuccess=[" + success + "]");

        final RecommendationActivity anchorActivity = this.activityRef.get();
        if (anchorActivity != null) {
            if (success) {
                anchorActivity.onDataLoaded(powerData);
            } else {
                // Mode 0 (the first load) posts a retry; any other mode shows that no data is
                // available.
                if (mode == 0) {
                    anchorActivity.postRetry();
                } else {
                    anchorActivity.showNoAvailableData();
                }
            }
        }
        LogUtil.logDebug(TAG, "onPostExecute-");
    }

}
