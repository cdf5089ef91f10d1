package com.htc.lib1.dm.env;

/**
 * A class for storing all the build related environments.
 *
 */
public class BuildEnv {

    /**
     * Never instantiated; its only member is a static, non-final flag.
     */
    private BuildEnv() {

    }

    /**
     * Whether it is a security debug build.
     */
    public static boolean SECURITY_DEBUG_BUILD = false;

}
