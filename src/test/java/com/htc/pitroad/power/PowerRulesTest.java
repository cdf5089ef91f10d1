package com.htc.pitroad.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.chart.PowerDataSets;
import com.htc.pitroad.power.dao.BackgroundHistory;
import com.htc.pitroad.power.dao.BackgroundHistory2;
import com.htc.pitroad.power.dao.StatRecord;
import com.htc.pitroad.power.helper.PowerOptimizerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules the power screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PowerRulesTest {

    private static List<ILineDataSet> chart(Context context) {
        PowerDataSets data = new PowerDataSets();
        data.setCurrentTime(System.currentTimeMillis());
        assertTrue(data.loadPowerHistory());
        data.retrieveBackgroundUsage(context);
        data.retrieveForegroundUsage(context);
        data.buildUsageChart(context);
        data.buildOptimizableChart(context);
        return data.getDataSets();
    }

    @Test
    public void foregroundSavingIsANinthOfTheDailyForegroundTimeInWholeMinutesAtLeastOne() {
        PowerTestSupport.freshProcess();
        AppHost.launch();
        long now = System.currentTimeMillis();
        long threeDaysAgo = now - 3 * 24 * PowerTestSupport.HOUR;
        long slot = PowerDaoManager.getMinuteSlot(now) - 6 * PowerTestSupport.HOUR;
        PowerDaoManager dao = PowerDaoManager.getInstance();
        // Chat: four and a half hours in front over three days, a day and a half each day
        for (int i = 0; i < 3; i++) {
            dao.putForegroundHistory(new BackgroundHistory2(null, "com.example.chat", slot - i * 24 * PowerTestSupport.HOUR,
                    5400000, 0L), false);
        }
        // Maps: 100 seconds
        dao.putForegroundHistory(new BackgroundHistory2(null, "com.example.maps", slot, 100000, 0L), false);

        assertEquals(10, PowerOptimizerUtils.calculateOFAExtendTime("com.example.chat", threeDaysAgo - PowerTestSupport.HOUR, now));
        assertEquals(1, PowerOptimizerUtils.calculateOFAExtendTime("com.example.maps", threeDaysAgo, now));
        assertEquals(0, PowerOptimizerUtils.calculateOFAExtendTime("com.example.notes", threeDaysAgo, now));
        // a range under a day counts as one day
        assertEquals(10, PowerOptimizerUtils.calculateOFAExtendTime("com.example.chat", slot - PowerTestSupport.HOUR, now));
        // the cloud profile saves as the foreground tuning does
        assertEquals(10, PowerOptimizerUtils.calculateCloudExtendTime("com.example.chat", threeDaysAgo - PowerTestSupport.HOUR, now));
    }

    @Test
    public void chartHasOnePointPerHourOfTheLast72ReadBetweenTheKeptLevels() throws Exception {
        PowerTestSupport.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        // Chat ran half an hour in the background 6, 30 and 54 hours ago, drawing 0.001 mAh per ms
        PowerTestSupport.install("com.example.chat", "Chat");
        int uid = context.getPackageManager().getApplicationInfo("com.example.chat", 0).uid;
        PowerDaoManager.getInstance().putUidPowerUsage(new StatRecord(uid, 0.0, 1L, 0.001, 0L), false);
        long slot = PowerDaoManager.getMinuteSlot(System.currentTimeMillis()) - 6 * PowerTestSupport.HOUR;
        for (int day = 0; day < 3; day++) {
            PowerDaoManager.getInstance().putBackgroundHistory(new BackgroundHistory(null, "com.example.chat",
                    "com.example.chat", slot - day * 24 * PowerTestSupport.HOUR, 1800000, 0L), false);
        }
        AppHost.launch();
        PowerTestSupport.awaitAppDatabase();

        // 80 hours kept: the last 72 whole hours, each halfway between the levels around it
        PowerTestSupport.keepBatteryHistory(context, 80);
        List<ILineDataSet> sets = chart(context);
        assertEquals(2, sets.size());
        assertEquals(context.getString(R.string.legend_optimizable), sets.get(0).getLabel());
        ILineDataSet usage = sets.get(1);
        assertEquals(context.getString(R.string.legend_battery_usage), usage.getLabel());
        assertEquals(72, usage.getEntryCount());
        for (int i = 0; i < 72; i++) {
            assertEquals(i, usage.getEntryForIndex(i).getX(), 0f);
            assertEquals(91.5f - i, usage.getEntryForIndex(i).getY(), 0.001f);
        }
        // stopping Chat in the background would have saved 18% of the 1000 mAh battery each time it
        // ran: the optimizable line adds up what was saved by each hour
        ILineDataSet optimizable = sets.get(0);
        assertEquals(72, optimizable.getEntryCount());
        assertEquals(91.5f - 16, optimizable.getEntryForIndex(16).getY(), 0.001f);
        assertEquals(91.5f - 17 + 18, optimizable.getEntryForIndex(17).getY(), 0.001f);
        assertEquals(91.5f - 41 + 36, optimizable.getEntryForIndex(41).getY(), 0.001f);
        assertEquals(91.5f - 71 + 54, optimizable.getEntryForIndex(71).getY(), 0.001f);

        // 10 hours kept: the earliest hour repeats back to 72 points
        PowerTestSupport.keepBatteryHistory(context, 10);
        usage = chart(context).get(1);
        assertEquals(72, usage.getEntryCount());
        assertEquals(29.5f, usage.getEntryForIndex(0).getY(), 0.001f);
        assertEquals(29.5f, usage.getEntryForIndex(62).getY(), 0.001f);
        assertEquals(20.5f, usage.getEntryForIndex(71).getY(), 0.001f);

        // one level alone draws no line
        PowerTestSupport.keepBatteryHistory(context, 1);
        PowerDataSets one = new PowerDataSets();
        one.setCurrentTime(System.currentTimeMillis());
        assertFalse(one.loadPowerHistory());

        // levels kept only in the last seconds give no whole hour to show, and nothing to draw
        long now = System.currentTimeMillis();
        PowerTestSupport.keepBatteryLevels(context, new long[] {now - 2000, now - 1000}, new int[] {50, 49});
        PowerDataSets recent = new PowerDataSets();
        recent.setCurrentTime(now);
        assertTrue(recent.loadPowerHistory());
        recent.buildUsageChart(context);
        assertTrue(recent.getDataSets().size() <= 1);
    }
}
