/*
 * Binds to the app-info service and exposes some of its remote queries as plain calls with
 * fallback values. bind starts the binding once, and onServiceConnected stores the interface and
 * fires the saved callback, after which getCacheSize, getPackageNames and isScanning can query it.
 * unbind releases the binding. Each query reads the service field once into a local and returns 0,
 * null or false when it is not connected or the remote call fails.
 */
package com.htc.pitroad.clean.appmanager.appdata;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.appminer.services.AppInfoService2;
import com.htc.pitroad.util.LogUtil;

public class AppInfoServiceConnection implements ServiceConnection {
    
    private static AppInfoServiceConnection instance = null;
    private AppInfoService2 service = null;
    private boolean bound = false;
    private ServiceCallback callback = null;
    private static final String serviceClassName = AppInfoService.class.getName();

    public interface ServiceCallback {
        void onConnected();
    }

    /**
     * bound is set before bindService, so repeated calls while a connection is pending do not bind
     * twice, and a callback passed in the meantime is ignored.
     */
    public synchronized void bind(Context ctx, ServiceCallback servCb) {
        if(ctx == null) {
            LogUtil.logError("AppInfoServiceUtil", "[bindAppInfoService] Get null application context!!");
            return;
        }   
        
        if(!bound){
            bound = true;
            callback = servCb;
            LogUtil.logDebug("AppInfoServiceUtil", "call bindService");
            Intent intent = new Intent();
            intent.setClassName(ctx, serviceClassName);
            intent.setAction(AppInfoService2.class.getName());
            ctx.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }        
    }

    public synchronized void unbind(Context ctx) {
        if(ctx == null) {
            LogUtil.logError("AppInfoServiceUtil", "[unBindAppInfoService] Get null application!!");
            return;
        }

        if(bound) {
            bound = false;
            LogUtil.logDebug("AppInfoServiceUtil", "call unbindService");
            ctx.unbindService(this);
            service = null;
        }
        // The callback is cleared even when nothing was bound.
        callback = null;
    }

    public boolean isConnected() {        
        return (service != null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        LogUtil.logDebug("AppInfoServiceUtil", "[onServiceConnected] ComponentName:" + name);
        // Only a component whose class name matches stores the interface, but the saved callback
        // fires for any connected component.
        if(name.getClassName().equals(serviceClassName)){
            service = AppInfoService2.AppInfoServiceStub.asInterface(serviceBinder);
        }
        
        if(callback != null){
            callback.onConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service reference is cleared; bound stays true, so bind will not bind again,
        // while Android may reconnect the existing binding and call onServiceConnected again.
        LogUtil.logError("AppInfoServiceUtil", "[onServiceDisconnected] Service has unexpectedly disconnected. ComponentName:" + name);
        if(name.getClassName().equals(serviceClassName)){
            service = null;    
        }
    }
    
    /**
     * Returns the service's getAppLastLaunchDate value; 0 for a null or empty name or when not connected.
     */
    public synchronized long getCacheSize(String packageName){
        long cacheSize = 0;
        // The field is read once into a local, so a disconnect that nulls it between the check and
        // the call cannot cause a NullPointerException.
        AppInfoService2 svc = service;
        if(packageName != null && !"".equals(packageName) && svc != null){
            try {
                cacheSize = svc.getAppLastLaunchDate(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return cacheSize;
    }
    
    /**
     * Returns the service's get3rdApps result, or null when it is not connected or the remote call
     * fails.
     */
    public String[] getPackageNames() {
        String[] packageNames = null;
        AppInfoService2 svc = service;
        if (svc != null) {
            try {
                packageNames = svc.get3rdApps();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }        
        return packageNames;
    }
    
    /**
     * Reports the service's isCharging result, and false when it is not connected or the call
     * fails.
     */
    public boolean isScanning() {
        boolean isScanning = false;
        AppInfoService2 svc = service;
        if (svc != null) {
            try {
                isScanning = svc.isCharging();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }        
        return isScanning;
    }
}
