/*
 * Finds the customized resolution for a package by asking a DbWhiteList first and a
 * LocalWhiteLister second, returning the resolution of the first match. Both listers are kept in
 * static fields and built lazily from the application context.
 */
package com.htc.pitroad.optfgapp.whitelist.lookup;

import android.content.Context;
import android.text.TextUtils;

import com.htc.pitroad.optfgapp.lister.AbstractLister;
import com.htc.pitroad.optfgapp.lister.LocalWhiteLister;
import com.htc.pitroad.optfgapp.whitelist.impl.DbWhiteList;
import com.htc.pitroad.optfgapp.model.AppOptInfo;

// This class uses cached instances of the listers.
public class ResolutionLookup
{
    private static AbstractLister localList;
    private static AbstractLister remoteList;

    /**
     * Returns 0 when the context is null, the package name is null or empty, or neither lister has
     * the package. A match in the DbWhiteList hides any entry in the other lister.
     */
    public static int getCustomizedResolution(final Context context, final String packageName)
    {
        int custRes = 0;

        if (null != context && null != packageName && !TextUtils.isEmpty(packageName)) {
            AppOptInfo appInfo = new AppOptInfo(packageName);
            AppOptInfo temp;

            if (null == localList) {
                localList = new DbWhiteList(context.getApplicationContext());
            }

            if (null != (temp = localList.getFromList(appInfo))) {
                custRes = temp.getResolution();
            } else {
                if (null == remoteList) {
                    remoteList = new LocalWhiteLister(context.getApplicationContext());
                }

                if (null != (temp = remoteList.getFromList(appInfo))) {
                    custRes = temp.getResolution();
                }
            }
        }

        return custRes;
    }
}
