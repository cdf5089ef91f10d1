/*
 * An AsyncTaskLoader that builds the ordered app list on a background thread. It lists the
 * installed apps, runs the engine's initial auto-optimization when the engine says it is needed,
 * then orders the result: sorted optimized apps first, the remaining apps sorted after them, and
 * selected apps moved to the end. The canceled flag is set by cancelLoadInBackground and cleared
 * on each start; loadInBackground checks it between steps and returns null once it is set.
 */
package com.htc.pitroad.optfgapp.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.htc.pitroad.optfgapp.lister.InstalledAppsLister;
import com.htc.pitroad.optfgapp.lister.OptimizedLister;
import com.htc.pitroad.optfgapp.lister.SortLister;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MainListLoader extends AsyncTaskLoader{
    private final String TAG = OfaUtils.buildTag("MainListLoader");
    private LogUtil logger;
    private AutoOptEngine manager;
    /**
     * volatile because it is written on the main thread and read on the loader's background
     * thread.
     */
    private volatile boolean canceled ;
    public MainListLoader(Context context,AutoOptEngine manager) {
        super(context);
        this.manager=manager;

        logger.logDebug(TAG,"[MainListLoader]");
    }

    protected void onStartLoading(){
        logger.logDebug(TAG,"[onStartLoading] ");
        super.onStartLoading();
        canceled = false;
        // forceLoad runs on every start, so each return to the screen rebuilds the list.
        forceLoad();
    }

    protected void onStopLoading()
    {
        logger.logDebug(TAG,"[onStopLoading] ");
        super.onStopLoading();

        // Stopping the screen cancels any load that is in progress.
        cancelLoad();
    }

    protected void onReset()
    {
        logger.logDebug(TAG,"[onReset] ");
        super.onReset();
    }
    protected boolean onCancelLoad()
    {
        logger.logDebug(TAG,"[onCancelLoad] ");
        return super.onCancelLoad();
    }

    public void cancelLoadInBackground() {
        logger.logDebug(TAG,"[cancelLoadInBackground] ");
        super.cancelLoadInBackground();
        // A running loadInBackground sees the flag at its next check; steps that are already under
        // way finish.
        canceled = true;
    }

    @Override
    public Object loadInBackground() {
        logger.logDebug(TAG,"[loadInBackground] starts");
        List<AppOptInfo> allApps=new InstalledAppsLister(getContext()).handleList(null);

        //To determine if initialization is necessary
        if(!canceled && true== manager.isAutoOptNeeded(getContext())){
            if(!canceled)
            {   logger.logDebug(TAG,"[loadInBackground] OFAinit");
                // A separate ArrayList is passed, so adding or removing items in initAutoOpt does
                // not change allApps; the AppOptInfo objects themselves are shared.
                manager.initAutoOpt(getContext(), new ArrayList<AppOptInfo>(allApps));
            }
        }

        // A cancel that arrives after this check still lets the full list be built and returned.
        if(true== canceled)  {
            logger.logDebug(TAG,"[loadInBackground] Loading Canceled");
            return null;
        }

        logger.logDebug(TAG,"[loadInBackground] getContext() "+getContext());
        List<AppOptInfo> oListter=new OptimizedLister( getContext()).handleList(allApps);
        List<AppOptInfo> list = new SortLister(getContext()).handleList(oListter);
        // Uses AppOptInfo equality to drop apps already placed in the optimized part, so each app
        // appears once; e.g. installed A, B, C with B optimized gives [B] here, then [B, A, C]
        // after the rest is sorted and appended.
        allApps.removeAll(list);

        list.addAll(new SortLister(getContext()).handleList(allApps));



        // Move grayed-out apps to the end of the list
        List<AppOptInfo> disabledList=new LinkedList<>();
        // Selected apps are collected first, then removed and added back at the end in their
        // original order; e.g. [B, A, C] with A selected becomes [B, C, A].
        for (AppOptInfo app:list ){
            if (app.getSelected()){
                disabledList.add(app);
            }
        }
        list.removeAll(disabledList);
        list.addAll(disabledList);

        return list;
    }
}
