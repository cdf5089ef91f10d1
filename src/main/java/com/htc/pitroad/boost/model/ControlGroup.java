package com.htc.pitroad.boost.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of /proc/&lt;pid&gt;/cgroup: "hierarchy-id:subsystems:group", for example
 * "3:cpu,cpuacct:/apps/bg_non_interactive".
 */
public final class ControlGroup implements Parcelable {
    public final int id;
    /**
     * Comma-separated subsystem names, empty for a cgroup v2 line.
     */
    public final String subsystems;
    public final String group;

    /**
     * Throws IllegalArgumentException when the line does not have three ':'-separated fields or
     * the id is not a number.
     */
    public ControlGroup(final String line) {
        final String[] fields = line.split(":", 3);
        if (fields.length != 3) {
            throw new IllegalArgumentException("Bad cgroup line: " + line);
        }
        id = Integer.parseInt(fields[0]);
        subsystems = fields[1];
        group = fields[2];
    }

    private ControlGroup(final Parcel in) {
        id = in.readInt();
        subsystems = in.readString();
        group = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Same order as the Parcel constructor reads them.
        out.writeInt(id);
        out.writeString(subsystems);
        out.writeString(group);
    }

    public static final Parcelable.Creator<ControlGroup> CREATOR = new Parcelable.Creator<ControlGroup>() {
        @Override
        public ControlGroup createFromParcel(final Parcel in) {
            return new ControlGroup(in);
        }

        @Override
        public ControlGroup[] newArray(final int size) {
            return new ControlGroup[size];
        }
    };
}
