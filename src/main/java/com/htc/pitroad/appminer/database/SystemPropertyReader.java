package com.htc.pitroad.appminer.database;

import com.htc.pitroad.util.SystemPropertyUtil;

/**
 * Process-wide reader of system properties (ro.product.board, ro.hardware and the like). The value
 * comes from android.os.SystemProperties through SystemPropertyUtil; null when it cannot be read.
 */
public class SystemPropertyReader {

    private static SystemPropertyReader instance = null;

    private SystemPropertyReader() {
    }

    public static synchronized SystemPropertyReader getInstance() {
        if (instance == null) {
            instance = new SystemPropertyReader();
        }
        return instance;
    }

    public String getProperty(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        return SystemPropertyUtil.getSystemProperty(key);
    }
}
