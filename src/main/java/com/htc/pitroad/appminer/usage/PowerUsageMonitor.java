/*
 * Tracks per-uid power from the sippers that EnhancerServiceManager supplies, and turns the change
 * between screen events into stored per-app rates. All work runs on one single-thread executor, so
 * InitialTask, ScreenOnTask, ScreenOffTask and the disconnect clear run one at a time in
 * submission order. They share sippersByUid, the two history caches and the last timestamp and
 * slot without locking. On service connect, InitialTask snapshots the sippers by uid and fills the
 * caches. Each screen task diffs new readings against the snapshot and splits the energy using
 * durations from UsageCalculator. It merges the result into a StatRecord through computeAverage
 * and saves it, then replaces the snapshot and rebuilds the caches. Screen-off updates cpu usage
 * and count with usage type 1, and screen-on updates energy and duration with type 2.
 */
package com.htc.pitroad.appminer.usage;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.htc.lib2.pitroadhspenhancerlib.PowerUsageSipper;
import com.htc.pitroad.appminer.appevent.EnhancerServiceManager;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.power.background.BackgroundAppManager;
import com.htc.pitroad.power.background.ForegroundHistoryManager;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.dao.StatRecord;
import com.htc.pitroad.power.object.PowerOptStatus;
import com.htc.pitroad.power.object.PowerUsageHistory;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PowerUsageMonitor extends AppEventHandler implements EnhancerServiceManager.ServiceConnectListener {
    /**
     * Last sipper seen per uid; a screen task's energy for a uid is its new f minus the f stored
     * here. Filled by InitialTask, replaced per uid by each screen task, emptied on disconnect.
     */
    private SparseArray<PowerUsageSipper> sippersByUid;
    /**
     * Type 1 usage per package for the current one-hour window, rebuilt by refreshHistoryDuration
     * and advanced by getHistoryDuration.
     */
    private ArrayMap<String, HistoryDuration> foregroundHistory;
    /**
     * Type 2 usage per package, kept the same way as foregroundHistory.
     */
    private ArrayMap<String, HistoryDuration> backgroundHistory;
    /**
     * A single thread, so tasks never overlap and the fields here are only touched from it once
     * queued.
     */
    private ExecutorService executor;
    private long lastTimestamp;
    /**
     * Minute slot of the last handled event; getHistoryDuration starts its query here for packages
     * missing from a cache.
     */
    private long lastTimeSlot;

    /**
     * One cached package: the slot where the next history query starts and the duration already
     * counted from that slot on.
     */
    private class HistoryDuration {
        public long timeSlot;
        public int duration;
    }

    public PowerUsageMonitor()
    {
        sippersByUid = new SparseArray<>();
        foregroundHistory = new ArrayMap<>();
        backgroundHistory = new ArrayMap<>();
        executor = Executors.newSingleThreadExecutor();
        lastTimestamp = 0;
        lastTimeSlot = 0;

        // Registering here means a service connect queues InitialTask; reset only undoes this
        // registration and leaves the executor and caches as they are.
        EnhancerServiceManager.getInstance().addServiceConnectListener(this);
    }

    @Override
    public void reset()
    {
        EnhancerServiceManager.getInstance().removeServiceConnectListener(this);
    }

    @Override
    public boolean onCollectUsage(Context context, long now, ArrayMap<String, ProcessRecord> processRecords) {
        return false;
    }

    @Override
    public boolean onAppInfoEvent(Context context, AppInformation info) {
        return false;
    }

    @Override
    public boolean onBootCompleted(Context context) {
        return false;
    }

    @Override
    public boolean onScreenOff(Context context, long timestamp, long duration) {
        LogUtil.logDebug("PowerUsage", "[onScreenOff] duration: " + duration);
        // A zero-length screen period has nothing to split, so nothing is queued.
        if (duration == 0) {
            return false;
        }

        // True means the work was queued, not that it has finished.
        executor.execute(new ScreenOffTask(timestamp, duration));
        return true;
    }

    @Override
    public boolean onScreenOn(Context context, long timestamp, long duration) {
        LogUtil.logDebug("PowerUsage", "[onScreenOn] duration: " + duration);
        if (duration == 0) {
            return false;
        }

        executor.execute(new ScreenOnTask(timestamp, duration));
        return true;
    }

    /**
     * Merges a stored per-unit rate with new raw energy: the stored rate is weighted by its count,
     * the new value is added unscaled, and the sum is divided by the combined count. Inputs that
     * are zero, negative, NaN or infinite are left out. Example: stored 0.002 over 100 plus new
     * 0.5 over 50 gives (0.2 + 0.5) / 150 ≈ 0.00467; with nothing stored, 0.5 over 50 gives 0.01.
     */
    private double computeAverage(double srcResult, long srcCount, double newResult, long newCount)
    {
        double result = 0;
        long total = 0;
        if (Math.signum(srcResult) == 1 && !Double.isInfinite(srcResult))
        {
            // Counts are used as absolute values, so a negative count still adds weight.
            long count = Math.abs(srcCount);
            total += count;
            result += (srcResult * count);
        }

        if (Math.signum(newResult) == 1 && !Double.isInfinite(newResult))
        {
            long count = Math.abs(newCount);
            total += count;
            result += newResult;
        }

        // an infinite quotient keeps the undivided sum
        double average = result / total;
        // Example: new energy 0.5 with count 0 gives 0.5 / 0 = infinity, so 0.5 itself is
        // returned.
        if (!Double.isInfinite(average))
        {
            // 0 / 0, when neither input qualified, returns 0.
            if (Double.isNaN(average))
            {
                result = 0;
            }
            else
            {
                result = average;
            }
        }

        return result;
    }

    /**
     * Sums the UsageCalculator history durations for pkg between now and end into a cache entry
     * whose slot is now. Returns null for a null or empty package, no history or a total that is
     * not positive; refreshHistoryDuration treats null as remove.
     */
    private HistoryDuration createHistoryDuration(int uage, String pkg, long now, long end)
    {
        if (pkg != null && !pkg.isEmpty())
        {
            List<PowerUsageHistory> histories = UsageCalculator.getPowerUsageHistoryList(uage, pkg, now, end);
            if (histories != null && histories.size() > 0)
            {
                int duration = 0;
                for (PowerUsageHistory history : histories)
                {
                    duration += history.getUsageDuration();
                }

                if (duration > 0)
                {
                    HistoryDuration hd = new HistoryDuration();
                    hd.timeSlot = now;
                    hd.duration = duration;

                    LogUtil.logDebug("PowerUsage", "[createHistoryDuration] type: " + uage
                            + ", pkg: " + pkg + ", timeSlot: " + hd.timeSlot + ", duration: " + hd.duration);
                    return hd;
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds the cache for one usage type over the hour starting at now. Only types 1 and 2
     * select a map. A null package list clears the map. Otherwise, packages with a positive
     * duration are overwritten, listed packages without one are removed and all other entries
     * keep their previous values.
     */
    private void refreshHistoryDuration(int usageType, long now)
    {
        // Callers here pass only 1 or 2, so a map is always chosen.
        ArrayMap<String, HistoryDuration> history = null;
        if (usageType == 2)
        {
            history = backgroundHistory;

        }
        else if (usageType == 1)
        {
            history = foregroundHistory;
        }

        // The window ends one hour (3,600,000 ms) after the slot.
        long end = now + DateUtils.HOUR_IN_MILLIS;
        List<String> pkgs = UsageCalculator.getPowerUsageAppList(usageType, now, end);
        if (pkgs == null)
        {
            if (history != null)
            {
                history.clear();
            }

            LogUtil.logDebug("PowerUsage", "[refreshHistoryDuration] time slot: " + now + ", not any app history");
            return;
        }

        LogUtil.logDebug("PowerUsage", "[refreshHistoryDuration] history app size: " + pkgs.size());

        // Removals are collected here and applied in one removeAll after the loop.
        List<String> removedPkgs = new ArrayList<>();
        for (String pkg : pkgs)
        {
            HistoryDuration hd = createHistoryDuration(usageType, pkg, now, end);
            if (hd != null)
            {
                // put replaces any earlier entry, resetting its slot to now and its duration to
                // the fresh total.
                history.put(pkg, hd);

                LogUtil.logDebug("PowerUsage", "[refreshHistoryDuration]update pkg: " + pkg
                        + ", slot: " + hd.timeSlot + ", duration: " + hd.duration);
            }
            else
            {
                LogUtil.logDebug("PowerUsage", "[refreshHistoryDuration]remove pkg: " + pkg);
                removedPkgs.add(pkg);
            }
        }

        history.removeAll(removedPkgs);
    }

    /**
     * Returns the usage for pkg that appeared since its cache entry was last advanced, then
     * advances the entry. It re-queries from the entry's slot to an hour after now, sums every
     * returned duration and subtracts the duration already counted. The entry then moves to the
     * last returned record's timestamp and duration, so the next call counts that record again and
     * subtracts it again. Example: slot S with duration 5 and records at S (5) and T (8) give 13 −
     * 5 = 8, and the entry becomes slot T, duration 8.
     */
    private int getHistoryDuration(int usageType, long now, String pkg)
    {
        long end = now + DateUtils.HOUR_IN_MILLIS;
        HistoryDuration history = null;

        if (usageType == 2)
        {
            if (backgroundHistory.containsKey(pkg))
            {
                history = backgroundHistory.get(pkg);
            }
            else
            {
                // An uncached package starts from the last handled slot with nothing counted; this
                // entry is not put in the map, so the advance below is not kept.
                history = new HistoryDuration();
                history.duration = 0;
                history.timeSlot = lastTimeSlot;
            }
        }
        else if (usageType == 1)
        {
            if (foregroundHistory.containsKey(pkg))
            {
                history = foregroundHistory.get(pkg);
            }
            else
            {
                history = new HistoryDuration();
                history.duration = 0;
                history.timeSlot = lastTimeSlot;
            }
        }

        long lasttimeslot = history.timeSlot;
        int lastduration = history.duration;

        // check any new entry
        List<PowerUsageHistory> histories = UsageCalculator.getPowerUsageHistoryList(usageType, pkg, history.timeSlot, end);
        int currentDuration = 0;
        if (histories != null)
        {
            for (PowerUsageHistory his : histories)
            {
                lastduration = his.getUsageDuration();
                lasttimeslot = his.getTimestamp();

                currentDuration += lastduration;
            }
        }

        LogUtil.logDebug("PowerUsage", "[getHistoryDuration] type: " + usageType
                + ", pkg: " + pkg + ", last total: " + currentDuration);

        // With no records returned, currentDuration is 0 and diff is minus the cached duration.
        int diff = currentDuration - history.duration;

        history.timeSlot = lasttimeslot;
        history.duration = lastduration;

        LogUtil.logDebug("PowerUsage", "[getHistoryDuration] type: " + usageType
                + ", pkg: " + pkg + ", last slot: " + lasttimeslot
                + ", last duration: " + lastduration + ", total duration: " + diff);

        return diff;
    }

    @Override
    public void onServiceConnected2() {
        // The snapshot is built on the executor, so it cannot interleave with a screen task.
        executor.execute(new InitialTask());
    }

    @Override
    public void onServiceDisconnected2() {
        // Queued behind any pending screen task; afterwards every uid looks new, so the next
        // screen event records no energy for any of them and only re-seeds the snapshot.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (sippersByUid != null) {
                    sippersByUid.clear();
                }
            }
        });
    }

    /**
     * Takes the baseline: stamps the current minute slot, stores one sipper per nonzero uid that
     * has a package, and rebuilds both caches for that slot. If the service returns no sippers,
     * the snapshot and caches keep their old contents, but the timestamp and slot still move.
     */
    private class InitialTask implements Runnable
    {
        @Override
        public void run()
        {
            LogUtil.logDebug("PowerUsage", "[HandleInitial] start+++");
            lastTimestamp = System.currentTimeMillis();
            lastTimeSlot = PowerDaoManager.getMinuteSlot(lastTimestamp);

            List<PowerUsageSipper> sippers = EnhancerServiceManager.getInstance().getPowerUsageSipper();
            if (sippers != null && sippers.size() > 0)
            {
                LogUtil.logDebug("PowerUsage", "[HandleInitial] size: " + sippers.size());
                if (sippersByUid == null)
                {
                    sippersByUid = new SparseArray<>();
                }
                else
                {
                    sippersByUid.clear();
                }

                for (PowerUsageSipper sipper : sippers)
                {
                    if (sipper != null && sipper.b != 0)
                    {
                        String pkg = sipper.c;
                        // The indexOfKey check keeps the first sipper when a uid appears more than
                        // once.
                        if (pkg != null && !pkg.isEmpty() && sippersByUid.indexOfKey(sipper.b) < 0)
                        {
                            LogUtil.logDebug("PowerUsage", "[HandleInitial] new uid: "+ sipper.b + ", pkg: " + pkg);
                            sippersByUid.append(sipper.b, sipper);
                        }
                    }
                }

                refreshHistoryDuration(1, lastTimeSlot);
                refreshHistoryDuration(2, lastTimeSlot);
            }
        }
    };

    /**
     * Charges each uid's energy change since the snapshot to type 2 use. The change is spread over
     * the type 2 duration counted since the cached slot, capped at the screen period's length, and
     * stored as the record's energy and duration.
     */
    private class ScreenOnTask implements Runnable
    {
        private long timestamp;
        private long timeSlot;
        private long duration;

        public ScreenOnTask(long ts, long du)
        {
            timestamp = ts;
            // The slot is fixed when the event is queued, not when the task runs.
            timeSlot = PowerDaoManager.getMinuteSlot(timestamp);
            duration = du;
        }

        @Override
        public void run()
        {
            LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn] start+++");
            List<PowerUsageSipper> sippers = EnhancerServiceManager.getInstance().getPowerUsageSipper();
            // Both managers are told of the change before any filtering, even when no sippers
            // arrive.
            BackgroundAppManager.getInstance().onScreenStatusChanged(timestamp);
            ForegroundHistoryManager.getInstance().onScreenStatusChanged(timestamp, true);

            if (sippers != null && sippers.size() > 0) {
                LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn] size: "+ sippers.size());

                if (sippersByUid == null)
                {
                    // Returning here also skips the timestamp and cache updates at the end.
                    return;
                }

                for (PowerUsageSipper sipper : sippers)
                {
                    if (sipper == null || sipper.b == 0)
                    {
                        continue;
                    }

                    String pkg = sipper.c;
                    if (pkg == null || pkg.isEmpty()) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn] uid: "+ sipper.b + ", no package");
                        continue;
                    }

                    double energy = 0;
                    if (sippersByUid.indexOfKey(sipper.b) < 0) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn] new uid: "+ sipper.b
                                + ", background: " + sipper.f);
                    }
                    else {
                        double last = sippersByUid.get(sipper.b).f;
                        double now = sipper.f;
                        // Example: last 3.0 and now 3.4 give 0.4; a reading below the last one,
                        // such as 1.2, takes the whole current value.
                        energy = now - last;
                        if (energy < 0) {
                            energy = now;
                        }

                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn] uid: "+ sipper.b
                                + ", now: " + now + ", last: " + last + ", diff: " + energy);
                    }

                    // The snapshot is replaced before the filters below, so a skipped uid's change
                    // is not carried over to the next event.
                    sippersByUid.put(sipper.b, sipper);
                    // Written as a negation so that NaN is dropped as well.
                    if (!(energy > 0)) {
                        continue;
                    }

                    PowerOptStatus status = UsageCalculator.getAppOptStatus(pkg);
                    // skip apps that already have OBA enabled
                    if (status == null || status.isSuggested()) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn] pkg: " + pkg + ", enable OBA, skip it");
                        continue;
                    }

                    StatRecord record = PowerDaoManager.getInstance().getUidPowerUsage(Long.valueOf(sipper.b));
                    // Type 2 usage newly recorded since the cached slot; this call also advances
                    // that package's cache entry.
                    long count = getHistoryDuration(2, this.timeSlot, pkg);
                    if (count == 0) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn] pkg: " + pkg + ", no foreground duration");
                        continue;
                    }

                    // Capped at the screen period: 900 counted against a duration of 600 uses 600.
                    if (count > this.duration) {
                        count = this.duration;
                    }

                    double average;
                    long totalCount;
                    if (record == null)
                    {
                        // With no stored record the rate is energy / count, e.g. 0.5 over 50 gives
                        // 0.01; the type 1 fields start at zero.
                        average = computeAverage(0, 0, energy, count);
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn][noDB] uid: " + sipper.b
                                + ", background: " + average + ", time: " + count);
                        record = new StatRecord(sipper.b, Double.valueOf(0), Long.valueOf(0), Double.valueOf(average), Long.valueOf(count));
                        totalCount = count;
                    }
                    else {
                        double srcResult = record.getEnergy();
                        long srcCount = record.getDuration();
                        average = computeAverage(srcResult, srcCount, energy, count);
                        totalCount = srcCount + count;

                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn][DB] uid: "
                                + record.getTimestamp() + ", background: " + srcResult + ", time: "
                                + srcCount + ", new background: " + average + ", new time: " + totalCount);

                        record.setEnergy(Double.valueOf(average));
                        record.setDuration(Long.valueOf(totalCount));
                    }

                    // Any stored rate at or above 0.00001 counts as abnormal and is replaced by
                    // this period alone, and the duration drops back to count.
                    if (isAbnormal(2, record)) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn] uid: "
                                + sipper.b + ", background: " + average + ", time: " + totalCount + ", abnormal value");

                        // re-calculate average value
                        double resetAverage = computeAverage(0, 0, energy, count);
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOn] uid: "
                                + sipper.b + ", background: " + resetAverage + ", time: " + count + ", reset value");
                        record.setEnergy(Double.valueOf(resetAverage));
                        record.setDuration(Long.valueOf(count));
                    }

                    // Saved to the DAO and mirrored to the package table as type 2.
                    PowerDaoManager.getInstance().putUidPowerUsage(record, false);
                    AppInfoDbHelper.getInstance(). updatePackagePower(2, record);
                } // for
            } // if

            // Reached even when no sippers arrived, so the next query starts from this event's
            // slot.
            lastTimestamp = timestamp;
            lastTimeSlot = timeSlot;

            // The caches are rebuilt from this slot, overwriting the entries getHistoryDuration
            // just advanced.
            refreshHistoryDuration(1, timeSlot);
            refreshHistoryDuration(2, timeSlot);
        } // run
    }

    /**
     * Flags a record whose stored rate is negative or at least 0.00001: cpu usage for type 1,
     * energy for type 2. Null records and other types are never abnormal.
     */
    private boolean isAbnormal(int usageType, StatRecord record)
    {
        boolean isAbnormal = false;
        if (record != null)
        {
            if (usageType == 1)
            {
                // abnormal when negative or at least 1e-5
                if (0 > record.getCpuUsage() || record.getCpuUsage() >= 0.00001)
                {
                    isAbnormal = true;
                }
            }
            else if (usageType == 2)
            {
                // abnormal when negative or at least 1e-5
                if (0 > record.getEnergy() || record.getEnergy() >= 0.00001)
                {
                    isAbnormal = true;
                }
            }
        }
        return isAbnormal;
    }

    /**
     * Splits each uid's energy change into a type 2 share, the type 2 duration times the package's
     * getEndLevel, and a type 1 remainder. It folds the remainder per unit of type 1 duration into
     * the record's cpu usage and count.
     */
    private class ScreenOffTask implements Runnable
    {
        private long timestamp;
        private long timeSlot;
        private long duration;

        public ScreenOffTask(long ts, long du)
        {
            timestamp = ts;
            timeSlot = PowerDaoManager.getMinuteSlot(timestamp);
            duration = du;
        }

        @Override
        public void run()
        {
            LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] start+++");
            List<PowerUsageSipper> sippers = EnhancerServiceManager.getInstance().getPowerUsageSipper();
            BackgroundAppManager.getInstance().onScreenStatusChanged(timestamp);
            ForegroundHistoryManager.getInstance().onScreenStatusChanged(timestamp, false);

            if (sippers != null && sippers.size() > 0) {
                LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] size: "+ sippers.size());

                if (sippersByUid == null)
                {
                    return;
                }

                for (PowerUsageSipper sipper : sippers)
                {
                    if (sipper == null || sipper.b == 0)
                    {
                        continue;
                    }

                    // Unlike screen-on, no package check comes before the status lookup.
                    String pkg = sipper.c;
                    double energy = 0;
                    if (sippersByUid.indexOfKey(sipper.b) < 0) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] new uid: " + sipper.b + ", foreground: " + sipper.f);
                    }
                    else {
                        double last = sippersByUid.get(sipper.b).f;
                        double now = sipper.f;
                        energy = now - last;
                        if (energy < 0) {
                            energy = now;
                        }

                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] uid: "+ sipper.b
                                + ", now: " + now + ", last: " + last + ", diff: " + energy);
                    }

                    sippersByUid.put(sipper.b, sipper);
                    if (!(energy > 0)) {
                        continue;
                    }

                    PowerOptStatus status = UsageCalculator.getAppOptStatus(pkg);
                    // skip apps that already have OFA enabled
                    if (status == null || status.isEnabled()) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] pkg: "+ pkg + ", enable OFA, skip it");
                        continue;
                    }

                    // Both calls advance their cache entries even if the uid is then skipped for
                    // lack of type 1 time.
                    long bTime = getHistoryDuration(2, timeSlot, pkg);
                    long fTime = getHistoryDuration(1, timeSlot, pkg);
                    LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] pkg: "+ pkg + ", foreground: " + fTime + ", background: " + bTime);
                    if (fTime <= 0) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] pkg: "+ pkg + ", no foreground duration");
                        continue;
                    }

                    // Example: bTime 100 at end level 0.001 gives 0.1; a total of 0.4 leaves 0.3
                    // for fEnergy.
                    double bEnergy = bTime * status.getEndLevel();
                    double fEnergy = energy - bEnergy;
                    LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] pkg: "+ pkg + ", FG power: " + fEnergy + ", BG power: " + bEnergy + ", Total : " + energy);
                    if (fEnergy <= 0) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] pkg: "+ pkg + ", no foreground power usage");
                        continue;
                    }

                    StatRecord record = PowerDaoManager.getInstance().getUidPowerUsage(Long.valueOf(sipper.b));
                    double average;
                    long totalTime;
                    if (record == null)
                    {
                        // With no stored record the rate is fEnergy / fTime, e.g. 0.3 / 60 =
                        // 0.005; the type 2 fields start at zero.
                        average = computeAverage(0, 0, fEnergy, fTime);
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff][noDB] uid: " + sipper.b
                                + ", foreground: " + average + ", time: " + fTime);
                        record = new StatRecord(sipper.b, Double.valueOf(average), Long.valueOf(fTime), Double.valueOf(0), Long.valueOf(0));
                        totalTime = fTime;
                    }
                    else {
                        double srcResult = record.getCpuUsage();
                        // Here the weight comes from count, the type 1 counterpart of duration on
                        // screen-on.
                        long srcCount = record.getCount();
                        average = computeAverage(srcResult, srcCount, fEnergy, fTime);
                        totalTime = srcCount + fTime;

                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff][DB] uid: "
                                + record.getTimestamp() + ", foreground: " + srcResult + ", time: "
                                + srcCount + ", new foreground: " + average + ", new time: " + totalTime);

                        record.setCpuUsage(Double.valueOf(average));
                        record.setCount(Long.valueOf(totalTime));
                    }

                    // Same rule as screen-on: a stored rate at or above 0.00001 is replaced by
                    // this period alone.
                    if (isAbnormal(1, record)) {
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] uid: "
                                + sipper.b + ", foreground: " + average + ", time: " + totalTime + ", abnormal value");

                        // re-calculate average value
                        double resetAverage = computeAverage(0, 0, fEnergy, fTime);
                        LogUtil.logDebug("PowerUsage", "[HandleOnScreenOff] uid: "
                                + sipper.b + ", foreground: " + resetAverage + ", time: " + fTime + ", reset value");
                        record.setCpuUsage(Double.valueOf(resetAverage));
                        record.setCount(Long.valueOf(fTime));
                    }

                    PowerDaoManager.getInstance().putUidPowerUsage(record, false);
                    // Mirrored to the package table as type 1.
                    AppInfoDbHelper.getInstance(). updatePackagePower(1, record);
                }
            }

            lastTimestamp = timestamp;
            lastTimeSlot = timeSlot;

            refreshHistoryDuration(1, timeSlot);
            refreshHistoryDuration(2, timeSlot);
        }
    }
}
