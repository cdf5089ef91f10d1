/*
 * Estimates total junk size by chaining two scans. start takes a partial wake lock for up to five
 * minutes and starts the cache scan. When the cache scan reports its total through onTotalSize,
 * the file scan is started. onScanFinished2 adds the file total, hands the sum to the callback and
 * releases the lock. totalSize is the only running state shared by both callbacks.
 */
package com.htc.pitroad.clean.schedule;

import android.content.Context;
import android.os.PowerManager;

import com.htc.pitroad.clean.JunkCategory;
import com.htc.pitroad.clean.JunkInfo;
import com.htc.pitroad.clean.junkfiles.data.CacheDataManager;
import com.htc.pitroad.clean.junkfiles.data.FileDataManager;
import com.htc.pitroad.util.LogUtil;

import java.util.concurrent.TimeUnit;

public class JunkSizeEstimator implements CacheDataManager.ScanListener, FileDataManager.ScanListener {
    private Context context;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Running sum of the cache total and the file total. The callback sees it only after both have
     * been added.
     */
    private long totalSize = 0;
    private SizeCallback listener;


    public void start(Context context, SizeCallback cb) {
        this.context = context;
        listener = cb;

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "HSP_BOOST_JUNK_01");
        // The lock is not reference counted, so the single release in onScanFinished2 frees it.
        // The 5-minute timeout frees it if the scans never finish.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(TimeUnit.MINUTES.toMillis(5));

        // Scan Cache
        CacheDataManager cm = new CacheDataManager(context);
        cm.scan(this.context, this);
    }

    @Override
    public void onScanStart3() {
        LogUtil.logDebug("JunkSizeEstimator", "onCacheScanStart");
    }

    @Override
    public void onProgress(JunkInfo junkInfo) {
    }

    /**
     * The cache scan's finish callback is the only place the file scan starts. So the scans run
     * one after the other, and the file total always arrives second.
     */
    @Override
    public void onTotalSize(long cacheSize) {
        LogUtil.logDebug("JunkSizeEstimator", "onCacheScanFinish:" + cacheSize);
        totalSize += cacheSize;
        // Scan Files
        FileDataManager fm = new FileDataManager();
        fm.scanAsync(this.context, this);
    }

    @Override
    public void onScanStart2() {
        LogUtil.logDebug("JunkSizeEstimator", "onFileScanStart");
    }

    @Override
    public void onProgress(JunkCategory junkCategory) {
    }

    /**
     * Last step of the chain. For example, a cache total of 300 plus a file total of 700 passes
     * 1000 to onEstimated. The lock is released whether or not a callback was set.
     */
    @Override
    public void onScanFinished2(long fileSize) {
        LogUtil.logDebug("JunkSizeEstimator", "onFileScanFinish:" + fileSize);
        totalSize += fileSize;

        if (listener != null) {
            listener.onEstimated(context, totalSize);
        }

        wakeLock.release();
    }

    public interface SizeCallback {
        void onEstimated(Context context, long size);
    }
}
