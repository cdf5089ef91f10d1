/*
 * Runs the background log flush as two JobScheduler jobs: a secondary job with no minimum latency
 * that only decides how to queue the regular job, and the regular job, whose FlushTask drains logs
 * through LogFlusher on a single background thread. Callers use schedule(). The secondary job then
 * queues the regular job at once when forced, or through scheduleRetry's growing backoff
 * otherwise. When a flush ends, handleResult reports the job finished and queues the next run
 * based on the result. The static flushing flag, shared by all instances, stops the secondary job
 * from rescheduling while a flush is running, because the flush reschedules itself when it ends.
 */
package com.htc.BiLogClient.core;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import com.htc.BiLogClient.logging.LogSettings;
import com.htc.BiLogClient.logging.Logger;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
@TargetApi(24)
public class BiJobService extends JobService
{
    private static final String tag;
    /**
     * Backoff step: a run with retry count n waits n+1 steps, before jitter.
     */
    private static final long retryStepMillis;
    private static final long maxJitterMillis;
    /**
     * Delay used once the retry count reaches six; the count then restarts at zero.
     */
    private static final long maxRetryDelayMillis;
    /**
     * How long a flush may run before the main-thread timer calls setTimedOut on its flusher.
     */
    private static final long uiCallbackDelayMillis;

    static {
        tag = "[" + BiJobService.class.getSimpleName() + "]";
        retryStepMillis = TimeUnit.MINUTES.toMillis(10L);
        maxJitterMillis = TimeUnit.MINUTES.toMillis(10L);
        maxRetryDelayMillis = TimeUnit.HOURS.toMillis(6L);
        uiCallbackDelayMillis = TimeUnit.SECONDS.toMillis(30L);
    }

    /**
     * Created once per process by ensureExecutor. The single thread runs flushes one at a time,
     * and mainHandler posts flush timeouts on the main looper.
     */
    private static Executor executor = null;
    private static Handler mainHandler = null;
    /**
     * Set in onPreExecute and cleared in handleResult, both on the main thread. It is static so a
     * service instance running the secondary job sees a flush started by another instance.
     */
    private static boolean flushing = false;

    private FlushTask flushTask = null;

