/*
 * Coordinates the game tuning screens with the shared GameMinerController. Public calls from the
 * attached activity become worker-handler messages or posted runnables. The controller reports
 * back through the LoaderCallback methods, and results are forwarded as main-handler messages to
 * the BaseGameActivity that is currently attached. One static instance is shared by every activity
 * that asks for it: onAttach swaps in the newest activity, and onStop releases the controller and
 * clears the instance so the next getInstance call rebuilds it. Per-app tuning switches go to
 * GameTuningUtils, the controller and a preference flag, and the selected app list is stored in a
 * private preference file.
 */
package com.htc.pitroad.gametuning.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.htc.pitroad.gametuning.receiver.GameTuningReceiver;
import com.htc.pitroad.gametuning.ui.AddGameActivity;
import com.htc.pitroad.gametuning.ui.BaseGameActivity;
import com.htc.pitroad.gametuning.ui.GameTuningActivity;
import com.htc.pitroad.gametuning.util.GameTuningUtils;

import java.util.LinkedList;

/**
 * Center class for GameTuning
 */
public class GameTuningEngine extends EngineBase implements
        GameMinerController.LoaderCallback {

    /**
     * Shared engine, created lazily in getInstance and reset to null in onStop.
     */
    private static GameTuningEngine instance = null;

    /**
     * Read once in the constructor; when false, enableAppInternal and feedbackTuneState return
     * without doing anything.
     */
    private static boolean supported = false;

    private final String logTag = "GT GameTuningEngine";

    /**
     * Name of the preference file that savePreferenceInternal rewrites from scratch on every save.
     */
    private final String storeListName = "preference_store_list";

    /**
     * Application context, so it outlives any single attached activity; used for the
     * GameTuningUtils calls.
     */
    private Context context;

    /**
     * Factory method
     */
    public static GameTuningEngine getInstance(Activity activity) {

        // A null activity yields null rather than an instance, so callers must check the result.
        if (activity == null) {

            return null;
        }

        // Only the first call, or the first call after onStop, builds a new engine; later calls
        // reuse it together with the state it holds.
        if (instance == null) {

            instance = new GameTuningEngine(activity);
        }

        // Runs on every call, so the most recent caller becomes foregroundActivity even when the
        // instance is reused.
        instance.onAttach(activity);

        return instance;
    }

    /**
     * Builds the engine around the first activity and registers itself as the controller's
     * callback. A null activity throws IllegalArgumentException, although getInstance already
     * filters that case out.
     */
    private GameTuningEngine(Activity activity) {

        if (activity == null) {

            throw new IllegalArgumentException();
        }

        Log.d(logTag, "[GameTuningEngine]");

        // Appends to the tag inherited from EngineBase.
        tag += " GameTuningEngine";
        foregroundActivity = activity;
        context = foregroundActivity.getApplicationContext();

        // Support is checked once per instance; a new check happens only after onStop clears the
        // instance.
        supported = GameTuningUtils.isGameTuningSupported(context);
        Log.d(logTag, "[GameTuningEngine] Supported =" + supported);

        // The controller is reached through GameMinerController.getInstance(), so these calls
        // point it at the newest engine and activity.
        GameMinerController.getInstance().setActivity(foregroundActivity);
        GameMinerController.getInstance().setCallback(this);

    }

    /**
     * Turns tuning on or off for one package and then reports the new state to the controller.
     * When isOwnerThread() is true, both steps are posted together as one runnable on the worker
     * handler; otherwise they run at once on the calling thread. If the handler is null or post
     * returns false, nothing happens.
     */
    public void setGameTuningEnabled(final String packageName,
            final boolean enable) {

        Log.d(logTag, "[GameTuningEngine] enable: " + enable);

        if (isOwnerThread()) {

            ProxyHandler handler = getWorkerHandler();
            Log.d(logTag, "[GameTuningEngine] handler: " + handler);

            if (handler != null
                    && handler.post(new Runnable() {

                        @Override
                        public void run() {

                            enableAppInternal(packageName, enable);
                            feedbackTuneState(packageName, enable);
                        }
                    })) {

            }

        } else {

            enableAppInternal(packageName, enable);
            feedbackTuneState(packageName, enable);

        }
    }

    /**
     * Applies the switch through GameTuningUtils and, only if that call did not throw, records or
     * clears the first-boosted flag; on unsupported devices it does nothing.
     */
    private void enableAppInternal(String packageName, boolean enable) {

        if (!supported) {

            Log.w(logTag, "[enabledAppGameTuningInternal] not support");

            return;
        }

        Log.d(logTag, "[enabledAppGameTuningInternal] packageName = "
                + packageName + " enable = " + enable);

        try {

            GameTuningUtils.setAppEnableGameTuning(context, packageName,
                    enable);

        } catch (Exception e) {

            Log.w(logTag, "[enabledAppGameTuningInternal] failed.");

            return;

        }

        // Runs only after the system call succeeded, so the flag matches the applied state: true
        // writes the marker, false removes the key.
        PreferenceHelper.setPackageFirstBoosted(foregroundActivity,
                packageName, enable);
    }

    /**
     * Relays a search status to the main handler as message 10031, which onMainMessage passes to
     * setListState.
     */
    private void notifyPreparingListData(int nStatus) {

        Log.d(logTag, "[onPreparingListData] status = " + nStatus);

        postMainMessageArgs(10031, nStatus, 0, null);

    }

    /**
     * Sends the ordered items to the main handler as message 10030, which onMainMessage passes to
     * setAppInfos.
     */
    private void notifyListItemLoaded(AppItem[] items) {

        Log.d(logTag, "[onListItemLoaded] items size: " + items.length);

        if (items == null) {

            new IllegalAccessException();
        }

        postMainMessage(10030, items);

    }

    /**
     * Broadcasts the labels of automatically enabled apps to GameTuningReceiver under a permission
     * string; this is called only from onItemsLoaded.
     */
    private void sendAutoEnabledNotify(String[] Enabledlist) {

        if (foregroundActivity == null) {

            Log.w(logTag, "[sendNotify4AutoEnabled] fail.");

            return;
        }

        Log.d(logTag, "[setNotificationByAutoEnabledAppList] size = "
                + Enabledlist.length);

        Intent intent = new Intent();

        intent.setAction("com.htc.intent.action.APPINSTALLED");
        intent.putExtra("notify_auto_enabled", Enabledlist);
        // setClass makes the intent explicit, so only GameTuningReceiver is targeted regardless of
        // the action string.
        intent.setClass(foregroundActivity, GameTuningReceiver.class);

        // Broadcast failures are logged and swallowed, and callers get no signal.
        try {

            foregroundActivity.sendBroadcast(intent,
                    "com.htc.permission.APP_DEFAULT");

        } catch (Exception e) {

            Log.w(logTag, "[setNotificationByAutoEnabledAppList]"
                    + " catch exception when conducting intent"
                    + " before notify auto enabled");

            e.printStackTrace();

        }

    }

    /**
     * Queues message 10004 with the flag packed into arg1 as 1 or 0 and the item in obj;
     * onWorkerMessage unpacks them for selectAppItem.
     */
    public void selectItem(AppItem item, boolean bRemove) {

        postWorkerMessageArgs(10004, bRemove ? 1 : 0, 0, item);
    }

    /**
     * Queues message 10003 with both values in arg1 and arg2 for applyAppSelectedResult on the
     * worker.
     */
    public void applySelectResult(int nID, int nType) {

        postWorkerMessageArgs(10003, nID, nType, null);

    }

    /**
     * Queues message 10002; onStop removes pending 10002 messages, so an update requested just
     * before a stop may never run.
     */
    public void updateListItems(int nLoadType) {

        postWorkerMessageArgs(10002, nLoadType, 0, null);
    }

    /**
     * Uses the same thread rule as setGameTuningEnabled: posted to the worker handler when
     * isOwnerThread() is true, run inline otherwise.
     */
    public void clearAddingItems() {

        Log.d(logTag, "[cleanAddingItems]");

        if (isOwnerThread()) {

            ProxyHandler handler = getWorkerHandler();

            if (handler != null
                    && handler.post(new Runnable() {

                        @Override
                        public void run() {

                            clearAddingItemsInternal();

                        }
                    })) {

            }

        } else {

            clearAddingItemsInternal();

        }
    }

    private void clearAddingItemsInternal() {

        GameMinerController.getInstance().clearSelectedItems();

    }

    /**
     * Reads straight from the controller on the calling thread, without going through the worker
     * handler.
     */
    public AppItem[] getAppItems() {

        return GameMinerController.getInstance().getSelectedItems();
    }

    /**
     * Returns the controller's selected-item count.
     */
    public int getSearchStatus() {

        return GameMinerController.getInstance().getSelectedCount();
    }

    /**
     * Passes the new state to the controller's setAppEnabled; it is skipped on unsupported
     * devices, as enableAppInternal is.
     */
    private void feedbackTuneState(String packageName, boolean enable) {

        if (!supported) {

            Log.w(logTag, "[feedbackTuneStateToCloudInternal] not support");
            return;
        }

        Log.d(logTag, "[feedbackTuneStateToCloudInternal] pkgName: "
                + packageName + " enable: " + enable);

        GameMinerController.getInstance().setAppEnabled(packageName, enable);

    }

    /**
     * Stores the list and then asks the controller to refresh app info, in that order. Both steps
     * run on the worker handler when isOwnerThread() is true and inline otherwise.
     */
    public void savePreferences(final AppItem[] items) {

        Log.d(logTag, "[savePreference]");

        if (isOwnerThread()) {

            ProxyHandler handler = getWorkerHandler();

            Log.d(logTag, "[savePreference] handler: " + handler);

            if (handler != null
                    && handler.post(new Runnable() {

                        @Override
                        public void run() {

                            savePreferenceInternal(items);
                            syncServerCachedData2DB();
                        }
                    })) {

            }

        } else {

            savePreferenceInternal(items);
            syncServerCachedData2DB();

        }
    }

    private void syncServerCachedData2DB() {

        Log.d(logTag, "[syncServerCachedData2DBInternal]");

        GameMinerController.getInstance().refreshAppInfo();
    }

    /**
     * Rebuilds preference_store_list as package name mapped to isSelected(). Every priority 1 item
     * is stored, priority 2 items only when selected, and the controller's removed items when
     * their priority is 2.
     */
    private void savePreferenceInternal(AppItem[] listItems) {

        if (listItems == null) {

            Log.w(logTag, "[savePreferenceInternal]" + " no app to store");
            return;
        }

        Log.d(logTag, "[savePreferenceInternal] App Info size : "
                + listItems.length);

        SharedPreferences pref;

        try {

            pref = foregroundActivity.getSharedPreferences(storeListName,
                    Context.MODE_PRIVATE);

        } catch (Exception e) {

            Log.w(logTag, "[savePreferenceInternal]"
                    + " catch exception when saving preferences");
            e.printStackTrace();

            return;

        }

        SharedPreferences.Editor editor = pref.edit();

        // The clear is committed on its own before any new entries are written, so entries for
        // apps no longer in the list disappear.
        editor.clear().commit();

        for (int i = 0; i < listItems.length; i++) {

            Log.d(logTag, "[savePreferenceInternal] AppName = "
                    + listItems[i].getLabel() + " type = "
                    + listItems[i].getPriority());

            // Example: a priority 2 item with isSelected() false is skipped, while a priority 1
            // item is always written, so it can be stored as false.
            if (listItems[i].getPriority() == 1
                    || (listItems[i].getPriority() == 2
                            && listItems[i].isSelected())) {

                Log.d(logTag, "[savePreferenceInternal] save AppName = "
                        + listItems[i].getLabel() + " type = "
                        + listItems[i].getPriority());

                editor.putBoolean(listItems[i].getPackageName(),
                        listItems[i].isSelected());

            }

        }

        AppItem[] removedItems = GameMinerController.getInstance()
                .getGameRemovedItems();

        if (removedItems != null) {

            for (int i = 0; i < removedItems.length; i++) {

                Log.d(logTag, "[savePreferenceInternal] AppName = "
                        + removedItems[i].getLabel() + " type = "
                        + removedItems[i].getPriority());

                // Removed priority 2 items are stored whatever their selection; a package that
                // also appears in listItems is overwritten by this later put.
                if (removedItems[i].getPriority() == 2) {

                    Log.d(logTag, "[savePreferenceInternal] save AppName = "
                            + removedItems[i].getLabel() + " type = "
                            + removedItems[i].getPriority());

                    editor.putBoolean(removedItems[i].getPackageName(),
                            removedItems[i].isSelected());

                }

            }

        } else {

            Log.w(logTag, "[savePreferenceInternal] removed game is empty.");

        }

        // A single synchronous commit covers every entry written after the clear.
        editor.commit();

    }

    /**
     * Controller callback that only relays the status to the main handler.
     */
    @Override
    public void onSearchStatus(int status) {

        Log.d(logTag, "[onUpdateGameSearchStatus] status = " + status);

        notifyPreparingListData(status);
    }

    /**
     * Reconciles each item's tuning state, then orders the list and sends it to the UI. Items are
     * changed in place through setVisible, so the caller's array sees the new states.
     */
    @Override
    public void onItemsLoaded(int nLoaderType, AppItem[] items) {

        if (items == null) {

            Log.w(logTag, "[onLoaderCompleted] item is null");
            return;
        }

        Log.d(logTag, "[onLoaderCompleted] item size: " + items.length);

        // Loader type 3 skips reconciliation, so those items keep their incoming visible flag.
        if (nLoaderType != 3) {

            LinkedList<String> Autolist = new LinkedList<String>();

            boolean enabled = false;

            for (int i = 0; i < items.length; i++) {

                int nServerAppState = GameMinerController.getInstance()
                        .getAppStatus(items[i].getPackageName());

                Log.w(logTag, "[onLoaderCompleted] nServerAppState: "
                        + nServerAppState + " type = " 
                        + items[i].getPriority()
                        + " PkgName: "
                        + items[i].getPackageName() 
                        + " enabled = "
                        + items[i].isVisible()
                        + " removed = "
                        + items[i].isSelected()
                        );

                // A non-zero controller status means the live GameTuningUtils setting wins, and a
                // failed lookup counts as disabled. Status 0 lets the item's visible flag decide;
                // a true flag turns tuning on immediately and adds the label to the auto-enabled
                // list.
                if (nServerAppState != 0) {

                    try {

                        enabled = GameTuningUtils.isAppEnableGameTuning(
                                this.context, items[i].getPackageName());

                    } catch (Exception e) {

                        enabled = false;

                        Log.w(logTag,
                                "[onLoaderCompleted] isAppEnableGameTuning failed. "
                                        + items[i].getPackageName());
                    }
                    
                    Log.w(logTag, "[onLoaderCompleted] " 
                            + items[i].getPackageName()
                            + ", enabled = " + enabled);

                } else {

                    enabled = items[i].isVisible();

                    if (enabled) {

                        enableAppInternal(items[i].getPackageName(), enabled);
                        feedbackTuneState(items[i].getPackageName(), enabled);

                        Autolist.add(items[i].getLabel());
                    }
                }

                // Writes the resolved state back, so from here on visible means tuning is enabled,
                // both for the ordering below and for the UI.
                items[i].setVisible(enabled);

            }

            // The broadcast goes out only when at least two apps were auto-enabled; with a single
            // app nothing is sent.
            if (Autolist != null && Autolist.size() > 1) {

                sendAutoEnabledNotify(Autolist.toArray(new String[Autolist
                        .size()]));
                Autolist.clear();
            }
        }

        // This is a stable partition. Under loader type 4, enabled items come first and the rest
        // follow, each group keeping input order; any other type puts every item in normalItems,
        // so order is unchanged. Example: items a, b, c with visible flags false, true, true under
        // type 4 become b, c, a.
        LinkedList<AppItem> featureItems = new LinkedList<AppItem>();
        LinkedList<AppItem> normalItems = new LinkedList<AppItem>();

        for (AppItem item : items) {

            boolean isEnable = false;

            if (nLoaderType == 4) {

                isEnable = item.isVisible();
            }

            if (isEnable) {

                featureItems.add(item);

            } else {

                normalItems.add(item);

            }
        }

        for (AppItem item : normalItems) {

            featureItems.add(item);
        }

        notifyListItemLoaded(featureItems.toArray(new AppItem[featureItems
                .size()]));

        if (featureItems != null) {

            featureItems.clear();
        }

        if (normalItems != null) {

            normalItems.clear();
        }

        return;
    }

    /**
     * Turns tuning off and reports false for every removed app. On the owner thread each app gets
     * its own runnable on the worker handler, and none are posted if the handler is null.
     */
    @Override
    public void onAppsRemoved(AppItem[] removeApps) {

        Log.d(logTag, "[onAppRemoved] removed size = " + removeApps.length);

        if (isOwnerThread()) {

            ProxyHandler handler = getWorkerHandler();

            for (final AppItem item : removeApps) {

                if (handler != null
                        && handler.post(new Runnable() {

                            @Override
                            public void run() {

                                enableAppInternal(item.getPackageName(), false);
                                feedbackTuneState(item.getPackageName(), false);

                            }
                        })) {

                }
            }

        } else {

            for (AppItem item : removeApps) {

                enableAppInternal(item.getPackageName(), false);
                feedbackTuneState(item.getPackageName(), false);
            }
        }
    }

    /**
     * Sets the controller's search type from the attached activity's class, then queues 10001 so
     * the worker requests the app list. Any other activity class leaves the previous search type
     * in place.
     */
    @Override
    protected void onStart() {

        if (foregroundActivity == null) {

            Log.w(logTag, "[onInitialize] Activity is null, do nothing.");
            return;
        }

        Log.d(logTag, "[onInitialize]");

        if (foregroundActivity instanceof GameTuningActivity) {

            GameMinerController.getInstance().setSearchType(2);

            Log.d(logTag, "[onInitialize] -- SOURCE_TYPE_SERVER_GAME_APPS");

        } else if (foregroundActivity instanceof AddGameActivity) {

            GameMinerController.getInstance().setSearchType(3);

            Log.d(logTag, "[onInitialize] -- SOURCE_TYPE_INSTALLED_APPS");

        }

        // Queued after setSearchType, so the worker's request sees the chosen type.
        postWorkerMessage(10001);

        return;
    }

    /**
     * Drops pending messages 10030, 10031, 10001 and 10002, releases the controller and clears the
     * shared instance. Queued 10003 and 10004 messages and posted runnables are left in place.
     */
    @Override
    protected void onStop() {

        Log.d(logTag, "[onRelease]");

        // release message
        if (mainHandler != null) {

            mainHandler.removeMessages(10030);
            mainHandler
                    .removeMessages(10031);
        }

        if (workerHandler != null) {

            workerHandler
                    .removeMessages(10001);
            workerHandler
                    .removeMessages(10002);
        }

        GameMinerController.getInstance().release();

        // The next getInstance call builds a fresh engine, which repeats the support check and the
        // controller wiring.
        instance = null;

        return;
    }

    /**
     * Unpacks the messages queued by the public methods and by onStart, then calls the matching
     * controller method; unknown codes are ignored.
     */
    @Override
    protected void onWorkerMessage(Message message) {

        switch (message.what) {

        case 10003:

            Log.d(logTag, "[MSG_APPLY_APPS_SELECT_RESULT] ");

            int nID = message.arg1;
            int nType = message.arg2;

            GameMinerController.getInstance().applyAppSelectedResult(nID,
                    nType);

            break;

        case 10004:

            Log.d(logTag, "[MSG_SELECT_APPS_ITEMS] ");

            // Only 1 means remove; any other arg1 value is treated as false.
            boolean bRemove = (message.arg1 == 1) ? true : false;
            AppItem item = (AppItem) message.obj;

            GameMinerController.getInstance().selectAppItem(item, bRemove);
            break;

        case 10001:

            Log.d(logTag, "[MSG_INIT_LIST_ITEMS] ");

            GameMinerController.getInstance().requestAppInfoList();
            break;

        case 10002:

            Log.d(logTag, "[MSG_UPDATE_LIST_ITEMS] ");

            int nLoadType = message.arg1;
            GameMinerController.getInstance().updateData(nLoadType);

            break;

        default:

            break;
        }
    }

    /**
     * Delivers controller results to the attached activity cast to BaseGameActivity. A cast
     * failure is caught and logged like any other exception, and a null activity drops the
     * message.
     */
    @Override
    protected void onMainMessage(Message message) {

        AppItem[] items;

        switch (message.what) {

        case 10030:

            if (foregroundActivity == null) {

                break;
            }

            Log.d(logTag, "[MSG_INITIALIZE_UI] ");

            items = (AppItem[]) message.obj;

            try {

                ((BaseGameActivity) foregroundActivity).setAppInfos(items);

            } catch (Exception e) {

                Log.w(logTag, "[MSG_INITIALIZE_UI]"
                        + " catch exception when initializing UI");
                e.printStackTrace();

            }

            break;

        case 10031:

            if (foregroundActivity == null) {

                break;

            }

            Log.d(logTag, "[MSG_BEFORE_INITIALIZE_UI] ");

            int nStatus = message.arg1;

            try {

                ((BaseGameActivity) foregroundActivity).setListState(nStatus);

            } catch (Exception e) {

                Log.w(logTag, "[MSG_BEFORE_INITIALIZE_UI]"
                        + " catch exception when Preparing list items.");

                e.printStackTrace();

            }

            break;

        default:

            break;
        }
    }

    /**
     * Replaces the stored activity with the caller but does not update the controller's activity,
     * which only the constructor sets.
     */
    @Override
    protected void onAttach(Activity activity) {

        if (foregroundActivity != activity) {

            foregroundActivity = activity;
        }
    }
}
