package com.htc.pitroad.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.gift.activity.GiftMainActivity;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.gift.model.GiftDbHelper;
import com.htc.pitroad.gift.model.Metadata;
import com.htc.pitroad.gift.model.StreamProvider;
import com.htc.pitroad.gift.util.RegionHelper;
import com.htc.pitroad.landingpage.Screens;
import com.htc.pitroad.landingpage.widget.awesomeslider.AwesomePager;
import com.htc.pitroad.servers.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GiftTest {

    private TimeZone zone;

    @Before
    public void setUp() {
        Screens.unbindLikeAndroid();
        // The event dates show in the device's zone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        Servers.serve();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A gift row as the gift monitor stores it from the server's answer; the newest row counts. */
    private static Gift newGift(int status) {
        Metadata meta = new Metadata();
        meta.activate = "2020-01-01 12:00:00+0000";
        meta.waiting = "2020-02-01 12:00:00+0000";
        meta.publish = "2020-03-01 12:00:00+0000";
        meta.official_link = "https://gift.example/official";
        meta.result_link = "https://gift.example/result";
        Gift.insertGift(app(), "gift1", null, status, meta);
        return Gift.loadLatest(app());
    }

    private static String texts(Dialog dialog) {
        return AppHost.texts(dialog.getWindow().getDecorView()).toString();
    }

    @Test
    public void expiredGiftLeavesTheLandingPageAndEndsTheEvent() throws Exception {
        newGift(101);
        final Activity landing = Screens.landingPage().get();
        Screens.waitFor(() -> landing.findViewById(R.id.landingpage_activity_viewpager).getVisibility() == View.GONE);

        Screens.open(new Intent(app(), GiftMainActivity.class));
        Screens.waitFor(() -> Screens.shownDialog() != null && texts(Screens.shownDialog()).contains("Event ended"));
    }

    @Test
    public void verifiedGiftShowsTheWinnersAndTheResultPage() throws Exception {
        // The gift server says the winners are out.
        Servers.serve("gift.activate", "2020-01-01 10:00:00+0000", "gift.waiting", "2020-02-01 10:00:00+0000",
                "gift.publish", "2020-03-01 10:00:00+0000");
        newGift(104).setVerified(true).setShowEula(false).flush();
        Activity landing = Screens.landingPage().get();
        Screens.waitFor(() -> Screens.shownDialog() != null);
        assertTrue(texts(Screens.shownDialog()).contains("The winners have been announced."));
        Screens.shownDialog().dismiss();

        View card = ((AwesomePager) landing.findViewById(R.id.landingpage_activity_viewpager)).getPage(1);
        assertTrue(AppHost.texts(card).contains("See the result"));
        card.findViewById(R.id.result_layout_ad_pager_layout).performClick();
        Intent result = Screens.started(landing);
        assertEquals(Intent.ACTION_VIEW, result.getAction());
        assertEquals("https://gift.example/result", result.getDataString());

        final Activity gift = Screens.open(new Intent(app(), GiftMainActivity.class)).get();
        Screens.waitFor(() -> AppHost.texts(gift.getWindow().getDecorView()).contains("Good luck!"));
        // published at noon
        assertTrue(AppHost.texts(gift.getWindow().getDecorView()).toString().contains("March.01 12:00 PM"));
    }

    @Test
    public void aResendAnsweredAfterThePageTurnedStillMailsTheCode() throws Exception {
        newGift(102).setShowEula(false).setSharedApps(Gift.ShareTarget.DONE.getFlag())
                .setEmail("winner@example.com").flush();
        ActivityController<GiftMainActivity> page = Screens.open(new Intent(app(), GiftMainActivity.class));
        Screens.waitFor(() -> page.get().findViewById(R.id.btn_resend) != null);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        page.get().findViewById(R.id.btn_resend).performClick();
        page.recreate();

        Screens.waitFor(() -> app().getString(R.string.toast_check_ur_mail).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Servers.mailedCode("winner@example.com"));
    }

    @Test
    public void giftRowKeepsTheEmailEncryptedAndTheShareFlags() {
        Gift gift = newGift(102);
        gift.setEmail("someone@mail.example").setSharedApps(Gift.ShareTarget.DONE.getFlag()).flush();

        SQLiteDatabase db = GiftDbHelper.getInstance(app()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT email FROM server ORDER BY _id DESC LIMIT 1", null)) {
            assertTrue(cursor.moveToFirst());
            assertNotEquals("someone@mail.example", cursor.getString(0));
        }
        Gift loaded = Gift.loadLatest(app());
        assertEquals("someone@mail.example", loaded.getEmail());
        assertTrue(loaded.hasSharedTo(Gift.ShareTarget.DONE));
        assertFalse(loaded.hasSharedTo(Gift.ShareTarget.FACEBOOK));
        // One key for the process and the next: the provider keeps it.
        assertEquals(StreamProvider.loadKey(app(), "gift_pii_key"), StreamProvider.loadKey(app(), "gift_pii_key"));

        assertEquals("zh_tw", Gift.resolveLanguage(new Locale("zh", "TW")));
        assertEquals("fr", Gift.resolveLanguage(new Locale("fr", "CA")));
        assertEquals("en", Gift.resolveLanguage(new Locale("xx", "YY")));
    }

    @Test
    public void upgradeFromVersionThreeDropsOnlyTheUnverifiedExpiredFirstGift() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        GiftDbHelper helper = GiftDbHelper.getInstance(app());
        helper.onCreate(db);
        db.execSQL("INSERT INTO server (title, status, verified) VALUES ('gift1', 101, 0)");
        db.execSQL("INSERT INTO server (title, status, verified) VALUES ('gift1', 101, 1)");
        db.execSQL("INSERT INTO server (title, status, verified) VALUES ('gift1', 102, 0)");
        db.execSQL("INSERT INTO server (title, status, verified) VALUES ('gift2', 101, 0)");
        helper.onUpgrade(db, 3, 4);
        try (Cursor cursor = db.rawQuery("SELECT title, status, verified FROM server ORDER BY _id", null)) {
            assertEquals(3, cursor.getCount());
        }
        helper.onUpgrade(db, 2, 4);
        try (Cursor cursor = db.rawQuery("SELECT * FROM server", null)) {
            assertEquals(0, cursor.getCount());
        }
        db.close();
    }

    @Test
    public void regionComesFromTheSimElseFromTheNetworkOfAGsmPhone() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimCountryIso("tw");
        assertTrue(RegionHelper.isRegionSupportedBySim(app()));
        phone.setSimCountryIso("us");
        assertFalse(RegionHelper.isRegionSupportedBySim(app()));

        phone.setSimCountryIso("");
        phone.setNetworkCountryIso("tw");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(RegionHelper.isRegionSupportedBySim(app()));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertFalse(RegionHelper.isRegionSupportedBySim(app()));
    }

    @Test
    public void regionIsAvailableWhenTheGiftPlacementGetsAnAd() throws Exception {
        // The check waits for the ad, whose answer comes on the main thread.
        final boolean[] available = new boolean[1];
        Thread check = new Thread(() -> available[0] = RegionHelper.isAvailableRegion(app()));
        check.start();
        Screens.waitFor(() -> !check.isAlive());
        assertTrue(available[0]);
    }
}
