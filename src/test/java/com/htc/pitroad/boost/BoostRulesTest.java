package com.htc.pitroad.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.htc.pitroad.boost.model.AndroidAppProcess;
import com.htc.pitroad.boost.model.ControlGroup;
import com.htc.pitroad.boost.model.KeptListCache;
import com.htc.pitroad.boost.model.ProcessWeight;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.model.Stat;
import com.htc.pitroad.boost.model.Status;
import com.htc.pitroad.boost.process.BoostAppUtil;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.boost.process.ProcessManager;
import com.htc.pitroad.boost.process.RamSizeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoostRulesTest {

    @Test
    public void sizeBelowOneKilobyteIsScoredAsAFractionOfAKilobyte() {
        Context context = RuntimeEnvironment.getApplication();
        ProcessWeight weight = RamSizeUtil.normalizeRamSize(context, 500);
        assertEquals(0.5f, weight.score, 0.01f);
        assertEquals("kB", weight.name);
    }

    @Test
    public void largerSizesAreScoredInTheirOwnUnit() {
        ProcessWeight weight = RamSizeUtil.normalizeRamSize(RuntimeEnvironment.getApplication(), 50L * 1024 * 1024);
        assertEquals(52.43f, weight.score, 0.01f);
        assertEquals("MB", weight.name);
    }

    @Test
    public void sizeValueKeepsThreeSignificantDigits() {
        assertEquals("123", RamSizeUtil.formatSizeValue(123.4f));
        assertEquals("12.3", RamSizeUtil.formatSizeValue(12.34f));
        assertEquals("1.23", RamSizeUtil.formatSizeValue(1.234f));
    }

    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 30);
        return calendar.getTimeInMillis();
    }

    @Test
    public void theSameDayIsTheSameCalendarDateNotJustTheSameDayOfTheMonth() {
        assertTrue(DateUtils.isSameDayMillis(at(2024, Calendar.MARCH, 5, 1), at(2024, Calendar.MARCH, 5, 23)));
        assertFalse(DateUtils.isSameDayMillis(at(2024, Calendar.MARCH, 5, 12), at(2024, Calendar.APRIL, 5, 12)));
        assertFalse(DateUtils.isSameDayMillis(at(2023, Calendar.MARCH, 5, 12), at(2024, Calendar.MARCH, 4, 12)));
        assertFalse(DateUtils.isSameDayMillis(at(2024, Calendar.MARCH, 5, 12), at(2024, Calendar.MARCH, 6, 12)));

        Calendar monthAgo = Calendar.getInstance();
        assertTrue(DateUtils.isSameDay(monthAgo));
        monthAgo.add(Calendar.MONTH, -1);
        assertFalse(DateUtils.isSameDay(monthAgo));
    }

    @Test
    public void aDayStartsAtLocalMidnight() {
        assertEquals(at(2024, Calendar.MARCH, 5, 0) - 30 * 60000L, DateUtils.startOfDay(at(2024, Calendar.MARCH, 5, 15)));
    }

    @Test
    public void theWhiteListMatchesWholePackageNames() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        BoostPrefs.setWhiteList(context, "com.example.chat#com.example.maps#");
        JobSteps.awaitWritten(context, "com.htc.pitroad_preferences", "com.example.chat#com.example.maps#");
        BoostAppUtil.refreshWhitelist(context);

        assertTrue(BoostAppUtil.isWhitelisted("com.example.chat"));
        assertTrue(BoostAppUtil.isWhitelisted("com.example.maps"));
        assertFalse(BoostAppUtil.isWhitelisted("com.example"));
        assertFalse(BoostAppUtil.isWhitelisted("com.example.chat.pro"));
        assertFalse(BoostAppUtil.isWhitelisted(null));
        // The app itself and the phone's core processes are never offered for a boost.
        assertTrue(BoostAppUtil.isWhitelisted("com.htc.pitroad"));
        assertTrue(BoostAppUtil.isWhitelisted("com.android.systemui"));
    }

    private static RunningAppInfo app(String name, boolean checked, long bytes) {
        RunningAppInfo info = new RunningAppInfo(checked);
        info.packageName = name;
        info.lastActiveTime = bytes;
        return info;
    }

    @Test
    public void theBoostListShowsCheckedAppsFirstLargestFirst() {
        List<RunningAppInfo> apps = new ArrayList<>(Arrays.asList(
                app("Store", false, 90), app("Chat", true, 10), app("Maps", true, 50), app("Mail", false, 20)));
        Collections.sort(apps, (left, right) -> left.compareRank(right));
        assertEquals("[Maps, Chat, Store, Mail]", apps.toString());
    }

    @Test
    public void aRescanWithinTwentySecondsReusesTheSizesTheLastScanMeasured() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String fresh = System.currentTimeMillis() + "#com.example.chat:52428800#bad entry#com.example.maps:x#";
        BoostPrefs.setTmpKilledApps(context, fresh);
        JobSteps.awaitWritten(context, "com.htc.pitroad_preferences", fresh);
        KeptListCache.getInstance().refresh(context);
        assertEquals(52428800L, KeptListCache.getInstance().getKeptTime("com.example.chat"));
        assertEquals(0L, KeptListCache.getInstance().getKeptTime("com.example.maps"));

        final String stale = (System.currentTimeMillis() - 30000) + "#com.example.chat:52428800#";
        BoostPrefs.setTmpKilledApps(context, stale);
        JobSteps.await(() -> stale.equals(BoostPrefs.getTmpKilledApps(context)));
        KeptListCache.getInstance().refresh(context);
        assertEquals(0L, KeptListCache.getInstance().getKeptTime("com.example.chat"));
    }

    private static String proc(long pid, String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/" + file)), StandardCharsets.UTF_8);
    }

    @Test
    public void procReadersReadThisProcessLikeTheKernelShowsIt() throws Exception {
        int pid = (int) ProcessHandle.current().pid();
        String uidLine = proc(pid, "status").split("\nUid:\t")[1];
        int uid = Integer.parseInt(uidLine.substring(0, uidLine.indexOf('\t')));

        assertEquals(proc(pid, "comm").trim(), Stat.forPid(pid).getName());
        assertEquals(uid, Status.forPid(pid).getUid());
        AndroidAppProcess process = new AndroidAppProcess(pid);
        assertEquals(uid, process.uid);
        assertEquals(proc(pid, "cmdline").trim(), process.processName);
        boolean listed = false;
        for (AndroidAppProcess each : ProcessManager.getAppProcesses()) {
            listed |= each.pid == pid && each.uid == uid;
        }
        assertTrue(listed);
    }

    @Test
    public void aProcessThatIsGoneCannotBeRead() {
        try {
            new AndroidAppProcess(Integer.MAX_VALUE);
            fail();
        } catch (IOException expected) {
            // the scan leaves such a process out
        }
        assertEquals(99, ProcessManager.getOomAdj(Integer.MAX_VALUE));
    }

    @Test
    public void cgroupLinesSplitIntoHierarchySubsystemsAndGroup() {
        ControlGroup v1 = new ControlGroup("3:cpu,cpuacct:/apps/bg_non_interactive");
        assertEquals(3, v1.id);
        assertEquals("cpu,cpuacct", v1.subsystems);
        assertEquals("/apps/bg_non_interactive", v1.group);
        ControlGroup named = new ControlGroup("1:name=systemd:/user.slice/a:b");
        assertEquals("/user.slice/a:b", named.group);
        ControlGroup v2 = new ControlGroup("0::/");
        assertEquals("", v2.subsystems);
        assertEquals("/", v2.group);
        for (String bad : new String[] {"garbage", "x:cpu:/"}) {
            try {
                new ControlGroup(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // Cgroup drops such a line
            }
        }
    }
}
