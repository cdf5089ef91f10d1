/*
 * Connects to one of two enhancer services chosen at runtime and passes on its package,
 * permission, power-usage and process-event queries, each returning a default when no service is
 * connected. isEnhancerSupport must run first: it probes installed packages, caches the answer and
 * sets supportType, which bind reads to build the intent and the queries test as a bit mask. On
 * connect the process callback is registered with the service and connect listeners are told.
 * Process events from the service go to a snapshot of the registered ProcessObserver list. A
 * disconnect clears the service, notifies listeners and binds again.
 */
package com.htc.pitroad.appminer.appevent;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.htc.lib2.HspCompatibility;
import com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPEnhancerService;
import com.htc.lib2.pitroadhspenhancerlib.PitroadHspProcessObserver;
import com.htc.lib2.pitroadhspenhancerlib.PowerUsageSipper;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One eagerly created instance is shared by all callers; the query methods and the observer and
 * listener lists are guarded by its monitor.
 */
public class EnhancerServiceManager {
    private static final String TAG = "PESManager";

    private static EnhancerServiceManager instance = new EnhancerServiceManager();

    /**
     * Binder proxy, null until onServiceConnected and again after a disconnect or unbind, so every
     * query checks it before calling through.
     */
    private IPitroadHSPEnhancerService service = null;
    private Context context = null;
    /**
     * Null means not yet probed; isEnhancerSupport fills it once and returns that answer
     * afterwards, even when a later call passes a different Context.
     */
    private Boolean enhancerSupported = null;
    /**
     * Cached answer of the service permission check; it stays null until a check through a
     * connected service returns, so calls made before that return false and try again next time.
     */
    private Boolean permissionGranted = null;
    private boolean bound = false;
    /**
     * Set by bind and read on disconnect to decide whether to call bind again.
     */
    private boolean autoRebind = false;
    /**
     * 0 means no service, 1 the service found through isHspSupported, 2 the enhancer package
     * service. Queries treat it as bits: hasSupportFlag(2) holds only for 2, hasSupportFlag(1)
     * only for 1, hasSupportFlag(3) for either.
     */
    private int supportType = 0;
    /**
     * Metadata version scaled by ten, for example 15 for a declared 1.5; isVersionAtLeast compares
     * against it to unlock newer service calls.
     */
    private int  enhancerVersion = 0;

    /**
     * Created on the first addProcessObserver; until then dispatch finds null and notifies nobody.
     */
    private List<ProcessObserver>      processObservers = null;
    /**
     * Created on the first addServiceConnectListener; the connection callbacks skip notification
     * while it is null.
     */
    private List<ServiceConnectListener> serviceListeners   = null;

    /**
     * Called after service and bound are updated, so a listener can issue queries straight away
     * from onServiceConnected2.
     */
    public interface ServiceConnectListener {
        void onServiceConnected2();
        void onServiceDisconnected2();
    }

    /**
     * Receives process events forwarded from the service, which only arrive when supportType is 2
     * because registerProcessObserver checks that flag.
     */
    public interface ProcessObserver {
        void onProcessUpdated(int pid, int uid, ActivityManager.RunningAppProcessInfo processInfo);
        void onProcessChanged(int pid, int uid, int state, ActivityManager.RunningAppProcessInfo processInfo);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.logDebug(TAG,"[onServiceConnected]");
            // The service field is set before registering the callback, since
            // registerProcessObserver does nothing while service is null.
            EnhancerServiceManager.this.service = IPitroadHSPEnhancerService.Stub.asInterface(service);
            bound = true;
            registerProcessObserver(processListener);
            if (serviceListeners != null) {
                // A listener added twice is notified twice here, because addServiceConnectListener
                // keeps duplicates.
                for (ServiceConnectListener listene : serviceListeners) {
                    listene.onServiceConnected2();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.logDebug(TAG,"[onServiceDisconnected]");
            EnhancerServiceManager.this.service = null;
            bound = false;
            if (serviceListeners != null) {
                for (ServiceConnectListener listene : serviceListeners) {
                    listene.onServiceDisconnected2();
                }
            }
            // Uses the context stored by the last bind; bound is already false here, so bind goes
            // on to call bindService.
            if(autoRebind)
                bind(context);
        }
    };

