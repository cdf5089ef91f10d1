/*
 * Singleton that loads one native ad for a result page and records ad activity as accumulated BI
 * events. initAd stores the Context, checks the ad switch from the settings content provider and
 * the hidden status, then builds the configuration and view binder and starts a load with this
 * object as listener. The load callbacks fill adView and adLoaded, log an event and forward to the
 * optional outside listener. markAdShown and clearAd bracket the time an ad is on screen, and
 * clearAd releases the ad and drops the Context and listener.
 */
package com.htc.pitroad.result.ads;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.htc.ads.AdErrorCode;
import com.htc.ads.AdListener;
import com.htc.ads.config.AdsConfiguration;
import com.htc.nativead.AdConfig;
import com.htc.nativead.NativeAd2;
import com.htc.device.DeviceInfo;
import com.htc.pitroad.R;
import com.htc.pitroad.bi.BiBuilders.PrdAccumEventBuilder;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog.AdEvents;
import com.htc.pitroad.settings.provider.SettingsProvider;
import com.htc.pitroad.util.LogUtil;

public class AdHelper implements AdListener {
    private static final String TAG = "HtcAdHelper";

    private AdsConfiguration adsConfiguration = null;
    private NativeAd2 nativeAd = null;
    private AdConfig adViewBinder;

    private AdListener listener = null;
    private Context context = null;
    private boolean adLoaded = false;
    private View adView = null;

    private boolean adShown = false;
    private long shownTime = 0;

    /**
     * Read once in the private constructor and used to choose the HTC-specific placement names.
     */
    private boolean isHtcDevice = false;
    private boolean adEnabled = true;


    public enum AdPlacement {
        Boost,
        Clean,
        Power
    }

    public enum AdStatus {
        unknown,
        show,
        hidden,
    }

    /**
     * Changed only from outside through setStatus. initAd refuses to load while it is hidden.
     */
    private AdStatus status = AdStatus.unknown;

    private static AdHelper instance;

    private AdHelper() {
        isHtcDevice = DeviceInfo.isHtcDevice();
    }

    /**
     * Synchronized so two first callers on different threads still share one instance. The
     * instance is static and never replaced, so the Context it stores stays referenced until
     * clearAd sets it to null.
     */
    public static synchronized AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    public boolean isHtcDevice() {
        return isHtcDevice;
    }

    /**
     * Reads the ad_switch_status path of the settings provider and treats only the int value 1 in
     * column 0 as on. It uses the context field, so it needs a Context stored by initAd that
     * clearAd has not yet cleared.
     */
    public boolean queryAdSwitch() {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("com.htc.pitroad.settings.SettingsProvider.authority");
        builder.appendPath("ad_switch_status");
        final Uri uri = builder.build();
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(uri, null, null, null, null);
        final int ad = SettingsProvider.getIntFromCursor(cursor, 0);
        return ad == 1;
    }

    public boolean isAdAllowed() {
        return queryAdSwitch();
    }

    public AdStatus getStatus() {
        return status;
    }

    public void setStatus(AdStatus status) {
        this.status = status;
    }

