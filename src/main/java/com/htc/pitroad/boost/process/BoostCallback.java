package com.htc.pitroad.boost.process;

import com.htc.pitroad.boost.model.RunningAppInfo;

/**
 * Host of the boost list. AlertDialogHelper calls removeProcessItem after white-listing an app.
 */
public interface BoostCallback {

    public void updateScanProgress(Float memoy, String memoryUnits);
    public void addProcessItem(RunningAppInfo appInfo);
    public void removeProcessItem(RunningAppInfo appInfo);

}
