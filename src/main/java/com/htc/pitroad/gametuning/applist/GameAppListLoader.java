/*
 * Loads the game package names from the AppInfoServiceHelper singleton, converts them to AppItems
 * of list type 2 and passes them to the registered callback during initialize. A callback must be
 * set before initialize, or the loaded list is discarded.
 */
package com.htc.pitroad.gametuning.applist;

import android.app.Activity;
import android.util.Log;

import com.htc.pitroad.gametuning.engine.AppInfoServiceHelper;
import com.htc.pitroad.gametuning.engine.AppItem;

public class GameAppListLoader extends AppListLoaderBase {

    private final static String DEBUG_TAG = "GT GameAppListLoader";
    private AppListCallback callback = null;

    public GameAppListLoader(Activity activity) {
        super(activity, DEBUG_TAG);
        this.activity = activity;
    }

    @Override
    protected void onInitialize() {
        Log.d(DEBUG_TAG, "[onInitialize]");
        String[] gameList = AppInfoServiceHelper.getInstance().getPackageNames();
        if (gameList != null) {
            Log.d(DEBUG_TAG, "[onInitialize] game count: " + gameList.length);
        }

        // list type 2 marks the game list
        AppItem[] result = this.convertList2AppInfo(gameList, 2);
        // A null game list makes convertList2AppInfo return null, which reaches the callback as
        // null.
        if (callback != null) {
            callback.onLoaded(2, result);
        }
    }

    @Override
    protected void onDeInitialize() {
        Log.d(DEBUG_TAG, "[onDeInitialize]");
        callback = null;
    }

    @Override
    protected void onCallback(AppListCallback callback) {
        // Only the first non-null callback is kept; onDeInitialize clears it so that another can
        // be registered.
        if (this.callback == null && callback != null) {
            this.callback = callback;
        }
    }
}
