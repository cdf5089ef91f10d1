/*
 * Picks and runs one of five ways to clear app caches. detect checks permissions and the HspBridge
 * helper in a fixed order of preference and returns the first mode that applies, falling back to
 * deleting other apps' external cache folders directly. Each constant's clear receives the scanned
 * CacheItem list; the three modes built with true act only on the selected items' packages, while
 * the two built with false ignore the list and clear in a single call. The forceCac flag is read
 * once when the enum class loads and, when set, rules out both per-package DELETE_CACHE_FILE
 * modes.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.htc.pitroad.clean.StorageManagerUtil;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum CacheClearMode {
    DELETE_CACHE_FILE_SELF(true) {
        @Override
        public void clear(Context context, List<CacheItem> items) {
            // The observer only logs each package's outcome; nothing else reacts to success or
            // failure.
            IPackageDataObserver.Stub observer = new IPackageDataObserver.Stub() {
                @Override
                public void onRemoveCompleted(String packageName, boolean succeeded) {
                    LogUtil.logDebug("CacheClearMode", "onRemovedCompleted:" + packageName + ",succeeded:" + succeeded);
                }
            };
            // Only selected items are passed on, so an empty or fully unselected list yields an
            // empty package list.
            List<String> pkgs = new ArrayList<>();
            for (CacheItem item : items) {
                if (item.selected) {
                    pkgs.add(item.packageName);
                }
            }
            StorageManagerUtil.deleteAppCacheFiles(context, pkgs, observer);
        }
    },
    DELETE_CACHE_FILE_ENHANCER(true) {
        @Override
        public void clear(Context context, List<CacheItem> items) {
            IPackageDataObserver.Stub observer = new IPackageDataObserver.Stub() {
                @Override
                public void onRemoveCompleted(String packageName, boolean succeeded) {
                    LogUtil.logDebug("CacheClearMode", "onRemovedCompleted:" + packageName + ",succeeded:" + succeeded);
                }
            };
            List<String> pkgs = new ArrayList<>();
            for (CacheItem item : items) {
                if (item.selected) {
                    pkgs.add(item.packageName);
                }
            }
            HspBridge.getInstance().deleteApplicationCacheFiles(context, pkgs, observer);
        }
    },
    CLEAR_APP_CACHE_SELF(false) {
        @Override
        public void clear(Context context, List<CacheItem> items) {
            // Ignores items and clears in one call regardless of selection, which is why this mode
            // is built with false.
            StorageManagerUtil.cleanCacheSync(context);
        }
    },
    CLEAR_APP_CACHE_ENHANCER(false) {
        @Override
        public void clear(Context context, List<CacheItem> items) {
            HspBridge.getInstance().freeStorage(context);
        }
    },
    DELETE_EXTERNAL_CACHE_FILE(true) {
        @Override
        public void clear(Context context, List<CacheItem> items) {
            File extCacheDir = context.getExternalCacheDir();

            // getExternalCacheDir returns null when external storage is unavailable, and then
            // nothing is deleted.
            if (extCacheDir != null) {
                String basePathOri = extCacheDir.toString();

                for (CacheItem item : items) {
                    if (item.selected) {
                        // Builds the target app's folder by swapping this app's package name in
                        // its own external cache path for the item's, e.g. .../Android/data/<own
                        // package>/cache becomes .../Android/data/<item package>/cache;
                        // String.replace swaps every occurrence of the name.
                        String basePath = basePathOri.replace(context.getApplicationContext().getPackageName(),
                                                              item.packageName);
                        File dirPath    = new File(basePath);

                        // Packages without such a folder are skipped without logging.
                        if (dirPath.exists()) {
                            LogUtil.logInfo("CacheClearMode", "delete cache folder : " + dirPath.toString());
                            StorageManagerUtil.deleteFiles(dirPath);
                        }
                    }
                }
            }
        }
    };

    /**
     * True only when the property reads "1"; the default "0" keeps the per-package delete modes
     * available.
     */
    public static final boolean forceCac = "1".equals(GiftUtils.getSystemProperty("com.htc.pitroad.forceCAC", "0"));
    /**
     * True when clear acts per selected package; CacheDataManager copies this into its canDelete
     * flag.
     */
    private boolean deletesFiles;

    CacheClearMode(boolean deletesFiles) {
        this.deletesFiles = deletesFiles;
    }

    public abstract void clear(Context context, List<CacheItem> items);

    public boolean getDeletesFiles() {
        return deletesFiles;
    }

    public static CacheClearMode detect(Context appContext) {
        HspBridge bridge = HspBridge.getInstance();
        // Used when none of the checks below pass.
        CacheClearMode mode = DELETE_EXTERNAL_CACHE_FILE;

        // Order matters: DELETE_CACHE_FILES held directly wins, then the same permission through
        // the bridge (support type 1, version at least 1.1), then CLEAR_APP_CACHE held directly,
        // then any supported bridge.
        if (!forceCac &&
                PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(appContext, "android.permission.DELETE_CACHE_FILES")) {
            mode = DELETE_CACHE_FILE_SELF;
        } else if (!forceCac &&
                bridge.isSupported(appContext) &&
                1 == bridge.getSupportType() &&
                1.1 <= bridge.getEnhancerVersion() &&
                bridge.isSpecifiedPermissionGranted(appContext, Arrays.asList(new String[] {
                                                        "android.permission.DELETE_CACHE_FILES"}))) {
            mode = DELETE_CACHE_FILE_ENHANCER;
        } else if (PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(appContext, "android.permission.CLEAR_APP_CACHE")) {
            mode = CLEAR_APP_CACHE_SELF;
        } else if (bridge.isSupported(appContext)) {
            mode = CLEAR_APP_CACHE_ENHANCER;
        }

        return mode;
    }
}
