package com.htc.pitroad.boost.model;

import java.io.IOException;

/**
 * /proc/&lt;pid&gt;/stat, a single line such as "1234 (com.example) S 1 ...".
 */
public final class Stat extends ProcFile {

    private Stat(final String path) throws IOException {
        super(path);
    }

    public static Stat forPid(final int pid) throws IOException {
        return new Stat(String.format("/proc/%d/stat", pid));
    }

    /**
     * The command name between the first '(' and the last ')', which may itself hold spaces or
     * parentheses. Null when the line has no such pair.
     */
    public String getName() {
        final int start = content.indexOf('(');
        final int end = content.lastIndexOf(')');
        if (start < 0 || end <= start) {
            return null;
        }
        return content.substring(start + 1, end);
    }
}
