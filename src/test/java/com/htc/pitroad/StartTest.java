package com.htc.pitroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.settings.activity.ServiceAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void firstRunShowsTheAgreementThenTheLandingPageTiles() {
        Activity agreement = AppHost.launch();
        assertEquals(ServiceAgreementActivity.class, agreement.getClass());

        agreement.findViewById(R.id.service_agreement_continue_button).performClick();
        Activity landing = AppHost.follow(agreement);

        assertEquals(LandingPageActivity.class, landing.getClass());
        // the maker's phone with its enhancer: the Battery tile; settings move to the action bar
        int[] tiles = {R.id.landingpage_activity_btn_boost, R.id.landingpage_activity_btn_power_opt,
                R.id.landingpage_activity_btn_junkfiles, R.id.landingpage_activity_btn_applock};
        for (int tile : tiles) {
            assertEquals(View.VISIBLE, landing.findViewById(tile).getVisibility());
        }
        assertTrue(landing.findViewById(R.id.landingpage_activity_awesomeindicator).isShown());
    }
}