    /**
     * Unless forced, this does nothing while the regular flush job is already pending, so a
     * pending backoff delay is kept. Otherwise it queues the secondary job with no minimum
     * latency, and that job picks the regular job's delay.
     */
    public static void schedule(Context context, boolean force)
    {
        final int jobId = JobIdHelper.getSecondaryJobId(context);

        JobScheduler scheduler = (JobScheduler)context.getSystemService("jobscheduler");

        if (!force && scheduler.getPendingJob(JobIdHelper.getJobId(context)) != null)
        {
            // There's already a regular flush job queued
            Logger.debug(tag, "Ignore reschedule due to scheduled");
            return;
        }

        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("is_force", force);

        JobInfo.Builder jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, BiJobService.class))
                .setExtras(extras)
                .setMinimumLatency(0L)
        ;

        try
        {
            // A scheduling failure is only logged; the caller is not told.
            scheduler.schedule(jobInfo.build());
        }
        catch (Exception ex)
        {
            Logger.error(tag, "Unable to schedule job due to " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * Queues the regular flush job under its fixed ID, so JobScheduler replaces any pending
     * regular job rather than adding a second one.
     */
    private void scheduleJob(long delayMillis, int retryCount, boolean force)
    {
        final int jobId = JobIdHelper.getJobId(this);

        PersistableBundle extras = new PersistableBundle();
        // Carried in the job extras so the next run's FlushTask and handleResult know how many
        // retries came before it.
        extras.putInt("retry_count", retryCount);
        extras.putBoolean("is_force", force);

        
        JobInfo.Builder jobInfo = new JobInfo.Builder(jobId, new ComponentName(this, BiJobService.class))
                .setExtras(extras)
                .setMinimumLatency(delayMillis)
        ;

        // Forced runs ask for a different network type and skip the charging requirement;
        // automatic runs also wait for the device to charge.
        if (force)
        {
            jobInfo.setRequiredNetworkType(3);
        }
        else
        {
            jobInfo.setRequiredNetworkType(2);

            jobInfo.setRequiresCharging(true);
        }

        // The battery-not-low constraint exists only from API 26, and it applies to both kinds of
        // run.
        if (Build.VERSION.SDK_INT >= 26) {
            jobInfo.setRequiresBatteryNotLow(true);
        }

        JobScheduler scheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try
        {
            scheduler.schedule(jobInfo.build());
        }
        catch (Exception ex)
        {
            Logger.error(tag, "Unable to schedule job due to " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }


    /**
     * Synchronized so that concurrent first calls create just one executor and one handler.
     */
    private static synchronized void ensureExecutor()
    {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void onCreate()
    {
        Logger.debug(tag, "onCreate() " + hashCode());
        ensureExecutor();
    }

    @Override
    public void onDestroy()
    {
        Logger.debug(tag, "onDestroy() " + hashCode());
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        // Without user agreement no work runs and nothing is rescheduled.
        if (!BiProvider.hasUserAgreement(this))
        {
            Logger.debug(tag, "Abort due to no user agreement");
            return false;
        }

        int jobId = params.getJobId();

        Logger.debug(tag, "onStartJob " + jobId);

        final int secondaryJobId = JobIdHelper.getSecondaryJobId(this);
        if (jobId == secondaryJobId)
        {
            // The secondary job finishes its work right here, so returning false marks it
            // complete.
            scheduleFromParameters(params);
            return false;
        }
        else if (jobId == JobIdHelper.getJobId(this))
        {
            // The older task is not stopped; only its reference is replaced, and it still reaches
            // handleResult when its flush returns.
            if (flushTask != null)
            {
                Logger.debug(tag, "Previous job is not detached yet");
            }
            flushTask = new FlushTask(params);
            flushTask.executeOnExecutor(executor, new Void[0]);
            // Returning true keeps the job active until handleResult calls jobFinished.
            return true;
        }
        else
        {
            // Unknown job
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        int jobId = params.getJobId();

        Logger.debug(tag, "onStopJob " + jobId);

        if (jobId == JobIdHelper.getJobId(this))
        {
            if (flushTask != null)
            {
                Logger.trace(tag, "Stop ongoing flush task");
                // cancel only stops the flusher and leaves the AsyncTask running, so onPostExecute
                // and handleResult still run once flush returns.
                flushTask.cancel();
                flushTask = null;
            }
        }
        // Returning false tells JobScheduler not to retry; any rescheduling is left to
        // handleResult.
        return false;
    }


    private void scheduleFromParameters(JobParameters params)
    {
        // A running flush queues the next job from handleResult, so scheduling here as well would
        // duplicate that step.
        if (flushing)
        {
            // Flush task is doing reschedule
            Logger.debug(tag, "Ignore reschedule due to flushing");
            return;
        }

        PersistableBundle extras = params.getExtras();
        boolean force = extras.getBoolean("is_force");

        // A forced request runs the regular job at once with the retry count at zero. Otherwise
        // backoff starts from zero, so the first automatic run waits at least ten minutes.
        if (force)
        {
            scheduleJob(0L, 0, force);
        }
        else
        {
            scheduleRetry(0);
        }
    }

    private void scheduleRetry(int retryCount)
    {
        long latency;
        // Example: retryCount 2 waits 30 minutes plus jitter. A retryCount of 6 or more waits six
        // hours and resets the count to 0, so the cycle repeats.
        if (retryCount >= 6)
        {
            latency = maxRetryDelayMillis;
            retryCount = 0;
        }
        else
        {
            latency = retryStepMillis * (retryCount + 1);
        }


        // Adds a random delay of under ten minutes on top of the step delay.
        long jitter = Math.abs(new Random().nextLong()) % maxJitterMillis;

        Logger.debug(tag, "Latency = " + latency / 1000L + "+" + jitter / 1000L + ". Schedule at " + LogSettings.dateFormat.format(new Date(System.currentTimeMillis() + latency + jitter)));

        scheduleJob(latency + jitter, retryCount, false);
    }

    /**
     * Runs one flush for one regular job: set up on the main thread, flushed on the shared
     * executor thread, and finished back on the main thread in handleResult.
     */
    private class FlushTask extends AsyncTask<Void, Void, LogFlusher.FlushResult>
    {
        JobParameters jobParams;
        LogFlusher flusher;

        /**
         * Posted on the main handler in onPreExecute and removed in handleResult, so it fires only
         * if the flush is still running after the delay.
         */
        Runnable timeoutRunnable = new Runnable()
        {
            public void run()
            {
                flusher.setTimedOut();
            }
        };

        FlushTask(JobParameters params)
        {
            jobParams = params;
            PersistableBundle extras = jobParams.getExtras();
            boolean force = extras.getBoolean("is_force");

            // Forced jobs flush everything; other jobs use the automatic mode.
            LogFlusher.FlushType type = force ? LogFlusher.FlushType.ALL : LogFlusher.FlushType.AUTO;
            flusher = new LogFlusher(BiJobService.this, type);
        }

        @Override
        protected void onPreExecute()
        {
            flushing = true;
            mainHandler.postDelayed(timeoutRunnable, uiCallbackDelayMillis);
        }

        protected LogFlusher.FlushResult doInBackground(Void... unused)
        {
            PersistableBundle extras = jobParams.getExtras();
            int retryCount = extras.getInt("retry_count");
            // The flag passed to flush is true only on odd retry counts, so it alternates: 0 gives
            // false, 1 true, 2 false.
            LogFlusher.FlushResult result = flusher.flush((retryCount & 0x1) != 0);
            return result;
        }

        protected void onPostExecute(LogFlusher.FlushResult result)
        {
            handleResult(result);
        }

        public void cancel()
        {
            flusher.stop();
        }

        private void handleResult(LogFlusher.FlushResult result)
        {
            flushTask = null;
            mainHandler.removeCallbacks(timeoutRunnable);
            // Passing false means JobScheduler does not retry on its own; the next run comes only
            // from the branches below.
            jobFinished(jobParams, false);
            flushing = false;
            PersistableBundle extras = jobParams.getExtras();
            int retryCount = extras.getInt("retry_count");
            boolean force = extras.getBoolean("is_force");

            // UNSATISFIED requeues with no delay and the same retry count, still subject to the
            // job's constraints. Any other result that is not FINISHED backs off one step further.
            if (result == LogFlusher.FlushResult.UNSATISFIED)
            {
                BiJobService.this.scheduleJob(0L, retryCount, force);
            }
            else if (result != LogFlusher.FlushResult.FINISHED)
            {
                retryCount++;
                BiJobService.this.scheduleRetry(retryCount);
            }
            else
            {
                // Check again if there are logs have been left behind
                try
                {
                    LogDatabase db = LogDatabase.getInstance(BiJobService.this);
                    // Even after FINISHED, any remaining logs or events restart the backoff from
                    // zero. An empty store ends the cycle until schedule is called again.
                    if (db.hasLogs() || db.hasTwitterEvents())
                    {
                        BiJobService.this.scheduleRetry(0);
                    }
                    else
                    {
                        Logger.debug(tag, "All logs has been flushed");
                    }
                }
                catch (Exception ignored)
                {
                    // If the database cannot be opened, no further job is queued.
                    Logger.error(tag, "Unable to open database");
                }
            }

        }
    }
}
