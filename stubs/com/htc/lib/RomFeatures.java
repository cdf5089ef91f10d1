// Stand-in for the maker's ROM feature table (com.htc.lib.RomFeatures), which is not served. It
// answers as a stock ROM, which puts no restriction on ads.
package com.htc.lib;

public final class RomFeatures {

    private RomFeatures() {
    }

    public static boolean isAdAllowed() {
        return true;
    }
}
