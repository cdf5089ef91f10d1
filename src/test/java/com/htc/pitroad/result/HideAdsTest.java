package com.htc.pitroad.result;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.htc.pitroad.R;
import com.htc.pitroad.boost.ui.PhoneBoostScanningActivity;
import com.htc.pitroad.landingpage.Screens;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.result.activity.ResultActivity;
import com.htc.pitroad.result.ads.AdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Settings › About › Manage ads on the maker's phone, and the result page's ad card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HideAdsTest {

    /** Opens phone boost from the landing page (it asks for the ad), then its result page. */
    private static ViewGroup resultAdCard(Activity landing) {
        landing.findViewById(R.id.landingpage_activity_btn_boost).findViewById(R.id.widget_circlebutton_img_bg).performClick();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Intent scanning = Screens.started(landing);
        assertEquals(PhoneBoostScanningActivity.class.getName(), scanning.getComponent().getClassName());
        Activity boost = Screens.open(scanning).get();
        Activity result = Screens.open(new Intent(boost, ResultActivity.class)
                .putExtra("extra_from", "from_phone_boost")
                .putExtra("extra_released_memory", 300L * 1024 * 1024)).get();
        return (ViewGroup) result.findViewById(R.id.result_layout_ad);
    }

    /** Checks or clears Hide ads in Settings › About › Manage ads. */
    private static void hideAds(Activity landing, boolean hide) throws Exception {
        // the maker's phone has Settings in the action bar; it opens after the menu's animation
        shadowOf(landing).clickMenuItem(2);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Activity settings = Screens.open(Screens.started(landing)).get();
        Screens.clickPreference(settings, "pre_about_key");
        Screens.clickPreference(settings, "pre_manage_ads_key");
        CheckBox box = (CheckBox) Screens.shownDialog().findViewById(R.id.checkbox);
        assertEquals(settings.getString(R.string.pre_manage_ads_dialog_body), box.getText().toString());
        box.setChecked(hide);
        Screens.shownDialog().dismiss();
        Screens.waitFor(() -> PrefsHelper.getBoolean2(settings, settings.getString(R.string.pre_manage_ads_key), !hide) == hide);
    }

    @Test
    public void aClearedHideAdsShowsTheAdOnTheResultPageAndHideAdsTakesItOffAlsoAfterAPageLeftByHome() throws Exception {
        Screens.unbindLikeAndroid();
        Activity landing = Screens.landingPage().get();
        // a result page with its ad, left by Home instead of Done: the ad stays loaded
        hideAds(landing, false);
        AdHelper.getInstance().setStatus(AdHelper.AdStatus.unknown);
        assertEquals(1, resultAdCard(landing).getChildCount());

        hideAds(landing, true);
        AdHelper.getInstance().setStatus(AdHelper.AdStatus.unknown);
        assertEquals(0, resultAdCard(landing).getChildCount());
    }
}
