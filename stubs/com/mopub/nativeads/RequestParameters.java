// Stand-in for the MoPub native SDK's ad request (com.mopub.nativeads.RequestParameters); the MoPub
// SDK is not served by Maven Central. It keeps the assets and keywords the app asks for, which the
// stand-in network builds its ad from.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {

    public enum NativeAdAsset {
        TITLE,
        TEXT,
        ICON_IMAGE,
        MAIN_IMAGE,
        CALL_TO_ACTION_TEXT,
        STAR_RATING
    }

    private final EnumSet<NativeAdAsset> desiredAssets;
    private final String keywords;

    private RequestParameters(Builder builder) {
        this.desiredAssets = builder.desiredAssets;
        this.keywords = builder.keywords;
    }

    /**
     * Null when the request names no assets, which asks for all of them.
     */
    EnumSet<NativeAdAsset> getDesiredAssets() {
        return desiredAssets;
    }

    String getKeywords() {
        return keywords;
    }

    public static final class Builder {
        private EnumSet<NativeAdAsset> desiredAssets;
        private String keywords;

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = (desiredAssets == null) ? null : EnumSet.copyOf(desiredAssets);
            return this;
        }

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
