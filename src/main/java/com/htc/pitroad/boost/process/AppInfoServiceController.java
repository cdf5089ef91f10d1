/*
 * Keeps one process-wide binding to the app-info service and uses it to answer whether a package
 * is a game, by fetching the service's game list. The singleton owns a single ServiceConnection.
 * bind starts the binding, the connection callback later fills in the service stub, and unbind or
 * a disconnect clears it. Callers must bind and wait for onServiceConnected before isGameApp can
 * return true. Until then the lookup finds no service and reports no game.
 */
package com.htc.pitroad.boost.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.pitroad.appminer.services.AppInfoService2;
import com.htc.pitroad.util.LogUtil;

public class AppInfoServiceController {

    private static final String CLASS_NAME = "AppInfoServiceController";
    private static AppInfoServiceController instance = null;
    private AppInfoService2 service = null;
    /**
     * Set from bindService's result, which means the bind request was accepted. That happens
     * before the stub arrives, so bound can be true while service is still null.
     */
    private boolean bound = false;
    
    private static final String APPINFOSERVICE_CLASSNAME = "com.htc.pitroad.appminer.services.AppInfoService";

    private ServiceConnection connection;

    private AppInfoServiceController() {
        connection = new AppInfoServiceConnection();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and therefore only one
     * connection.
     */
    public static synchronized AppInfoServiceController getInstance() {
        if (instance == null) {
            instance = new AppInfoServiceController();
        }
        return instance;
    }

    /**
     * Repeated calls while bound do nothing, so all callers share one binding.
     */
    public void bind(Context context) {
        LogUtil.logDebug(CLASS_NAME, "bind AppInfoServic +");
        if ((context == null) || (connection == null)) {
            LogUtil.logError(CLASS_NAME, "Empty input " + context + " " + connection);
            return;
        }
        if (!bound) {
            Intent intent = new Intent();
            // The intent names the service class as a string and uses the AppInfoService2 class
            // name as its action.
            intent.setClassName(context, APPINFOSERVICE_CLASSNAME);
            intent.setAction(AppInfoService2.class.getName());
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind(Context context) {
        LogUtil.logDebug(CLASS_NAME, "AppInfoServic unBind+");
        if ((context == null) || (connection == null)) {
            LogUtil.logError(CLASS_NAME, "Empty input " + context + " " + connection);
            return;
        }
        // Skipped when not bound, so unbindService is only called for a connection that bind
        // registered.
        if (bound) {
            context.unbindService(connection);
            service = null;
            bound = false;
        }
    }

    /**
     * Check the given target is game App or not.
     */
    public boolean isGameApp(String packageName) {
        if (packageName == null) {
            return false;
        }
        // A null list, from a missing service or a failed remote call, is treated the same as no
        // match.
        String[] games = getGameList();
        if (games != null) {
            LogUtil.logDebug(CLASS_NAME, "game list size=[" + games.length + "]");
            for (String game : games) {
                LogUtil.logDebug(CLASS_NAME, "game package=" + game);
                if (game.equals(packageName)) {
                    return true;
                }
            }
        } else {
            LogUtil.logDebug(CLASS_NAME, "Can't found any game, please check reason.");
        }
        return false;
    }

    /**
     * Get game list from the service
     */
    private String[] getGameList() {
        String[] games = null;
        LogUtil.logDebug(CLASS_NAME, "getGameList+");
        // Both checks are needed, because bound alone does not mean the stub has arrived.
        if ((service != null) && bound) {
            long start = System.currentTimeMillis();
            try {
                // A RemoteException from this call is logged and leaves games null.
                games = service.getGameAppList();
                LogUtil.logDebug(CLASS_NAME, "getGameList take time=" + (System.currentTimeMillis() - start));
            } catch (RemoteException e) {
                LogUtil.logException(CLASS_NAME, "Remote Exception : " + e.getMessage(), e);
            }
        } else {
            LogUtil.logError(CLASS_NAME, "binder is null");
        }
        return games;
    }

    private class AppInfoServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder Iservice) {
            // Callbacks for other component names are ignored, so only the expected service sets
            // or clears the stub.
            if (name.getClassName().equals(APPINFOSERVICE_CLASSNAME)) {
                LogUtil.logDebug(CLASS_NAME, "AppInfoServiceController onServiceConnected+");
                service = AppInfoService2.AppInfoServiceStub.asInterface(Iservice);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name.getClassName().equals(APPINFOSERVICE_CLASSNAME)) {
                LogUtil.logDebug(CLASS_NAME, "onServiceDisconnected+");
                service = null;
                // Resetting bound lets the next bind call issue a fresh bindService after the
                // service goes away.
                bound = false;
            }
        }
    }
}
