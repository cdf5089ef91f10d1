/*
 * Wraps a bound remote service in one process-wide singleton and forwards game tuning, auto start,
 * battery, power policy and smart boost calls to it. bindAppInfoService starts the binding. The
 * connection object stores the binder proxy, registers serviceCallback with the service and tells
 * the weakly held connection listener; unbindAppInfoService unregisters and clears it again. Each
 * forwarding method checks appInfoService first. When the proxy is null or the remote call throws
 * RemoteException, the method logs and returns a default such as 0, -1, false or null. Progress
 * and error events from the service go on to the app status and auto start listeners.
 */
package com.htc.pitroad.landingpage.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.pitroad.appminer.services.AppInfoIntegrateCallback;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.appminer.services.AppInfoService2;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;
import com.htc.pitroad.optfgapp.whitelist.impl.RatingWhiteList.SyncCallback;
import com.htc.pitroad.power.db.BatteryInfo;
import com.htc.pitroad.power.object.PowerOptStatus;
import com.htc.pitroad.power.object.PowerUsageAverage;
import com.htc.pitroad.power.object.PowerUsageHistory;
import com.htc.pitroad.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppInfoServiceHelper {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AppInfoServiceHelper instance = null;

    /**
     * Binder proxy, null until onServiceConnected runs and again after disconnect or unbind. Every
     * forwarding method tests it before calling the service.
     */
    private AppInfoService2 appInfoService = null;
    /**
     * Becomes true as soon as bindService accepts the request, before the connection callback
     * arrives, so isBound can be true while appInfoService is still null.
     */
    private boolean bound = false;
    private ServiceConnection serviceConnection = new AppInfoServiceConnection();
    /**
     * Held weakly, so the helper does not keep a listener alive. The caller must keep its own
     * reference, or the connect and disconnect callbacks silently stop.
     */
    private WeakReference<ConnectionListener> listenerRef = null;
    private AutoStartListener autoStartListener = null;
    private SyncCallback appStatusListener = null;

    private AppInfoServiceHelper() {

    }

    public static synchronized AppInfoServiceHelper getInstance() {
        if (instance == null) {
            instance = new AppInfoServiceHelper();
        }
        return instance;
    }

    public interface AutoStartListener {
        void onAutoStartReady();
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private class AppInfoServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Reacts only to the named component, so callbacks for any other service bound through
            // this connection are ignored.
            if (className.getClassName().equals("com.htc.pitroad.appminer.services.AppInfoService")) {

                LogUtil.logDebug(APPNAME, "onServiceConnected+");

                appInfoService = AppInfoService2.AppInfoServiceStub.asInterface(service);
                try {
                    // A registration failure is only printed. The listener is still notified, but
                    // no progress or error events will arrive.
                    appInfoService.registerAppInfoCallBack(serviceCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onConnected();
                }
            }
        }

        /**
         * Android calls this when the service's process goes away, not after unbindService, so
         * listeners hear onDisconnected only in that case. Clearing bound lets a later
         * bindAppInfoService call bind again.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().equals("com.htc.pitroad.appminer.services.AppInfoService")) {

                LogUtil.logDebug(APPNAME, "onServiceDisconnected+");
                appInfoService = null;
                bound = false;

                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onDisconnected();
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; only the latest one is notified.
     */
    public void setConnectionListener(ConnectionListener aListener) {
        listenerRef = new WeakReference<ConnectionListener>(aListener);
    }

    public void setAutoStartListener(AutoStartListener aListener) {
        autoStartListener = aListener;
    }

    private final static String APPNAME = "AppInfoServiceHelper";

    /**
     * Stub the service calls back into; registered on connect and unregistered on unbind. Scan
     * start, scan end and app info updates are ignored.
     */
    private AppInfoIntegrateCallback.CallbackStub serviceCallback = new AppInfoIntegrateCallback.CallbackStub() {

        @Override
        public void onScanStart() {

        }

        @Override
        public void onScanEnd() {

        }

        @Override
        public void onProgress(int status) {
            LogUtil.logDebug(APPNAME, "[onSearchAppStatus] "+status);
            // Progress status values pass unchanged to the app status listener when one is set.
            if (appStatusListener != null) {
                appStatusListener.onStatus(status);
            }
        }

        @Override
        public void onError(int error_code) {
            LogUtil.logDebug(APPNAME, "onSearchAutoStartAppStatus+ and status=" + error_code);
            // Only an error code of 3 fires onAutoStartReady, the same status value
            // isAutoStartAppsReady treats as ready. Other codes are just logged.
            if (autoStartListener != null && error_code == 3) {
                autoStartListener.onAutoStartReady();
            }
        }

        @Override
        public void onAppInfoUpdate(AppInformation info) {

        }
    };


    /**
     * Reports only that a bind was requested and accepted, not that the proxy is ready for calls.
     */
    public boolean isBound() {
        return bound;
    }

    public void setGameTuningEnabled(String packageName, boolean value) {
        if (appInfoService != null) {
            if (TextUtils.isEmpty(packageName)) {
                LogUtil.logDebug(APPNAME, "[setGameTuning] Pkg error.");
            } else {
                try {
                    LogUtil.logDebug(APPNAME, "[setGameTuning] Pkg = " + packageName + ", Enabled = " + value);
                    appInfoService.setGameTuning(packageName, value);
                } catch (RemoteException e) {
                    LogUtil.logDebug(APPNAME, "[setGameTuning] sent to service error. " + e);
                }
            }
        } else {
            LogUtil.logDebug(APPNAME, "[setGameTuning] Empty mAppInfoService");
        }
    }

    public long getGameTuningDeviceCount(String packageName) {
        // Returns 0 for an empty name, a missing service or a remote error, so a result of 0
        // cannot tell those cases apart from a real count of zero.
        long _count = 0;
        if (appInfoService != null) {
            if (TextUtils.isEmpty(packageName)) {
                LogUtil.logDebug(APPNAME, "[getGameTuningDeviceCount] Pkg error.");
            } else {
                try {
                    _count = appInfoService.getDevicesCount(packageName);
                } catch (RemoteException e) {
                    LogUtil.logDebug(APPNAME, "[getGameTuningDeviceCount] sent to service error. " + e);
                }
                LogUtil.logDebug(APPNAME, "[getGameTuningDeviceCount] Pkg = " + packageName + ", Count = " + _count);
            }
        } else {
            LogUtil.logDebug(APPNAME, "[getGameTuningDeviceCount] Empty mAppInfoService");
        }
        return _count;
    }

    /**
     * Follows the same default-zero rules as getGameTuningDeviceCount but asks the service's
     * getGameTuningCount.
     */
    public long getGameTuningCount(String packageName) {
        long _count = 0;
        if (appInfoService != null) {
            if (TextUtils.isEmpty(packageName)) {
                LogUtil.logDebug(APPNAME, "[getGameTuningCount] Pkg error.");
            } else {
                try {
                    _count = appInfoService.getGameTuningCount(packageName);
                } catch (RemoteException e) {
                    LogUtil.logDebug(APPNAME, "[getGameTuningCount] sent to service error. " + e);
                }
                LogUtil.logDebug(APPNAME, "[getGameTuningCount] Pkg = " + packageName + ", Count = " + _count);
            }
        } else {
            LogUtil.logDebug(APPNAME, "[getGameTuningCount] Empty mAppInfoService");
        }
        return _count;
    }

    public void setAppStatusListener(SyncCallback listener) {
        this.appStatusListener = listener;
    }

    /**
     * Starts from ERROR and replaces it with the enum constant whose ordinal the service returns:
     * 0 gives the first constant. The service must return an index inside the enum's range, since
     * the array lookup has no guard.
     */
    public AppInfoService.FirstLaunchStatus getSearchAppsStatus() {
        AppInfoService.FirstLaunchStatus result = AppInfoService.FirstLaunchStatus.ERROR;

        if (appInfoService != null) {

            try {
                result = AppInfoService.FirstLaunchStatus.values()[appInfoService.getFirstLaunchStatus()];
            } catch (RemoteException e) {
                LogUtil.logDebug(APPNAME, "[getStatusOfSearchApps] remote exception");
            }
        } else {
            LogUtil.logDebug(APPNAME, "[getStatusOfSearchApps] Empty mAppInfoService");
        }

        return result;

    }

    /**
     * Returns null rather than an empty list when the service is missing or the call fails, so
     * callers must null-check the result.
     */
    public List<AppAutoStartInfo> getAutoStartApps() {

        List<AppAutoStartInfo> result = null;

        if (appInfoService != null) {

            try {
                result = appInfoService.getAutoStartApps();
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }

        return result;
    }

    public void setAppAutoStart(
            String aPackageName,
            int aLevel) {

        // Null or empty package names are rejected before any remote call.
        if (appInfoService != null && aPackageName != null && aPackageName.length() != 0) {

            try {
                appInfoService.setAutoStartDelay(aPackageName, aLevel);
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService or pakcage name is null");
        }

    }

    public void setAppSetting(
            String aPackageName,
            int result) {

        // Uses the same guard as setAppAutoStart but forwards the value to
        // notifyAutoStartSettingChanged.
        if (appInfoService != null && aPackageName != null && aPackageName.length() != 0) {

            try {
                appInfoService.notifyAutoStartSettingChanged(aPackageName, result);
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService or key name is null");
        }

    }

    /**
     * True only when the service's auto start guard status is exactly 3. Any other status, a
     * missing service or a remote error gives false.
     */
    public boolean isAutoStartAppsReady() {
        boolean result = false;
        if (appInfoService != null) {
            try {
                int status = appInfoService.getAutoStartGuardStatus();
                LogUtil.logError(APPNAME, "isAutoStartAppsReady staus=" + status);
                if (status == 3) {
                    result = true;
                }
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }
        return result;
    }

    public List<BatteryInfo> getBatteryInfo(
            long from,
            long to) {
        List<BatteryInfo> result = null;
        if (appInfoService != null) {
            try {
                result = appInfoService.getBatteryInfoList(from, to);
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }

        return result;
    }

    /**
     * Returns the service's first battery record time, or -1 when unbound or on error.
     */
    public long getLastUpdateTime() {
        long result = -1;

        if (appInfoService != null) {
            try {
                result = appInfoService.getFirstBatteryRecordTime();
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }
        return result;
    }

    /**
     * Forwards the three arguments unchanged to the service's setAutoStartGuard.
     */
    public void setAppPowerSetting(String key, boolean value, int type) {
        if (appInfoService != null) {
            try {
                appInfoService.setAutoStartGuard(key, value, type);
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }
    }

    /**
     * Returns the service's power policy list for the given type, or null when unbound or on
     * error.
     */
    public List<String> getAppPackages(int type) {
        List<String> result = null;
        if (appInfoService != null) {
            try {
                result = appInfoService.getPowerPolicyList(type);
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }
        return result;
    }

    /**
     * False also covers the unbound and remote-error cases, not just a refusal from the service.
     */
    public boolean setAppEnabled(String key, boolean value) {
        boolean result = false;
        if (appInfoService != null) {
            try {
                result = appInfoService.setAppPowerPolicyStatus(key, value);
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }

        return result;
    }

    public List<PowerOptStatus> getPowerOptStatus(List<String> keys) {
        List<PowerOptStatus> result = null;
        if (appInfoService != null) {
            try {
                result = appInfoService.getAppOptStatusList(keys);
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }

        return result;
    }

    public List<PowerUsageHistory> getPowerUsageHistory(int type, String key, long startTime, long endTime) {
        List<PowerUsageHistory> result = null;

        if (appInfoService != null) {
            try {
                result = appInfoService.getPowerUsageHistoryList(type, key, startTime, endTime);
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }
        return result;
    }

    public List<PowerUsageAverage> getPowerUsageAverage(int type, long startTime, long endTime) {
        List<PowerUsageAverage> result = null;

        if (appInfoService != null) {
            try {
                result = appInfoService.getPowerUsageAverageList(type, startTime, endTime);
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }

        return result;
    }

    /**
     * Returns the service's getBatteryCapacity value, with -1 meaning no answer was obtained.
     */
    public float getBatteryUsage() {
        float result = -1;

        if (appInfoService != null) {

            try {
                result = appInfoService.getBatteryCapacity();
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }
        return result;
    }

    /**
     * Returns the service's isCharging result; false when unbound or on error.
     */
    public boolean isSmartBoostEnabled() {
        boolean result = false;
        if (appInfoService != null) {
            try {
                result = appInfoService.isCharging();
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }
        return result;
    }

    /**
     * Asks the bound service to bind its smart boost service. Before onServiceConnected has run,
     * this only logs.
     */
    public void bindSmartBoostService() {
        LogUtil.logDebug(APPNAME, "bindSmartBoostService+");

        if (appInfoService != null) {
            try {
                appInfoService.bindSmartBoostService();
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }
    }

    public void unbindSmartBoostService() {
        LogUtil.logDebug(APPNAME, "unbindSmartBoostService+");
        if (appInfoService != null) {

            try {
                appInfoService.unbindSmartBoostService();
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "[unbindSmartBoostService] Empty mAppInfoService");
        }
    }

    /**
     * Follows the same pattern as bindSmartBoostService, but for the AI smart boost variant.
     */
    public void bindAISmartBoostService() {
        LogUtil.logDebug(APPNAME, "bindAISmartBoostService+");

        if (appInfoService != null) {
            try {
                appInfoService.bindAiSmartBoostService();
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "Empty mAppInfoService");
        }
    }

    public void unbindAISmartBoostService() {
        LogUtil.logDebug(APPNAME, "unbindAISmartBoostService+");
        if (appInfoService != null) {

            try {
                appInfoService.unbindAiSmartBoostService();
            } catch (RemoteException e) {
                LogUtil.logException(APPNAME, e.getMessage(), e);
            }
        } else {
            LogUtil.logError(APPNAME, "[unbindSmartBoostService] Empty mAppInfoService");
        }
    }

    /**
     * A null or empty package name returns 0 without logging, unlike the unbound case.
     */
    public long getLastLaunchDate(String packageName) {
        LogUtil.logDebug(APPNAME, "getAPPLastLaunchDate+");
        long result = 0;

        if (appInfoService != null) {
            if (packageName != null && !"".equals(packageName)) {
                try {
                    result = appInfoService.getAppLastLaunchDate(packageName);
                } catch (RemoteException e) {
                    LogUtil.logException(APPNAME, e.getMessage(), e);
                }
            }

        } else {
            LogUtil.logError(APPNAME, "[getAPPLastLaunchDate] Empty mAppInfoService");
        }

        return result;

    }

    /**
     * Builds an explicit intent that names the service class, uses the service interface's class
     * name as the action, and binds with BIND_AUTO_CREATE so the service is created if needed. A
     * second call while bound does nothing. If bindService returns false, bound stays false and a
     * later call will retry.
     */
    public void bindAppInfoService(Context context) {
        LogUtil.logDebug(APPNAME, "bind AppInfoService +");
        if (context != null && serviceConnection != null) {
            Intent intent = null;
            if (!bound) {
                intent = new Intent();
                intent.setClassName(context, "com.htc.pitroad.appminer.services.AppInfoService");
                intent.setAction(AppInfoService2.class.getName());
                bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                LogUtil.logDebug(APPNAME, "have bound AppInfoService +");
            }
        } else {
            LogUtil.logError(APPNAME, "Empty input context or mSrvConnection");
        }
    }

    /**
     * Does nothing unless bound. The callback is unregistered before unbinding so the service
     * stops calling into it. The fields are then cleared by hand, since onServiceDisconnected does
     * not run for an explicit unbind.
     */
    public void unbindAppInfoService(Context context) {
        LogUtil.logDebug(APPNAME, "unBind AppInfoService+");
        if (context != null && serviceConnection != null) {
            if (bound) {
                if (appInfoService != null) {
                    try {
                        appInfoService.unRegisterAppInfoCallBack(serviceCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                context.unbindService(serviceConnection);
                appInfoService = null;
                bound = false;
            }

        } else {
            LogUtil.logError(APPNAME, "Empty input context or mSrvConnection");
        }
    }
}
