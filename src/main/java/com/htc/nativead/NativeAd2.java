/*
 * Wraps a native ad whose loading is run by an AdController. The constructor checks its arguments
 * and gives the controller an AdImplement whose callbacks create, configure, load and tear down
 * the AdProvider held in adSource. requestAd picks the provider, setCallback and prepare configure
 * it, startLoad loads it, and cancel destroys it. getAdView renders from whatever provider is
 * current, and after destroy, loadAd only logs an error and setListener does nothing.
 */
package com.htc.nativead;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.htc.ads.AdErrorCode;
import com.htc.ads.AdListener;
import com.htc.ads.config.AdsConfiguration;
import com.htc.ads.controller.AdController;
import com.htc.ads.log.AdLogger;
import com.htc.ads.ui.AdProvider;
import com.htc.ads.ui.mopub.MoPubAdProvider;

import java.util.Map;

public class NativeAd2 {

    private AdProvider adSource;
    private AdConfig binder;
    private Context context;
    private String adTag;
    private Map<String, String> extras;
    private boolean trackingEnabled;
    private String trackingId;
    private AdController controller;

    public NativeAd2(Context context, String appId, AdConfig config,
                     AdsConfiguration adsConfig) {
        // A null argument becomes a checked Exception whose message shows which inputs were null
        // and echoes appId; the catch below rethrows it unchanged rather than wrapping it.
        try {
            if (context == null || appId == null || config == null
                    || adsConfig == null)
                throw new Exception(
                        "Parameters error. isNull(context) = " + (context == null)
                                + ", clientId = " + appId + ", isNull(binder) = "
                                + (config == null) + ", isNull(config) = "
                                + (adsConfig == null));
            this.context = context;
            this.binder = config;
            // Keyword and extras start unset, so prepare skips setKeyword and setExtras while
            // these fields stay null.
            this.adTag = null;
            this.extras = null;
            AdController.AdImplement adImplement = new AdController.AdImplement() {
                @Override
                public AdErrorCode requestAd(AdsConfiguration.AdSource adSource) {
                    NativeAd2.this.adSource = NativeAd2.this.createAdSource(adSource);
                    AdLogger.info("HtcNativeAd", "[createAdSource] mNativeAdSource = "
                            + NativeAd2.this.adSource);
                    return (NativeAd2.this.adSource == null) ? AdErrorCode.ERROR_CODE_NO_FILL
                            : null;
                }

                @Override
                public void startLoad() {
                    NativeAd2.this.adSource.loadAd();
                }

                @Override
                public void setCallback(AdListener listener) {
                    if (NativeAd2.this.adSource != null)
                        NativeAd2.this.adSource.setListener(listener);
                }

                @Override
                public void cancel() {
                    if (NativeAd2.this.adSource != null) {
                        NativeAd2.this.adSource.destroy();
                        // Clearing the reference makes setCallback skip the destroyed provider and
                        // makes getAdView log an error and return null.
                        NativeAd2.this.adSource = null;
                    }
                }

                @Override
                public void prepare() {
                    if (NativeAd2.this.adTag != null)
                        NativeAd2.this.adSource.setKeyword(NativeAd2.this.adTag);
                    if (NativeAd2.this.extras != null)
                        NativeAd2.this.adSource.setExtras(NativeAd2.this.extras);
                    // Testing is always applied; nothing in this class assigns trackingEnabled or
                    // trackingId, so they stay false and null.
                    NativeAd2.this.adSource.setTesting(NativeAd2.this.trackingEnabled,
                            NativeAd2.this.trackingId);
                }
            };
            this.controller = new AdController(context, appId, adsConfig,
                    adImplement);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The priority is read only for logging. For example, vendor "mopub" with unit "u1" gives a
     * MoPubAdProvider built with this context and binder, while vendor "other" gives null and logs
     * hash = null.
     */
    private AdProvider createAdSource(AdsConfiguration.AdSource adSource) {
        String type = adSource.getVendor();
        String unitId = adSource.getUnitId();
        int schedule = adSource.getPriority();
        AdProvider provider = null;
        if ("mopub".equals(type))
            provider = new MoPubAdProvider(this.context, unitId, this.binder);
        AdLogger.info("HtcNativeAd", "[createHtcNativeAd] type = " + type + ", unit = "
                + unitId + ", schedule = " + schedule + ", hash = "
                + ((provider != null) ? Integer.valueOf(provider.hashCode()) : null));
        return provider;
    }

    /**
     * Returns null when no provider exists yet or after cancel; otherwise both views are passed to
     * the provider.
     */
    public View getAdView(View convertView, ViewGroup parent) {
        View adView = null;
        if (this.adSource == null) {
            AdLogger.error("HtcNativeAd", "[getAdView] mNativeAdSource is null.");
        } else
            adView = this.adSource.createAdView(convertView, parent);
        return adView;
    }

    public void loadAd() {
        AdLogger.info("HtcNativeAd", "[loadAd]");
        if (this.controller != null) {
            this.controller.loadAd();
            return;
        }
        AdLogger.error("HtcNativeAd", "[loadAd] mHtcAdsController is null");
    }

    public void setListener(AdListener listener) {
        if (this.controller != null)
            this.controller.setListener(listener);
    }

    /**
     * Nulling the controller makes a second destroy a no-op.
     */
    public void destroy() {
        AdLogger.info("HtcNativeAd", "[destroy]");
        if (this.controller != null) {
            this.controller.destroy();
            this.controller = null;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
