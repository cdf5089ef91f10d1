package com.htc.pitroad;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the PackageManager of the maker's phone: the host's own, with the maker's calls
 * that the app finds by reflection. It keeps what the app asks of it: each package's forced
 * dimension (which its ApplicationInfo answers in the public field forcedDimension), its power
 * policy and CPU profile, its game flag, and the answer to each pending uninstall. It declares
 * getPackageUid, as the phone's own does, for the app that asks its class for it. On the maker's phone every
 * context of the app gets it ({@link HostContextImpl}); what it keeps belongs to the app that runs
 * now, and an earlier test's is forgotten.
 */
public class MakerPackageManager extends ApplicationPackageManager {

    /** The ApplicationInfo of the maker's phone, with the forced dimension of its package. */
    public static class MakerApplicationInfo extends ApplicationInfo {
        public int forcedDimension;

        MakerApplicationInfo(ApplicationInfo info, int forcedDimension) {
            super(info);
            this.forcedDimension = forcedDimension;
        }
    }

    private static final Map<String, Integer> dimensions = new HashMap<>();
    private static final Map<String, String> policies = new HashMap<>();
    private static final Map<String, Boolean> policiesOn = new HashMap<>();
    private static final Map<String, String> cpuProfiles = new HashMap<>();
    private static final Map<Integer, Integer> uninstallAnswers = new HashMap<>();
    private static final Map<String, Boolean> gameFlags = new HashMap<>();
    private static Context owner;

    MakerPackageManager(Context base, PackageManager host) {
        // The constructor's context is of a hidden class: it is set once built.
        super(null, (IPackageManager) ReflectionHelpers.getField(host, "mPM"));
        ReflectionHelpers.setField(ApplicationPackageManager.class, this, "mContext", base);
    }

    /** What the phone keeps for this test's app: an earlier test's app is forgotten. */
    private static void forgetEarlierApp() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            dimensions.clear();
            policies.clear();
            policiesOn.clear();
            cpuProfiles.clear();
            uninstallAnswers.clear();
            gameFlags.clear();
        }
    }

    /** Keeps the value for the key in this app's map (null forgets the key). */
    private static synchronized <K, V> void keep(Map<K, V> kept, K key, V value) {
        forgetEarlierApp();
        if (value == null) {
            kept.remove(key);
        } else {
            kept.put(key, value);
        }
    }

    /** Forces the package's screen height; 0 restores its own. */
    public void setForcedDimension(String packageName, int dimension) {
        keep(dimensions, packageName, dimension == 0 ? null : dimension);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
        return new MakerApplicationInfo(super.getApplicationInfo(packageName, flags), forcedDimension(packageName));
    }

    /** 1 (setupPowerPolicy and enablePowerPolicy) on the phone, 0 (setForcedCpuProfile) on the older device. */
    public int getPowerPolicyVersion() {
        return Float.parseFloat(Device.enhancer()) < 1.5f ? 0 : 1;
    }

    public void setupPowerPolicy(String packageName, String profiles) {
        keep(policies, packageName, profiles);
    }

    public void enablePowerPolicy(String packageName, boolean enabled) {
        keep(policiesOn, packageName, enabled);
    }

    public void setForcedCpuProfile(String packageName, String profile) {
        keep(cpuProfiles, packageName, profile);
    }

    /** The answer to the pending uninstall with this id. */
    public void verifyPendingUninstall(int id, int response) {
        keep(uninstallAnswers, id, response);
    }

    /** The value kept for the key in this app's map, or null. */
    private static synchronized <K, V> V kept(Map<K, V> kept, K key) {
        forgetEarlierApp();
        return kept.get(key);
    }

    /** Marks the package as a game on the phone, or not. */
    public void setPackageGameFlags(String packageName, boolean game) {
        keep(gameFlags, packageName, game);
    }

    /** The host's answer: the package's uid for the user. */
    @Override
    public int getPackageUid(String packageName, int flags) throws NameNotFoundException {
        return super.getPackageUid(packageName, flags);
    }

    /** The package's forced dimension, 0 when it has its own. */
    public static int forcedDimension(String packageName) {
        Integer dimension = kept(dimensions, packageName);
        return dimension == null ? 0 : dimension;
    }

    /** The power policy that the app set up for the package (version 1), or null. */
    public static String powerPolicy(String packageName) {
        return kept(policies, packageName);
    }

    /** Whether the package's power policy is on (version 1), or null when never switched. */
    public static Boolean powerPolicyOn(String packageName) {
        return kept(policiesOn, packageName);
    }

    /** The CPU profile forced for the package (version 0; empty when cleared), or null. */
    public static String cpuProfile(String packageName) {
        return kept(cpuProfiles, packageName);
    }

    /** The answer given to the pending uninstall with this id, or null. */
    public static Integer uninstallAnswer(int id) {
        return kept(uninstallAnswers, id);
    }

    /** The game flag that the app gave the package, or null when it gave none. */
    public static Boolean gameFlag(String packageName) {
        return kept(gameFlags, packageName);
    }
}
