package com.htc.pitroad.landingpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.htc.pitroad.Device;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.ui.PhoneBoostScanningActivity;
import com.htc.pitroad.clean.junkfiles.ui.JunkFilesListActivity;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.landingpage.activity.LandingPageSettings;
import com.htc.pitroad.landingpage.helper.SizeFormatter;
import com.htc.pitroad.landingpage.widget.awessomearrow.AwesomeArrow;
import com.htc.pitroad.result.activity.ResultActivity;
import com.htc.pitroad.shortcuts.ShortcutsActivity;
import com.htc.pitroad.widget.appinfotips.AppInfoTipsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LandingPageTest {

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

    /** The result page as a clean or a boost opens it, and the intent its Done button sends back. */
    private static Intent resultDone(Activity landing, String from) {
        Intent intent = new Intent(landing, ResultActivity.class)
                .putExtra("extra_from", from)
                .putExtra("extra_released_storage", 2000000L)
                .putExtra("extra_show_promote_dialog", true);
        Activity result = Screens.open(intent).get();
        result.findViewById(R.id.result_btn_check).findViewById(R.id.widget_circlebutton_img_bg).performClick();
        return Screens.started(result);
    }

    private static String tileTitle(Activity landing, int tile) {
        return ((TextView) landing.findViewById(tile).findViewById(R.id.widget_circlebutton_text_title))
                .getText().toString();
    }

    /** A device with 4 GB of memory, 1 GB free, and 1000 storage blocks of 4096 bytes, 400 free. */
    private static void device() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000000000L;
        memory.availMem = 1000000000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        File path = new File("/storage/emulated/0");
        StorageVolume volume = new StorageVolume("emulated", path, path, "Internal storage", true, false, true,
                false, false, 0L, UserHandle.CURRENT, null, null, Environment.MEDIA_MOUNTED);
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(volume);
        ShadowStatFs.registerStats(path, 1000, 400, 400);
    }

    @Test
    public void gaugeShowsTheStorageAndMemoryInUse() throws Exception {
        device();
        final View gauge = Screens.landingPage().get().findViewById(R.id.landingpage_activity_awesomeindicator);
        Screens.waitFor(() -> Screens.drawn(gauge, "memoryUsageText") != null);

        assertEquals(60, (int) Screens.drawn(gauge, "storagePercent"));
        assertEquals("2.5 MB/4.1 MB", Screens.drawn(gauge, "storageUsageText"));
        assertEquals(75, (int) Screens.drawn(gauge, "memoryPercent"));
        assertEquals("3.0 GB/4.0 GB", Screens.drawn(gauge, "memoryUsageText"));
    }

    @Test
    public void junkResultPromotesTheReminderSettingOnce() throws Exception {
        device();
        ActivityController<LandingPageActivity> landing = Screens.landingPage();
        final View gauge = landing.get().findViewById(R.id.landingpage_activity_awesomeindicator);
        Screens.waitFor(() -> "2.5 MB/4.1 MB".equals(Screens.drawn(gauge, "storageUsageText")));
        Intent done = resultDone(landing.get(), "from_clear_junk");
        assertEquals("com.htc.pitroad.landingpage.ACTION_SHOW_CLEANED_RESULT", done.getAction());
        assertEquals(2000000L, done.getLongExtra("extra_result_storage_bytes", 0));

        Screens.returnTo(landing, done);
        // The storage has not been measured smaller yet, so the gauge takes the 2 MB the clean freed.
        Screens.waitFor(() -> "458 kB/4.1 MB".equals(Screens.drawn(gauge, "storageUsageText")));
        Dialog dialog = Screens.shownDialog();
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("Clean junk regularly"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LandingPageSettings.class.getName(),
                Screens.started(landing.get()).getComponent().getClassName());

        Screens.returnTo(landing, resultDone(landing.get(), "from_clear_junk"));
        assertNull(Screens.shownDialog());
    }

    @Test
    public void boostResultOffersSmartBoostWhichTheUsageTipsTurnOn() throws Exception {
        Screens.setUsageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<LandingPageActivity> landing = Screens.landingPage();
        assertEquals("Boost", tileTitle(landing.get(), R.id.landingpage_activity_btn_boost));

        Screens.returnTo(landing, resultDone(landing.get(), "from_phone_boost"));
        Dialog dialog = Screens.shownDialog();
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("Smart boost"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Without usage access the tips ask for it and, once allowed, come back to the landing page.
        Intent tipsIntent = Screens.started(landing.get());
        assertEquals(AppInfoTipsActivity.class.getName(), tipsIntent.getComponent().getClassName());
        final Activity tips = Screens.open(tipsIntent).get();
        tips.findViewById(R.id.btnContinue).performClick();
        Screens.waitFor(() -> shadowOf(tips).peekNextStartedActivity() != null);
        Screens.started(tips);
        Screens.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        Screens.waitFor(() -> shadowOf(tips).peekNextStartedActivity() != null);
        Intent back = Screens.started(tips);
        assertEquals("user_enable_permission", back.getAction());
        final Activity shown = Screens.returnTo(landing, back);

        Screens.waitFor(() -> shown.getSharedPreferences("com.htc.pitroad_settings_preferences", 0)
                .getBoolean("pre_smartboost_key", false));
        landing.pause().resume();
        assertEquals("Smart boost", tileTitle(shown, R.id.landingpage_activity_btn_boost));

        // The offer is made once.
        Screens.returnTo(landing, resultDone(shown, "from_phone_boost"));
        assertNull(Screens.shownDialog());
    }

    @Test
    public void anArrowWithoutAnImageOfItsOwnShowsTheAnimatedArrow() {
        assertTrue(new AwesomeArrow(RuntimeEnvironment.getApplication()).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void sizesFollowTheTemplateAndTheLocale() {
        Context app = RuntimeEnvironment.getApplication();
        String size = Formatter.formatFileSize(app, 2000000L);
        assertEquals("Freed " + size + " today", SizeFormatter.formatWithTemplate(app, "Freed %1$s today", 2000000L));
        assertEquals("Freed " + size, SizeFormatter.formatWithTemplate(app, "Freed", 2000000L));
        assertEquals("", SizeFormatter.formatWithTemplate(app, "", 2000000L));
        assertEquals("", SizeFormatter.formatWithTemplate(app, null, 2000000L));

        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals(SizeFormatter.UnitPosition.Postfix, SizeFormatter.getUnitPosition());
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals(SizeFormatter.UnitPosition.Prefix, SizeFormatter.getUnitPosition());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void launcherShortcutsAppearAfterTheTermsAndOpenBoostAndClean() {
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        AppHost.launch();
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());

        Screens.landingPage();
        List<ShortcutInfo> added = shortcuts.getDynamicShortcuts();
        assertEquals(2, added.size());
        assertEquals("boost_shortcut", added.get(0).getId());
        assertEquals("clean_shortcut", added.get(1).getId());

        Class<?>[] targets = {PhoneBoostScanningActivity.class, JunkFilesListActivity.class};
        for (int i = 0; i < 2; i++) {
            Intent intent = added.get(i).getIntent();
            assertEquals(ShortcutsActivity.class.getName(), intent.getComponent().getClassName());
            Activity shortcut = Screens.open(intent).get();
            assertTrue(shortcut.isFinishing());
            assertEquals(targets[i].getName(), Screens.started(shortcut).getComponent().getClassName());
        }
    }
}
