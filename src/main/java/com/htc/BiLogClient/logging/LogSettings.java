/*
 * Shared constants: the timestamp pattern used in log messages and the file flags that switch the
 * two features.
 */
package com.htc.BiLogClient.logging;

import java.text.SimpleDateFormat;

public class LogSettings
{
    public static final SimpleDateFormat dateFormat;
    static {
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    }


    public static final FileFlags.Flag biFlag;
    public static final FileFlags.Flag teFlag;
    static {
        // Both are reversed, so each feature counts as enabled until its .rev file is created.
        biFlag = new FileFlags.Flag("bi.enabled", true);
        teFlag = new FileFlags.Flag("te.enabled", true);
    }
}
