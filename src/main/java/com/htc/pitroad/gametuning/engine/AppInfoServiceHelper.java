/*
 * Keeps one shared connection to the app-info service and forwards game-tuning queries over it.
 * bindService starts an asynchronous bind that uses this object as the ServiceConnection.
 * onServiceConnected later stores the binder interface, registers the callback given earlier
 * through setCallback, and pushes a marker update to it. Each query method checks the stored
 * binder first and returns a default (null, -1 or 0) when the binder is missing or the remote call
 * throws. unbindAppInfoService unregisters the callback and drops the connection, and clear
 * forgets the shared instance.
 */
package com.htc.pitroad.gametuning.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.pitroad.appminer.services.AppInfoIntegrateCallback;
import com.htc.pitroad.appminer.services.AppInfoService2;
import com.htc.pitroad.appminer.services.AppInformation;

/**
 * Instances come only from getInstance, and the helper itself is the ServiceConnection, so bind
 * and unbind must pass this same object.
 */
public class AppInfoServiceHelper implements ServiceConnection {

    private final String tag = "GT AppInfoServiceHelper";

    /**
     * After clear() sets this to null, getInstance builds a fresh helper with no binder, callback
     * or bound flag.
     */
    private static AppInfoServiceHelper instance = null;

    /**
     * Non-null only between onServiceConnected and a disconnect or unbind, and every query treats
     * null as not connected.
     */
    private AppInfoService2 service = null;
    private AppInfoIntegrateCallback callback;
    /**
     * Becomes true once bindService reports success, even while the connection is still pending,
     * so unbind can still release a bind that never connected.
     */
    private boolean bound = false;

    private AppInfoServiceHelper() {
        Log.w(tag, "Construct AppInfoServiceHelper() : " + this);
    }

    public static synchronized AppInfoServiceHelper getInstance() {
        if (instance == null) {
            instance = new AppInfoServiceHelper();
        }

        return instance;
    }

    /**
     * A null argument is ignored and the previous callback is kept. The callback must be set
     * before the connection arrives, because onServiceConnected registers only the callback held
     * at that moment.
     */
    public synchronized void setCallback(AppInfoIntegrateCallback.CallbackStub callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.w(tag, " +onServiceConnected");
        // Connections for any other component class are ignored.
        if (className.getClassName().equals("com.htc.pitroad.appminer.services.AppInfoService")) {
            this.service = AppInfoService2.AppInfoServiceStub.asInterface(service);
            try {
                if (callback != null) {
                    if (this.service != null) {
                        this.service.registerAppInfoCallBack(callback);

                        // After registering, the callback receives a synthetic entry with the
                        // marker package name and timestamp -1, delivered through its normal
                        // update method.
                        AppInformation appInfo = new AppInformation();
                        appInfo.setPackageName("APPINFO_SERVICE_BINDED");
                        appInfo.setTimestamp(-1);
                        callback.onAppInfoUpdate(appInfo);
                    } else {
                        Log.e(tag, " AppInfo Service is null");
                    }

                } else {
                    Log.e(tag, " callback is null");
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        Log.w(tag, " -onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w(tag, "Service has unexpectedly disconnected. ComponentName:" + name);
        Log.w(tag, "+onServiceDisconnected name = " + name);
        if (name.getClassName().equals("com.htc.pitroad.appminer.services.AppInfoService")) {
            // Only the binder is dropped; bound stays true, so a later unbind still calls
            // unbindService.
            service = null;
        }
        Log.w(tag, "-onServiceDisconnected appInfo service: " + service);

    }

    /**
     * Checks for a live binder, not the bound flag, so this is false while a bind is pending and
     * after a disconnect.
     */
    public boolean isServiceBound() {
        return service != null;

    }

    public synchronized void bindService(Context context) {
        Log.d(tag, "bindAppInfoService mAppInfoService :" + service);


        // Nothing happens while a binder is held, but while a bind is still pending, each call
        // issues another bindService with the same connection.
        if (service == null) {

            {
                if (service == null) {
                    Intent intentService = new Intent();
                    intentService
                            .setClassName(context, "com.htc.pitroad.appminer.services.AppInfoService");
                    intentService.setAction(AppInfoService2.class.getName());
                    // The OR keeps bound true when an earlier bind succeeded and this one fails.
                    bound = context.bindService(intentService, this, Context.BIND_AUTO_CREATE) || bound;
                    Log.w(tag, "bindService ");

                }

            }


        }
    }

    public synchronized void unbindAppInfoService(Context context) {
        Log.d(tag, "+unBindAppInfoService");
        if (service == null) {
            Log.e(tag, "AppInfo Service is null");
            if (bound) {
                context.unbindService(this);
                bound = false;
            }
        } else {
            if (service != null) {
                try {
                    if (callback != null) {
                        // The callback is forgotten, so a later bind registers nothing until
                        // setCallback is called again.
                        service.unRegisterAppInfoCallBack(callback);
                        callback = null;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Reached only when a binder is held; a bind still waiting for its connection is
                // unbound in the branch above.
                context.unbindService(this);
                bound = false;
                service = null;
            }

            Log.d(tag, "-unBindAppInfoService");
        }

    }

    public synchronized String[] getPackageNames() {
        String[] packageNames = null;
        if (service == null) {
            Log.e(tag, "binder is null");
        } else {
            try {
                packageNames = service.getGameAppList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return packageNames;
    }

    public synchronized void setItemEnabled(String pkgName, boolean enabled) {
        if (service == null) {
            Log.e(tag, "binder is null");
        } else {
            try {
                service.setGameTuning(pkgName, enabled);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized int getAppStatus(String packageName) {
        // -1 is returned when no binder is held or the remote call fails.
        int appStatus = -1;
        if (service == null) {
            Log.e(tag, "binder is null");
        } else {
            try {
                appStatus = service.getGameTuning(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return appStatus;
    }

    public synchronized int getCount() {
        // Returns the service's getFirstLaunchStatus value, or 0 when there is no binder or the
        // remote call fails.
        int count = 0;
        if (service == null) {
            Log.e(tag, "binder is null");
        } else {
            try {
                count = service.getFirstLaunchStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    public synchronized void refresh() {
        if (service == null) {
            Log.e(tag, "binder is null");
        } else {
            try {
                service.refresh();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the service's getGameTuningCount value for the package, or 0.
     */
    public synchronized long getAppSize(String pkgName) {
        long size = 0;
        if (service == null) {
            Log.e(tag, "binder is null");
        } else {
            try {
                size = service.getGameTuningCount(pkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Returns the service's getDevicesCount value for the package, or 0.
     */
    public synchronized long getAppDataSize(String pkgName) {
        long size = 0;
        if (service == null) {
            Log.e(tag, "binder is null");
        } else {
            try {
                size = service.getDevicesCount(pkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    public synchronized void clear() {
        Log.d(tag, "+clear");

        Log.d(tag, "AppInfo Service = " + service);

        // Only the static reference is dropped; this object's binding and callback stay as they
        // are, and the next getInstance returns a different helper.
        instance = null;

        Log.d(tag, "Instance = " + instance);
        Log.d(tag, "-clear");
    }

}
