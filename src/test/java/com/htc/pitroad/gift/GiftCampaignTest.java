package com.htc.pitroad.gift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.gift.widget.ShareGiftButton;
import com.htc.pitroad.landingpage.Screens;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.servers.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The gift campaign from the gift server's data file (stubs/servers), as a new user meets it: in a
 * process of its own, where the gift monitor starts with the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GiftCampaignTest {

    static View shareButton(View view, String label) {
        if (view instanceof ShareGiftButton && AppHost.texts(view).contains(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View button = shareButton(((ViewGroup) view).getChildAt(i), label);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    private static boolean dialogSays(String text) {
        return Screens.shownDialog() != null
                && AppHost.texts(Screens.shownDialog().getWindow().getDecorView()).contains(text);
    }

    /** Three hours on, the network comes back: the gift monitor asks the server again. */
    private static void pollAgain() {
        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void runningCampaignLeadsThroughRulesSharingAndTheMailedCodeToTheWinners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.unbindLikeAndroid();
        // The event's links come from the remote config; the SIM is of the event's region.
        Properties links = new Properties();
        links.setProperty("strLuckyDrawLinks", "{\"official_link\":\"https://gift.example/official\","
                + "\"result_link\":\"https://gift.example/result\"}");
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "dm_config.properties"))) {
            links.store(out, null);
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tw");
        // The sharing app that the share page offers.
        ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(composer).nonLocalizedLabel = "Twitter";
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        sends.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(composer, sends);

        // First run, before the event: the user takes news and promotions.
        Servers.serve("gift.activate", "2098-01-01 10:00:00+0000");
        Activity agreement = AppHost.launch();
        Screens.waitFor(() -> app.getSharedPreferences("htc_gift_prefs", 0).contains("lastPollingEllapsedRealTime"));
        agreement.findViewById(R.id.promotions_checkbox).performClick();
        agreement.findViewById(R.id.service_agreement_continue_button).performClick();
        ShadowLooper.idleMainLooper();
        Activity landing = Screens.open(Screens.started(agreement)).get();
        assertNull(Gift.loadLatest(app));

        // The event of the data file runs.
        Servers.serve();
        pollAgain();
        Screens.waitFor(() -> dialogSays("2024/01/01-2099/01/01"));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.landingpage_activity_viewpager).getVisibility());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1006));

        Screens.shownDialog().findViewById(R.id.btnContinue).performClick();
        final Activity gift = Screens.open(Screens.started(landing)).get();
        Screens.waitFor(() -> gift.findViewById(R.id.ck_agree_eula) != null);
        assertTrue(AppHost.texts(gift.getWindow().getDecorView()).contains("Event rules"));
        // Once the rules are read to the end, Continue waits for both boxes.
        View next = gift.findViewById(R.id.btnContinue);
        ((ScrollView) gift.findViewById(R.id.scrollView)).fullScroll(View.FOCUS_DOWN);
        ShadowLooper.idleMainLooper();
        gift.findViewById(R.id.ck_agree_eula).findViewById(R.id.checkbox).performClick();
        assertFalse(next.isEnabled());
        gift.findViewById(R.id.email_agreement_layout).findViewById(R.id.checkbox).performClick();
        next.performClick();
        Screens.waitFor(() -> gift.findViewById(R.id.share_btn_grid_view) != null);
        shareButton(gift.findViewById(R.id.share_btn_grid_view), "Twitter").performClick();
        Intent tweet = Screens.started(gift);
        assertEquals(composer, tweet.getComponent());
        // The shared image is the app's PNG; left open: closing a provider's descriptor needs java.io opened to Robolectric.
        byte[] head = new byte[4];
        assertEquals(4, app.getContentResolver().openInputStream(tweet.getParcelableExtra(Intent.EXTRA_STREAM)).read(head));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        gift.findViewById(R.id.btnContinue).performClick();

        Screens.waitFor(() -> gift.findViewById(R.id.register_email) != null);
        ((EditText) gift.findViewById(R.id.register_email)).setText("winner@example.com");
        gift.findViewById(R.id.btnContinue).performClick();
        Screens.waitFor(() -> gift.findViewById(R.id.register_code) != null);
        String mailed = Servers.mailedCode("winner@example.com");
        EditText code = gift.findViewById(R.id.register_code);
        code.setText("0" + mailed);
        gift.findViewById(R.id.btnContinue).performClick();
        Screens.waitFor(() -> dialogSays("Invalid code"));
        Screens.shownDialog().dismiss();
        code.setText(mailed);
        gift.findViewById(R.id.btnContinue).performClick();
        Screens.waitFor(() -> AppHost.texts(gift.getWindow().getDecorView()).contains("Good luck!"));

        // The publish date has passed.
        Servers.serve("gift.waiting", "2025-01-01 10:00:00+0000", "gift.publish", "2025-02-01 10:00:00+0000");
        pollAgain();
        Screens.waitFor(() -> shadowOf(notifications).getNotification(1007) != null);
        Screens.waitFor(() -> Gift.loadLatest(app) != null && Gift.loadLatest(app).getStatus() == 104);
        Screens.open(new Intent(app, LandingPageActivity.class));
        Screens.waitFor(() -> dialogSays("The winners have been announced."));
    }
}
