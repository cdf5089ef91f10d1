/*
 * Records one usage entry as a timestamp plus an int duration, fixed after construction and passed
 * between processes as a Parcelable.
 */
package com.htc.pitroad.power.object;

import android.os.Parcel;
import android.os.Parcelable;

public class PowerUsageHistory implements Parcelable {
    private long timestamp;
    private int usageDuration;

    public PowerUsageHistory(long timestamp, int usageDuration) {
        this.timestamp = timestamp;
        this.usageDuration = usageDuration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getUsageDuration() {
        return usageDuration;
    }

    /**
     * Reads the long timestamp and then the int duration, matching writeToParcel; reordering
     * either side would misread both values.
     */
    protected PowerUsageHistory(Parcel in) {
        timestamp = in.readLong();
        usageDuration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeInt(usageDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PowerUsageHistory> CREATOR = new Parcelable.Creator<PowerUsageHistory>() {
        @Override
        public PowerUsageHistory createFromParcel(Parcel in) {
            return new PowerUsageHistory(in);
        }

        @Override
        public PowerUsageHistory[] newArray(int size) {
            return new PowerUsageHistory[size];
        }
    };
}
