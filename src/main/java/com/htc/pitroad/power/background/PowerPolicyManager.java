/*
 * Decides whether and how this device lets the app push per-package CPU power policies into the
 * platform, and applies server-supplied power profiles through that mechanism. A lazily created
 * singleton holds the app's PackageManager and finds hidden platform methods on its runtime class
 * by reflection. isSupported() runs that probe once and caches the method handles and a support
 * version (0, 1 or -1). The public methods switch on that version.
 * handleSyncPowerProfileFromServer groups server responses by package, picks the best match for
 * this device's hardware and SKU, stores the result through PowerDaoManager, pushes it to the
 * platform and records the on/off level in AppInfoDbHelper.
 */
package com.htc.pitroad.power.background;

import android.content.pm.PackageManager;
import android.util.ArrayMap;
import android.util.Pair;

import com.htc.cs.pconn.PowerProfileResponse;
import com.htc.pitroad.application.PitroadApplication;
import com.htc.pitroad.appminer.appevent.ServerSyncManager;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.database.SystemPropertyReader;
import com.htc.pitroad.power.dao.UsageRecord;
import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PowerPolicyManager {
    private static final String TAG = "PowerPolicyManager";
    /**
     * Created on first call to getInstance(), which is synchronized, so only one instance is ever
     * built.
     */
    private static PowerPolicyManager instance = null;

    /**
     * Tri-state cache: null means the reflection probe in isSupported() has not run yet. Once it
     * is non-null, the probe never runs again for the life of the singleton.
     */
    private volatile Boolean supported = null;
    /**
     * Method handles found by the probe. Each stays null when the platform lacks that method, and
     * the private *Ref wrappers check this before invoking.
     */
    private volatile Method setForcedCpuProfileMethod = null;
    private volatile Method getVersionMethod = null;
    private volatile Method setupPowerPolicyMethod = null;
    private volatile Method enablePowerPolicyMethod = null;
    /**
     * -1 for unsupported, 0 for the setForcedCpuProfile interface, 1 for
     * setupPowerPolicy/enablePowerPolicy. A value read from the platform can also appear here.
     */
    private volatile int supportVersion = -1;
    /**
     * System property values, read lazily by their getters and kept once they come back non-null.
     */
    private String boardName = null;
    private String hardwareName = null;
    private String skuName = null;

    private PackageManager packageManager = null;
    private Class<? extends PackageManager> packageManagerClass = null;

    /**
     * Both the instance and the runtime class are taken here, because every reflective lookup and
     * invoke later runs against this one PackageManager object.
     */
    private PowerPolicyManager(){
        packageManager = PitroadApplication.getAppContext().getPackageManager();
        packageManagerClass = packageManager.getClass();
    }

    public static synchronized PowerPolicyManager getInstance(){
        if(instance == null)
            instance = new PowerPolicyManager();
        return instance;
    }

    public String getBoardName() {
        // The value is cached only when the reader returns non-null, so a null result leads to
        // another property read on the next call.
        if(boardName == null) {
            boardName = SystemPropertyReader.getInstance().getProperty("ro.product.board");
        }
        return boardName;
    }

    public String getHardwareName() {
        if(hardwareName == null) {
            hardwareName = SystemPropertyReader.getInstance().getProperty("ro.hardware");
        }
        return hardwareName;
    }

    public String getSkuName() {
        if(skuName == null) {
            skuName = SystemPropertyReader.getInstance().getProperty("ro.build.sku");
        }
        return skuName;
    }

    /* Checks the platform power policy methods through reflection.
     * Version 0: setForcedCpuProfile is used.
     * Version 1: setupPowerPolicy and enablePowerPolicy are used.
     * getPowerPolicyVersion tells which version the device supports.
     */
    public boolean isSupported() {
        // The probe is not synchronized. Two threads racing here can both run it, but each writes
        // the same results from the same platform.
        if(supported == null) {
            // first, check version method
            try {
                getVersionMethod = packageManagerClass.getMethod("getPowerPolicyVersion");
                LogUtil.logDebug(TAG, "[isSupported] GetVersionMethod is existed");
                // Provisional. The branches below lower it to false if the version-specific
                // methods are missing or the version call fails.
                supported = true;
            } catch (NoSuchMethodException e) {
                LogUtil.logWarning(TAG, "[isSupported] GetVersionMethod is not existed");
                supported = false;
                supportVersion = -1;
                getVersionMethod = null;
            }

            // Older platforms have no version getter but may still have the version 0 setter, so
            // its presence alone means version 0.
            if(getVersionMethod == null) {
                // second, if not exist, check support v0 method
                try {
                    setForcedCpuProfileMethod = packageManagerClass.getMethod("setForcedCpuProfile", String.class, String.class);
                    LogUtil.logDebug(TAG, "[isSupported] SetForcedCpuProfile is existed");
                    supported = true;
                    supportVersion = 0;
                } catch (NoSuchMethodException e) {
                    LogUtil.logWarning(TAG, "[isSupported] SetForcedCpuProfile is not existed");
                    supported = false;
                    supportVersion = -1;
                    setForcedCpuProfileMethod = null;
                }
            } else {
                try {
                    // otherwise, if version method exists, get version, and check version 0 or 1
                    supportVersion = (Integer) getVersionMethod.invoke(packageManager);
                    LogUtil.logDebug(TAG, "[isSupported] get support version: " + supportVersion);

                    // Version 0 is confirmed only if the setter exists. Otherwise support and
                    // version both fall back to false and -1.
                    if(supportVersion == 0) {
                        try {
                            setForcedCpuProfileMethod = packageManagerClass.getMethod("setForcedCpuProfile", String.class, String.class);
                            LogUtil.logDebug(TAG, "[isSupported] SetForcedCpuProfile is existed");
                            supported = true;
                        } catch (NoSuchMethodException e) {
                            LogUtil.logWarning(TAG, "[isSupported] SetForcedCpuProfile is not existed");
                            supported = false;
                            supportVersion = -1;
                            setForcedCpuProfileMethod = null;
                        }
                    } else if(supportVersion == 1) {
                        try {
                            setupPowerPolicyMethod = packageManagerClass.getMethod("setupPowerPolicy", String.class, String.class);
                            LogUtil.logDebug(TAG, "[getSupportVersion] SetupPowerPolicy is existed");
                        } catch (NoSuchMethodException e) {
                            LogUtil.logWarning(TAG, "[getSupportVersion] SetupPowerPolicy is not existed");
                            supported = false;
                            setupPowerPolicyMethod = null;
                        }

                        if(setupPowerPolicyMethod != null) {
                            try {
                                enablePowerPolicyMethod = packageManagerClass.getMethod("enablePowerPolicy", String.class, boolean.class);
                                LogUtil.logDebug(TAG, "[getSupportVersion] EnablePowerPolicy is existed");
                                supported = true;
                            } catch (NoSuchMethodException e) {
                                LogUtil.logWarning(TAG, "[getSupportVersion] EnablePowerPolicy is not existed");
                                supportVersion = -1;
                                supported = false;
                                enablePowerPolicyMethod = null;
                            }
                        }
                    }
                } catch (InvocationTargetException | IllegalAccessException e) {
                    LogUtil.logException(TAG, "[isSupported] get support version invoke error", e);
                    supportVersion = -1;
                    supported = false;
                }
            }
        }

        return supported;
    }

    /* returns -1 if the device is not supported */
    public int getSupportVersion() {
        // Reading the version through isSupported() makes sure the probe has run, and it hides a
        // stale supportVersion whenever support was turned off.
        if(!isSupported()) {
            LogUtil.logDebug(TAG, "[getSupportVersion] device is not support!");
            return -1;
        }

        LogUtil.logDebug(TAG, "[getSupportVersion] version: " + supportVersion);
        return supportVersion;
    }

    /* parameters: profile string
     * version 1: profiles=activity1,profile1;activity2,profile2 */
    public void setupPowerPolicy(String pkg, String profiles) {
        // Both arguments must be non-empty. profiles is forwarded unchanged to the platform in the
        // activity,profile;... format that createVersion1Profile builds.
        if(pkg == null || pkg.isEmpty()) {
            LogUtil.logWarning(TAG, "[setupPowerPolicy] package is null or empty!");
            return;
        }

        if(profiles == null || profiles.isEmpty()) {
            LogUtil.logWarning(TAG, "[setupPowerPolicy] profiles is null or empty!");
            return;
        }

        int v = getSupportVersion();
        LogUtil.logDebug(TAG, "[setupPowerPolicy] v: " + v + ", pkg: " + pkg + ", profile: " + profiles);

        // Only version 1 has a separate setup call. For version 0 the profile is applied later by
        // enablePowerPolicy, which reads it back from PowerDaoManager.
        switch (v) {
            case 0 :
                // nothing to set up for version 0
                break;
            case 1 :
                // setup power policy to platform
                setupPowerPolicyRef(pkg, profiles);
                break;
            default :
                break;
        }
    }

    public void removePowerPolicy(String pkg) {
        if(pkg == null || pkg.isEmpty()) {
            LogUtil.logWarning(TAG, "[removePowerPolicy] package is null or empty!");
            return;
        }

        // disable power profile
        enablePowerPolicy(pkg, false, false);

        // remove this power policy from power controller db
        PowerDaoManager.getInstance().deletePowerProfile(pkg);
    }

    /* on: true or false */
    public boolean enablePowerPolicy(String pkg, boolean on, boolean userOff) {
        if(pkg == null || pkg.isEmpty()) {
            LogUtil.logWarning(TAG, "[setupPowerPolicy] package is null or empty!");
            return false;
        }

        boolean succeed = false;
        // For version 0, on=true needs a profile already stored for pkg, and on=false sends an
        // empty profile string to clear it. For version 1 the flag is passed straight through.
        // Unsupported versions leave succeed false.
        int v = getSupportVersion();
        LogUtil.logDebug(TAG, "[enablePowerPolicy] v: " + v + ", pkg: " + pkg + ", enable: " + on);

        switch (v) {
            case 0:
                // version 0, set force cpu profile
                if(on) {
                    // enable policy, get profile from db
                    UsageRecord record = PowerDaoManager.getInstance().getPowerProfile(pkg);
                    if(record != null) {
                        succeed = setForcedCpuProfileRef(pkg, record.getLabel());
                    } else {
                        LogUtil.logDebug(TAG, "[enablePowerPolicy] pkg: " + pkg + ", not has profile in db");
                        succeed = false;
                    }
                } else {
                    // disable policy, clear profile
                    succeed = setForcedCpuProfileRef(pkg, "");
                }
                break;
            case 1:
                // version 1, set enable or disable
                succeed = enablePowerPolicyRef(pkg, on);
                break;
            default:
                break;
        }

        // The package db is touched only after the platform call reports success, so a failed call
        // leaves the recorded level as it was.
        if(succeed) {
            // update local package db what is on or off
            AppInfoPackage appInfoPackage = AppInfoDbHelper.getInstance().getPackageByPackageName(pkg);
            if(appInfoPackage != null) {
                // The level encodes who set the state: userOff=false gives 1 for on and 0 for off.
                // userOff=true gives 2 for on and -1 for off. For example, the sync's "not
                // user-switchable" path calls (pkg, true, true) and stores 2.
                int level = userOff ? (on ? 2 : -1) : (on ? 1 : 0);
                appInfoPackage.setPowerPolicy(level);
                AppInfoDbHelper.getInstance().updatePackage(appInfoPackage, false);
            }
        }
        return succeed;
    }

    /**
     * This returns nothing, so callers cannot tell whether the platform accepted the profiles.
     * Invoke failures are only logged.
     */
    private void setupPowerPolicyRef(String pkg, String profiles) {
        if(!isSupported()) {
            LogUtil.logWarning(TAG, "[setupPowerPolicyRef] device is not support!");
            return;
        }

        // This handle is set only when the probe found version 1 with both methods. On version 0
        // devices it stays null and the call is skipped.
        if(setupPowerPolicyMethod == null) {
            LogUtil.logWarning(TAG, "[setupPowerPolicyRef] method is not existed!");
            return;
        }

        if(pkg == null || pkg.isEmpty()) {
            LogUtil.logWarning(TAG, "[setupPowerPolicyRef] package name is null or empty!");
            return;
        }

        try {
            if(profiles != null) {
                LogUtil.logDebug(TAG, "[setupPowerPolicyRef] pkg: " + pkg + ", profile: " + profiles);
            } else {
                LogUtil.logDebug(TAG, "[setupPowerPolicyRef] pkg: " + pkg + ", profile: null");
            }

            setupPowerPolicyMethod.invoke(packageManager, pkg, profiles);
        } catch (InvocationTargetException | IllegalAccessException e) {
            LogUtil.logException(TAG, "[setupPowerPolicyRef] invoke error", e);
        }
    }

    /**
     * Reports success unless a guard fails or the reflective call throws. It does not touch the
     * package db, unlike enablePowerPolicy.
     */
    private boolean enablePowerPolicyRef(String pkg, boolean enabled) {
        if(!isSupported()) {
            LogUtil.logWarning(TAG, "[enablePowerPolicyRef] device is not support!");
            return false;
        }

        if(enablePowerPolicyMethod == null) {
            LogUtil.logWarning(TAG, "[enablePowerPolicyRef] method is not existed!");
            return false;
        }

        if(pkg == null || pkg.isEmpty()) {
            LogUtil.logWarning(TAG, "[enablePowerPolicyRef] package name is null or empty!");
            return false;
        }

        boolean succeed = true;
        try {
            LogUtil.logDebug(TAG, "[enablePowerPolicyRef] pkg: " + pkg + ", enable: " + enabled);
            enablePowerPolicyMethod.invoke(packageManager, pkg, enabled);
        } catch (InvocationTargetException | IllegalAccessException e) {
            LogUtil.logException(TAG, "[enablePowerPolicyRef] invoke error", e);
            succeed = false;
        }

        return succeed;
    }

    /**
     * Used with the real profile label to turn the policy on, and with an empty string (from
     * enablePowerPolicy) to clear it.
     */
    private boolean setForcedCpuProfileRef(String pkg, String profile) {
        if(!isSupported()) {
            LogUtil.logWarning(TAG, "[setForcedCpuProfileRef] device is not support!");
            return false;
        }

        if(setForcedCpuProfileMethod == null) {
            LogUtil.logWarning(TAG, "[setForcedCpuProfileRef] method is not existed!");
            return false;
        }

        if(pkg == null || pkg.isEmpty()) {
            LogUtil.logWarning(TAG, "[setForcedCpuProfileRef] package name is null or empty!");
            return false;
        }

        boolean succeed = true;
        try {
            if(profile != null) {
                LogUtil.logDebug(TAG, "[setForcedCpuProfileRef] pkg: " + pkg + ", profile: " + profile);
            } else {
                LogUtil.logDebug(TAG, "[setForcedCpuProfileRef] pkg: " + pkg + ", profile: null");
            }

            // A null profile would be passed through to the platform as is. Only the log line
            // above treats null specially.
            setForcedCpuProfileMethod.invoke(packageManager, pkg, profile);
        } catch (InvocationTargetException | IllegalAccessException e) {
            LogUtil.logException(TAG, "[setForcedCpuProfileRef] invoke error", e);
            succeed = false;
        }

        return succeed;
    }

    /**
     * onlyAddIfValueChanged selects the full-update mode below, in which stored profiles missing
     * from this response set are removed. The method returns FINISH on every path, so failures
     * show up only in the log.
     */
    public ServerSyncManager.SyncStatus handleSyncPowerProfileFromServer(List<PowerProfileResponse> responseList, boolean onlyAddIfValueChanged) {
        LogUtil.logDebug(TAG, "[handleSyncPowerProfileFromServer] start +++");
        List<UsageRecord> profiles = createOptimalProfile(responseList);
        List<String> packages = new ArrayList<String>();

        // An unsupported device or an unknown version gives an empty list from
        // createOptimalProfile, so nothing is stored or removed, not even in full-update mode.
        if(profiles == null || profiles.size() == 0) {
            LogUtil.logDebug(TAG, "[handleSyncPowerProfileFromServer] optimal power profile list is null");
            LogUtil.logDebug(TAG, "[handleSyncPowerProfileFromServer] end ++++");
            return ServerSyncManager.SyncStatus.FINISH;
        }

        // insert local db and setup power policy to platform
        LogUtil.logDebug(TAG, "[handleSyncPowerProfileFromServer] optimal power profile list: " + profiles.size());
        for(UsageRecord record : profiles) {
            // Each record is handled in its own try, so one bad entry, such as a non-numeric
            // category or a package with no AppInfoPackage row, is logged and the loop goes on to
            // the next record.
            try {
                String pkg = record.getPackageName();
                // category holds the version string "0" or "1" that createProfile stored, not a
                // priority.
                int category = Integer.valueOf(record.getCategory());

                // check package user off or not
                AppInfoPackage appInfoPackage = AppInfoDbHelper.getInstance().getPackageByPackageName(pkg);

                // update profile into local power controller db
                PowerDaoManager.getInstance().putPowerProfile(record, false);
                LogUtil.logDebug(TAG, "[handleSyncPowerProfileFromServer] pkg: " + pkg
                        + ", version: " + category
                        + ", policy: " + appInfoPackage.getPowerPolicy()
                        + ", allowed: " + record.isEnabled()
                        + ", profile: " + record.getLabel());

                // packages collects every package that got this far. In full-update mode, anything
                // not in it is treated as dropped by the server.
                packages.add(pkg);

                // setup power policy to platform
                setupPowerPolicy(pkg, record.getLabel());

                // Stored levels as written by enablePowerPolicy: 2 means forced on while user
                // switching was not allowed, -1 means the user turned it off, 1 means the user
                // turned it on, and 0 means default off.
                int policy = appInfoPackage.getPowerPolicy();
                boolean userOff = appInfoPackage.getPowerPolicy() == -1;
                boolean userOn = appInfoPackage.getPowerPolicy() == 1;

                // isEnabled() carries the server's allowUserOnOff flag. When switching is allowed,
                // the user's stored choice decides the platform state. Otherwise the policy is
                // forced on.
                if(record.isEnabled()) {
                    // A level of 2 was forced on by an earlier sync that disallowed switching. Now
                    // that switching is allowed it is turned off, and the level is reset to 0.
                    if(policy == 2) {
                        // level 2, close power policy
                        enablePowerPolicy(pkg, false, false);
                    } else {
                        if(category == 0) {
                            // For version 0 only an explicit user-on re-applies the new label. A
                            // package at level 0 is left untouched.
                            if(userOff) {
                                // user off, should be disable power policy
                                enablePowerPolicy(pkg, false, false);
                            } else if(userOn) {
                                // user on, enable power profile
                                setForcedCpuProfileRef(pkg, record.getLabel());
                            }
                        } else if(category == 1) {
                            // setup power policy
                            setupPowerPolicyRef(pkg, record.getLabel());
                            if(userOff) {
                                // user off, disable power policy
                                enablePowerPolicy(pkg, false, false);
                            } else {
                                // user on or default, enable power policy only if user on
                                enablePowerPolicyRef(pkg, userOn);
                            }
                        }
                    }
                } else {
                    // user on/off not allowed, enable power policy
                    enablePowerPolicy(pkg, true, true);
                }
            } catch (Exception e) {
                LogUtil.logException(TAG, "[handleSyncPowerProfileFromServer] error: " + e.getMessage(), e);
            }
        }

        // this is full update
        if(onlyAddIfValueChanged) {
            // get profiles no longer in the server list
            List<UsageRecord> removeInventoryList = PowerDaoManager.getInstance().getPowerProfileNotInList(packages);
            if(removeInventoryList != null) {
                LogUtil.logDebug(TAG, "[handleSyncPowerProfileFromServer] removed power profile list: " + removeInventoryList.size());

                // update platform, remove power policy
                for(UsageRecord record : removeInventoryList) {
                    try {
                        String pkg = record.getPackageName();
                        LogUtil.logDebug(TAG, "[handleSyncPowerProfileFromServer] removed pkg: " + pkg);
                        removePowerPolicy(pkg);
                    } catch (Exception e) {
                        LogUtil.logException(TAG, "[handleSyncPowerProfileFromServer] removed error: " + e.getMessage(), e);
                    }
                }
            }
        }

        LogUtil.logDebug(TAG, "[handleSyncPowerProfileFromServer] end ++++");
        return ServerSyncManager.SyncStatus.FINISH;
    }

    /**
     * Returns null only for a null input. Otherwise it returns a list with at most one record per
     * distinct package name, which is empty when the version is neither 0 nor 1.
     */
    private List<UsageRecord> createOptimalProfile(List<PowerProfileResponse> responseList) {
        List<UsageRecord> profileList = null;
        if(responseList == null) {
            LogUtil.logDebug(TAG, "[createOptimalProfile] response list is null");
            return profileList;
        }

        int support = getSupportVersion();
        LogUtil.logDebug(TAG, "[createOptimalProfile] support: " + support + " response list size: " + responseList.size());

        profileList = new ArrayList<>();
        ArrayMap<String, List<PowerProfileResponse>> packageGroup = new ArrayMap<>();
        List<PowerProfileResponse> packageSubGroup;

        // Groups responses by packageName, keeping their relative order within each group. Each
        // group therefore has at least one element, which the version builders need.
        for(PowerProfileResponse response : responseList) {
            if(packageGroup.containsKey(response.packageName))
                packageSubGroup = packageGroup.get(response.packageName);
            else
                packageSubGroup = new ArrayList<>();

            packageSubGroup.add(response);
            // Putting the same list back for an existing key is harmless. For a new key this is
            // what adds the group.
            packageGroup.put(response.packageName, packageSubGroup);
        }

        int pkgSize = packageGroup.size();
        UsageRecord record;

        LogUtil.logDebug(TAG, "[createOptimalProfile] package size: " + pkgSize);
        // The version decides the record format: version 0 keeps one profile per package, and
        // version 1 keeps one profile per activity joined into a single label.
        if(support == 0) {
            // version 0
            for(int i = 0; i < pkgSize; i++) {
                record = createVersion0Profile(packageGroup.valueAt(i));
                if(record != null) {
                    LogUtil.logDebug(TAG, "[createOptimalProfile] pkg: " + record.getPackageName()
                            + ", allowed: " + record.isEnabled()
                            + ", profile: " + record.getLabel());
                    profileList.add(record);
                }
            }
        } else if(support == 1) {
            // version 1
            List<PowerProfileResponse> pkgGroup;
            for(int i = 0; i < pkgSize; i++) {
                pkgGroup = packageGroup.valueAt(i);
                record = createVersion1Profile(pkgGroup);
                if(record != null) {
                    LogUtil.logDebug(TAG, "[createOptimalProfile] pkg: " + record.getPackageName()
                            + ", allowed: " + record.isEnabled()
                            + ", profile: " + record.getLabel());
                    profileList.add(record);
                }
            }
        }

        return profileList;
    }

    /**
     * Returns null if any field is null or empty, so createOptimalProfile drops such responses. A
     * previously stored record is reused and updated, which keeps its start time.
     */
    private UsageRecord createProfile(String pkg, String version, boolean allowed, String profile) {
        if(pkg == null || pkg.isEmpty()
                || profile == null || profile.isEmpty()
                || version == null || version.isEmpty()) {
            return null;
        }

        UsageRecord record = PowerDaoManager.getInstance().getPowerProfile(pkg);
        if(record == null) {
            record = new UsageRecord();
            record.setPackageName(pkg);
            record.setCategory(version);
            record.setEnabled(allowed);
            record.setLabel(profile);
            // A new record gets its start time now. For an existing record only the end time moves
            // forward to now.
            record.setStartTime(System.currentTimeMillis());
            record.setEndTime(record.getEndTime());
        } else {
            record.setCategory(version);
            record.setEnabled(allowed);
            record.setLabel(profile);
            record.setEndTime(System.currentTimeMillis());
        }

        return record;
    }

    /* VERSION 0
     * picks the response with the highest priority from the profile list of one package */
    private UsageRecord createVersion0Profile(List<PowerProfileResponse> profileList) {
        UsageRecord result = null;

        // An empty list would fail at profileList.get(index) below. The groups from
        // createOptimalProfile are never empty.
        if(profileList == null) {
            LogUtil.logDebug(TAG, "[createVersion0Profile] profile list is null");
            return result;
        }

        LogUtil.logDebug(TAG, "[createVersion0Profile] project: " + getHardwareName() + ", sku: " + getSkuName());

        int size = profileList.size();
        int priority = 0;
        int higher = -1;
        int index = 0;
        PowerProfileResponse response;

        for(int i = 0; i < size; i++) {
            response = profileList.get(i);
            priority = getPriority(response);
            LogUtil.logDebug(TAG, "[createVersion0Profile] priority=> " + priority + " profile=> " + response);
            // The comparison is strict, so ties keep the earliest response. Example: priorities 1,
            // 3, 3 give higher=3 and index=1. Because higher starts at -1, the first response
            // always wins when all priorities are 0.
            if(higher < priority) {
                higher = priority;
                index = i;
            }
        }

        response = profileList.get(index);
        // The winner's allowUserOnOff becomes the record's enabled flag, and its profile becomes
        // the label.
        result = response != null ? createProfile(response.packageName, "0", response.allowUserOnOff, response.profile) : null;

        return result;
    }

    /* VERSION 1
     * picks the highest priority response for each activity of one package
     * label format e.g. activity1,profile1;activity2,profile2 */
    private UsageRecord createVersion1Profile(List<PowerProfileResponse> profileList) {
        UsageRecord result = null;
        if(profileList == null) {
            LogUtil.logDebug(TAG, "[createVersion1Profile] profile list is null");
            return result;
        }

        LogUtil.logDebug(TAG, "[createVersion1Profile] project: " + getHardwareName() + ", sku: " + getSkuName());

        int size = profileList.size();
        int priority;
        int highest;
        int index;
        String key;
        PowerProfileResponse response;

        // get each activity highest priority to use, value is (index, priority)
        ArrayMap<String, Pair<Integer, Integer>> indexRecord = new ArrayMap<>();

        for(int i = 0; i < size; i++) {
            response = profileList.get(i);
            priority = getPriority(response);
            // Null, empty and the literal "null" (in any case) all fall back to the key "default",
            // so they compete as one activity.
            if(response.activityName == null || response.activityName.isEmpty() || response.activityName.toLowerCase().equals("null"))
                key = "default";
            else
                key = response.activityName;

            LogUtil.logDebug(TAG, "[createVersion1Profile] activity=> " + key + ", priority=> " + priority + ", profile=> " + response);
            if(indexRecord.containsKey(key)) {
                highest = indexRecord.get(key).second;
                // The comparison is strict, so within one activity the first response with the top
                // priority wins.
                if(priority > highest)
                    indexRecord.put(key, Pair.create(i, priority));
            } else {
                indexRecord.put(key, Pair.create(i, priority));
            }
        }

        int indexSize = indexRecord.size();
        LogUtil.logDebug(TAG, "[createVersion1Profile] activity pair size: " + indexSize);

        String profileStr = "";
        String pkg = "";
        PowerProfileResponse profile;
        boolean allowed = false;

        // The chosen entries are visited in the map's iteration order, which need not be the order
        // of the input list.
        for(int i = 0; i < indexSize; i++) {
            index = indexRecord.valueAt(i).first;
            profile = profileList.get(index);
            if(profile != null) {
                String activity = profile.activityName;
                if(activity == null || activity.isEmpty() || activity.toLowerCase().equals("null")) {
                    activity = "default";
                }

                // Every entry is prefixed with ";", and the leading one is cut by substring(1)
                // below. Example: entries (A, p1) and (default, p2) produce ";A,p1;default,p2",
                // which becomes "A,p1;default,p2".
                profileStr += ";" + activity + "," + profile.profile;
                if(!allowed) {
                    // Switching is allowed if any chosen activity's response allows it. Once it is
                    // true it is never cleared.
                    allowed = profile.allowUserOnOff;
                }

                // All responses in a group share one package name, so taking it from the last
                // entry is enough.
                pkg = profile.packageName;
            }
        }

        // Both strings start empty, so an empty result from the loop gives null instead of a
        // record.
        result = !profileStr.isEmpty() && !pkg.isEmpty() ? createProfile(pkg, "1", allowed, profileStr.substring(1)) : null;

        return result;
    }

    /*
    * 3: hardware + sku match
    * 2: hardware match
    * 1: sku match
    * 0: no match
    * */
    private int getPriority(PowerProfileResponse response){
        // Scores are additive: a hardware match is worth 2 and a SKU match is worth 1. Example:
        // hardware equal to response.project and a different SKU scores 2, which beats a SKU-only
        // match at 1. Both matching scores 3.
        int priority = 0;
        String currentHardwareName = getHardwareName();
        String currentSkuName = getSkuName();

        // add priority base on the hardware match
        if(!currentHardwareName.isEmpty() && currentHardwareName.equals(response.project)){
            priority += 2;
        }

        // add priority base on the sku match
        if(!currentSkuName.isEmpty() && currentSkuName.equals(response.sku)){
            priority += 1;
        }
        return priority;
    }
}
