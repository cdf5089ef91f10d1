/*
 * Tracks running processes on Android O and later by comparing each reported process list with the
 * previous one, and reports new processes and importance changes to BackgroundAppManager.
 * notifyRefreshRunningProcess creates the executor and pid map on first use and queues one
 * RefreshProcessTask per call. The single-thread executor runs tasks in order, so each task
 * compares against the list of the call before it and then stores its own list.
 */
package com.htc.pitroad.appminer.appevent;

import android.app.ActivityManager;
import android.os.Build;
import android.util.SparseArray;

import com.htc.pitroad.power.background.BackgroundAppManager;
import com.htc.pitroad.util.LogUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessStateManager {
	
	private static final String TAG = "ProcessStateManager";
	
	private static ProcessStateManager instance = new ProcessStateManager();
	
	/**
	 * Set on the first notify from the caller's thread, without a lock.
	 */
	private boolean              initialized   = false;
	private ExecutorService      executor      = null;
	/**
	 * Previous list keyed by pid; only the executor's one thread reads and writes it after
	 * creation.
	 */
	private SparseArray<ActivityManager.RunningAppProcessInfo> processesByPid = null;

    public static synchronized ProcessStateManager getInstance() {
    	if(instance == null){
    		instance = new ProcessStateManager();
    	}
        return instance;
    }

    private ProcessStateManager(){
    	
    }

    private boolean isSupportedOsVersion(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public void notifyRefreshRunningProcess(List<ActivityManager.RunningAppProcessInfo> list){
        try {
            // Below Android O the list is dropped and nothing is queued.
            if (!isSupportedOsVersion()) {
                LogUtil.logDebug(TAG, "[notifyRefreshRunningProcess] it's unsupported below Android O");
            } else {
                if (!initialized) {
                    initialize();
                }
                executor.execute(new RefreshProcessTask(list));
            }
        } catch (Exception e){
            LogUtil.logException(TAG,"[notifyRefreshRunningProcess] error: "+e.getMessage(),e);
        }
    }

    private void initialize(){
        LogUtil.logDebug(TAG,"[initial] start");
        executor      = Executors.newSingleThreadExecutor();
        processesByPid = new SparseArray<ActivityManager.RunningAppProcessInfo>();
        initialized   = true;
        LogUtil.logDebug(TAG,"[initial] end");
    }

    private class RefreshProcessTask implements Runnable{

        private List<ActivityManager.RunningAppProcessInfo> processList = null;

        public RefreshProcessTask(List<ActivityManager.RunningAppProcessInfo> list){
            processList = list;
        }

        @Override
        public void run() {
            try{
                LogUtil.logDebug(TAG,"[HandleRefreshRunningProcess] start");
                // A null list leaves the stored previous list untouched.
                if(processList == null){
                    LogUtil.logDebug(TAG,"[HandleRefreshRunningProcess] running info list is null");
                } else {
                    LogUtil.logDebug(TAG,"[HandleRefreshRunningProcess] process size: "+processList.size());
                    // One timestamp for the whole pass, so every change found in this list carries
                    // the same time.
                    long timestamp = System.currentTimeMillis();
                    for(ActivityManager.RunningAppProcessInfo process: processList){
                        try {
                            // Example: pid 100 stored with importance 200 and now 100 is reported;
                            // the same importance is not; a pid absent from the previous list is
                            // reported as new. Processes that disappeared are not reported.
                            if(processesByPid.indexOfKey(process.pid) >= 0){
                                ActivityManager.RunningAppProcessInfo p = processesByPid.get(process.pid);
                                if(p.importance != process.importance) {
                                    LogUtil.logDebug(TAG,"[HandleRefreshRunningProcess] pid: "+process.pid+", process: "+process.processName+", state changed");
                                    BackgroundAppManager.getInstance().onProcessStateChangedAt(process, timestamp);
                                }
                            } else {
                                LogUtil.logDebug(TAG,"[HandleRefreshRunningProcess] pid: "+process.pid+", process: "+process.processName+", new state");
                                BackgroundAppManager.getInstance().onProcessStateChangedAt(process, timestamp);
                            }
                        } catch (Exception e){
                            LogUtil.logException(TAG,"[HandleRefreshRunningProcess] process: "+process.processName+", error: "+e.getMessage(),e);
                        }
                    }

                    // Replacing the whole map drops pids that vanished; on the first run every
                    // process counts as new.
                    processesByPid.clear();
                    for(ActivityManager.RunningAppProcessInfo process: processList){
                        processesByPid.put(process.pid, process);
                    }

                    LogUtil.logDebug(TAG,"[HandleRefreshRunningProcess] end");
                }
            }catch (Exception e){
                LogUtil.logException(TAG,"[HandleRefreshRunningProcess] error: "+e.getMessage(),e);
            }
        }
    }
	
}
