package com.htc.pitroad.applock.ui.lockscreen.floatingwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.htc.pitroad.applock.ad.AdManager;
import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.util.AppLockLog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps which packages are protected and which of them the user has unlocked, and shows or hides
 * the lock window over them. AppLockService drives it from the main thread. Both package sets
 * mirror the protected_apps table: the unlocked flag is written there too, so a restarted service
 * does not ask again for an app that was already unlocked.
 */
public class LockWindowManager {

    private static LockWindowManager instance = null;

    private LockWindowController controller = null;
    private ProtectedAppDao protectedAppDao = null;
    private boolean initialized = false;

    private final HashSet<String> protectedPackages = new HashSet<String>();
    private final HashSet<String> unlockedPackages = new HashSet<String>();

    /**
     * The package, and in split screen the second package, that the visible window is locking.
     */
    private String lockedPackage = null;
    private String lockedExtraPackage = null;

    /**
     * Set when the user leaves the window through an ad. The next show request is then passed
     * over once, so the ad's target can open; any dismiss request clears it again.
     */
    private boolean allowOnce = false;

    /**
     * FingerprintController keeps its callbacks through soft references, so this one is held here.
     */
    private UnlockCallback fingerprintCallback = null;

    private LockWindowManager() {
    }

    public static synchronized LockWindowManager getInstance() {
        if (instance == null) {
            instance = new LockWindowManager();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Builds the lock window. FingerprintController.init must have run before, because it drops
     * the callbacks added earlier.
     */
    public void init(Context context) {
        if (context == null) {
            AppLockLog.logError("lock window manager, invalid context");
            return;
        }

        protectedAppDao = new ProtectedAppDao(context);

        // The ad text background is handed to ads when they reload, so it is loaded first.
        AdManager.getInstance().loadTextBackground(context);

        controller = new LockWindowController();
        controller.initialize(context);

        fingerprintCallback = new UnlockCallback();
        FingerprintController.getInstance().addCallback(fingerprintCallback);

        allowOnce = false;
        initialized = true;
    }

    /**
     * Reads the protected packages again, after dropping the given ones from protection.
     *
     * @param removals packages no longer protected, or null
     * @return true when at least one package is protected
     */
    public boolean loadProtectedPackages(ArrayList<String> removals) {
        if (protectedAppDao == null) {
            AppLockLog.logError("lock window manager, not initialized");
            return false;
        }

        if (removals != null) {
            for (String packageName : removals) {
                protectedAppDao.deletePackage(packageName);
                unlockedPackages.remove(packageName);
            }
        }

        protectedPackages.clear();
        protectedPackages.addAll(protectedAppDao.getAllPackages());

        // Only protected packages can be unlocked.
        unlockedPackages.clear();
        for (String packageName : protectedAppDao.getUnlockedPackages()) {
            if (protectedPackages.contains(packageName)) {
                unlockedPackages.add(packageName);
            }
        }

        dismissIfUnprotected();

        AppLockLog.logInfo("lock window manager, protected:" + protectedPackages.size()
                + ", unlocked:" + unlockedPackages.size());
        return !protectedPackages.isEmpty();
    }

    public void reloadProtectedPackages() {
        loadProtectedPackages(null);
    }

    /**
     * Removes every package from protection, in the database too.
     */
    public void clearProtectedPackages() {
        if (protectedAppDao != null) {
            protectedAppDao.deleteAll();
        }
        protectedPackages.clear();
        unlockedPackages.clear();
    }

    public void unprotectPackage(String packageName) {
        if (packageName == null) {
            return;
        }

        if (protectedAppDao != null) {
            protectedAppDao.deletePackage(packageName);
        }
        protectedPackages.remove(packageName);
        unlockedPackages.remove(packageName);

        dismissIfUnprotected();
    }

    public boolean isProtected(String packageName) {
        return packageName != null && protectedPackages.contains(packageName);
    }

    public boolean isUnlocked(String packageName) {
        return packageName != null && unlockedPackages.contains(packageName);
    }

    public void relockPackage(String packageName) {
        if (packageName == null) {
            return;
        }

        unlockedPackages.remove(packageName);
        if (protectedAppDao != null) {
            protectedAppDao.updateUnlockedInfo(packageName, false);
        }
    }

    public void relockAll() {
        unlockedPackages.clear();
        if (protectedAppDao != null) {
            protectedAppDao.resetUnlockedInfo();
        }
    }

    /**
     * The user passed the lock: the packages under the window stay unlocked until relocked, and
     * the window closes.
     */
    public void unlockForeground() {
        AppLockLog.logInfo("lock window manager, unlock:" + lockedPackage + ", extra:" + lockedExtraPackage);

        markUnlocked(lockedPackage);
        markUnlocked(lockedExtraPackage);

        hideWindow();
    }

    public void setAllowOnce(boolean allowOnce) {
        this.allowOnce = allowOnce;
    }

    /**
     * Shows the lock window over the package (and the extra package in split screen). Nothing is
     * shown when every protected one of them is already unlocked. If the window is already up,
     * only its title and colours follow the new app.
     */
    public void notifyShowWindow(String packageName, String extraPackageName, Drawable icon,
                                 CharSequence label, boolean isUserPresent) {
        if (controller == null) {
            AppLockLog.logError("lock window manager, show window, not initialized");
            return;
        }

        if (packageName == null) {
            AppLockLog.logError("lock window manager, show window, invalid package");
            return;
        }

        if (allowOnce) {
            AppLockLog.logWarning("lock window manager, allow once:" + packageName);
            allowOnce = false;
            hideWindow();
            return;
        }

        if (!needsLock(packageName) && !needsLock(extraPackageName)) {
            AppLockLog.logInfo("lock window manager, already unlocked:" + packageName);
            if (isWindowVisible()) {
                hideWindow();
            }
            return;
        }

        lockedPackage = packageName;
        lockedExtraPackage = extraPackageName;

        if (controller.isShowing()) {
            controller.prepareLockWindow(icon, label);
            // The same app shown again right after the device was unlocked: fingerprint listening,
            // stopped when the screen went off, starts again.
            if (isUserPresent) {
                startFingerprintListening();
            }
        } else {
            controller.showLockWindow(icon, label);
        }
    }

    public void notifyDismissWindow(String packageName, String extraPackageName) {
        AppLockLog.logInfo("lock window manager, dismiss for:" + packageName + ", extra:" + extraPackageName);
        allowOnce = false;
        hideWindow();
    }

    public boolean isWindowVisible() {
        return controller != null && controller.isShowing();
    }

    public void startFingerprintListening() {
        FingerprintController.getInstance().startAuthentication();
    }

    public void stopFingerprintListening() {
        FingerprintController.getInstance().cancelAuthentication();
    }

    /**
     * Closes the window and lets go of it; init must run again before the next use.
     */
    public void release() {
        AppLockLog.logInfo("lock window manager, release");
        if (controller != null) {
            if (controller.isShowing()) {
                controller.hideLockWindow();
            }
            controller.resetState();
        }

        controller = null;
        fingerprintCallback = null;
        protectedAppDao = null;
        lockedPackage = null;
        lockedExtraPackage = null;
        allowOnce = false;
        protectedPackages.clear();
        unlockedPackages.clear();
        initialized = false;
    }

    private boolean needsLock(String packageName) {
        return isProtected(packageName) && !isUnlocked(packageName);
    }

    private void markUnlocked(String packageName) {
        if (!isProtected(packageName)) {
            return;
        }

        unlockedPackages.add(packageName);
        if (protectedAppDao != null) {
            protectedAppDao.updateUnlockedInfo(packageName, true);
        }
    }

    /**
     * A window left over a package that is no longer protected is closed.
     */
    private void dismissIfUnprotected() {
        if (isWindowVisible() && lockedPackage != null
                && !isProtected(lockedPackage) && !isProtected(lockedExtraPackage)) {
            hideWindow();
        }
    }

    private void hideWindow() {
        if (controller != null && controller.isShowing()) {
            controller.hideLockWindow();
        }
        lockedPackage = null;
        lockedExtraPackage = null;
    }

    /**
     * A recognised fingerprint while the window is up unlocks the app under it. Errors and
     * misses are shown by the window itself.
     */
    private class UnlockCallback extends FingerprintManagerCompat.AuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            if (isWindowVisible()) {
                unlockForeground();
            }
        }
    }
}
