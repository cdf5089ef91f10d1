package com.htc.pitroad.applock.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.dao.LockOptionDao;
import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.dao.SuggestionDao;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.util.ActionBarUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The list of launchable apps, each with a lock switch. Apps suggested for locking and not offered
 * before come first under their own heading. A tap on a row locks or unlocks the app at once and
 * tells AppLockService.
 */
public class AppLockMainActivity extends Activity implements TrackerProvider, AdapterView.OnItemClickListener {

    /**
     * true: the list is protected and opens only after the pattern; the pattern screen then opens
     * it again with false.
     */
    public static final String PROTECT_ACTIVITY = "protect_activity";

    /**
     * Lock options in LockOptionDao: 0 relock on leaving the app, 1 after the screen is unlocked,
     * 2 three minutes after the screen goes off.
     */
    private static final int[] LOCK_OPTION_LABELS = {
            R.string.applock_lock_option_leave_app,
            R.string.applock_lock_option_screen_off,
            R.string.applock_lock_option_3_min
    };

    private final ArrayList<AppListItem> items = new ArrayList<AppListItem>();
    private AppListAdapter adapter = null;
    private ProtectedAppDao protectedAppDao = null;
    private LockOptionDao lockOptionDao = null;
    private LoadAppsTask loadAppsTask = null;
    private AlertDialog lockOptionDialog = null;
    private android.support.v7.app.AlertDialog permissionDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getBooleanExtra(PROTECT_ACTIVITY, false)) {
            AppLockLog.logInfo("app lock main, verify first");
            AppLockLauncher.launchPattern(this, PatternActivity.FlowType.VERIFY_AND_REDIRECT);
            finish();
            return;
        }

        ActionBarUtil.createThemeContext(this);
        setContentView(R.layout.applock_activity_main);
        ActionBarUtil.createActionBar(this, true, true);
        setTitle(getResources().getString(R.string.applock_action_bar_title));

        protectedAppDao = new ProtectedAppDao(this);
        lockOptionDao = new LockOptionDao(this);

        adapter = new AppListAdapter(this, items);
        ListView listView = (ListView) findViewById(R.id.applock_app_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without the usage permission no foreground app is reported, so nothing would be locked.
        if (!AppInfoNotifier.getInstance().hasPermission(this)) {
            showPermissionDialog();
        }

        if (loadAppsTask != null) {
            loadAppsTask.cancel(true);
        }
        loadAppsTask = new LoadAppsTask();
        loadAppsTask.execute();
    }

    @Override
    protected void onPause() {
        if (loadAppsTask != null) {
            loadAppsTask.cancel(true);
            loadAppsTask = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (lockOptionDialog != null) {
            lockOptionDialog.dismiss();
            lockOptionDialog = null;
        }
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_applock_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_lock_option) {
            showLockOptionDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= items.size()) {
            return;
        }

        final AppListItem item = items.get(position);
        if (item == null || item.getType() == AppListItem.ItemType.SEPARATOR) {
            return;
        }

        final String packageName = item.getPackageName();
        final boolean lock = !item.isLocked();
        AppLockLog.logInfo("app lock main, " + (lock ? "lock " : "unlock ") + packageName);

        if (lock) {
            if (!protectedAppDao.getAllPackages().contains(packageName)) {
                protectedAppDao.insertPackage(packageName);
            }
            // The lock window is an overlay, so the permission is asked for now.
            AppLockUtils.requestOverlayPermission(this, false);
            AppLockLauncher.updateLockedList(this, null);
        } else {
            protectedAppDao.deletePackage(packageName);
            if (protectedAppDao.getAllPackages().isEmpty()) {
                AppLockLauncher.stopService(this);
            } else {
                final ArrayList<String> removed = new ArrayList<String>();
                removed.add(packageName);
                AppLockLauncher.updateLockedList(this, removed);
            }
        }

        item.setLocked(lock);
        adapter.notifyDataSetChanged();
    }

    @Override
    public TrackerWrapper getWrapper() {
        return new TrackerWrapper(ActivityNames.AppLockMain.name);
    }

    private void showPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        permissionDialog = AppLockUtils.createAppInfoTipsDialog(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppInfoNotifier.getInstance().openTipsSettings(AppLockMainActivity.this,
                                AppLockMainActivity.class);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }, null, null);
    }

    /**
     * Option 0 reads back as 1 from Android N on (see LockOptionDao), so it is offered only below
     * N.
     */
    private void showLockOptionDialog() {
        final int[] options = Build.VERSION.SDK_INT >= 24 ? new int[]{1, 2} : new int[]{0, 1, 2};
        final String[] labels = new String[options.length];
        final int current = lockOptionDao.getLockOption();
        int checked = -1;
        for (int i = 0; i < options.length; i++) {
            labels[i] = getString(LOCK_OPTION_LABELS[options[i]]);
            if (options[i] == current) {
                checked = i;
            }
        }

        if (lockOptionDialog != null) {
            lockOptionDialog.dismiss();
        }
        lockOptionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.applock_menu_title_lock_option)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLockLog.logInfo("app lock main, lock option:" + options[which]);
                        lockOptionDao.setLockOption(options[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.applock_string_cancel, null)
                .create();
        lockOptionDialog.show();
    }

    /**
     * Builds the rows off the main thread. Suggestions shown here are recorded in SuggestionDao, so
     * an app is suggested only once; the badge is then worked out again.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppListItem>> {

        private boolean suggestionsRecorded = false;

        @Override
        protected ArrayList<AppListItem> doInBackground(Void... params) {
            final ArrayList<AppListItem> result = new ArrayList<AppListItem>();
            try {
                final Context context = getApplicationContext();
                final PackageManager pm = context.getPackageManager();

                // One launcher activity per package.
                final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                final LinkedHashMap<String, ResolveInfo> launchable = new LinkedHashMap<String, ResolveInfo>();
                for (ResolveInfo info : pm.queryIntentActivities(launcherIntent, 0)) {
                    if (info.activityInfo != null && !launchable.containsKey(info.activityInfo.packageName)) {
                        launchable.put(info.activityInfo.packageName, info);
                    }
                }
                // Home screens, this app and the fixed exceptions can't be locked.
                for (String homePackage : AppLockUtils.getHomePackageList(context)) {
                    launchable.remove(homePackage);
                }

                final ArrayList<String> locked = protectedAppDao.getAllPackages();
                final AppInfoDbHelper dbHelper = AppInfoDbHelper.getInstance(context);

                // Apps the app database knows come first, in its app lock order, the others after
                // them by label.
                final ArrayList<String> ordered = new ArrayList<String>();
                final List<AppInfoPackage> known = dbHelper.getAllPackagesForAppLock();
                if (known != null) {
                    for (AppInfoPackage pkg : known) {
                        final String name = pkg.getPackageName();
                        if (launchable.containsKey(name) && !ordered.contains(name)) {
                            ordered.add(name);
                        }
                    }
                }
                final ArrayList<String> others = new ArrayList<String>();
                for (String name : launchable.keySet()) {
                    if (!ordered.contains(name)) {
                        others.add(name);
                    }
                }
                final Collator collator = Collator.getInstance();
                Collections.sort(others, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return collator.compare(String.valueOf(launchable.get(a).loadLabel(pm)),
                                String.valueOf(launchable.get(b).loadLabel(pm)));
                    }
                });
                ordered.addAll(others);

                // Suggestions: rated at least the suggestion rate, not offered before, not locked.
                final SuggestionDao suggestionDao = new SuggestionDao(context);
                final double suggestionRate = AppLockPrefs.getRemoteSuggestionRate(context, 0.001);
                final List<AppInfoPackage> suggestedPackages =
                        dbHelper.getSuggestionsForAppLock(suggestionRate, suggestionDao.getSuggestions());
                final ArrayList<String> suggestions = new ArrayList<String>();
                if (suggestedPackages != null) {
                    for (AppInfoPackage pkg : suggestedPackages) {
                        final String name = pkg.getPackageName();
                        if (launchable.containsKey(name) && !locked.contains(name) && !suggestions.contains(name)) {
                            suggestions.add(name);
                        }
                    }
                }

                if (!suggestions.isEmpty()) {
                    result.add(new AppListItem(getString(R.string.applock_list_separator_suggested),
                            false, null, AppListItem.ItemType.SEPARATOR));
                    for (String name : suggestions) {
                        result.add(new AppListItem(name, false, launchable.get(name),
                                AppListItem.ItemType.SUGGESTION));
                    }
                }
                result.add(new AppListItem(getString(R.string.applock_list_separator_all_apps),
                        false, null, AppListItem.ItemType.SEPARATOR));
                for (String name : ordered) {
                    if (!suggestions.contains(name)) {
                        result.add(new AppListItem(name, locked.contains(name), launchable.get(name)));
                    }
                }

                if (!suggestions.isEmpty() && !isCancelled()) {
                    final ArrayList<ContentValues> values = new ArrayList<ContentValues>();
                    for (String name : suggestions) {
                        final ContentValues row = new ContentValues();
                        row.put("package_name", name);
                        values.add(row);
                    }
                    suggestionDao.insertSuggestions(values);
                    suggestionsRecorded = true;
                }
            } catch (Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<AppListItem> result) {
            if (isFinishing()) {
                return;
            }
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();

            if (suggestionsRecorded) {
                AppLockLauncher.syncAllData(AppLockMainActivity.this);
            }
        }
    }
}
