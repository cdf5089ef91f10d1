package com.htc.pitroad.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.htc.ads.AdErrorCode;
import com.htc.ads.AdListener;
import com.htc.ads.config.AdConfigConverter;
import com.htc.ads.config.AdsConfiguration;
import com.htc.nativead.AdConfig;
import com.htc.nativead.NativeAd2;
import com.htc.pitroad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AdsConfigTest {

    private static final String[] CLIENTS = {"phone_boost", "phone_boost_for_htc", "clear_junk",
            "clear_junk_for_htc", "power_optimal", "gift_available_region", "app_lock",
            "app_lock_htc_event", "app_lock_fingerprint_app_event", "app_lock_ad_for_htc"};

    private static AdsConfiguration parse(String json) {
        return AdsConfiguration.parse(RuntimeEnvironment.getApplication(), json);
    }

    /** Today at the given local hour, in milliseconds. */
    private static long at(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void appConfigGivesEveryPlacementAnAdSource() {
        AdsConfiguration config = AdsConfiguration.fromResourceId(RuntimeEnvironment.getApplication(), R.raw.pitroad_ad);
        long now = System.currentTimeMillis();
        for (String client : CLIENTS) {
            assertEquals(client, 1, AdConfigConverter.getAdSourceCount(config, client, now));
            assertEquals(client, "mopub", AdConfigConverter.getAdSource(config, client, 0, now).getVendor());
            assertEquals(client, "priority", AdConfigConverter.getAdSchedulingType(config, client, now));
        }
        assertEquals(-1, AdConfigConverter.getAdSourceCount(config, "unknown", now));
        assertNull(AdConfigConverter.getAdSource(config, "unknown", 0, now));
    }

    @Test
    public void sourcesGoByPriorityWithinTheActiveWindow() {
        AdsConfiguration config = parse("{\"ad_units\":[{\"client_id\":\"c\",\"scheduling\":\"priority\","
                + "\"ads\":[{\"vendor\":\"mopub\",\"unit_id\":\"late\",\"priority\":5},"
                + "{\"vendor\":\"other\",\"unit_id\":\"early\",\"priority\":2}],"
                + "\"timetable\":[{\"st\":" + at(9) + ",\"et\":" + at(17) + "}]},"
                + "{\"client_id\":\"capped\",\"ads\":[{\"vendor\":\"mopub\",\"unit_id\":\"u\"}],"
                + "\"timetable\":[{\"max\":0}]}]}");
        assertEquals(2, AdConfigConverter.getAdSourceCount(config, "c", at(12)));
        assertEquals("early", AdConfigConverter.getAdSource(config, "c", 0, at(12)).getUnitId());
        assertEquals("late", AdConfigConverter.getAdSource(config, "c", 1, at(12)).getUnitId());
        assertNull(AdConfigConverter.getAdSource(config, "c", 2, at(12)));
        // Outside 9 to 17 no table is active.
        assertEquals(-2, AdConfigConverter.getAdSourceCount(config, "c", at(20)));
        assertNull(AdConfigConverter.getAdSchedulingType(config, "c", at(20)));
        // A table with only a maximum lasts all day, and 0 is reached at once.
        assertEquals(-3, AdConfigConverter.getAdSourceCount(config, "capped", at(20)));
    }

    @Test
    public void oneUnusableUnitRejectsTheWholeConfig() {
        assertNotNull(parse("{\"ad_units\":[{\"client_id\":\"c\",\"ads\":[{\"vendor\":\"mopub\",\"unit_id\":\"u\"}]}]}"));
        assertNull(parse("{\"ad_units\":[]}"));
        assertNull(parse("{\"units\":[]}"));
        assertNull(parse("{\"ad_units\":[{\"client_id\":\"c\",\"ads\":[{\"vendor\":\"mopub\",\"unit_id\":\"u\"}]},"
                + "{\"client_id\":\"d\",\"ads\":[]}]}"));
        assertNull(parse("{\"ad_units\":[{\"client_id\":\"c\",\"ads\":[{\"unit_id\":\"u\"}]}]}"));
        assertNull(parse("{\"ad_units\":[{\"ads\":[{\"vendor\":\"mopub\",\"unit_id\":\"u\"}]}]}"));
        assertNull(parse("not json"));
    }

    @Test
    public void nativeAdLoadsFromTheNetworkUnlessTheMaximumIsReached() {
        Context context = RuntimeEnvironment.getApplication();
        AdConfig binder = new AdConfig.Builder(R.layout.result_ad_layout)
                .setBodyId(R.id.result_ad_main_container)
                .setCallToActionId(R.id.result_ad_main_image)
                .setMediaId(R.id.result_ad_info_icon)
                .setLayoutId(R.id.result_ad_info_title)
                .setTitleId(R.id.result_ad_info_body)
                .setIconId(R.id.result_ad_btn_action)
                .build();
        final Object[] outcome = new Object[1];
        AdListener listener = new AdListener() {
            @Override
            public void onAdLoaded() {
                outcome[0] = "loaded";
            }

            @Override
            public void onAdLoadFailed(AdErrorCode errorCode) {
                outcome[0] = errorCode;
            }

            @Override
            public void onAdOpened() {
            }
        };

        NativeAd2 capped = new NativeAd2(context, "c", binder, parse("{\"ad_units\":[{\"client_id\":\"c\","
                + "\"ads\":[{\"vendor\":\"mopub\",\"unit_id\":\"u\"}],\"timetable\":[{\"max\":0}]}]}"));
        capped.setListener(listener);
        capped.loadAd();
        ShadowLooper.idleMainLooper();
        assertEquals(AdErrorCode.ERROR_CODE_MAX_REACHED_ERROR, outcome[0]);

        NativeAd2 ad = new NativeAd2(context, "c", binder, parse("{\"ad_units\":[{\"client_id\":\"c\","
                + "\"ads\":[{\"vendor\":\"mopub\",\"unit_id\":\"unit-7\"}]}]}"));
        ad.setListener(listener);
        ad.loadAd();
        ShadowLooper.idleMainLooper();
        assertEquals("loaded", outcome[0]);
        View view = ad.getAdView(null, null);
        assertEquals("unit-7", ((TextView) view.findViewById(R.id.result_ad_info_title)).getText().toString());
        assertTrue(view.findViewById(R.id.result_ad_btn_action).hasOnClickListeners());
    }
}
