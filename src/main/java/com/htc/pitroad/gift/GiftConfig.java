/*
 * Reads the gift feature's development switches once, when the class is first loaded, through
 * GiftUtils.getSystemProperty with a key and a default. The settings are the gift name, the server
 * host, and three on/off flags. They are held as constants and logged together.
 */
package com.htc.pitroad.gift;

import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.util.LogUtil;

public class GiftConfig {

    /**
     * Development settings
     */

    public static final String giftName = GiftUtils.getSystemProperty("com.htc.pitroad.giftname", "gift1");
    public static final String giftServer = GiftUtils.getSystemProperty("com.htc.pitroad.giftserver", "https://gift-server.example");
    /**
     * A flag is on only when its property reads exactly "1". Any other value, including the "0"
     * default, leaves it off.
     */
    public static final boolean readGiftFile = "1".equals(GiftUtils.getSystemProperty("com.htc.pitroad.readgift", "0"));
    public static final boolean devMode = "1".equals(GiftUtils.getSystemProperty("com.htc.pitroad.devgift", "0"));
    public static final boolean ignoreRegion = "1".equals(GiftUtils.getSystemProperty("com.htc.pitroad.ignore_region", "0"));

    static {
        LogUtil.logDebug("[Gift]", "development settings:\n"
              + "name:" + giftName + "\n"
              + "host:" + giftServer + "\n"
              + "readFile:" + readGiftFile + "\n"
              + "monitorDevMode:" + devMode + "\n"
              + "ignoreRegionCheck:" + ignoreRegion);
    }

}
