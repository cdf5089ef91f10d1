/*
 * ExpiringAd variant for the fingerprint set-up prompt, with its own layout and an app-event BI
 * category. Before delegating to ExpiringAd.show, it rewrites the set-up description text. "#name"
 * loads a string resource, and "@text" is shown as literal text. The ID mode and the resource name
 * are remembered, so later calls resolve the same resource again. If the text is empty or
 * resolving it throws, the default set-up string is shown instead.
 */
package com.htc.pitroad.applock.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.nativead.AdConfig;
import com.htc.pitroad.R;
import com.htc.pitroad.applock.ad.AdFactory.AdType;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.bi.events.TypedValues.StringValue;
import com.htc.pitroad.bi.events.catalog.EventCatalog;

public class FingerprintAd extends ExpiringAd {
    private String textValue;
    /**
     * Starts at INIT. textValue and this mode persist across show calls on the same object.
     */
    private FingerprintTextMode textMode = FingerprintTextMode.INIT;

    public FingerprintAd(AdType type) {
        super(type);
    }

    @Override
    protected AdConfig createAdLayout() {
        return new AdConfig.Builder(R.layout.applock_unlock_ad_fingerprint_layout)
                .setBodyId(R.id.applock_main_container)
                .setCallToActionId(R.id.applock_main_image)
                .setLayoutId(R.id.applock_fingerprint_set_up_description)
                .build();
    }

    @Override
    protected StringValue getBiCategory() {
        return EventCatalog.AdEvents.AD_APP_EVENT;
    }

    @Override
    public boolean show(Context context, final ViewGroup layout) {
        boolean show = false;

        if (context == null) {
            AppLockLog.logError("[show fingerprint] invalid context");
        } else if (getAdView() == null) {
            AppLockLog.logWarning("[show fingerprint] invalid ad view");
            // With no view, ExpiringAd.show still returns false. It also releases the ad if the
            // earlier checks pass.
            show = super.show(context, layout);
        } else {
            final TextView setUpTextView = (TextView) getAdView().findViewById(R.id.applock_fingerprint_set_up_description);
            final String defaultText = setUpTextView.getText().toString();

            if (defaultText == null || defaultText.isEmpty()) {
                AppLockLog.logError("[show fingerprint] invalid id string, use default value.");
                setUpTextView.setText(R.string.applock_set_up_fingerprint);
                show = super.show(context, layout);
            } else {
                try {
                    // For example, a "#name" that matches no resource makes getIdentifier return
                    // 0. setText(0) then throws Resources.NotFoundException, and that lands in
                    // this catch.
                    setFingerprintText(context, setUpTextView, defaultText);
                } catch (Exception e) {
                    AppLockLog.logException(e.getMessage(), e);
                    setUpTextView.setText(R.string.applock_set_up_fingerprint);
                }

                show = super.show(context, layout);
            }
        }

        return show;
    }

    private enum FingerprintTextMode {
        INIT,
        ID,
        STRING
    }

    // "#name" refers to a string resource by name, "@text" is literal text
    private void setFingerprintText(Context c, TextView txt, String text) {
        // Example: "#applock_title" becomes the resource name "applock_title". Neither '#' nor '@'
        // is special in the regex that replaceFirst takes.
        if (text.startsWith("#")) {
            AppLockLog.logInfo("[show fingerprint] replace #");
            final String s = text.replaceFirst("#", "");
            textMode = FingerprintTextMode.ID;
            textValue = s;
            final int id = c.getResources().getIdentifier(s, "string", c.getPackageName());
            txt.setText(id);
        } else if (text.startsWith("@")) {
            AppLockLog.logInfo("[show fingerprint] replace @");
            textMode = FingerprintTextMode.STRING;
            txt.setText(text.replaceFirst("@", ""));
        } else {
            // After a "#" call the view holds the resolved text without the marker, so the next
            // show ends up here and resolves the remembered name again. After an "@" call the mode
            // is STRING, and the plain text is set unchanged.
            if (textMode == FingerprintTextMode.ID) {
                final int id = c.getResources().getIdentifier(textValue, "string", c.getPackageName());
                txt.setText(id);
            } else {
                txt.setText(text);
            }
        }
    }
}
