/*
 * Runs one ad load per controller. loadAd is honoured once: it asks AdConfigConverter for the
 * client's scheduling type and number of ad sources at the current time, then hands the next
 * source to the AdImplement and registers itself as the implement's callback. Results come back
 * through the AdListener methods here and are forwarded to the listener set with setListener.
 * Under "priority" scheduling, a failed load advances to the next source until the sources run
 * out. The source index and flags persist across attempts, and destroy drops all references and
 * blocks further loads.
 */
package com.htc.ads.controller;

import android.content.Context;

import com.htc.ads.log.AdLogger;
import com.htc.ads.AdErrorCode;
import com.htc.ads.AdListener;
import com.htc.ads.config.AdConfigConverter;
import com.htc.ads.config.AdsConfiguration;

/**
 * AdController loads ads from the configured ad sources through an AdImplement
 * and forwards its callbacks to a listener.
 */
public class AdController implements AdListener {
    /**
     * requestAd returns null when it accepts the source and an error code otherwise; after
     * acceptance the controller calls prepare, setCallback and startLoad in that order. cancel
     * runs before every attempt and on destroy.
     */
    public interface AdImplement {
      AdErrorCode requestAd(AdsConfiguration.AdSource adSource);

      void startLoad();

      void setCallback(AdListener adListener);

      void cancel();

      void prepare();
    }

    /** The ad implement. */
    private AdImplement mAdImplement = null;

    /** The Ad callback listener. */
    private AdListener mListener = null;

    /** The scheduling type. */
    private String mSchedulingType = null;

    /** The ad source count. */
    private int mAdSourceCount = 0;

    /** The ad source index. */
    private int mAdSourceIdx = 0;

    /** The load start time. */
    private long mLoadStartTime = 0;

    private Context mContext;
    private String mClientId;
    private AdsConfiguration mAdsConfig;
    /**
     * Set on the first attempt and never cleared, so loadAd starts loading only once per instance;
     * fallbacks call loadAdInternal directly.
     */
    private boolean IsLoadAdCalled;
    /**
     * Set by destroy; it stops both new loadAd calls and priority fallback.
     */
    private boolean IsDestoryed;
    private boolean IsInitialized;

    public AdController(Context context, String clientId, AdsConfiguration config, AdImplement adImplement) {
        mAdImplement = adImplement;
        mContext = context;
        mClientId = clientId;
        mAdsConfig = config;
        IsLoadAdCalled = false;
        IsDestoryed = false;
        IsInitialized = false;
    }

    /**
     * Maps a non-positive source count to an error: -3 gives ERROR_CODE_MAX_REACHED_ERROR, while
     * -1, -2, -4 and any other value, including 0, give ERROR_CODE_UNSPECIFIED.
     */
    public static AdErrorCode errorCodeFromStatus(int status) {
        AdErrorCode errorCode;
        switch (status) {
          case -3:
            errorCode = AdErrorCode.ERROR_CODE_MAX_REACHED_ERROR;
            AdLogger.error("HtcAdsController", "[checkErrorState] Max reached error");
            break;
          case -1:
            errorCode = AdErrorCode.ERROR_CODE_UNSPECIFIED;
            AdLogger.error("HtcAdsController", "[checkErrorState] No timetable error");
            break;
          case -2:
            errorCode = AdErrorCode.ERROR_CODE_UNSPECIFIED;
            AdLogger.error("HtcAdsController", "[checkErrorState] No timeinfo error");
            break;
          case -4:
            errorCode = AdErrorCode.ERROR_CODE_UNSPECIFIED;
            AdLogger.error("HtcAdsController", "[checkErrorState] No container error");
            break;
          default:
            errorCode = AdErrorCode.ERROR_CODE_UNSPECIFIED;
            AdLogger.error("HtcAdsController", "[checkErrorState] Unspecified error");
            break;
        }
        return errorCode;
    }

    private void handleLoadFail(AdErrorCode errorCode) {
        AdLogger.error("HtcAdsController", "[handleLoadFail] errorCode = " + errorCode
                + ", mClientId = " + mClientId);
        if (mListener != null) {
            mListener.onAdLoadFailed(errorCode);
        }
    }

