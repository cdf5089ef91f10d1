package com.htc.pitroad.boost.task;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.BoostAppUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.boost.ui.WhiteListManageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every installed package that is not already in the white list, for the add screen.
 */
public class RetrieveAllAppsTask extends AsyncTask<Void, Void, List<RunningAppInfo>> {
    private WhiteListManageActivity activity = null;
    private ArrayAdapter<RunningAppInfo> adapter = null;

    public RetrieveAllAppsTask(WhiteListManageActivity activity,
			ArrayAdapter<RunningAppInfo> adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
    	// Shown here and hidden in showResult, so it stays visible for the whole load.
    	activity.getActionBarContainer().setProgressVisibility(View.VISIBLE);
    }

    @Override
    protected List<RunningAppInfo> doInBackground(Void... params) {
        return loadAllApps(params);
    }

    protected List<RunningAppInfo> loadAllApps(Void... params) {
        List<RunningAppInfo> appList = new ArrayList<RunningAppInfo>();
        final PackageManager pm = activity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Flags 0 and no launcher filter, so packages without a launcher entry are listed as well.
        List<PackageInfo> appInfoList = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : appInfoList) {
            String pkgName = packageInfo.packageName;
            // isInWhiteList builds and splits the whole white list once for each installed
            // package.
            if (isInWhiteList(pkgName))
            	continue;
            try {
                RunningAppInfo runningInfo = new RunningAppInfo(false);
                runningInfo.packageName = packageInfo.applicationInfo.loadLabel(pm).toString();
                runningInfo.label = pkgName;
                // Only the label is loaded, and the icon is left null.
                runningInfo.icon = null;
                appList.add(runningInfo);
            } catch (OutOfMemoryError e) {
                LogUtil.logException("WhiteListRetrieveAllTask", e.getMessage(), e);
            }
        }

        return appList;
    }

    private boolean isInWhiteList(String pkgName) {
        boolean matched = false;
        if (pkgName != null) {
            String[] arrPackageName = BoostAppUtil.buildWhitelist(activity).split("#");
            for (String packageName : arrPackageName) {
                // Exact match. Empty entries from the "#" split are ignored.
                if (packageName != null && !TextUtils.isEmpty(packageName) && pkgName.contentEquals(packageName)) {
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

    @Override
    protected void onPostExecute(List<RunningAppInfo> result) {
        showResult(result);
    }

    protected void showResult(List<RunningAppInfo> list) {
        LogUtil.logDebug("WhiteListRetrieveAllTask", "onPostExecute+ size=" + list.size());
        // Runs on the UI thread, so the adapter is changed only there.
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
        activity.getActionBarContainer().setProgressVisibility(View.GONE);
    }
}
