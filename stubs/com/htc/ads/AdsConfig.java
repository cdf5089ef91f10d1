// Stand-in for the bundled ad library's global switch (com.htc.ads.AdsConfig), which is not in
// the tree. It answers as a stock device, whose ROM puts no restriction on ads.
package com.htc.ads;

public final class AdsConfig {

    private AdsConfig() {
    }

    /**
     * Whether the ad library serves ads at all on this device. A stock ROM does not turn them off.
     */
    public static boolean isAdsEnabled() {
        return true;
    }
}
