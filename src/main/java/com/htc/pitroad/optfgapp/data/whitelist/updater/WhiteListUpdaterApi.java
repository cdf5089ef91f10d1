package com.htc.pitroad.optfgapp.data.whitelist.updater;

import android.content.Context;

import com.htc.pitroad.optfgapp.model.AppOptInfo;

import java.util.List;

/**
 * Local side of the DM whitelist. In WhiteListUpdater, a null list for initUpdateToDb means fetch
 * from the server, and failures return false or 0.
 */
public interface WhiteListUpdaterApi {
    /**
     * @return Return if DM server list is enabled
     */
    boolean isUpdateEnabled(Context context);

    /**
     * Update white-list provided from DM Server to database
     */
    boolean initUpdateToDb(Context context, List<AppOptInfo> list);

    /**
     * @return Return if new DM list version is existed
     */
    boolean isNewVersionExisted(Context context);

    /**
     * @return Return last updated time
     */
    int getUpdatedDateInDb(Context context);
}
