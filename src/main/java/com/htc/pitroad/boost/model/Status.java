package com.htc.pitroad.boost.model;

import java.io.IOException;

/**
 * /proc/&lt;pid&gt;/status, one "Name:\tvalue" field per line.
 */
public final class Status extends ProcFile {

    private Status(final String path) throws IOException {
        super(path);
    }

    public static Status forPid(final int pid) throws IOException {
        return new Status(String.format("/proc/%d/status", pid));
    }

    /**
     * The real uid, the first number of the "Uid:" line, which lists real, effective, saved and
     * file-system uids. -1 when the line is missing or not a number.
     */
    public int getUid() {
        for (final String line : content.split("\n")) {
            if (line.startsWith("Uid:")) {
                final String[] values = line.substring(4).trim().split("\\s+");
                try {
                    return Integer.parseInt(values[0]);
                } catch (final NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
