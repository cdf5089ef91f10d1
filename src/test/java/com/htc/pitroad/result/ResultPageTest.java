package com.htc.pitroad.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.ads.AdErrorCode;
import com.htc.ads.AdListener;
import com.htc.ads.config.AdConfigConverter;
import com.htc.ads.config.AdsConfiguration;
import com.htc.nativead.AdConfig;
import com.htc.nativead.NativeAd2;
import com.htc.pitroad.Device;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.ui.PhoneBoostScanningActivity;
import com.htc.pitroad.landingpage.Screens;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.power.ui.PowerOptimizerActivity;
import com.htc.pitroad.result.activity.ResultActivity;
import com.htc.pitroad.result.ads.AdHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResultPageTest {

    /** These jobs as another maker's phone runs them, without the enhancer: its ads always show. */
    @BeforeClass
    public static void anotherMakersPhone() {
        Device.select("none");
    }

    @Before
    public void setUp() {
        Screens.unbindLikeAndroid();
        // The ad helper lives as long as the process: a fresh process has not measured its card yet.
        AdHelper.getInstance().setStatus(AdHelper.AdStatus.unknown);
    }

    private static Activity result(String from, String bytesExtra, long bytes) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("extra_from", from)
                .putExtra(bytesExtra, bytes);
        return Screens.open(intent).get();
    }

    @Test
    public void boostResultShowsTheFreedMemoryAndTheAdLoadedMeanwhile() {
        Activity landing = Screens.landingPage().get();
        landing.findViewById(R.id.landingpage_activity_btn_boost)
                .findViewById(R.id.widget_circlebutton_img_bg).performClick();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Intent scanning = Screens.started(landing);
        assertEquals(PhoneBoostScanningActivity.class.getName(), scanning.getComponent().getClassName());
        // The scanning screen asks for the ad the result page shows.
        Activity boost = Screens.open(scanning).get();
        assertTrue(AdHelper.getInstance().isAdLoaded());

        // The result page as the scanning screen opens it once 300 MiB are freed.
        Intent intent = new Intent(boost, ResultActivity.class)
                .putExtra("extra_from", "from_phone_boost")
                .putExtra("extra_title", boost.getTitle())
                .putExtra("extra_released_memory", 300L * 1024 * 1024);
        Activity result = Screens.open(intent).get();

        View circle = result.findViewById(R.id.result_circle_result);
        assertEquals("315", Screens.drawn(circle, "valueString"));
        assertEquals("MB", Screens.drawn(circle, "unitString"));
        assertEquals("memory freed", Screens.drawn(circle, "infoString"));

        assertEquals(View.VISIBLE, result.findViewById(R.id.result_layout_ad_shadow).getVisibility());
        ViewGroup card = (ViewGroup) result.findViewById(R.id.result_layout_ad);
        assertEquals(1, card.getChildCount());
        // The phone_boost placement of raw/pitroad_ad, filled by the ad network.
        assertEquals("example-native-unit-01",
                ((TextView) card.findViewById(R.id.result_ad_info_title)).getText().toString());
        assertEquals("Open", ((TextView) card.findViewById(R.id.result_ad_btn_action)).getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals(AdHelper.AdStatus.show, AdHelper.getInstance().getStatus());
        // The card shows all the parts this ad has: the main image leaves room for the title and button.
        for (int part : new int[] {R.id.result_ad_main_image, R.id.result_ad_info_title, R.id.result_ad_btn_action}) {
            assertTrue(card.findViewById(part).getHeight() > 0);
        }

        result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = Screens.started(result);
        assertEquals(LandingPageActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("from_phone_boost", back.getStringExtra("extra_result_from"));
        assertEquals(300L * 1024 * 1024, back.getLongExtra("extra_result_memory_bytes", 0));
        assertTrue(result.isFinishing());
    }

    @Test
    public void circleKeepsThreeDigitsOfTheFreedSize() {
        String[][] expected = {{"1.50", "GB"}, {"45.0", "MB"}, {"0.50", "kB"}};
        long[] bytes = {1500000000L, 45000000L, 500L};
        for (int i = 0; i < bytes.length; i++) {
            View circle = result("from_clear_junk", "extra_released_storage", bytes[i])
                    .findViewById(R.id.result_circle_result);
            assertEquals(expected[i][0], Screens.drawn(circle, "valueString"));
            assertEquals(expected[i][1], Screens.drawn(circle, "unitString"));
            assertEquals("junk files cleaned", Screens.drawn(circle, "infoString"));
        }
    }

    @Test
    public void powerRecommendationShowsTheExtendedTimeAndReturnsToTheOptimizer() {
        Activity result = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("extra_from", "from_recommendation")
                .putExtra("extra_power_extended", 135)).get();
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_frame_layout_battery_opt).getVisibility());
        assertEquals("2", ((TextView) result.findViewById(R.id.result_text_battery_ext_hours)).getText().toString());
        assertEquals("15", ((TextView) result.findViewById(R.id.result_text_battery_ext_mins)).getText().toString());

        result.findViewById(R.id.result_btn_check).findViewById(R.id.widget_circlebutton_img_bg).performClick();
        assertEquals(PowerOptimizerActivity.class.getName(), Screens.started(result).getComponent().getClassName());

        assertTrue(result("from_elsewhere", "extra_released_storage", 1L).isFinishing());
    }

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
    }
}
