/*
 * Parses a process's cgroup file: ProcFile reads the whole text once, the constructor turns each
 * line into a ControlGroup, and findGroup looks up a group by subsystem name. Parcelling writes
 * the ProcFile path and content first and the parsed list after, and the Parcel constructor reads
 * them in that same order. That lets a copy rebuilt in another component skip rereading the file.
 */
package com.htc.pitroad.boost.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;

public final class Cgroup extends ProcFile {
    public final ArrayList<ControlGroup> controlGroups;

    private Cgroup(final String path) throws IOException {
        super(path);
        final String[] lines = content.split("\n");
        controlGroups = new ArrayList<ControlGroup>();
        for (final String line : lines) {
            // A line that ControlGroup rejects with any exception is skipped silently, so the list
            // can hold fewer groups than the file has lines.
            try {
                controlGroups.add(new ControlGroup(line));
            } catch (final Exception e) {

            }
        }
    }

    private Cgroup(final Parcel in) {
        super(in);
        controlGroups = in.createTypedArrayList(ControlGroup.CREATOR);
    }

    public static Cgroup forPid(final int pid) throws IOException {
        return new Cgroup(String.format("/proc/%d/cgroup", pid));
    }

    /**
     * Returns the first group in file order whose comma-separated subsystems include an exact
     * match, or null if none does; for example a group with subsystems "cpu,cpuacct" is found for
     * "cpuacct" but not for "cpuac".
     */
    public ControlGroup findGroup(final String subsystem) {
        for (final ControlGroup group : controlGroups) {
            for (final String sub : group.subsystems.split(",")) {
                if (sub.equals(subsystem)) {
                    return group;
                }
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The base class must be written first because the Parcel constructor calls super(in),
        // which reads path and content before the typed list.
        super.writeToParcel(out, flags);
        out.writeTypedList(controlGroups);
    }

    public static final Parcelable.Creator<Cgroup> CREATOR = new Parcelable.Creator<Cgroup>() {
        @Override
        public Cgroup createFromParcel(final Parcel in) {
            return new Cgroup(in);
        }

        @Override
        public Cgroup[] newArray(final int size) {
            return new Cgroup[size];
        }

    };
}
