/*
 * Implements AdProvider on the MoPub native ads SDK. loadAd starts a MoPubNative request with a
 * ViewBinder and a static renderer. On success networkListener swaps in the new NativeAd,
 * releasing the old one, and reports onAdLoaded; on failure it maps the SDK error to an
 * AdErrorCode. createAdView renders the held ad into a new or reused view, and destroy releases
 * it. At most one NativeAd is held at a time, and keyword and testing settings only affect later
 * loadAd calls.
 */
package com.htc.ads.ui.mopub;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.htc.ads.AdErrorCode;
import com.htc.ads.log.AdLogger;
import com.htc.nativead.AdConfig;
import com.htc.ads.ui.BaseAdProvider;
import com.htc.ads.ui.NativeViewHolder;
import com.mopub.common.logging.MoPubLog;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.Map;
import java.util.logging.Level;

public class MoPubAdProvider extends BaseAdProvider {
    private boolean testing = false;
    private com.mopub.nativeads.NativeAd nativeAd = null;
    private String keywords = null;

    static {
        // Runs once when the class loads and turns off MoPub SDK logging for every instance.
        MoPubLog.setSdkHandlerLevel(Level.OFF);
    }

    public MoPubAdProvider(Context context, String adUnitId, AdConfig adUnitConfig) {
        super(context, adUnitId, adUnitConfig);
    }

    /**
     * These five are the holder fields not passed to the ViewBinder in loadAd, so the renderer
     * never fills them, and setting them GONE removes them from the layout. Fields left null,
     * because their views are absent from the layout, are skipped.
     */
    private NativeViewHolder hideOptionalViews(View rootView, AdConfig adUnitConfig) {

        NativeViewHolder holder = new NativeViewHolder(rootView, adUnitConfig);

        if (holder.socialContextText != null) {
            holder.socialContextText.setVisibility(View.GONE);
        }

        if (holder.advertiserText != null) {
            holder.advertiserText.setVisibility(View.GONE);
        }

        if (holder.ratingImage != null) {
            holder.ratingImage.setVisibility(View.GONE);
        }

        if (holder.extrasContainer != null) {
            holder.extrasContainer.setVisibility(View.GONE);
        }

        if (holder.sponsorText != null) {
            holder.sponsorText.setVisibility(View.GONE);
        }

        return holder;
    }

    private void bindViewHolder(NativeViewHolder holder, com.mopub.nativeads.NativeAd nativeAd) {
        // nothing to bind
    }

    @Override
    public View createAdView(View convertView, ViewGroup parent) {

        AdLogger.debug("MoPubNativeAd", "[getAdView]");

        if (context == null) {
            AdLogger.warn("MoPubNativeAd", "[getAdView]mContext is null");
            return null;
        }

        if (nativeAd == null) {
            AdLogger.warn("MoPubNativeAd", "[getAdView]mNativeAd is null");
            return null;
        }

        if(convertView == null) {
            convertView = nativeAd.createAdView(context, parent);

            if(convertView == null) {
                AdLogger.warn("MoPubNativeAd", "[getAdView] can't create adView");
                return null;
            } else {
                NativeViewHolder holder = hideOptionalViews(convertView, adUnitConfig);
                convertView.setTag(holder);

                nativeAd.renderAdView(convertView);
                nativeAd.prepare(convertView);

                bindViewHolder(holder, nativeAd);
            }
        } else {
            NativeViewHolder holder = (NativeViewHolder) convertView.getTag();

            nativeAd.renderAdView(convertView);
            nativeAd.prepare(convertView);

            bindViewHolder(holder, nativeAd);
        }

        return convertView;
    }

