package com.android.server.power.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the maker's phone's power warning, a class of the system's services.jar: one app
 * that the phone's power service found using power (the issue: 0 CPU, 1 wakelock, 2 BLE, 3 black
 * list, 4 GPS), and when the issue was solved.
 */
public class HtcPowerWarning implements Parcelable {

    private final String packageName;
    private final int issue;
    private final long solvedDate;

    public HtcPowerWarning(String packageName, int issue, long solvedDate) {
        this.packageName = packageName;
        this.issue = issue;
        this.solvedDate = solvedDate;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getIssue() {
        return issue;
    }

    public long getSolvedDate() {
        return solvedDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeInt(issue);
        out.writeLong(solvedDate);
    }

    public static final Creator<HtcPowerWarning> CREATOR = new Creator<HtcPowerWarning>() {
        @Override
        public HtcPowerWarning createFromParcel(Parcel in) {
            return new HtcPowerWarning(in.readString(), in.readInt(), in.readLong());
        }

        @Override
        public HtcPowerWarning[] newArray(int size) {
            return new HtcPowerWarning[size];
        }
    };
}
