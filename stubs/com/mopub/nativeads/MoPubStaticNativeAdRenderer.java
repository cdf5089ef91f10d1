// Stand-in for the MoPub native SDK's renderer (com.mopub.nativeads.MoPubStaticNativeAdRenderer);
// the MoPub SDK is not served by Maven Central. It inflates the layout of the ViewBinder and puts
// each part of the ad into the view the binder names for it.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class MoPubStaticNativeAdRenderer {

    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    void renderAdView(View view, NativeAd nativeAd) {
        setText(view, viewBinder.titleId, nativeAd.getTitle());
        setText(view, viewBinder.textId, nativeAd.getText());
        setText(view, viewBinder.callToActionId, nativeAd.getCallToAction());
        setImage(view, viewBinder.mainImageId, nativeAd.getMainImage());
        setImage(view, viewBinder.iconImageId, nativeAd.getIconImage());
    }

    /**
     * The view the ad's call to action goes into, or null when the layout has none.
     */
    View findCallToActionView(View view) {
        return (viewBinder.callToActionId == 0) ? null : view.findViewById(viewBinder.callToActionId);
    }

    private static void setText(View root, int id, CharSequence text) {
        View view = (id == 0) ? null : root.findViewById(id);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(text);
            textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }

    private static void setImage(View root, int id, Drawable drawable) {
        View view = (id == 0) ? null : root.findViewById(id);
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
        }
    }
}
