package com.htc.pitroad.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.boost.ui.PhoneBoostScanningActivity;
import com.htc.pitroad.clean.junkfiles.ui.JunkFilesListActivity;
import com.htc.pitroad.landingpage.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShortcutsTest {

    @Before
    public void setUp() {
        Screens.unbindLikeAndroid();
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
