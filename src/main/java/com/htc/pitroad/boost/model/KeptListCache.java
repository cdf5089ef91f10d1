/*
 * Process-wide singleton that maps package names to times parsed from a '#'-separated string kept
 * in BoostPrefs. Nothing is loaded until refresh is called, and each refresh replaces the whole
 * map. Entries are kept only when the string's leading timestamp is at most 20 seconds old;
 * otherwise the map stays empty.
 */
package com.htc.pitroad.boost.model;

import android.content.Context;

import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.boost.process.BoostPrefs;

import java.util.HashMap;
import java.util.Map;

public class KeptListCache {
    private Map<String, Long> entries;
    private long lastUpdateTime = 0;

    private static KeptListCache instance;

    private KeptListCache() {
        entries = new HashMap<String, Long>();
    }

    /**
     * Only creation is synchronized; refresh and getKeptTime touch the HashMap without locking.
     */
    public static synchronized KeptListCache getInstance() {
        if (instance ==null) {
            instance = new KeptListCache();
        }
        return instance;
    }

    public void refresh(Context context) {
        // Clearing first means an empty, malformed or expired string leaves the cache empty rather
        // than holding the previous load.
        lastUpdateTime = 0;
        entries.clear();
        String keptlist = BoostPrefs.getTmpKilledApps(context);
        LogUtil.logDebug("TmpKlData", "kept list=" + keptlist);
        if (keptlist.length() == 0)
            return;

        parseKeptList(keptlist);
    }

    /**
     * Returns 0 for any package not in the current load, so callers cannot tell "unknown" from a
     * stored time of 0.
     */
    public long getKeptTime(String pkname) {
        if (!entries.containsKey(pkname))
            return 0;

        return entries.get(pkname);
    }

    /**
     * Expected format is a millisecond timestamp, then "package:time" fields, all joined by '#'.
     * For example "100000#com.a:95000#bad" at current time 110000 is 10000 ms old, within the
     * limit, so it stores com.a at 95000 and skips "bad".
     */
    private void parseKeptList(String klist) {
        String[] list = klist.split("#");

        if (list==null||list.length==0) {
            return;
        }

        try {
            lastUpdateTime = Long.parseLong(list[0]);
        } catch (NumberFormatException e) {
            LogUtil.logDebug("TmpKlData", "e-msg=" + e.getMessage());
            return;
        }

        long curTime = System.currentTimeMillis();
        // Data older than 20000 ms is dropped whole, and lastUpdateTime is reset so no stale
        // timestamp remains.
        if ((curTime - lastUpdateTime) > 20000L) {
            lastUpdateTime = 0;
            LogUtil.logDebug("TmpKlData", "data expired");
            return;
        }

        for (int idx=1 ; idx<list.length ; ++idx) {
            String tmp = list[idx];

            if (tmp.length() == 0 || tmp.indexOf(":") == -1)
                continue;

            // The -1 limit keeps a trailing empty field, so "com.a:" gives an empty time that
            // fails parsing and is logged instead of causing an index error.
            String pkname = tmp.split(":", -1)[0];
            String tmptime = tmp.split(":", -1)[1];
            try {
                long killedtime = Long.parseLong(tmptime);
                entries.put(pkname, killedtime);
            } catch (NumberFormatException e) {
                LogUtil.logDebug("TmpKlData", "e-msg=" + e.getMessage());
            }

        }

        LogUtil.logDebug("TmpKlData", "map size="+entries.size());
    }
}