    /**
     * Each event copies the observer list under the manager's lock and then calls the observers
     * without holding it, so an observer can add or remove observers during a callback without
     * disturbing the loop.
     */
    private PitroadHspProcessObserver processListener = new PitroadHspProcessObserver.ProcessObserverStub() {

        @Override
        public void onProcessUpdate(int pid, int uid, ActivityManager.RunningAppProcessInfo info) {
            List<ProcessObserver> observers = copyProcessObservers();
            if (observers != null) {
                for (ProcessObserver mer : observers) {
                    mer.onProcessUpdated(pid, uid, info);
                }
            }
        }

        @Override
        public void onProcessUpdateWithState(int pid, int uid, int state, ActivityManager.RunningAppProcessInfo info) {
            List<ProcessObserver> observers = copyProcessObservers();
            if (observers != null) {
                for (ProcessObserver obs : observers) {
                    obs.onProcessChanged(pid, uid, state, info);
                }
            }

        }
    };

    private EnhancerServiceManager(){

    }

    /**
     * Snapshot taken under the same lock as add and remove; returns null rather than an empty list
     * when no observer was ever added.
     */
    private synchronized List<ProcessObserver> copyProcessObservers() {
        return processObservers == null ? null : new ArrayList<ProcessObserver>(processObservers);
    }

    public static final EnhancerServiceManager getInstance() {
        return instance;
    }

    /**
     * Depends on isEnhancerSupport having set supportType; with 0 it returns without binding,
     * though autoRebind is already set. Only the application context is kept for later binds and
     * unbinds.
     */
    public void bind(Context context) {
        autoRebind = true;
        // bound turns true only in onServiceConnected, so a second bind before the connection
        // arrives calls bindService again.
        if(!bound)
        {
            service = null;
            this.context = context.getApplicationContext();
            Intent bindIntent = new Intent();
            if(supportType == 1){
                bindIntent.setAction("com.htc.sense.hsp.enhancerservice");
                bindIntent.setClassName("com.htc.sense.hsp", "com.htc.sense.hsp.pitroadenhancerservice.PitroadHspEnhancerService");
            } else if (supportType == 2) {
                bindIntent.setAction("com.htc.boostplus.enhancer");
                bindIntent.setClassName("com.htc.pitroad.enhancerservice", "com.htc.pitroad.enhancerservice.PitroadEnhancerService");
            } else {
                return;
            }
            try {
                // BIND_AUTO_CREATE starts the service if it is not running; the boolean result is
                // not checked, so only thrown exceptions are logged.
                this.context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                LogUtil.logException(TAG, "[bindService] bind error:"+e.getMessage(),e);
            }
        }else {
            LogUtil.logDebug(TAG,"[bindService] Service is bind!");
        }

    }

    public void unbind() {
        if (bound) {
            try {
                // Unregistering comes before clearing service because unregisterProcessObserver
                // skips the call when service is null; an explicit unbind does not trigger
                // onServiceDisconnected, so no rebind follows.
                unregisterProcessObserver(processListener);
                this.service = null;
                this.context.unbindService(serviceConnection);
                // Reached only when unbindService did not throw; otherwise bound stays true.
                bound = false;
            } catch (Exception e) {
                LogUtil.logException(TAG,"[unbindService] unbind error:"+e.getMessage(),e);
            }
        }else {
            LogUtil.logDebug(TAG,"[unbindService] Service is not bind!");
        }

    }

    /**
     * A null listener is ignored; a duplicate is logged but still appended, so it is notified
     * twice and needs two removals.
     */
    public synchronized void addServiceConnectListener(ServiceConnectListener serviceListener) {
        if (serviceListener == null) {
            LogUtil.logDebug(TAG,"[addServiceConnectListener] listener is null!");
            return;
        }

        if (this.serviceListeners == null) {
            serviceListeners = new ArrayList<ServiceConnectListener>();
        }

        if (serviceListeners.contains(serviceListener)) {
            LogUtil.logDebug(TAG,"[addServiceConnectListener] listener is duplicate!");
        }

        serviceListeners.add(serviceListener);
    }

