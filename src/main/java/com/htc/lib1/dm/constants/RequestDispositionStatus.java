/*
 * Declares int codes for how a request was handled: OK is zero, and every other code is a distinct
 * value between 1101 and 1151.
 */
package com.htc.lib1.dm.constants;

/**
 * Status codes describing the disposition of a request.
 */
public interface RequestDispositionStatus {

    public static final int OK = 0;
    public static final int UNKNOWN_APP_ID = 1101;
    public static final int UNKNOWN_APP_VERSION_KEY = 1102;
    public static final int NO_PUBLISHED_CONTENT = 1103;
    public static final int NO_CONTENT = 1150;
    public static final int UNDECLARED_APP = 1151;

}
