package com.htc.pitroad.clean.appmanager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.htc.lib1.cc.d.d;
import com.htc.lib1.cc.widget.ActionBarHelper;
import com.htc.pitroad.R;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.bi.events.catalog.NotificationEvents;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.clean.JunkInfo;
import com.htc.pitroad.clean.appmanager.appdata.AppCleanManager;
import com.htc.pitroad.clean.appmanager.appdata.AppDataManager;
import com.htc.pitroad.clean.appmanager.appdata.AppEntry;
import com.htc.pitroad.clean.appmanager.appdata.AppInfoServiceConnection;
import com.htc.pitroad.clean.appmanager.appdata.AppSummary;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * App manager screen with two pages: the apps that can be uninstalled, with the recommended
 * (rarely used) ones on top, and the apps with power issues. The apps are loaded once the app
 * info service is connected; the checked apps are uninstalled one after another.
 */
public class AppMgrListActivity extends Activity implements TrackerProvider,
        AppInfoServiceConnection.ServiceCallback, AppDataManager.OnDataChangedListener, AppCleanManager.ScanCallback,
        AppCleanManager.ChangeListener {

    private static final String TAG = "AppMgrListActivity";
    private static final int REQUEST_UNINSTALL = 1;

    private ActionBarHelper actionBarHelper = null;
    private AppInfoServiceConnection serviceConnection = null;
    private AppMgrListAdapter listAdapter = null;
    private AppMgrSectionAdapter sectionAdapter = null;
    private AsyncTask<Void, Void, List<String>> recommendTask = null;
    /**
     * Set when the first load or scan has finished; refreshing before that would read lists that
     * are not there yet.
     */
    private boolean appsLoaded = false;
    private boolean issuesScanned = false;
    private boolean loadStarted = false;
    private final LinkedList<String> pendingUninstalls = new LinkedList<String>();
    private String uninstallingPackage = null;
    /**
     * Where the screen was opened from, for the notification BI events; null when opened from the
     * app itself without an unread badge.
     */
    private TypedValues.StringValue biLaunchLabel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d.a(AppMgrThemeColors.getInstance(getApplicationContext()));
        ActionBarUtil.createThemeContext(this);
        setContentView(R.layout.activity_appmgr_list);
        actionBarHelper = ActionBarUtil.createActionBar(this, true, true);

        Intent intent = getIntent();
        // The rarely used apps notification and AI card open the list sorted by last use.
        AppDataManager.setSortType(intent.getIntExtra("SortIndex", AppDataManager.getSortType()));
        int unreadCount = BadgeHelper.getBadgeCount(this, BadgeType.APPMGR);
        if (intent.getBooleanExtra("from_ai_client", false)) {
            biLaunchLabel = NotificationEvents.NotifyEvents.AI_CLIENT;
        } else if (intent.getBooleanExtra("From_Notification", false)) {
            biLaunchLabel = NotificationEvents.NotifyEvents.NOTIFICATION;
        } else if (unreadCount != 0) {
            biLaunchLabel = NotificationEvents.NotifyEvents.UNREAD_COUNT;
        }
        if (biLaunchLabel != null) {
            CommonUtil.sendNotifyBI(this, EventCatalog.AppsEvents.RARELY_USED_APPS,
                    NotificationEvents.NotifyEvents.NOTIFY_LAUNCHED, biLaunchLabel);
        }
        // The badge asks the user to look at this screen, so it is cleared once the screen opens.
        new Thread() {
            @Override
            public void run() {
                BadgeHelper.setBadgeCount(getApplicationContext(), BadgeType.APPMGR, 0);
            }
        }.start();
        CleanUtils.dumpIgnoreList(getApplicationContext());

        listAdapter = new AppMgrListAdapter(this);
        ListView appsPage = new ListView(this);
        appsPage.setAdapter(listAdapter);
        // A row click toggles the row's check box.
        appsPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppEntry entry = (AppEntry) parent.getItemAtPosition(position);
                entry.selected = !entry.selected;
                listAdapter.notifyDataSetChanged();
            }
        });

        sectionAdapter = new AppMgrSectionAdapter(this, this);
        ListView issuesPage = new ListView(this);
        issuesPage.setAdapter(sectionAdapter);
        // A click on an app with issues opens its settings page; separator rows have no item.
        issuesPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof AppSummary) {
                    openAppDetails(((AppSummary) item).title);
                }
            }
        });

        List<View> pages = new ArrayList<View>();
        pages.add(appsPage);
        pages.add(issuesPage);
        AppMgrFragment fragment = new AppMgrFragment();
        fragment.setPagerAdapter(new AppMgrPagerAdapter(this, pages));
        fragment.setInitialPage(0);
        // Replaced also after recreation, because a restored fragment has no pages.
        getFragmentManager().beginTransaction().replace(R.id.appmgr_fragment_container, fragment).commit();

        AppDataManager.setListener(this);
        AppCleanManager.setListener(this);
        serviceConnection = new AppInfoServiceConnection();
        serviceConnection.bind(getApplicationContext(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sizes, last use and running state may have changed while the user was away, for example
        // in an app's settings page or the uninstall dialog.
        if (appsLoaded) {
            AppDataManager.refreshLocale(getApplicationContext(), serviceConnection, this);
        }
        if (issuesScanned) {
            AppCleanManager.refreshEntries(getApplicationContext(), this);
        }
    }

    @Override
    protected void onDestroy() {
        if (recommendTask != null) {
            recommendTask.cancel(true);
            recommendTask = null;
        }
        AppDataManager.cancelLoad();
        AppDataManager.cancelLocaleLoad();
        AppDataManager.clearListener();
        AppCleanManager.cancelTask();
        AppCleanManager.clearListener();
        serviceConnection.unbind(getApplicationContext());
        super.onDestroy();
    }

    /**
     * Loads the apps and scans the power issues the first time the service connects.
     */
    @Override
    public void onConnected() {
        LogUtil.logDebug(TAG, "onConnected loadStarted=" + loadStarted);
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        final Context context = getApplicationContext();
        // The recommended list is read and refined off the main thread; it marks the suggested
        // apps of the list.
        recommendTask = new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> recommended = new ArrayList<String>(BadgeHelper.getAppMgrRecommendedList(context));
                CleanUtils.refineRecommendedList(context, recommended);
                return recommended;
            }

            @Override
            protected void onPostExecute(List<String> recommended) {
                AppDataManager.pkgNames = recommended;
                String[] packageNames = serviceConnection.getPackageNames();
                if (packageNames != null) {
                    AppDataManager.loadPackages(context, serviceConnection, loadListener, packageNames);
                } else {
                    AppDataManager.loadInstalledApps(context, serviceConnection, loadListener);
                }
            }
        };
        recommendTask.execute();
        AppCleanManager.scanIssues(context, this);
    }

    /**
     * Shows the action bar progress while the apps load; the list is filled when the load ends.
     */
    private final AppDataManager.ScanListener loadListener = new AppDataManager.ScanListener() {
        @Override
        public void onStart() {
            actionBarHelper.getContainer().setProgressVisibility(View.VISIBLE);
        }

        @Override
        public void onResult(JunkInfo scannedInfo) {
            LogUtil.logDebug(TAG, "loaded " + scannedInfo.dirCount + "/" + scannedInfo.errorCount);
        }

        @Override
        public void onFinish() {
            appsLoaded = true;
            actionBarHelper.getContainer().setProgressVisibility(View.GONE);
            listAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDataChanged() {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScanComplete() {
        issuesScanned = true;
        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChanged() {
        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_appmgr_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (AppDataManager.getSortType()) {
            case 0:
                menu.findItem(R.id.appmgr_sort_size).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.appmgr_sort_last_used).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.appmgr_sort_name).setChecked(true);
                break;
            default:
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.appmgr_sort_size:
                setSortType(0);
                break;
            case R.id.appmgr_sort_last_used:
                setSortType(1);
                break;
            case R.id.appmgr_sort_name:
                setSortType(2);
                break;
            case R.id.appmgr_select_all:
                AppDataManager.setAllSelected(true);
                listAdapter.notifyDataSetChanged();
                break;
            case R.id.appmgr_deselect_all:
                AppDataManager.setAllSelected(false);
                listAdapter.notifyDataSetChanged();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Sort types: 0 size, 1 last use, 2 name.
     */
    private void setSortType(int type) {
        AppDataManager.setSortType(type);
        listAdapter.notifyDataSetChanged();
        sendAppsEvent(EventCatalog.AppsEvents.SORT, String.valueOf(type));
    }

    /**
     * The uninstall button: the checked apps are uninstalled one after another, each through the
     * system's uninstall dialog.
     */
    public void onUninstallClicked(View view) {
        pendingUninstalls.clear();
        List<AppEntry> apps = AppDataManager.getAppList();
        if (apps != null) {
            for (AppEntry entry : apps) {
                if (entry.selected) {
                    pendingUninstalls.add(entry.packageName);
                }
            }
        }
        LogUtil.logDebug(TAG, "uninstall " + pendingUninstalls.size() + " apps");
        uninstallNext();
    }

    private void uninstallNext() {
        uninstallingPackage = pendingUninstalls.poll();
        if (uninstallingPackage != null) {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + uninstallingPackage));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(intent, REQUEST_UNINSTALL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UNINSTALL && uninstallingPackage != null) {
            if (resultCode == RESULT_OK) {
                sendAppsEvent(EventCatalog.AppsEvents.UNINSTALL_DONE, uninstallingPackage);
                if (biLaunchLabel != null) {
                    CommonUtil.sendNotifyBI(getApplicationContext(), EventCatalog.AppsEvents.RARELY_USED_APPS,
                            NotificationEvents.NotifyEvents.NOTIFY_EXECUTED, biLaunchLabel);
                }
                AppDataManager.removeApp(uninstallingPackage);
                AppCleanManager.removePackage(uninstallingPackage);
            } else {
                sendAppsEvent(EventCatalog.AppsEvents.UNINSTALL_CANCEL, uninstallingPackage);
            }
            uninstallNext();
        }
    }

    private void openAppDetails(String pkgName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + pkgName));
        startActivity(intent);
        sendAppsEvent(EventCatalog.AppsEvents.GOTO_DETAIL, pkgName);
    }

    private void sendAppsEvent(TypedValues.StringValue action, String label) {
        BiBuilders.PrdAccumEventBuilder event = ((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                .setPrdCategory(EventCatalog.AppsEvents.APPS)
                .setAction(action)
                .setLabel(new TypedValues.BaseStringValue(label)))
                .setValueFlag("add_value_flag", 1L);
        BiLogger.getInstance(getApplicationContext()).saveAccumEvent(event);
    }

    @Override
    public TrackerProvider.TrackerWrapper getWrapper() {
        return new TrackerProvider.TrackerWrapper(ActivityNames.AppMgrList.name);
    }
}
