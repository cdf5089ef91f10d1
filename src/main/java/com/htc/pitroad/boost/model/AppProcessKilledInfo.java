/*
 * Extends the running-app record with the moment the app was killed and parcels only that time
 * plus package name, label and memory size. After unparceling, every other inherited field keeps
 * its default, such as enabled true and a null icon.
 */
package com.htc.pitroad.boost.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppProcessKilledInfo extends RunningAppInfo implements Parcelable {
    public long killedAt = 0;       // time of killed

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order killedAt, packageName, label, memorySize must match the reads in the Parcel
        // constructor; changing one side alone shifts every later field.
        dest.writeLong(killedAt);
        dest.writeString(this.packageName);
        dest.writeString(this.label);
        dest.writeLong(this.memorySize);
    }

    public AppProcessKilledInfo(){

    }

    protected AppProcessKilledInfo(Parcel in) {
        killedAt = in.readLong();
        packageName = in.readString();
        label = in.readString();
        memorySize = in.readLong();
    }

    public static final Parcelable.Creator<AppProcessKilledInfo> CREATOR = new Parcelable.Creator<AppProcessKilledInfo>() {
        @Override
        public AppProcessKilledInfo createFromParcel(final Parcel in) {
            return new AppProcessKilledInfo(in);
        }

        @Override
        public AppProcessKilledInfo[] newArray(final int size) {
            return new AppProcessKilledInfo[size];
        }

    };
}
