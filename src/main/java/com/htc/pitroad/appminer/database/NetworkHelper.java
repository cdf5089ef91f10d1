/*
 * Reports whether the active network is connected or connecting, and returns false for a null
 * context, for no active network, or for any exception during the lookup.
 */
package com.htc.pitroad.appminer.database;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.htc.pitroad.util.LogUtil;

public class NetworkHelper {
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            LogUtil.logDebug("NetworkHelper", "[isNetworkConnected] context is null.");
            return false;
        }
        boolean isConnected = false;
        try {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE, so the cast to
            // ConnectivityManager holds.
            NetworkInfo info = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (info == null || !info.isConnectedOrConnecting()) {
                isConnected = false;
            } else {
                isConnected = true;
            }
        } catch (Exception e) {
            LogUtil.logException("NetworkHelper", "[isNetworkConnected] error", e);
        }
        return isConnected;
    }
}
