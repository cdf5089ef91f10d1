/*
 * Turns an AdType into a concrete ad object: AD and AD_FOR_HTC both become TimedAdDisplay,
 * HTC_EVENT_AD becomes NativeAdDisplay, APP_EVENT_FINGERPRINT becomes FingerprintAd, and every
 * other value falls back to a TimedAdDisplay of type AD.
 */
package com.htc.pitroad.applock.ad;

public class AdFactory {
    public static BaseAd create(AdType adType) {
        BaseAd ad;

        if (adType == AdType.AD) {
            ad = new TimedAdDisplay(AdType.AD);
        } else if (adType == AdType.HTC_EVENT_AD) {
            ad = new NativeAdDisplay(AdType.HTC_EVENT_AD);
        } else if (adType == AdType.APP_EVENT_FINGERPRINT) {
            ad = new FingerprintAd(AdFactory.AdType.APP_EVENT_FINGERPRINT);
        } else if (adType == AdType.AD_FOR_HTC) {
            ad = new TimedAdDisplay(AdType.AD_FOR_HTC);
        } else {
            // KNOWN ends up here. So does a null argument, because the == checks never dereference
            // it.
            ad = new TimedAdDisplay(AdType.AD);
        }

        return ad;
    }

    public enum AdType {
        KNOWN("known"),
        AD("app_lock"),
        HTC_EVENT_AD("app_lock_htc_event"),
        APP_EVENT_FINGERPRINT("app_lock_fingerprint_app_event"),
        AD_FOR_HTC("app_lock_ad_for_htc");

        /**
         * The string is set once from the constant's declaration and is public and non-final.
         */
        public String configKey;

        AdType(String key) {
            configKey = key;
        }
    }
}
