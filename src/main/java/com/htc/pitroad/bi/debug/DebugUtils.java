/*
 * Holds the periodical debug interval in seconds, read lazily from a system property the first
 * time isInPeriodicalDebugMode runs. initDebugInterval runs getprop, parses the first output line,
 * and leaves debugInterval non-null even when reading fails, so the read happens once per process
 * unless debugInterval is set back to null.
 */
package com.htc.pitroad.bi.debug;

import com.htc.pitroad.bi.BiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DebugUtils {
    private static final String TAG = "Bi BiDebugUtils";
    private static BiUtils.BiLog logger;
    public static Integer debugInterval   = null;

    public static void initDebugInterval() {
        try {
            // Init
            debugInterval = new Integer(0);

            // Read the debug interval from the system property
            Process process = Runtime.getRuntime().exec("getprop com.htc.pitroad.bi.period.debug");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream())
            );

            // Read result from iStream and set into debugInterval
            String line;
            try {
                line = bufferedReader.readLine();
            } finally {
                try {
                    bufferedReader.close();
                    process.getErrorStream().close();
                    process.getOutputStream().close();
                } finally {
                    process.destroy();
                }
            }
            if(line == null) {
                logger.warn(TAG, "[initDetectDebugEnv] No input");
            } else {
                // Handle case-insensitive
                line = line.toLowerCase();

                // Handle special value, "true" : force set to 30s
                if(line.equals("true")) {
                    // If True, use fixed loop interval
                    debugInterval = new Integer(30);
                } else {
                    try {
                        Integer inputValue = Integer.parseInt(line);
                        // Only for >= 0 input value
                        if (inputValue.intValue() >= 0) {
                            debugInterval = inputValue;
                        }
                    } catch(NumberFormatException e) {
                        debugInterval = new Integer(0);

                        logger.warn(TAG, "[initDetectDebugEnv] Not valid input = " + line);
                    }
                }
                logger.debug(TAG, "[initDetectDebugEnv] Result = " + debugInterval.intValue());
            }

        } catch(IOException e) {
            logger.warn(TAG, "[initDetectDebugEnv] Failed.");
            logger.debug(TAG, "[initDetectDebugEnv] Exception = " + e);
        }
    }

    public static boolean isInPeriodicalDebugMode() {
        // Lazy init: only the first call pays for starting the getprop process.
        if(debugInterval == null) {
            initDebugInterval();
        }
        logger.debug(
                TAG,
                "[isInPeriodicalDebugMode] BuildConfig.DEBUG = false, DebugInterval = " + debugInterval.intValue()
        );

        return false;
    }
}
