package com.htc.pitroad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.htc.BiLogClient.core.BiJobService;
import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.servers.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The native BI client's flush to the log server (stubs/servers), in a process of its own: the
 * client keeps its preferences in static fields from the first application it meets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BiFlushTest {

    /** Runs a pending job of the log client as the job scheduler does, until the job is done. */
    private static void runJob(JobScheduler jobs, JobInfo job) throws Exception {
        jobs.cancel(job.getId());
        BiJobService service = Robolectric.buildService(BiJobService.class).create().get();
        if (service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false,
                false, false, null, null, null))) {
            assertTrue(CoreHost.await(() -> shadowOf(service).getIsJobFinished()));
        }
    }

    @Test
    public void flushWhileChargingOnAnUnmeteredNetworkUploadsTheRecordsAndDeletesThem() throws Exception {
        AppHost.landingPage();
        // The user opts in to help improve the app, as the about settings do.
        PrefsHelper.setHelpImproveEnabled(CoreHost.app(), true);
        assertTrue(CoreHost.await(() -> DeviceUtils.isBiEnabled(CoreHost.app())));
        CoreHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        com.htc.BiLogClient.BiLogger.create("core_test").addData("mark", "flushed").send();
        assertTrue(CoreHost.await(() -> CoreHost.nativeLogs().toString().contains("\"flushed\"")));

        // The stored record asked for a flush: a first job that schedules the flush job.
        JobScheduler jobs = (JobScheduler) CoreHost.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(CoreHost.await(() -> !jobs.getAllPendingJobs().isEmpty()));
        runJob(jobs, jobs.getAllPendingJobs().get(0));
        JobInfo flush = jobs.getAllPendingJobs().get(0);
        assertTrue(flush.isRequireCharging());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, flush.getNetworkType());
        runJob(jobs, flush);

        String uploaded = new String(Files.readAllBytes(Servers.file("logs")), StandardCharsets.UTF_8);
        assertTrue(uploaded, uploaded.contains("\"flushed\""));
        assertFalse(CoreHost.nativeLogs().toString().contains("\"flushed\""));
    }
}
