/*
 * Chooses a monitoring thread once, at construction, from AppInfoNotifier's current mode:
 * UsageStatsThread for USAGESTATEMANAGER, GetTaskThread for GETTASK. Any other mode leaves no
 * source, so start and stop do nothing.
 */
package com.htc.pitroad.appminer.appevent;

import android.content.Context;

import com.htc.pitroad.appminer.monitor.BaseMonitorThread;
import com.htc.pitroad.appminer.monitor.GetTaskThread;
import com.htc.pitroad.appminer.monitor.UsageStatsThread;

public class ProcessSourceSelector {

    private BaseMonitorThread source = null;
    private Context context = null;

    public ProcessSourceSelector(Context context){
        this.context = context;
        selectSource();
    }
    private void selectSource() {
        if(AppInfoNotifier.getInstance().getMode() == AppInfoNotifier.NotifyMode.USAGESTATEMANAGER){
            source = new UsageStatsThread(context);
        } else if (AppInfoNotifier.getInstance().getMode() == AppInfoNotifier.NotifyMode.GETTASK) {
            source = new GetTaskThread(context);
        }
    }

    public void startSource(){
        if(source != null){
            source.startMonitoring();
        }

    }

    /**
     * Stopping nulls both source and context, and the source is chosen only in the constructor.
     * After this, startSource does nothing.
     */
    public void stopSource(){
        if(source != null){
            source.stopMonitoring();
            source = null;
        }
        context = null;
    }
}
