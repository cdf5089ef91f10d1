/*
 * Lists the kinds of landing page ad, each carrying a fixed string in its public label field.
 */
package com.htc.pitroad.landingpage.ad;

public class LandingPageAds {

    public enum AdType {
        UNKNOWN("unknown"), HTC_EVENT_AD("landing_page_htc_event"), APP_EVENT_AD("landing_page_app_event");

        public String label;

        private AdType(final String value) {
            label = value;
        }
    }

}
