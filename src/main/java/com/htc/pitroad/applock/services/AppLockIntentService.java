/*
 * Runs app-lock background jobs one intent at a time on the IntentService worker thread, branching
 * on the intent's action string. Some actions open the lock, reset-password or security-question
 * screens as new tasks. Others maintain app suggestions: a remotely supplied minimum lock rate is
 * kept in preferences, per-package server rates from the app database are compared against it, and
 * the app-lock badge is set from the result. DmSuggestionCallback receives that rate
 * asynchronously, records the sync time and calls AppLockLauncher.syncAllData when the value
 * changes. The sync_all_data branch refreshes the badge and prunes suggestions whose packages the
 * database no longer lists.
 */
package com.htc.pitroad.applock.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.applock.dao.SuggestionDao;
import com.htc.pitroad.applock.ui.activities.PatternActivity;
import com.htc.pitroad.applock.ui.activities.ResetMethod;
import com.htc.pitroad.applock.ui.activities.ResetPasswordActivity;
import com.htc.pitroad.applock.ui.activities.SQActivity;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.versioncheck.DmSession;
import com.htc.pitroad.versioncheck.SuggestionRateUtil;

import java.util.ArrayList;
import java.util.List;

public class AppLockIntentService extends IntentService {

    /**
     * The name passed to the superclass names the IntentService worker thread.
     */
    public AppLockIntentService() {
        super(AppLockIntentService.class.getSimpleName());
    }

    public AppLockIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLockLog.logInfo("app lock intent service, on handle intent");
        // Return early on a missing intent so the getAction calls below cannot throw.
        if(intent == null) {
            AppLockLog.logError("app lock intent service, invalid intent");
            return;
        }