    public synchronized void removeServiceConnectListener(ServiceConnectListener serviceListener) {
        if (serviceListener == null) {
            LogUtil.logDebug(TAG, "[removeServiceConnectListener] listener is null");
        } else if (serviceListeners == null) {
            LogUtil.logDebug(TAG, "[removeServiceConnectListener] listener list is null");
        } else {
            try {
                // ArrayList.remove drops only the first matching entry.
                serviceListeners.remove(serviceListener);
            } catch (Exception e) {
                LogUtil.logException(TAG, "[removeServiceConnectListener] error: " + e.getMessage(), e);
            }
        }

    }

    /**
     * Same rules as listeners: null is ignored and a duplicate is added again, so it receives each
     * event twice.
     */
    public synchronized void addProcessObserver(ProcessObserver observer){
        if (observer == null) {
            LogUtil.logDebug(TAG,"[addProcessObserver] observer is null");
            return;
        }

        if (this.processObservers == null) {
            processObservers = new ArrayList<ProcessObserver>();
        }

        if (processObservers.contains(observer)) {
            LogUtil.logDebug(TAG,"[addProcessObserver] observer is duplicate!");
        }

        processObservers.add(observer);
    }

    public synchronized void removeProcessObserver(ProcessObserver observer) {
        if (observer == null) {
            LogUtil.logDebug(TAG,"[removeProcessObserver] observer is null");
        }else if (processObservers == null) {
            LogUtil.logDebug(TAG,"[removeProcessObserver] observer list is null");
        }else {
            try {
                processObservers.remove(observer);
            } catch (Exception e) {
                LogUtil.logException(TAG,"[removeProcessObserver] error: "+e.getMessage(),e);
            }
        }

    }

    public int getSupportType(){
        return supportType;
    }

    public int getEnhancerVersion() { return enhancerVersion; }

    // Detects the available enhancer service once and caches the result
    public synchronized boolean isEnhancerSupport(Context context) {

        if (enhancerSupported != null) {
            return enhancerSupported;
        }

        // The enhancer package wins when it qualifies, and isHspSupported is then never consulted;
        // version 15 gives supportType 2 even if the other check would also pass.
        if (detectEnhancerService(context)){
            supportType = 2;
            LogUtil.logDebug(TAG, "[isEnhancerSupport] Enhancer version=["+enhancerVersion+"]");
            enhancerSupported = true;
        } else if (isHspSupported(context)) {
            supportType = 1;
            enhancerSupported = true;
        } else {
            supportType = 0;
            enhancerVersion = 0;
            enhancerSupported = false;
        }

        LogUtil.logDebug(TAG, "[isEnhancerSupport] mSupportType=["+supportType+"] and isEnhancerSupport=["+enhancerSupported+"]");
        return enhancerSupported;
    }

    /**
     * Needs the enhancer package installed as a system app and a scaled version of at least 12. On
     * success it sets supportType and enhancerVersion itself; the local boolean hides the field of
     * the same name.
     */
    private boolean detectEnhancerService(Context context) {
        boolean enhancerSupported = false;

        if (isPesInSystemApp(context)){
            int version = getEnhancerVersionCode(context);
            if (version >= 12){
                enhancerSupported = true;
                supportType = 2;
                enhancerVersion = version;
            }
        }

        return enhancerSupported;
    }

    private int getEnhancerVersionCode(Context context){
        int version = 0;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo("com.htc.pitroad.enhancerservice",
                            PackageManager.GET_META_DATA);
            // The float metadata is multiplied by ten and floored: 1.5 gives 15, 1.25 gives 12. A
            // missing key reads as 0, and a package without metadata throws into the catch, so
            // both return 0, below the threshold of 12.
            version = (int) Math.floor(info.metaData.getFloat("pitroad_enhancerservice_version") * 10);
        } catch (Exception e) {
            LogUtil.logException(TAG, e.getMessage(), e);
        }
        return version;
    }

    private boolean isPesInSystemApp(Context context) {
        boolean isInSystemApp = false;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo("com.htc.pitroad.enhancerservice", 0);
            LogUtil.logDebug(TAG, "[isPESInSystemApp] app info flag=["+Integer.toHexString(ai.flags)+"] app pcs name=["+ai.processName+"]");

            // A copy installed by the user lacks FLAG_SYSTEM and is rejected; a missing package
            // lands in the catch and also gives false.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                isInSystemApp = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException(TAG, "[isPESInSystemApp] pkg name not found :"+e.getMessage(), e);
        }