    private void loadAdInternal() {
        IsLoadAdCalled = true;
        // After destroy, mAdImplement and mAdsConfig are null, so a fallback reaching this point
        // reports a parameter error.
        if (null == mAdImplement || null == mAdsConfig || null == mClientId) {
            AdLogger.error("HtcAdsController", "[loadAd_internal] mAdImplement = "
                    + mAdImplement + ", mAdsConfig = " + mAdsConfig + ", mClientId = " + mClientId);
            handleLoadFail(AdErrorCode.ERROR_CODE_PARAMETER_ERROR);
            return;
        }
        mAdImplement.cancel();
        mLoadStartTime = System.currentTimeMillis();
        // The scheduling type is resolved only on the first attempt and reused for fallbacks,
        // while the source count is read again on every attempt with a fresh timestamp.
        if (null == mSchedulingType) {
          mSchedulingType = AdConfigConverter.getAdSchedulingType(
                  mAdsConfig, mClientId, mLoadStartTime);
          AdLogger.debug("HtcAdsController", "[loadAd_internal] mSchedulingType is " + mSchedulingType
                  + ", mClientId = " + mClientId);
        }
        mAdSourceCount = AdConfigConverter.getAdSourceCount(mAdsConfig, mClientId, mLoadStartTime);
        // A count of zero or below carries a status code rather than a count, so it is translated
        // by errorCodeFromStatus.
        if (mAdSourceCount <= 0) {
            AdErrorCode errorCode = errorCodeFromStatus(mAdSourceCount);
            AdLogger.error("HtcAdsController", "[loadAd_internal] errorCode is " + errorCode
                    + ", mAdSourceCount = " + mAdSourceCount + ", mClientId = " + mClientId);
            handleLoadFail(errorCode);
            return;
        }
        AdLogger.debug("HtcAdsController", "[loadAd_internal] mAdSourceIdx = " + mAdSourceIdx
                + ", mAdSourceCount = " + mAdSourceCount + ", mClientId = " + mClientId);
        AdsConfiguration.AdSource adSource = AdConfigConverter
                .getAdSource(mAdsConfig, mClientId, mAdSourceIdx, mLoadStartTime);
        // The index advances before the request, so a later failure selects the next source. With
        // 3 sources, attempts use indexes 0, 1 and 2; after the third failure the index is 3,
        // which is not below 3, and the failure goes to the listener.
        mAdSourceIdx = mAdSourceIdx + 1;
        AdErrorCode errorCode = mAdImplement.requestAd(adSource);
        // A synchronous rejection goes straight to the listener through handleLoadFail and does
        // not trigger fallback to the next source.
        if (errorCode != null) {
            AdLogger.error("HtcAdsController", "[loadAd_internal] errorCode is " + errorCode);
            handleLoadFail(errorCode);
            return;
        }
        mAdImplement.prepare();
        // The callback is registered before startLoad, so results from the started load reach this
        // controller.
        mAdImplement.setCallback(this);
        mAdImplement.startLoad();
    }

    private boolean shouldLoadNextAd() {
        // Fallback needs "priority" scheduling, an index still within the source count and a
        // controller that has not been destroyed.
        return ("priority".equals(mSchedulingType)
                && mAdSourceIdx >= 0 && mAdSourceIdx < mAdSourceCount && !IsDestoryed);
    }

    @Override
    public void onAdLoaded() {
        AdLogger.info("HtcAdsController", "[onAdLoaded] mClientId = " + mClientId);
        if (null != mListener) {
            mListener.onAdLoaded();
        }
    }

    @Override
    public void onAdLoadFailed(AdErrorCode errorCode) {
        // Under priority scheduling the failure is swallowed and the next source is tried;
        // otherwise it is forwarded.
        if (shouldLoadNextAd()) {
            AdLogger.info("HtcAdsController", "[onAdLoadFailed] trigger load next ad, mClientId = "
                    + mClientId);
            loadAdInternal();
        } else {
            AdLogger.info("HtcAdsController", "[onAdLoadFailed] errorCode = " + errorCode
                    + " , mClientId = " + mClientId);
            if (null != mListener) {
                mListener.onAdLoadFailed(errorCode);
            }
        }
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    @Override
    public void onAdOpened() {
        AdLogger.info("HtcAdsController", "[onAdOpened] mClientId = " + mClientId);
        if (null != mListener) {
            mListener.onAdOpened();
        }
    }

    public void loadAd() {
        // Repeat calls, and calls after destroy, are only logged.
        if (IsLoadAdCalled || IsDestoryed) {
            AdLogger.debug("HtcAdsController", "[loadAd] IsLoadAdCalled = " + IsLoadAdCalled
                    + ", IsDestoryed = " + IsDestoryed);
        } else {
            loadAdInternal();
        }
    }

    public void destroy() {
        AdLogger.info("HtcAdsController", "[destroy] mClientId = " + mClientId);
        if (mAdImplement != null) {
            mAdImplement.cancel();
        }
        IsDestoryed = true;
        // With the listener cleared, later callbacks from the implement are dropped, and
        // shouldLoadNextAd returns false.
        mAdsConfig = null;
        mAdImplement = null;
        mListener = null;
        mContext = null;
    }
}
