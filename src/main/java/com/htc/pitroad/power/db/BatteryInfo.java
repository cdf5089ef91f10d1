/*
 * Carries one BATTERY_HISTORY row, its id, time and level, and lets it be passed as a Parcelable.
 * BatteryMonitor fills it from cursor columns, and CREATOR rebuilds an instance from a Parcel
 * through the protected constructor.
 */
package com.htc.pitroad.power.db;

import android.os.Parcel;
import android.os.Parcelable;

public class BatteryInfo implements Parcelable {
    public static final Parcelable.Creator<BatteryInfo> CREATOR = new Parcelable.Creator<BatteryInfo>() {
        @Override
        public BatteryInfo createFromParcel(Parcel in) {
            return new BatteryInfo(in);
        }

        @Override
        public BatteryInfo[] newArray(int size) {
            return new BatteryInfo[size];
        }
    };

    private long id;
    private long time;
    private int level;

    /**
     * A value of -1 in every field marks an instance that has not been filled from a row.
     */
    public BatteryInfo() {
        id  = -1;
        time = -1;
        level = -1;
    }

    protected BatteryInfo(Parcel in) {
        id = in.readLong();
        time = in.readLong();
        level = in.readInt();
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return this.time;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(time);
        dest.writeInt(level);
    }
}
