package com.htc.pitroad.boost.process;

import com.htc.pitroad.boost.model.RunningAppInfo;

/**
 * Host of the boost list. AlertDialogHelper calls onItemRemoved after white-listing an app.
 */
public interface BoostCallback {

    public void onMemoryUpdated(Float memoy, String memoryUnits);
    public void onItemClicked(RunningAppInfo appInfo);
    public void onItemRemoved(RunningAppInfo appInfo);

}