    public void initAd(final Context context, AdPlacement placement) {
        LogUtil.logDebug(TAG, "[initialAd] start");
        // Stored before the switch check because queryAdSwitch resolves the content provider
        // through this field.
        this.context = context;
        if (!isAdAllowed()) {
            LogUtil.logDebug(TAG, "[initialAd] User not allow to show AD, HTC device: " + isHtcDevice());
            // an ad loaded before the user hid ads goes, so no result page shows it
            clearAd();
            return;
        }

        // Unlike the switch check above, a hidden status stops the load but leaves any earlier ad
        // in place.
        if (getStatus() == AdStatus.hidden) {
            LogUtil.logDebug(TAG, "[initialAd] Not enough height to show AD");
            return;
        }

        adsConfiguration = AdsConfiguration.fromResourceId(this.context, R.raw.pitroad_ad);

        if (adsConfiguration == null) {
            LogUtil.logDebug(TAG, "[initialAd] mAdsConfiguration error");
            return;
        }

        adViewBinder = new AdConfig.Builder(R.layout.result_ad_layout)
                .setBodyId(R.id.result_ad_main_container)
                .setCallToActionId(R.id.result_ad_main_image)
                .setMediaId(R.id.result_ad_info_icon)
                .setLayoutId(R.id.result_ad_info_title)
                .setTitleId(R.id.result_ad_info_body)
                .setIconId(R.id.result_ad_btn_action)
                .build();

        String placementName = getPlacementName(placement);
        try {
            nativeAd = new NativeAd2(this.context, placementName, adViewBinder, adsConfiguration);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[initialAd] mNativeAd error", e);
            return;
        }
        // Reset before loadAd so isAdLoaded reports false until onAdLoaded finishes for this new
        // ad.
        adLoaded = false;
        // The listener is registered before loadAd, so the load's callbacks reach this object.
        nativeAd.setListener(this);
        nativeAd.loadAd();

        LogUtil.logDebug(TAG, "[initialAd] end");
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public View getAdView() {
        LogUtil.logDebug(TAG, "[getAdView]");
        return adView;
    }

    /**
     * Starts the display timer that clearAd reads. Calling it again restarts the timer.
     */
    public void markAdShown() {
        shownTime = System.currentTimeMillis();
        adShown = true;
    }

    public void clearAd() {
        LogUtil.logDebug(TAG, "[clearAd]");
        // Only an ad marked shown logs an event. The shown duration goes to the debug log only;
        // the event itself carries the fixed value 1.
        if (adShown) {
            LogUtil.logDebug(TAG, "[clearAd] Ad is showed, duration: " + (System.currentTimeMillis() - shownTime) + " ms");
            PrdAccumEventBuilder event =
                    ((PrdAccumEventBuilder) ((PrdAccumEventBuilder) new PrdAccumEventBuilder()
                            .setPrdCategory(AdEvents.AD)
                            .setAction(AdEvents.FEATURE_GRAPH))
                            .setLabel(AdEvents.ONE))
                            .setValueFlag("add_value_flag", (long) 1);

            BiLogger.getInstance(context).saveAccumEvent(event);
        }
        // Guarded because initAd also calls clearAd when ads are switched off, which can happen
        // before any NativeAd exists.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Everything tied to the old ad and caller is dropped, so a later load needs a fresh
        // Context through initAd and a new setListener call.
        adView = null;
        nativeAd = null;
        adsConfiguration = null;
        listener = null;
        shownTime = 0;
        adShown = false;
        context = null;
    }

    @Override
    public void onAdLoaded() {
        LogUtil.logDebug(TAG, "[onAdLoaded] start");
        // Kept false while the view is fetched, the event logged and the listener called. If the
        // view is missing, or while the listener runs, isAdLoaded still reports false.
        adLoaded = false;

        if (nativeAd == null) {
            LogUtil.logDebug(TAG, "[onAdLoaded] NativeAd is null");
            return;
        }
        adView = nativeAd.getAdView(null, null);
        if (adView == null) {
            LogUtil.logDebug(TAG, "[onAdLoaded] AdView is null");
            return;
        }
        PrdAccumEventBuilder event =
                ((PrdAccumEventBuilder) ((PrdAccumEventBuilder) new PrdAccumEventBuilder()
                        .setPrdCategory(AdEvents.AD)
                        .setAction(AdEvents.AD_LOAD))
                        .setLabel(AdEvents.LOADED))
                        .setValueFlag("add_value_flag", (long) 1);

        BiLogger.getInstance(context).saveAccumEvent(event);

        if (listener != null) {
            listener.onAdLoaded();
        }
        // Set only after the listener returns, so a listener that checks isAdLoaded inside its own
        // onAdLoaded sees false.
        adLoaded = true;
    }

    @Override
    public void onAdLoadFailed(AdErrorCode adErrorCode) {
        LogUtil.logDebug(TAG, "[onAdLoadFailed]");
        adLoaded = false;

        // The label is the error code's text, so failed loads are counted separately for each
        // code.
        PrdAccumEventBuilder event =
                ((PrdAccumEventBuilder) ((PrdAccumEventBuilder) new PrdAccumEventBuilder()
                        .setPrdCategory(AdEvents.AD)
                        .setAction(AdEvents.AD_LOAD))
                        .setLabel(new TypedValues.BaseStringValue(adErrorCode.toString())))
                        .setValueFlag("add_value_flag", (long) 1);

        BiLogger.getInstance(context).saveAccumEvent(event);

        if (listener != null) {
            listener.onAdLoadFailed(adErrorCode);
        }
    }

    @Override
    public void onAdOpened() {
        LogUtil.logDebug(TAG, "[onAdOpened]");
        // An opened ad is counted under the click action, with no label.
        PrdAccumEventBuilder event =
                ((PrdAccumEventBuilder) new PrdAccumEventBuilder()
                        .setPrdCategory(AdEvents.AD)
                        .setAction(AdEvents.AD_CLICK))
                        .setValueFlag("add_value_flag", (long) 1);

        BiLogger.getInstance(context).saveAccumEvent(event);

        if (listener != null) {
            listener.onAdOpened();
        }
    }

    /**
     * Boost and Clean get separate names on HTC devices, while Power uses one name on every
     * device. For example, Clean on a non-HTC device yields clear_junk, and Boost on an HTC device
     * yields phone_boost_for_htc.
     */
    private String getPlacementName(AdPlacement placement) {
        String result = "";
        switch (placement) {
            case Boost:
                result = isHtcDevice() ? "phone_boost_for_htc" : "phone_boost";
                break;
            case Clean:
                result = isHtcDevice() ? "clear_junk_for_htc" : "clear_junk";
                break;
            case Power:
                result = "power_optimal";
                break;
        }
        return result;
    }
}
