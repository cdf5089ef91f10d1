/*
 * Keeps two process-wide lists of newly installed app names, one for apps whose tuning was turned
 * on automatically and one for unverified apps, and posts a single summary notification with id
 * 1005 from them. An install broadcast rates the package against the local predefined lists, may
 * enable tuning and tell AppInfoService, then reposts the notification, with the unverified list
 * taking priority. The notification-removed broadcast empties both lists so counts restart, and an
 * uninstall that is not part of a replace drops the package from preferences. The lists are
 * static, so they persist across receiver instances for the life of the process.
 */
package com.htc.pitroad.gametuning.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.gametuning.engine.PreferenceHelper;
import com.htc.pitroad.gametuning.predefined.LocalPredefineList;
import com.htc.pitroad.gametuning.predefined.RatingList;
import com.htc.pitroad.gametuning.ui.GameTuningActivity;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.NotificationUtil;
import com.htc.pitroad.gametuning.util.GameTuningUtils;

import java.util.LinkedList;

public class GameAppInstalledReceiver extends GameTuningReceiver {

    /**
     * Display names, not package names, of apps that matched neither list and came with no
     * auto-enabled extra; each install appends, so reinstalling can add a duplicate name.
     */
    private static LinkedList<String> unverifiedApps = new LinkedList<String>();
    /**
     * Display names of apps enabled by this receiver or passed in the notify_auto_enabled extra;
     * emptied by cleanNotification.
     */
    private static LinkedList<String> verifiedApps = new LinkedList<String>();
    // Row 0: texts for non-verified apps, row 1: texts for auto-enabled apps.
    private static int[][] notificationTextIds = new int[2][3];

