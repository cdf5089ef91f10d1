// Stand-in for the maker's debug build flags (com.htc.common.debug.BuildFlags), which are not
// served. It answers as a stock release build, with debugging off.
package com.htc.common.debug;

public final class BuildFlags {

    public static final boolean enabled = false;

    private BuildFlags() {
    }
}
