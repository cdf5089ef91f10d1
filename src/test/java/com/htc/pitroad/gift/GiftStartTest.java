package com.htc.pitroad.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ScrollView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.landingpage.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The running campaign of the gift server's data file from the start, with the remote config's
 * data file (stubs/servers) and no config written by the run; in a process of its own, where the
 * gift monitor starts with the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GiftStartTest {

    @Test
    public void theRunningCampaignShowsItsGiftCardWithTheRemoteConfigsLinksAndLeadsToItsRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.unbindLikeAndroid();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tw");

        Activity landing = AppHost.landingPage();
        Screens.waitFor(() -> Screens.shownDialog() != null && AppHost.texts(
                Screens.shownDialog().getWindow().getDecorView()).contains("2024/01/01-2099/01/01"));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.landingpage_activity_viewpager).getVisibility());
        assertEquals("https://gift.example/result", Gift.loadLatest(app).getResultUri().toString());

        Screens.shownDialog().findViewById(R.id.btnContinue).performClick();
        final Activity gift = Screens.open(Screens.started(landing)).get();
        Screens.waitFor(() -> gift.findViewById(R.id.ck_agree_eula) != null);
        assertTrue(AppHost.texts(gift.getWindow().getDecorView()).contains("Event rules"));

        // The rules agreed to, the share page offers Facebook alone; a share there lets the user on.
        ((ScrollView) gift.findViewById(R.id.scrollView)).fullScroll(View.FOCUS_DOWN);
        ShadowLooper.idleMainLooper();
        gift.findViewById(R.id.ck_agree_eula).findViewById(R.id.checkbox).performClick();
        gift.findViewById(R.id.email_agreement_layout).findViewById(R.id.checkbox).performClick();
        gift.findViewById(R.id.btnContinue).performClick();
        Screens.waitFor(() -> gift.findViewById(R.id.share_btn_grid_view) != null);
        View next = gift.findViewById(R.id.btnContinue);
        assertFalse(next.isEnabled());
        GiftCampaignTest.shareButton(gift.findViewById(R.id.share_btn_grid_view), "Facebook").performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        Screens.waitFor(() -> gift.findViewById(R.id.register_email) != null);
    }
}
