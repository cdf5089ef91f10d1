/*
 * Immutable record of one app's usage sample: package name and version, memory and data figures,
 * lock and game-tuning values, and background and foreground power. The constructor requires a
 * non-empty name and version and throws IllegalArgumentException otherwise. AppEventMsg gathers
 * these into a read-only list.
 */
package com.htc.cs.pconn;

import android.text.TextUtils;

public final class AppEvent {
    
    public final String pkgName;
    public final String pkgVersion;
    public final long maxMemory;
    public final long aveMemory;
    public final long aveData;
    /**
     * lock and gameTuning are ints, while the matching totals in AppDataResponse are longs; both
     * are stored without range checks.
     */
    public final int  lock;
    public final int  gameTuning;
    public final double backgroundPower;
    public final double foregroundPower;

    public AppEvent(String pkgName,
            String pkgVersion,
            long   maxMemory,
            long   aveMemory,
            long   aveData,
            int    lock,
            int    gameTuning,
            double  backgroundPower, 
            double  foregroundPower) {

        if (TextUtils.isEmpty(pkgName) ||
                TextUtils.isEmpty(pkgVersion)) {
            throw new IllegalArgumentException("pkgName or appVer can't be empty");
        }

        this.pkgName = pkgName;
        this.pkgVersion = pkgVersion;
        this.maxMemory = maxMemory;
        this.aveMemory = aveMemory;
        this.aveData = aveData;
        this.lock = lock;
        this.gameTuning = gameTuning;
        this.backgroundPower = backgroundPower;
        this.foregroundPower = foregroundPower;
    }
    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // The output lists name, version, memory, data, gameTuning and both power values under
        // printed keys, starting with packageName; the lock value does not appear in it.
        s.append("packageName=").append(pkgName).append(", ");
        s.append("pkgVersion=").append(pkgVersion).append(", ");
        s.append("maxMemory=").append(maxMemory).append(", ");
        s.append("averageMemory=").append(aveMemory).append(", ");
        s.append("averageData=").append(aveData).append(", ");
        s.append("gameTuning=").append(gameTuning).append(", ");
        s.append("backgroundPower=").append(backgroundPower).append(", ");
        s.append("foregroundPower=").append(foregroundPower);
        return s.toString();
    }
}
