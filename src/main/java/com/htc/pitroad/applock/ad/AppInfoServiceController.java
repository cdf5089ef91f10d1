/*
 * Keeps a single process-wide binding to the AppInfoService component and holds the resulting
 * AppInfoService2 interface. bind starts a binding only while unbound and records whether
 * bindService succeeded. unbind drops the binding and the interface. The connection callbacks set
 * or clear the interface, but only for the expected service class.
 */
package com.htc.pitroad.applock.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.services.AppInfoService2;
import com.htc.pitroad.applock.util.AppLockLog;

public class AppInfoServiceController {
    private AppInfoService2 service = null;
    private static AppInfoServiceController instance = null;
    private ServiceConnection connection = null;
    /**
     * Taken from the bindService return value, so a failed bind leaves it false and the next bind
     * call tries again.
     */
    private boolean bound = false;
    /**
     * Read from a string resource on each bind attempt made while unbound.
     */
    private String adsKey = null;

    private AppInfoServiceController() {
        connection = new AppInfoServiceConnection();
    }

    /**
     * Synchronized, so concurrent first calls still create only one controller.
     */
    public static synchronized AppInfoServiceController getInstance() {
        if (instance == null) {
            instance = new AppInfoServiceController();
        }
        return instance;
    }

    public void bind(Context c) {
        AppLockLog.logInfo("bind AppInfoService +");
        if(c==null || connection==null){
            AppLockLog.logDebug("Empty input "+c+" "+connection);
            return;
        }
        if (!bound) {
            Intent serviceIntent = new Intent();
            // The service is addressed by an explicit class name within the caller's package, with
            // the AppInfoService2 class name as the action.
            serviceIntent.setClassName(c, "com.htc.pitroad.appminer.services.AppInfoService");
            String intentFilter = AppInfoService2.class.getName();
            serviceIntent.setAction(intentFilter);
            bound = c.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            Resources r= c.getResources();
            adsKey=r.getString(R.string.pre_manage_ads_key);
        } else {
            AppLockLog.logInfo("have bound AppInfoService +");
        }
    }

    public void unbind(Context c) {
        AppLockLog.logInfo("AppInfoService unBind+");
        if(c==null || connection==null){
            AppLockLog.logDebug("Empty input "+c+" "+connection);
            return;
        }
        // Unbinding only while bound avoids calling unbindService for a connection that was never
        // registered.
        if (bound) {
            c.unbindService(connection);
            // The interface is cleared here because Android does not call onServiceDisconnected
            // when the client unbinds.
            service = null;
            bound = false;
        }
    }

    private class AppInfoServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Callbacks for any other component name are ignored.
            if (name.getClassName().equals("com.htc.pitroad.appminer.services.AppInfoService")) {
                AppLockLog.logInfo("AppInfoServiceController onServiceConnected+");
                service = AppInfoService2.AppInfoServiceStub.asInterface(binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name.getClassName().equals("com.htc.pitroad.appminer.services.AppInfoService")) {
                AppLockLog.logInfo("onServiceDisconnected+");
                service = null;
            }
        }
    }
}
