/*
 * Pairs a package name with its average usage and carries the pair across processes as a
 * Parcelable; both values are fixed at construction and can only be read afterwards.
 */
package com.htc.pitroad.power.object;

import android.os.Parcel;
import android.os.Parcelable;

public class PowerUsageAverage implements Parcelable {
    private String packageName;
    private double averageUsage;

    public PowerUsageAverage(String packageName, double averageUsage) {
        this.packageName = packageName;
        this.averageUsage = averageUsage;
    }

    public String getPackageName() {
        return packageName;
    }

    public double getAverageUsage() {
        return averageUsage;
    }

    /**
     * Reads the name and then the average, the same order writeToParcel writes them, so the two
     * sides must stay in step.
     */
    protected PowerUsageAverage(Parcel in) {
        packageName = in.readString();
        averageUsage = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeDouble(averageUsage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PowerUsageAverage> CREATOR = new Parcelable.Creator<PowerUsageAverage>() {
        @Override
        public PowerUsageAverage createFromParcel(Parcel in) {
            return new PowerUsageAverage(in);
        }

        @Override
        public PowerUsageAverage[] newArray(int size) {
            return new PowerUsageAverage[size];
        }
    };
}
