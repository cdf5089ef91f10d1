package com.htc.pitroad.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.htc.pitroad.Device;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.landingpage.Screens;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.landingpage.activity.LandingPageSettings;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.settings.provider.SettingsProvider;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.widget.appinfotips.AppInfoTipsActivity;
import com.htc.pitroad.widget.legalconsent.LegalConsentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /** These jobs as another maker's phone runs them, without the enhancer. */
    @BeforeClass
    public static void anotherMakersPhone() {
        Device.select("none");
    }

    @Before
    public void setUp() {
        Screens.unbindLikeAndroid();
    }

    @After
    public void tearDown() {
        Screens.endSmartBoost();
    }

    private static ActivityController<LandingPageSettings> openSettings() {
        ActivityController<LandingPageActivity> landing = Screens.landingPage();
        Activity activity = landing.get();
        activity.findViewById(R.id.landingpage_activity_btn_settings)
                .findViewById(R.id.widget_circlebutton_img_bg).performClick();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Intent intent = Screens.started(activity);
        assertEquals(LandingPageSettings.class.getName(), intent.getComponent().getClassName());
        return Screens.open(intent);
    }

    private static CheckBoxPreference smartBoostSwitch(Activity settings) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.landingpage_setting_container);
        return (CheckBoxPreference) fragment.findPreference(settings.getString(R.string.pre_smartboost_key));
    }

    @Test
    public void smartBoostSwitchAsksForUsageAccessThenTurnsOn() throws Exception {
        Screens.setUsageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<LandingPageSettings> settings = openSettings();
        final SharedPreferences prefs = settings.get().getSharedPreferences(
                "com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE);

        Screens.clickPreference(settings.get(), "pre_smartboost_key");
        Intent tipsIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppInfoTipsActivity.class.getName(), tipsIntent.getComponent().getClassName());
        assertFalse(smartBoostSwitch(settings.get()).isChecked());

        // The tips screen binds the app's service, which sends the user to the usage access page.
        Activity tips = Screens.open(tipsIntent).get();
        tips.findViewById(R.id.btnContinue).performClick();
        Screens.waitFor(() -> shadowOf(tips).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, Screens.started(tips).getAction());

        // The user allows usage access; the service tells the tips screen, which returns.
        Screens.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        Screens.waitFor(() -> shadowOf(tips).peekNextStartedActivity() != null);
        Intent back = Screens.started(tips);
        assertEquals("user_enable_permission", back.getAction());
        Activity shown = Screens.returnTo(settings, back);

        assertTrue(smartBoostSwitch(shown).isChecked());
        Screens.waitFor(() -> prefs.getBoolean("pre_smartboost_key", false));
    }

    @Test
    public void softwareUpdateOffersTheVersionTheConfigServerNames() throws Exception {
        File config = File.createTempFile("dm_config", ".properties");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("strLastVersion_Setting=2.0\n");
        }
        System.setProperty("com.htc.lib1.dm.config", config.getPath());
        try {
            Activity settings = openSettings().get();
            Screens.clickPreference(settings, "pre_about_key");
            Screens.clickPreference(settings, "pre_update_key");
            // The check keeps its progress dialog up for a second before it answers.
            Screens.waitFor(() -> Screens.shownDialog() != null
                    && AppHost.texts(Screens.shownDialog().getWindow().getDecorView()).contains("Update"));
            Dialog dialog = Screens.shownDialog();
            assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("Version <2.0> is available."));

            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent store = Screens.started(settings);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.htc.pitroad", store.getDataString());
        } finally {
            System.clearProperty("com.htc.lib1.dm.config");
            config.delete();
        }
    }

    @Test
    public void aboutSwitchesWriteTheSettingsOtherPartsRead() throws Exception {
        final Activity settings = openSettings().get();
        Screens.clickPreference(settings, "pre_about_key");
        assertTrue(AppHost.texts(settings.getWindow().getDecorView()).contains("Promotions"));

        Screens.clickPreference(settings, "pre_promotions_key");
        CheckBox promotions = (CheckBox) Screens.shownDialog().findViewById(R.id.checkbox);
        assertFalse(promotions.isChecked());
        promotions.performClick();
        Screens.shownDialog().dismiss();
        Screens.waitFor(() -> CommonUtil.readSettingProvider(settings,
                settings.getString(R.string.pre_promotions_key), Boolean.FALSE));

        Screens.clickPreference(settings, "pre_help_improve_key");
        ((CheckBox) Screens.shownDialog().findViewById(R.id.checkbox)).performClick();
        Screens.shownDialog().dismiss();
        Screens.waitFor(() -> PrefsHelper.isHelpImproveEnabled(settings));

        Screens.clickPreference(settings, "pre_notifications_key");
        CheckBox notifications = (CheckBox) Screens.shownDialog().findViewById(R.id.checkbox);
        assertTrue(notifications.isChecked());
        notifications.performClick();
        Screens.shownDialog().dismiss();
        Screens.waitFor(() -> !CommonUtil.readSettingProvider(settings,
                settings.getString(R.string.pre_notifications_key), Boolean.TRUE));

        // Back leaves the about page for the settings page, not the screen.
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(settings.isFinishing());
        assertTrue(AppHost.texts(settings.getWindow().getDecorView()).contains("Smart boost"));

        Screens.clickPreference(settings, "pre_share_boost_key");
        Intent chooser = Screens.started(settings);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(settings.getString(R.string.pre_share_boost_url)));
    }

    @Test
    public void agreementLinksOpenTheLegalPagesAndContinueKeepsTheChoices() throws Exception {
        final Activity agreement = AppHost.launch();
        TextView legal = (TextView) agreement.findViewById(R.id.service_agreement_legal_textview);
        Spanned text = (Spanned) legal.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(legal);
        Intent terms = Screens.started(agreement);
        links[1].onClick(legal);
        Intent privacy = Screens.started(agreement);
        assertEquals(LegalConsentActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("com.htc.launcher.action.TERM_OF_SERVICE", terms.getAction());
        assertEquals("com.htc.launcher.action.PRIVACY_POLICY", privacy.getAction());

        agreement.findViewById(R.id.promotions_checkbox).performClick();
        agreement.findViewById(R.id.service_agreement_continue_button).performClick();
        assertEquals(LandingPageActivity.class.getName(), Screens.started(agreement).getComponent().getClassName());
        Screens.waitFor(() -> CommonUtil.readSettingProvider(agreement,
                agreement.getString(R.string.pre_show_Agreement_key), Boolean.FALSE));
        Screens.waitFor(() -> CommonUtil.readSettingProvider(agreement,
                agreement.getString(R.string.pre_promotions_key), Boolean.FALSE));
        assertFalse(CommonUtil.readSettingProvider(agreement,
                agreement.getString(R.string.pre_help_improve_key), Boolean.TRUE));
    }

    @Test
    public void providerAnswersEachUriWithItsType() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("test_text", "abc");
        values.put("test_flag", true);
        values.put("test_count", 7);
        resolver.update(settingsUri("set_preference"), values, null, null);
        Screens.waitFor(() -> readInt(resolver, "contain_preference/test_count") == 1);

        assertEquals("abc", readString(resolver, "get_preference/test_text/string"));
        assertEquals(1, readInt(resolver, "get_preference/test_flag/boolean"));
        assertEquals(7, readInt(resolver, "get_preference/test_count/integer"));
        assertEquals(0, readInt(resolver, "contain_preference/test_missing"));
        assertNull(resolver.query(settingsUri("get_preference/test_missing/string"), null, null, null, null));
        // A stock device shows ads whatever the manage-ads choice.
        assertEquals(1, readInt(resolver, "ad_switch_status"));

        // Long and float are refused both ways; other parts get their default back.
        assertEquals(Long.valueOf(5L), CommonUtil.readSettingProvider(RuntimeEnvironment.getApplication(),
                "test_count", Long.valueOf(5L)));
        ContentValues wide = new ContentValues();
        wide.put("test_wide", 1L);
        assertThrows(IllegalArgumentException.class,
                () -> resolver.update(settingsUri("set_preference"), wide, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(settingsUri("get_preference/test_text"), null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.update(settingsUri("get_preference"), values, null, null));

        // Smart boost reads as on only while usage access is allowed.
        ContentValues smartBoost = new ContentValues();
        smartBoost.put("pre_smartboost_key", true);
        resolver.update(settingsUri("set_preference"), smartBoost, null, null);
        Screens.waitFor(() -> readInt(resolver, "get_preference/pre_smartboost_key/boolean") == 1);
        Screens.setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertEquals(0, readInt(resolver, "get_preference/pre_smartboost_key/boolean"));
    }

    private static Uri settingsUri(String path) {
        return Uri.parse("content://com.htc.pitroad.settings.SettingsProvider.authority/" + path);
    }

    private static int readInt(ContentResolver resolver, String path) {
        return SettingsProvider.getIntFromCursor(resolver.query(settingsUri(path), null, null, null, null), -1);
    }

    private static String readString(ContentResolver resolver, String path) {
        try (Cursor cursor = resolver.query(settingsUri(path), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** The legal page an action opens, and the address its web view loads. */
    private static String loaded(Intent intent) {
        Screens.open(intent);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            WebView page = (WebView) dialogs.get(i).findViewById(R.id.webview_content);
            if (page != null) {
                return shadowOf(page).getLastLoadedUrl();
            }
        }
        throw new AssertionError("no legal page shown");
    }

    private static Intent legal(String action) {
        return new Intent(action).setClass(RuntimeEnvironment.getApplication(), LegalConsentActivity.class)
                .addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Test
    @Config(qualifiers = "+en-rUS")
    public void eachActionLoadsItsPageForTheCountry() {
        assertEquals("https://eula.legal.example/documents/boost/us",
                loaded(legal("com.htc.launcher.action.TERM_OF_SERVICE")));
        assertEquals("https://www.company.example/us/terms/privacy/?text",
                loaded(legal("com.htc.launcher.action.PRIVACY_POLICY")));
        assertEquals("https://gift.example/rules/us",
                loaded(legal("GiftTermOfService").setData(Uri.parse("https://gift.example/rules/"))));
        assertTrue(Screens.open(legal("GiftTermOfService").setData(Uri.parse("ftp://gift.example/rules/")))
                .get().isFinishing());
    }

    @Test
    @Config(qualifiers = "+de-rAT")
    public void countrySiteFollowsLanguageAndRegion() {
        assertEquals("https://www.company.example/at/terms/privacy/?text",
                loaded(legal("com.htc.launcher.action.PRIVACY_POLICY")));
        assertEquals("at", LegalConsentActivity.getCountrySite2(RuntimeEnvironment.getApplication(), false));
        assertEquals("de_AT", LegalConsentActivity.getCountrySite2(RuntimeEnvironment.getApplication(), true));
    }

    @Test
    public void withoutNetworkItOffersTheSettings() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity page = Screens.open(legal("com.htc.launcher.action.TERM_OF_SERVICE")).get();
        AlertDialog dialog = (AlertDialog) Screens.shownDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_SETTINGS, Screens.started(page).getAction());
        assertTrue(page.isFinishing());
    }
}
