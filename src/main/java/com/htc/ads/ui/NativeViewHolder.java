/*
 * Holds the views of one native ad layout, found by ids taken from an AdConfig. MoPubAdProvider
 * builds one for each newly created ad view, hides several of its views, and stores it as that
 * view's tag, where the reuse path reads it back.
 */
package com.htc.ads.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.ads.log.AdLogger;
import com.htc.nativead.AdConfig;

public class NativeViewHolder {

    public View rootView = null;
    public TextView sponsorText = null;
    public ViewGroup adChoicesContainer = null;
    public ViewGroup extrasContainer = null;
    public ImageView privacyIcon = null;
    public ImageView iconImage = null;
    public ImageView ratingImage = null;
    public TextView titleText = null;
    public TextView bodyText = null;
    public ViewGroup mediaContainer = null;
    public ImageView mainImage = null;
    public TextView socialContextText = null;
    public TextView advertiserText = null;
    public Button callToActionButton = null;

    public NativeViewHolder(View rootView, AdConfig adUnitConfig) {

        this.rootView = rootView;
        // findViewById gives null for an id not in the layout, so any field may be null. A cast to
        // the wrong widget type, or a null rootView or adUnitConfig, throws. The catch then logs
        // and leaves that field and all later ones null, while earlier fields keep their views.
        try {
            // The id pairings here for title, text, main image, icon, call to action and privacy
            // icon match the ViewBinder in MoPubAdProvider.loadAd, so both must change together.
            sponsorText = (TextView) rootView.findViewById(adUnitConfig.priceId);
            adChoicesContainer = (ViewGroup) rootView.findViewById(adUnitConfig.adChoicesId);
            extrasContainer = (ViewGroup) rootView.findViewById(adUnitConfig.starRatingId);
            privacyIcon = (ImageView) rootView.findViewById(adUnitConfig.socialContextId);
            iconImage = (ImageView) rootView.findViewById(adUnitConfig.mediaId);
            ratingImage = (ImageView) rootView.findViewById(adUnitConfig.headlineId);

            titleText = (TextView) rootView.findViewById(adUnitConfig.layoutId);
            bodyText = (TextView) rootView.findViewById(adUnitConfig.titleId);

            mediaContainer = (ViewGroup) rootView.findViewById(adUnitConfig.bodyId);
            mainImage = (ImageView) rootView.findViewById(adUnitConfig.callToActionId);

            socialContextText = (TextView) rootView.findViewById(adUnitConfig.privacyInfoId);
            advertiserText = (TextView) rootView.findViewById(adUnitConfig.sponsoredId);
            callToActionButton = (Button) rootView.findViewById(adUnitConfig.iconId);

        } catch (Exception e) {
            AdLogger.warn("NativeViewHolder", "NativeViewHolder findview fail.");
            e.printStackTrace();
        }

    }

}
