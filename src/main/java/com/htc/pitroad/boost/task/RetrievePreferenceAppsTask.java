package com.htc.pitroad.boost.task;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.boost.ui.WhiteListManageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds rows for the stored white list, for the manage and remove screens.
 */
public class RetrievePreferenceAppsTask extends AsyncTask<Void, Void, List<RunningAppInfo>> {
    private WhiteListManageActivity activity = null;
    private ArrayAdapter<RunningAppInfo> adapter = null;

    public RetrievePreferenceAppsTask(WhiteListManageActivity activity,
			ArrayAdapter<RunningAppInfo> adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
    	activity.getActionBarContainer().setProgressVisibility(View.VISIBLE);
    }

    @Override
    protected List<RunningAppInfo> doInBackground(Void... params) {
        return loadPreferenceApps(params);
    }

    protected List<RunningAppInfo> loadPreferenceApps(Void... params) {
        List<RunningAppInfo> appList = new ArrayList<RunningAppInfo>();

        final PackageManager pm = activity.getPackageManager();

        // The activity's in-memory list is preferred. Preferences are read only when it has none.
        String[] whiteList = activity.getIgnoredPackages();
        if (whiteList == null) {
            LogUtil.logDebug("WhiteListRetrievePreferenceTask", "From Preference IO!");
            whiteList = BoostPrefs.getWhiteList(activity).split("#");
        }
        for (String packageName : whiteList) {
            try {
                // The trim applies only to the emptiness check. The untrimmed name is used for the
                // lookup.
                if (TextUtils.isEmpty(packageName.trim()))
                    continue;
                // An uninstalled package throws NameNotFoundException. It is logged and left out
                // of the list, but its stored entry is kept.
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                RunningAppInfo runInfo = new RunningAppInfo(false);
                runInfo.packageName = info.loadLabel(pm).toString();
                runInfo.label = packageName;
                runInfo.icon = null;
                appList.add(runInfo);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logException("WhiteListRetrievePreferenceTask", e.getMessage(), e);
            } catch (OutOfMemoryError e) {
                LogUtil.logException("WhiteListRetrievePreferenceTask", e.getMessage(), e);
            }
        }
        return appList;
    }

    @Override
    protected void onPostExecute(List<RunningAppInfo> result) {
        showResult(result);
    }

    protected void showResult(List<RunningAppInfo> list) {
        // Adds to the adapter's existing rows. It is called on the UI thread after the background
        // load.
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
        activity.getActionBarContainer().setProgressVisibility(View.GONE);
    }
}
