// Stand-in for the MoPub native SDK's loaded ad (com.mopub.nativeads.NativeAd); the MoPub SDK is not
// served by Maven Central. The stand-in network builds it from the request: the ad unit as its
// title, the request's keywords as its text, one word on its button and plain colour blocks as
// its images, each only when the request asks for that asset. It has no landing page: a click
// and the first showing are only reported to the event listener.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.EnumSet;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private static final int MAIN_IMAGE_COLOR = 0xFFB0BEC5;
    private static final int ICON_IMAGE_COLOR = 0xFF546E7A;

    private final Context context;
    private final MoPubStaticNativeAdRenderer renderer;
    private final String title;
    private final String text;
    private final String callToAction;
    private final boolean hasMainImage;
    private final boolean hasIconImage;
    private MoPubNativeEventListener eventListener;
    private boolean impressionRecorded = false;
    private boolean destroyed = false;

    NativeAd(Context context, String adUnitId, MoPubStaticNativeAdRenderer renderer,
             RequestParameters request) {
        this.context = context;
        this.renderer = renderer;
        EnumSet<RequestParameters.NativeAdAsset> assets = (request == null) ? null
                : request.getDesiredAssets();
        String keywords = (request == null) ? null : request.getKeywords();
        this.title = wants(assets, RequestParameters.NativeAdAsset.TITLE) ? adUnitId : null;
        this.text = wants(assets, RequestParameters.NativeAdAsset.TEXT) ? keywords : null;
        this.callToAction = wants(assets, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT)
                ? "Open" : null;
        this.hasMainImage = wants(assets, RequestParameters.NativeAdAsset.MAIN_IMAGE);
        this.hasIconImage = wants(assets, RequestParameters.NativeAdAsset.ICON_IMAGE);
    }

    private static boolean wants(EnumSet<RequestParameters.NativeAdAsset> assets,
                                 RequestParameters.NativeAdAsset asset) {
        return assets == null || assets.contains(asset);
    }

    String getTitle() {
        return title;
    }

    String getText() {
        return text;
    }

    String getCallToAction() {
        return callToAction;
    }

    Drawable getMainImage() {
        return hasMainImage ? new ColorDrawable(MAIN_IMAGE_COLOR) : null;
    }

    Drawable getIconImage() {
        return hasIconImage ? new ColorDrawable(ICON_IMAGE_COLOR) : null;
    }

    /**
     * Null when no renderer was registered for the request, or after destroy.
     */
    public View createAdView(Context context, ViewGroup parent) {
        if (destroyed || renderer == null) {
            return null;
        }
        return renderer.createAdView(context != null ? context : this.context, parent);
    }

    public void renderAdView(View view) {
        if (!destroyed && renderer != null && view != null) {
            renderer.renderAdView(view, this);
        }
    }

    /**
     * Makes the ad view and its call to action report clicks, and reports the first showing.
     */
    public void prepare(final View view) {
        if (destroyed || view == null) {
            return;
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (!destroyed && eventListener != null) {
                    eventListener.onClick(view);
                }
            }
        };
        view.setOnClickListener(clickListener);
        View callToActionView = (renderer == null) ? null : renderer.findCallToActionView(view);
        if (callToActionView != null) {
            callToActionView.setOnClickListener(clickListener);
        }
        if (!impressionRecorded) {
            impressionRecorded = true;
            if (eventListener != null) {
                eventListener.onImpression(view);
            }
        }
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.eventListener = listener;
    }

    public void destroy() {
        destroyed = true;
        eventListener = null;
    }
}
