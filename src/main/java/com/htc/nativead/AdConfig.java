/*
 * Holds an immutable set of integer view ids describing a native ad layout, built through the
 * nested Builder. A Builder is created with a fixed layout type, its setters store ids and return
 * the same builder for chaining, and build copies every field into a new AdConfig. Ids that have
 * no setter in Builder (headline, social context, privacy info, sponsored, ad choices, star
 * rating, price) keep Java's default of 0 in every built config.
 */
package com.htc.nativead;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AdConfig {
    public final int layoutType;
    public final int layoutId;
    public final int titleId;
    public final int iconId;
    public final int bodyId;
    public final int callToActionId;
    public final int mediaId;
    /**
     * Package-private and not copied: each config refers to the same map object its builder held,
     * so configs built from one builder share that map.
     */
    final Map<String, Integer> extras;
    public final int headlineId;
    public final int socialContextId;
    public final int privacyInfoId;
    public final int sponsoredId;
    public final int adChoicesId;
    public final int starRatingId;
    public final int priceId;

    private AdConfig(Builder builder) {
        this.layoutType = builder.layoutType;
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.iconId = builder.iconId;
        this.bodyId = builder.bodyId;
        this.callToActionId = builder.callToActionId;
        this.mediaId = builder.mediaId;
        this.headlineId = builder.headlineId;
        this.socialContextId = builder.socialContextId;
        this.privacyInfoId = builder.privacyInfoId;
        this.sponsoredId = builder.sponsoredId;
        this.adChoicesId = builder.adChoicesId;
        this.starRatingId = builder.starRatingId;
        this.priceId = builder.priceId;
        this.extras = builder.extras;
    }

    /**
     * build can be called more than once, each call making a new AdConfig from the current field
     * values, so changing a setter between calls leaves earlier configs untouched apart from the
     * shared extras map.
     */
    public static final class Builder {
        private final int layoutType;
        private int layoutId;
        private int titleId;
        private int iconId;
        private int bodyId;
        private int callToActionId;
        private int mediaId;
        private Map<String, Integer> extras;
        private int socialContextId;
        private int headlineId;

        private int adChoicesId;
        private int starRatingId;
        private int priceId;
        private int sponsoredId;
        private int privacyInfoId;

        /**
         * The layout type is fixed here and cannot change later; extras ends as a fresh empty
         * HashMap, which replaces the immutable empty map assigned first.
         */
        public Builder(int layoutType) {
            this.extras = Collections.emptyMap();
            this.layoutType = layoutType;
            this.extras = new HashMap<>();
        }

        public final Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public final AdConfig build() {
            return new AdConfig(this);
        }

        public final Builder setTitleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final Builder setIconId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public final Builder setBodyId(int bodyId) {
            this.bodyId = bodyId;
            return this;
        }

        public final Builder setCallToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public final Builder setMediaId(int mediaId) {
            this.mediaId = mediaId;
            return this;
        }
    }
}
