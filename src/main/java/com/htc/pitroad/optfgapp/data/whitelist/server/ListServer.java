package com.htc.pitroad.optfgapp.data.whitelist.server;

import android.content.Context;

import com.htc.pitroad.optfgapp.model.AppOptInfo;

import java.util.List;

public interface ListServer {
    /**
     * Call before the getters; DmServerClient returns the failure values until it is initialized.
     */
    void initialize(Context context);
    /**
     * Return cloud list version
     * @return -1 if fail to get cloud list
     */
    int getListVersion();

    /**
     * Check cloud list if it's updatable
     * @return false if fail to get cloud list
     */
    boolean getUpdateEnabled();

    /**
     * Return cloud list
     * @return empty list if Failed or empty
     */
    List<AppOptInfo> getList();
}