    /**
     * Refills the static text table on every construction; the values are constants, so repeated
     * construction rewrites the same ids.
     */
    public GameAppInstalledReceiver() {
        if (notificationTextIds != null) {
            notificationTextIds[0][0] = R.string.gametuning_notification_bar_content_non_verified_1;
            notificationTextIds[0][1] = R.string.gametuning_notification_bar_content_non_verified_2;
            notificationTextIds[0][2] = R.string.gametuning_notification_bar_content_non_verified_more;
            notificationTextIds[1][0] = R.string.gametuning_notification_bar_content;
            notificationTextIds[1][1] = R.string.gametuning_notification_bar_content_2;
            notificationTextIds[1][2] = R.string.gametuning_notification_bar_content_more_than_3;
        }
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.htc.intent.action.APPINSTALLED".equals(action)) {
            Log.w("GT GameAppInstalledReceiver", "onActionReceived - GAMEAPP_INSTALLED");

            // These names are used only when the package itself is neither white- nor blacklisted.
            String[] autoEnabledApps = intent.getStringArrayExtra("notify_auto_enabled");
            Log.w("GT GameAppInstalledReceiver", "intent: " + intent);
            Intent gameBoostIntent = new Intent(context,
                    GameTuningActivity.class);
            gameBoostIntent.putExtra("game_tuning_launch", "game notification");
            // Handed to NotificationUtil with the clear action, which this receiver handles by
            // emptying both lists. It names the receiver, since an implicit broadcast no longer
            // reaches a manifest receiver from Android O on.
            Intent clearIntent = new Intent();
            clearIntent.setAction("com.htc.intent.action.NOTIFICATION_REMOVED");
            clearIntent.setClass(context, GameTuningReceiver.class);

            String appName = intent.getStringExtra("app_name");
            String packageName = intent.getStringExtra("app_packagename");
            Log.w("GT GameAppInstalledReceiver", "App name: " + appName + ", Package name:" + packageName);
            boolean isTalkbackActive = false;
            int rating = 0;
            boolean showNotification = true;

            // With touch exploration on, a whitelisted app is not enabled now but saved as a
            // TalkBack extra and no notification is posted; TalkBackStateChangeReceiver replays it
            // as an install broadcast when TalkBack turns off.
            isTalkbackActive = CommonUtil.isTouchExplorationOn(context);
            rating = getRatingType(packageName);

            if (rating == 1) {
                if (!isTalkbackActive) {
                    try {
                        GameTuningUtils.setAppEnableGameTuning(context, packageName, true);
                    } catch (Exception e) {
                        Log.w("GT GameAppInstalledReceiver", "[onActionReceived] setAppEnableGameTuning true failed");
                    }
                    // The name is added after the catch, so it lands in verifiedApps even if
                    // enabling threw.
                    GameAppInstalledReceiver.verifiedApps.add(appName);
                    Intent intentAppInfo = new Intent("com.htc.pitroad.appminer.action.ENABLE_GAME_TUNING");
                    intentAppInfo.setClass(context, AppInfoService.class);
                    intentAppInfo.putExtra("intent_from", "pitroad_game_tuning");
                    intentAppInfo.putExtra("package_name", packageName);
                    intentAppInfo.putExtra("game_tuning_status", true);
                    try {
                        context.startService(new Intent(intentAppInfo));
                    } catch (Exception e) {
                        Log.w("GT GameAppInstalledReceiver", "[onActionReceived] Start service fail." + e);
                    }
                } else {
                    PreferenceHelper.saveTalkbackExtra(context, packageName, appName);
                }
            } else if (rating == -1) {
                // A blacklisted app joins neither list and suppresses posting for this broadcast.
                showNotification = false;
            } else if (autoEnabledApps != null && autoEnabledApps.length > 0) {
                for (String verifyApp : autoEnabledApps) {
                    GameAppInstalledReceiver.verifiedApps.add(verifyApp);
                }
            } else {
                unverifiedApps.add(appName);
            }
            Log.w("GT GameAppInstalledReceiver", "verify count: " + verifiedApps.size() +
                    " none-Verified count: " + unverifiedApps.size());
            // Only one list is shown per post: while any unverified name exists, verified names
            // are not shown, e.g. 1 unverified and 3 verified names give the single-app
            // non-verified text.
            if (!isTalkbackActive && showNotification) {
                if ((unverifiedApps != null) && (unverifiedApps.size() > 0)) {
                    Log.w("GT GameAppInstalledReceiver", "gametuning notification bar non verified");
                    sendNotification(context, unverifiedApps, gameBoostIntent, clearIntent, 0);
                }
                else if ((verifiedApps != null) && (verifiedApps.size() > 0)) {
                    Log.w("GT GameAppInstalledReceiver", "game boost auto enabled showing in notification bar");
                    sendNotification(context, verifiedApps, gameBoostIntent, clearIntent, 1);
                }
            }
        }
        else if ("com.htc.intent.action.NOTIFICATION_REMOVED".contains(action)) {
            Log.w("GT GameAppInstalledReceiver", "remove game notification");
            GameAppInstalledReceiver.cleanNotification();
        }
        else if (Intent.ACTION_PACKAGE_REMOVED.contains(action)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            boolean isPackageReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            Log.d("GT GameAppInstalledReceiver", "pkgName: " + packageName + " replacing: " + isPackageReplacing);
            if (!isPackageReplacing) {
                Log.w("GT GameAppInstalledReceiver", "remove app uninstalled ");
                PreferenceHelper.removeAppFromPreference(context, packageName);
            }
        }
    }

    /**
     * Returns 1 if pkg contains a white list entry, otherwise -1 if it contains a black list entry,
     * otherwise 0; null pkg gives 0. The match is by substring, e.g. entry "com.htc." matches
     * pkg "com.htc.game".
     */
    private int getRatingType(String pkg) {
        int rating = 0;
        if (pkg != null) {
            String[] packageNames = {pkg};
            RatingList mRating = null;
            // The builder takes the game list as its white list and the version list as its black
            // list, and the two loops below read them back through getWhiteList and getBlackList.
            mRating = new RatingList.Builder(packageNames)
                    .setLocalWhiteList(LocalPredefineList.getGameBlacklist())
                    .setLocalBlackList(LocalPredefineList.getVersionBlacklist())
                    .build();
            String[] mlist = mRating.getWhiteList();
            for (String wl : mlist) {
                if (pkg.contains(wl)) {
                    Log.d("GT GameAppInstalledReceiver", "rating in AEC : " + pkg);
                    rating = 1;
                    break;
                }
            }
            if (rating == 0) {
                mlist = mRating.getBlackList();
                for (String bl : mlist) {
                    if (pkg.contains(bl)) {
                        Log.d("GT GameAppInstalledReceiver", "rating in ADC : " + pkg);
                        rating = -1;
                        break;
                    }
                }
            }

        } else {
            Log.e("GT GameAppInstalledReceiver", "pkg is null, do nothing.");
        }
        return rating;
    }

    /**
     * Runs on the notification-removed action, so the next install starts a fresh summary instead
     * of extending names already cleared away.
     */
    private static void cleanNotification() {
        Log.w("GT GameAppInstalledReceiver", "+cleanNotification");
        if (unverifiedApps != null) {
            unverifiedApps.clear();
        }
        if (verifiedApps != null) {
            verifiedApps.clear();
        }
        Log.w("GT GameAppInstalledReceiver", "-cleanNotification");
    }


    /**
     * Chooses text from row type of notificationTextIds by list size: one name gives the base text
     * plus the name, two names fill a two-argument format, and three or more pass the first two
     * names and the remaining count, e.g. 5 names give countType 4 and count 3. An empty list
     * gives countType -1, leaving text null.
     */
    private void sendNotification(Context context, LinkedList<String> countList, Intent boostIntent, Intent clearIntent, int type) {
        String text = null;
        if ((context != null) && (countList != null) && (boostIntent != null) && (clearIntent != null)) {
            int countType = countList.size() - 1;
            Log.w("GT GameAppInstalledReceiver", "sendNotification countType: " + countType);
            switch (countType) {
                case 0:
                    text = context.getResources().getString(notificationTextIds[type][0]) + " " + countList.get(0);
                    break;
                case 1:
                    text = context.getResources().getString(notificationTextIds[type][1], countList.get(0), countList.get(1));
                    break;
                default:
                    if (countType >= 2) {
                        int count = countList.size() - 2;
                        text = context.getResources().getString(notificationTextIds[type][2], countList.get(0), countList.get(1), count);
                    }
                    break;
            }
            int icon = R.drawable.stat_notify_boost;
            // A fixed id, so each post replaces the previous summary; TalkBackStateChangeReceiver
            // cancels the same id.
            int id = 1005;
            NotificationUtil.showNotification(context, boostIntent, clearIntent, id, context.getResources().getString(R.string.app_name), text, icon);
        }
    }
}
