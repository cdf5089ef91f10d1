// Stand-in for the maker's ROM build flags (com.htc.lib.build.BuildFlags), which are not served.
// It answers as a stock release ROM, not a debug one.
package com.htc.lib.build;

public final class BuildFlags {

    public static final boolean isDebugRom = false;
    public static final boolean debugRom = false;

    private BuildFlags() {
    }
}
