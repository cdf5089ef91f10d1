/*
 * Base for listers that filter AppOptInfo lists, test a single entry for membership and return the
 * matching stored entry.
 */
package com.htc.pitroad.optfgapp.lister;

import android.content.Context;

import com.htc.pitroad.optfgapp.model.AppOptInfo;

import java.util.List;

public abstract class AbstractLister {

    protected Context context;

    public AbstractLister(Context context) {
        if (context != null) {
            // Keeps the application context; a null argument leaves the field null, which
            // subclasses check through getContext.
            this.context = context.getApplicationContext();
        }
    }

    protected Context getContext() {
        return context;
    }

    public abstract List<AppOptInfo> handleList(List<AppOptInfo> appList);

    public abstract boolean belongsToList(AppOptInfo appInfo);

    public abstract AppOptInfo getFromList(AppOptInfo app);

}