        return isInSystemApp;
    }

    private boolean isHspSupported(Context context) {
        return isHspCompatible(context);
    }

    private boolean isHspCompatible(Context c) {
        boolean hspCompatible = false;
        try {
            HspCompatibility.Status compat = HspCompatibility.getStatus(c);
            LogUtil.logDebug(TAG, "[isHSPCompatible] status is " + compat);
            // HMS_APP_UPDATE_REQUIRED and COMPATIBLE count as supported; any other status, or an
            // exception from getStatus, leaves false.
            switch (compat) {
                case HMS_APP_UPDATE_REQUIRED:
                case COMPATIBLE:
                    hspCompatible = true;
                    break;
            }
        } catch (Exception ex) {
            LogUtil.logError(TAG,ex.getMessage());
        }
        return hspCompatible;
    }

    private boolean hasSupportFlag(int flag){
        // Example with supportType 1: 1 & 2 is 0, so false, while 1 & 3 is 1, so true.
        return (supportType & flag) != 0;
    }

    private boolean isVersionAtLeast(int expectedVersion){
        return enhancerVersion >= expectedVersion;
    }

    /**
     * Returns false when not connected, when supportType is not 2 or when the remote call throws,
     * so false cannot tell "not blocked" from "unknown".
     */
    public synchronized boolean isBoundWidgetPackage(String pkg) {
        boolean blocked = false;
        try {
            if(service != null && hasSupportFlag(2)) {
                blocked = service.isPackageBlocked(pkg);
            }

        } catch (Exception e) {
            LogUtil.logException(TAG,"[isBoundWidgetPackage] pkg: "+pkg+", error: "+e.getMessage(),e);
        }
        return blocked;
    }

    public synchronized void forceStopPackage(String pkg){
        try {
            // Flag 3 covers both service types; without a connection the call is silently skipped.
            if (service != null && hasSupportFlag(3)) {
                service.addPackage(pkg);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG,"[forceStopPackage] pkg: "+pkg+", error: "+e.getMessage(), e);
        }
    }

    public synchronized boolean isPackageRunning(String pkg) {
        boolean protect = false;
        try {
            if(service != null && hasSupportFlag(2)) {
                protect = service.isPackageProtected(pkg);
            }

        } catch (Exception e) {
            LogUtil.logException(TAG,"[checkPackageIsRunning] pkg: "+pkg+", error: "+e.getMessage(),e);
        }
        return protect;
    }

    public synchronized boolean isPackageInForeground(String pkg) {
        boolean foreground = false;
        try {
            // Type 2 asks the service directly; type 1 falls back to scanning the running process
            // list through isPackageForeground.
            if(service != null && hasSupportFlag(2)) {
                foreground = service.isPackageEnabled(pkg);
            } else if (service != null && hasSupportFlag(1)) {
                foreground = isPackageForeground(pkg);
            }

        } catch (Exception e) {
            LogUtil.logException(TAG,"[checkPackageInForeground] pkg: "+pkg+", error: "+e.getMessage(),e);
        }
        return foreground;
    }

    public synchronized boolean isPackageRunningForUid(int uid, String pkg) {
        boolean protect = false;
        try {
            if(service != null && hasSupportFlag(2)) {
                protect = service.checkPermission(uid, pkg);
            }

        } catch (Exception e) {
            LogUtil.logException(TAG,"[checkPackageIsRunning] uid: "+uid+", pkg: "+pkg+", error: "+e.getMessage(),e);
        }
        return protect;
    }

    /**
     * Returns true as soon as a foreground or foreground-service process lists pkg. A null process
     * list makes size() throw into the catch and returns false. The caller already holds this
     * monitor, and Java locks are reentrant.
     */
    private synchronized boolean isPackageForeground(String pkg){
        boolean rt = false;
        try {
            if (service != null && hasSupportFlag(1)) {
                if (pkg != null && !pkg.isEmpty()) {
                    List<ActivityManager.RunningAppProcessInfo> appList = new ArrayList<ActivityManager.RunningAppProcessInfo>();
                    appList = service.getRunningProcesses();
                    LogUtil.logDebug(TAG, "[checkPackageIsForegroundHSP] gotten appList size=" + appList.size());

                    for (ActivityManager.RunningAppProcessInfo appInfo : appList) {
                        // Only these two importance levels count; a process at IMPORTANCE_VISIBLE
                        // does not make its packages foreground.
                        if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                || appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                            LogUtil.logDebug(TAG, "[checkPackageIsForegroundHSP] process: " + appInfo.processName + ", importance:" + appInfo.importance);

                            if(appInfo.pkgList != null) {
                                for (String name : appInfo.pkgList) {
                                    LogUtil.logDebug(TAG, "[checkPackageIsForegroundHSP] pkg: " + name);
                                    if (pkg.equals(name))
                                        return true;
                                }
                            }
                        }
                    }
                } else {
                    LogUtil.logDebug(TAG, "[checkPackageIsForegroundHSP] package is null or empty!");
                }
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, "[checkPackageIsForegroundHSP] " + ", pkg: " + pkg + ", error: " + e.getMessage(), e);
        }
        return rt;
    }

    /**
     * Once cached, the answer is never refreshed for the life of the process.
     */
    public synchronized boolean isPermissionGranted() {
        boolean granted = false;
        if (permissionGranted != null){
            return permissionGranted;
        }
        try {
            if(service != null && hasSupportFlag(3)) {
                granted = service.checkPermission();
                permissionGranted = granted;
                LogUtil.logDebug(TAG,"[isPermissionGranted] check permission granted and rt=["+granted+"]");
            }
        }catch (Exception e){
            LogUtil.logException(TAG,"[isPermissionGranted] error: "+e.getMessage(),e);
        }
        return granted;
    }

    public synchronized List<PowerUsageSipper> getPowerUsageSipper() {
        return getPowerUsageSipperByType(0);
    }

    /**
     * Needs supportType 2 and version at least 15; with version 12 it returns null. Null also
     * stands for no connection or a failed call, so callers must handle it.
     */
    public synchronized List<PowerUsageSipper> getPowerUsageSipperByType(int type){
        try {
            if(service != null && hasSupportFlag(2) && isVersionAtLeast(15)){
                return service.getPowerUsageList(type);
            }
        }catch (Exception e){
            LogUtil.logException(TAG,"[getPowerUsageSipper] error: "+e.getMessage(),e);
        }
        return null;
    }

    /**
     * Called from onServiceConnected; for supportType 1 no process events are ever registered.
     */
    private synchronized void registerProcessObserver(PitroadHspProcessObserver callback){
        try {
            if(service != null && hasSupportFlag(2)){
                service.registerCallback(callback);
            }
        }catch (Exception e){
            LogUtil.logException(TAG,"[registerProcessObserver] error: "+e.getMessage(),e);
        }
    }

    private synchronized void unregisterProcessObserver(PitroadHspProcessObserver callback){
        try{
            if(service != null && hasSupportFlag(2)){
                service.unregisterCallback(callback);
            }
        }catch (Exception e){
            LogUtil.logException(TAG,"[unRegisterProcessObserver] error: "+e.getMessage(),e);
        }
    }

    /**
     * Needs supportType 2 and version at least 17; every other case returns null.
     */
    public synchronized String getDeviceSn(){
        try{
            if(service != null && hasSupportFlag(2) && isVersionAtLeast(17)){
                return service.getDescription();
            }
        }catch (Exception e){
            LogUtil.logException(TAG,"[getDeviceSN] error: "+e.getMessage(),e);
        }
        return null;
    }

    // Only logs the permission state; always reports it as granted
    public boolean checkHspPermissionGranted(Context context) {
        // The permission check result is written to the log and nothing else.
        final PackageManager pm = context.getPackageManager();
        int granted = pm.checkPermission("android.permission.FORCE_STOP_PACKAGES",
                "com.htc.sense.hsp");
        LogUtil.logDebug(TAG, "[checkHSPPermissionGranted] force stop packages = " + granted);
        return true;
    }

}
