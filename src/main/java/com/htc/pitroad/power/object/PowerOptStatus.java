/*
 * Holds one package's optimization status and carries it between processes as a Parcelable. The
 * setters convert raw inputs rather than storing them as given. setEnabled treats any positive int
 * as enabled, setStatus splits one status code through AutoStartInfoConverter into the suggested
 * flag and a decoded state, and updateRecent derives the recent flag from an end timestamp. The
 * Parcel constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.htc.pitroad.power.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.pitroad.autostart.util.AutoStartInfoConverter;

public class PowerOptStatus implements Parcelable {
    private String packageName;
    private boolean enabled;
    private boolean suggested;
    private int state;
    private int remainingMinutes;
    private boolean recent;
    private double startLevel;
    private double endLevel;

    public PowerOptStatus() {
    }

    /**
     * Reads endLevel before startLevel, the same order writeToParcel uses; changing the order on
     * one side only would swap the two levels or misread every field after it.
     */
    protected PowerOptStatus(Parcel in) {
        packageName = in.readString();
        enabled = in.readInt() != 0;
        suggested = in.readInt() != 0;
        state = in.readInt();
        remainingMinutes = in.readInt();
        recent = in.readInt() != 0;
        endLevel = in.readDouble();
        startLevel = in.readDouble();
    }

    public static final Parcelable.Creator<PowerOptStatus> CREATOR = new Parcelable.Creator<PowerOptStatus>() {
        @Override
        public PowerOptStatus createFromParcel(Parcel in) {
            return new PowerOptStatus(in);
        }

        @Override
        public PowerOptStatus[] newArray(int size) {
            return new PowerOptStatus[size];
        }
    };

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * For example, 1 or 5 gives true, while 0 and negative values give false.
     */
    public void setEnabled(int enabled) {
        this.enabled = enabled > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Both fields come from the same code, suggested from AutoStartInfoConverter.isValidCode and
     * state from decodeType, so one call always updates them together.
     */
    public void setStatus(int status) {
        suggested = AutoStartInfoConverter.isValidCode(status);
        state = AutoStartInfoConverter.decodeType(status);
    }

    public boolean isSuggested() {
        return suggested;
    }

    public int getState() {
        return state;
    }

    public void setRemainingMinutes(int remainingMinutes) {
        this.remainingMinutes = remainingMinutes;
    }

    public int getRemainingMinutes() {
        return remainingMinutes;
    }

    public void updateRecent(long startTime, long endTime) {
        // Recent means endTime is at most 24 hours (86,400,000 ms) before now: an end 23 hours ago
        // gives true and 25 hours ago gives false, and an endTime in the future also gives true.
        if (System.currentTimeMillis() - endTime > 1000 * 60 * 60 * 24) {
            recent = false;
        } else {
            recent = true;
        }
    }

    public boolean isRecent() {
        return recent;
    }

    public void setStartLevel(double startLevel, double startTemp) {
        this.startLevel = startLevel;
    }

    public double getStartLevel() {
        return startLevel;
    }

    public void setEndLevel(double endLevel, double endTemp) {
        this.endLevel = endLevel;
    }

    public double getEndLevel() {
        return endLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeInt(enabled ? 1 : 0);
        out.writeInt(suggested ? 1 : 0);
        out.writeInt(state);
        out.writeInt(remainingMinutes);
        out.writeInt((recent) ? 1 : 0);
        out.writeDouble(endLevel);
        out.writeDouble(startLevel);
    }
}
