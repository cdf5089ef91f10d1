// Stand-in for the maker's build configuration flags (com.htc.lib.config.BuildFlags), which are
// not served. It answers as a stock release build, which uses the main server.
package com.htc.lib.config;

public final class BuildFlags {

    public static final boolean useAlternateServer = false;

    private BuildFlags() {
    }
}
