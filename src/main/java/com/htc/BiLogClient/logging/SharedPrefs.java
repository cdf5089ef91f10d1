/*
 * Opens one private preferences file on first use and returns the same cached instance to every
 * later caller.
 */
package com.htc.BiLogClient.logging;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs
{
    private static final String tag;
    private static SharedPreferences prefs;
    static {
        tag = "[" + SharedPrefs.class.getSimpleName() + "]";
        prefs = null;
    }

    public static synchronized SharedPreferences getPrefs(Context context)
    {
        if (prefs == null)
        {
            Logger.trace(tag, "Init shared preferences");
            Context shared = context.getApplicationContext();
            // Falls back to the given context when it has no application context.
            if (shared == null) {
                shared = context;
            }
            prefs = shared.getSharedPreferences("com.htc.BiLogClient", Context.MODE_PRIVATE);
        }
        return prefs;
    }
}