        AppLockLog.logWarning("app lock intent service, action:" + intent.getAction());
        // The pattern screen needs a target package, so a missing or empty extra ends the request
        // without launching anything.
        if("launch_pattern_activity".equals(intent.getAction())) {
            String packageName = intent.getStringExtra("app_package_name");
            if(packageName == null || packageName.isEmpty()) {
                AppLockLog.logError("app lock intent service, no package");
                return;
            }

            // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
            // replaces any existing task so the lock screen starts fresh.
            AppLockLauncher.launchPatternForApp(this,
                    PatternActivity.FlowType.UNLOCK_APP_BY_FLOATING_WINDOW_MENU, packageName,
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if("launch_sq_activity".equals(intent.getAction())) {
            // The recovery screen follows the configured controller: Google SSO goes to password
            // reset, and every other method goes to security-question verification.
            if(AppLockUtils.getAppLockController(this) == ResetMethod.GOOGLE_SSO) {
                AppLockLauncher.launchResetPasswordWithFlags(this,
                        ResetPasswordActivity.ResetSource.FROM_FLOATING_WINDOW,
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } else {
                AppLockLauncher.launchSecurityQuestionWithFlags(this,
                        SQActivity.SQFlow.VERIFY_BY_FLOATING_WINDOW.getValue(),
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
        } else if("reset_pw_init".equals(intent.getAction())) {
            AppLockPrefs.setInitialized(this, false);
        }  else if("new_app_installed".equals(intent.getAction())) {
            // This action reads its package under the key app_packagename, while the other actions
            // use app_package_name.
            String packageName = intent.getStringExtra("app_packagename");
            handleNewAppInstalled(packageName);
        } else if("sync_all_data".equals(intent.getAction())) {
            try {
                // A default of 0 makes a rate that was never stored take the first-time branch
                // below; the other readers use 0.001 as their default instead.
                double remote = AppLockPrefs.getRemoteSuggestionRate(getApplicationContext(), 0);
                if(Double.compare(remote, 0) <= 0) {
                    // first time resolve remote suggestion from DM.
                    SuggestionRateUtil helper
                            = SuggestionRateUtil.getInstance();
                    String rateStr = helper.getSuggestionRate(
                            getApplicationContext(), "doubleSuggestionRate",
                            getApplication());
                    AppLockLog.logError("app lock intent service, remote suggestion rate:" + rateStr);
                    if(rateStr != null) {
                        // A non-numeric string makes parseDouble throw, which the catch absorbs;
                        // the finally block still refreshes the badge and prunes suggestions.
                        double rate = Double.parseDouble(rateStr);
                        AppLockPrefs.setRemoteSuggestionRate(getApplicationContext(), rate);
                    }
                    // 86,400,000 ms is 24 hours, so after the first fetch the next remote check is
                    // scheduled a day later.
                    AppLockUtils.scheduleRemoteSuggestionMonitor(getApplicationContext(), 86400000L);
                } else {
                    // check if 24 hour passed since the rate was last synced
                    double diff = System.currentTimeMillis()
                            - AppLockPrefs.getSuggestionRateSyncTime(getApplicationContext());
                    // The diff is compared against 24 hours in milliseconds; for a sync 25 hours
                    // ago, diff is 90,000,000, which exceeds 86,400,000, so the monitor is
                    // scheduled to fire after only 1000 ms.
                    if(Double.compare(diff, 8.64E07) > 0) {
                        AppLockUtils.scheduleRemoteSuggestionMonitor(getApplicationContext(), 1000);
                    }
                }
            } catch(Exception e) {
                AppLockLog.logInfo(e.getMessage());
            } finally {
                // Because these run in finally, the badge and stale-suggestion cleanup are
                // refreshed even when fetching or parsing the rate fails.
                refreshSuggestionBadge();
                removeStaleSuggestions();
            }
        } else if("suggest_apps".equals(intent.getAction())) {
            try {
                SuggestionRateUtil helper
                        = SuggestionRateUtil.getInstance();
                // The request is asynchronous, and the result arrives in DmSuggestionCallback. It
                // is built with the application context because the service instance can be
                // destroyed once onHandleIntent returns.
                helper.requestSuggestionRate(getApplicationContext(), "doubleSuggestionRate",
                        getApplication(), new DmSuggestionCallback(getApplicationContext()));
            } catch(Exception e) {
                AppLockLog.logInfo(e.getMessage());
            }
        } else if("remove_suggested_apps".equals(intent.getAction())) {
            String packageName = intent.getStringExtra("app_package_name");
            if(packageName == null || packageName.isEmpty()) {
                AppLockLog.logError("app lock intent service, no package");
                return;
            }

            try {
                SuggestionDao dao = new SuggestionDao(this);
                List<String> pkgSuggestions = dao.getSuggestions();
                // A delete is issued only for a package that is currently suggested; an unknown
                // package is a no-op apart from logging.
                if (pkgSuggestions.contains(packageName)) {
                    dao.deleteSuggestion(packageName);
                    AppLockLog.logInfo("app lock intent service, remove suggestion:" + packageName);
                }

                AppLockLog.logInfo("app lock intent service, finished check");
            } catch (Exception e) {
                AppLockLog.logInfo(e.getMessage());
            }
        }
    }

    /**
     * Raises the app-lock badge to 1 when the installed package's server lock rate reaches the
     * stored minimum and it is not already suggested. For example, a rate of 0.002 against a
     * minimum of 0.001 compares above zero and sets the badge. This path never clears the badge,
     * and a package absent from the app database is ignored.
     */
    private void handleNewAppInstalled(String packageName) {
        if(packageName == null || packageName.isEmpty()) {
            AppLockLog.logWarning("app lock intent service, invalid package name:" + packageName);
            return;
        }

        try {
            AppInfoDbHelper dbHelper = AppInfoDbHelper.getInstance(this);
            AppInfoPackage pkg = dbHelper.getPackageByPackageName(packageName);
            if(pkg == null) {
                AppLockLog.logWarning("app lock intent service, package not found:" + packageName);
                return;
            }

            SuggestionDao dao = new SuggestionDao(this);
            double suggestMinRate = AppLockPrefs.getRemoteSuggestionRate(this,
                    0.001);
            boolean suggest = false;
            if(Double.compare(pkg.getServerAppLockRate(), suggestMinRate) >= 0 &&
                    !dao.isSuggested(packageName)) {
                suggest = true;
            }

            if (suggest) {
                BadgeHelper.setBadgeCount(this, BadgeType.APPLOCK, 1);
                AppLockLog.logInfo("app lock intent service, suggest package:" + packageName);
            } else {
                AppLockLog.logInfo("app lock intent service, no suggestion.");
            }

            AppLockLog.logWarning("app lock intent service, finish handle new app installed");
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }
    }

    /**
     * Collects the package names the app database knows, reduces the stored suggestions to those
     * not in that set, and deletes them in one batch; with known [a, b] and suggestions [a, c], a
     * is dropped from the list and c is deleted.
     */
    private void removeStaleSuggestions() {
        try {
            AppInfoDbHelper dbHelper = AppInfoDbHelper.getInstance(this);
            List<AppInfoPackage> pkgs = dbHelper.getPackageListAll();

            ArrayList<String> pkgList = new ArrayList<>();
            for (AppInfoPackage pkg : pkgs) {
                pkgList.add(pkg.getPackageName());
            }

            SuggestionDao dao = new SuggestionDao(this);
            ArrayList<String> pkgSuggestions = dao.getSuggestions();
            // keep only suggestions whose package is no longer known
            for (int index = pkgSuggestions.size() - 1; index >= 0; --index) {
                // The loop walks backwards so that remove(index) only shifts entries already
                // visited and none is skipped.
                String suggestion = pkgSuggestions.get(index);
                if (pkgList.contains(suggestion)) {
                    suggestion = pkgSuggestions.remove(index);
                    AppLockLog.logInfo("app lock intent service, removed:" + suggestion);
                }
            }

            for (String suggestion : pkgSuggestions) {
                AppLockLog.logInfo("app lock intent service, " + suggestion +
                        " not exist, remove it from suggestion database.");
            }

            // Skipping an empty batch avoids calling the DAO when nothing is stale.
            if (!pkgSuggestions.isEmpty()) {
                dao.deleteSuggestions(pkgSuggestions);
            }
        } catch (Exception e) {
            AppLockLog.logDebug(e.getMessage());
        }
    }

    /**
     * Asks the database for packages that qualify under the current minimum rate given the stored
     * suggestions, then counts only those that still have a launcher activity. The badge becomes 1
     * on the first such package and 0 otherwise, so unlike the install path this can also clear
     * it.
     */
    private void refreshSuggestionBadge() {
        try {
            SuggestionDao dao = new SuggestionDao(this);
            double suggestMinRate = AppLockPrefs.getRemoteSuggestionRate(this,
                    0.001);
            AppInfoDbHelper dbHelper = AppInfoDbHelper.getInstance(this);
            List<AppInfoPackage> pkgs = dbHelper.getSuggestionsForAppLock(suggestMinRate,
                    dao.getSuggestions());
            boolean suggest = false;
            for (AppInfoPackage info : pkgs) {
                if (AppLockUtils.hasLauncherActivity(this, info.getPackageName())) {
                    AppLockLog.logInfo("app lock intent service, suggest:" + info.getPackageName());
                    suggest = true;
                    break;
                }
            }

            if (suggest) {
                BadgeHelper.setBadgeCount(this, BadgeType.APPLOCK, 1);
                AppLockLog.logInfo("app lock intent service, found suggestion.");
            } else {
                BadgeHelper.setBadgeCount(this, BadgeType.APPLOCK, 0);
                AppLockLog.logInfo("app lock intent service, no suggestion.");
            }

            AppLockLog.logWarning("app lock intent service, finish handle synced all data");
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }
    }

    /**
     * Receives the suggestion rate string from the DM session and stores it in preferences using
     * the context captured at construction.
     */
    class DmSuggestionCallback implements DmSession.VersionCallback {
        private Context context = null;

        public DmSuggestionCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onResult(String value) {
            try {
                if (value == null) {
                    AppLockLog.logInfo("DM server callback, invalid value");
                    return;
                }

                // The sync time is written before parsing, so a non-numeric reply still counts as
                // a sync and restarts the 24-hour window checked in sync_all_data.
                AppLockPrefs.setSuggestionRateSyncTime(context, System.currentTimeMillis());
                double suggestionRate = Double.valueOf(value);
                AppLockLog.logInfo("DM server callback, suggestion rate:" + suggestionRate);
                // Data is resynced only on a change; if 0.001 is stored and 0.005 arrives, the
                // compare is non-zero, so the new rate is saved and syncAllData runs. An identical
                // reply only updates the sync time.
                if (Double.compare(AppLockPrefs.getRemoteSuggestionRate(context,
                        0.001), suggestionRate) != 0) {
                    AppLockPrefs.setRemoteSuggestionRate(context, suggestionRate);
                    AppLockLauncher.syncAllData(context);
                }
            } catch (Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            }
        }
    }

}