    /**
     * Callbacks for MoPubNative requests. listener is read when each callback runs, so a later
     * setListener changes where results go.
     */
    MoPubNative.MoPubNativeNetworkListener networkListener = new MoPubNative.MoPubNativeNetworkListener() {
        @Override
        public void onNativeLoad(NativeAd nativeAd) {
            AdLogger.debug("MoPubNativeAd","[onNativeLoad] ad loaded");
            // destroy() releases the previously held ad and detaches its event listener before the
            // new ad takes its place, so an earlier ad can no longer report clicks.
            MoPubAdProvider.this.destroy();
            MoPubAdProvider.this.nativeAd = nativeAd;
            // Routes this ad's clicks to onAdOpened.
            setupNativeAdListener(MoPubAdProvider.this.nativeAd);

            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
            // Four SDK codes map to matching AdErrorCode values, and every other code becomes
            // ERROR_CODE_UNSPECIFIED. With no listener the failure is only logged. Any ad already
            // held is kept either way.
            AdLogger.debug("MoPubNativeAd","[onError]"+errorCode.toString());
            if (listener != null) {
                if(errorCode == NativeErrorCode.EMPTY_AD_RESPONSE){
                    listener.onAdLoadFailed(AdErrorCode.EMPTY_AD_RESPONSE);
                }else if(errorCode == NativeErrorCode.CONNECTION_ERROR){
                    listener.onAdLoadFailed(AdErrorCode.CONNECTION_ERROR);
                }else if(errorCode == NativeErrorCode.NETWORK_TIMEOUT){
                    listener.onAdLoadFailed(AdErrorCode.NETWORK_TIMEOUT);
                }else if(errorCode == NativeErrorCode.NETWORK_NO_FILL){
                    listener.onAdLoadFailed(AdErrorCode.ERROR_CODE_NO_FILL);
                } else {
                    listener.onAdLoadFailed(AdErrorCode.ERROR_CODE_UNSPECIFIED);
                }
            }
        }
    };

    /**
     * One static asset set is shared by every request from every instance.
     */
    final static EnumSet<RequestParameters.NativeAdAsset> requestedAssets= EnumSet.of(
            RequestParameters.NativeAdAsset.TITLE,
            RequestParameters.NativeAdAsset.TEXT,
            RequestParameters.NativeAdAsset.ICON_IMAGE,
            RequestParameters.NativeAdAsset.MAIN_IMAGE,
            RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
            RequestParameters.NativeAdAsset.STAR_RATING
    );


    @Override
    public void loadAd() {

        AdLogger.debug("MoPubNativeAd", "[loadAd]");

        if(context != null && adUnitId != null) {

            String id = adUnitId;
            // In testing mode a fixed test unit id replaces adUnitId for this request.
            if(testing) {
                id = "YOUR_TEST_AD_UNIT_ID";
            }
            MoPubNative moPubNative = new MoPubNative(context, id, networkListener);

            // The ViewBinder gives each AdConfig id the same role that NativeViewHolder gives it,
            // so rendering fills the views the holder refers to.
            final ViewBinder viewBinder = new ViewBinder.Builder(adUnitConfig.layoutType)
                    .titleId(adUnitConfig.layoutId)
                    .textId(adUnitConfig.titleId)
                    .mainImageId(adUnitConfig.callToActionId)
                    .iconImageId(adUnitConfig.mediaId)
                    .callToActionId(adUnitConfig.iconId)
                    .privacyInformationIconImageId(adUnitConfig.socialContextId)
                    .build();

            MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
            moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

            RequestParameters requestParameters = new RequestParameters.Builder()
                    .desiredAssets(requestedAssets)
                    .keywords(keywords)
                    .build();

            moPubNative.makeRequest(requestParameters);
        } else {
            AdLogger.warn("MoPubNativeAd", "[loadAd]mContext is null, mContext is not an Activity or mAdUnitId is null");
            // A missing context or ad unit id is reported to the listener at once as an internal
            // error, and no network request is made.
            if (listener != null) {
                listener.onAdLoadFailed(AdErrorCode.ERROR_CODE_INTERNAL_ERROR);
            }
        }
    }

    /**
     * Attaches click handling to the given ad while impressions get no handling; a null ad is only
     * logged.
     */
    public void setupNativeAdListener(NativeAd nativeAd) {
        if(nativeAd == null) {
            AdLogger.warn("MoPubNativeAd", "[setupNativeAdListener] nativeAd is null.");
            return;
        }
        nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) {
            }

            @Override
            public void onClick(View view) {
                if(listener!= null) {
                    listener.onAdOpened();
                } else {
                    AdLogger.debug("MoPubNativeAd", "mHtcAdListener null");
                }
            }
        });
    }

    @Override
    public void destroy() {
        AdLogger.debug("MoPubNativeAd", "[destroy]");

        if (nativeAd != null) {
            nativeAd.setMoPubNativeEventListener(null);
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public void setKeyword(String keyword) {
        AdLogger.debug("MoPubNativeAd", "[setKeyword] keyword = " + keyword);
        this.keywords = keyword;
    }

    @Override
    public void setExtras(Map<String, String> newExtras) {
        AdLogger.debug("MoPubNativeAd", "[setExtras]");
    }

    @Override
    public void setTesting(boolean toTest, String testDeviceId) {
        AdLogger.debug("MoPubNativeAd", "[setTesting] testing=" + toTest);
        this.testing = toTest;
    }

}
