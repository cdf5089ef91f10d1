/*
 * Relays package-change and shutdown broadcasts to the app's own receiver classes as explicit
 * broadcasts, because on API 26 and later those implicit broadcasts must be caught by a receiver
 * registered at runtime. One anonymous receiver is registered under two filters. On receipt it
 * swaps the system action for an app-specific action and passes the same Intent to a forwarding
 * method. That method sends it once per class in the matching list, targeting each class by name
 * in this app's package. The class lists are built lazily, and register or unregister can drop the
 * singleton so the next getInstance call builds a fresh manager.
 */
package com.htc.pitroad.appminer.appevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.htc.pitroad.application.PitroadApplication;
import com.htc.pitroad.applock.receivers.AppLockReceiver;
import com.htc.pitroad.appminer.receivers.AppInfoReceiver;
import com.htc.pitroad.clean.appmanager.receiver.PackageUpdateReceiver;
import com.htc.pitroad.optfgapp.receivers.ReceiverOFA;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the manager class for register/unregister receiver
 * 
 * in Android O, the implicit intent must be delivered by runtime receiver
 */

public class RuntimeReceiverManager {
    private static final String TAG = "RuntimeReceiverManger";

    /**
     * Created eagerly, but register and unregister can set it to null, after which getInstance
     * builds a replacement.
     */
    private static RuntimeReceiverManager instance = new RuntimeReceiverManager();
    /**
     * Receiver classes that get forwarded package events; null until initReceiverList runs, which
     * register and forwardPkgBroadcast trigger on demand.
     */
    private List<Class> packageReceivers;
    /**
     * Receiver classes that get the forwarded shutdown event; always built together with
     * packageReceivers.
     */
    private List<Class> normalReceivers;
    /**
     * The same object is registered under both filters in register, so the single
     * unregisterReceiver call in unregister removes both registrations.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }

            try {
                String action = intent.getAction();
                LogUtil.logDebug(TAG, "[onReceive]" + action
                    + ", replacing: " + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
                // The action is rewritten on the received Intent itself, so its package data URI
                // and extras such as EXTRA_REPLACING reach the forwarded receivers unchanged;
                // actions not listed here are dropped.
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    intent.setAction("com.htc.pitroad.runtime.action.PACKAGE_ADDED");
                    forwardPkgBroadcast(intent);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    intent.setAction("com.htc.pitroad.runtime.action.PACKAGE_REMOVED");
                    forwardPkgBroadcast(intent);
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    intent.setAction("com.htc.pitroad.runtime.action.PACKAGE_REPLACED");
                    forwardPkgBroadcast(intent);
                } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    intent.setAction("com.htc.pitroad.runtime.action.SHUTDOWN");
                    forwardNormalBroadcast(intent);
                }
            } catch (Exception e) {
                LogUtil.logException(TAG, "[onReceive] error: " + e.getMessage(), e);
            }
        }
    };

    public synchronized static RuntimeReceiverManager getInstance() {
        if (instance == null) {
            instance = new RuntimeReceiverManager();
        }
        return instance;
    }

    private RuntimeReceiverManager() {
    }

    /**
     * Both lists are rebuilt together; AppInfoReceiver appears in both, so it receives the three
     * package actions and the shutdown action.
     */
    private void initReceiverList() {
        LogUtil.logDebug(TAG, "[initialReceiverList] start");

        packageReceivers = new ArrayList<Class>();
        packageReceivers.add(AppInfoReceiver.class);
        packageReceivers.add(AppLockReceiver.class);
        packageReceivers.add(ReceiverOFA.class);
        packageReceivers.add(PackageUpdateReceiver.class);
        LogUtil.logDebug(TAG, "[initialReceiverList] pkg receiver: " + packageReceivers.size());

        normalReceivers = new ArrayList<Class>();
        normalReceivers.add(AppInfoReceiver.class);
        LogUtil.logDebug(TAG, "[initialReceiverList] normal receiver: " + normalReceivers.size());

        LogUtil.logDebug(TAG, "[initialReceiverList] end");
    }

    public boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public void register() {
        if (!isSdkSupported()) {
            LogUtil.logDebug(TAG, "[register] the sdk version is below 26, unsupported");
            // Dropping the singleton means a later getInstance returns a new manager with unbuilt
            // class lists; nothing is registered on these API levels.
            instance = null;
            return;
        }

        if (packageReceivers == null || normalReceivers == null) {
            initReceiverList();
        }

        try {
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: data URI, and a filter matches data-carrying
            // intents only if it names their scheme, so without this line none of the three
            // actions would arrive.
            packageFilter.addDataScheme("package");

            // Shutdown carries no data, and a filter with a data scheme would not match it, so it
            // needs its own filter without one.
            IntentFilter normalFilter = new IntentFilter();
            normalFilter.addAction(Intent.ACTION_SHUTDOWN);

            PitroadApplication.getAppContext().registerReceiver(receiver, packageFilter);
            PitroadApplication.getAppContext().registerReceiver(receiver, normalFilter);

            LogUtil.logDebug(TAG, "[register] registered");
        } catch (Exception e) {
            LogUtil.logException(TAG, "[register] register failed", e);
        }
    }


    /**
     * Android removes every filter registered for a receiver in one unregisterReceiver call, so
     * one call undoes both registrations; the singleton is cleared only if that call does not
     * throw.
     */
    public void unregister() {
        if (!isSdkSupported()) {
            LogUtil.logDebug(TAG, "[unregister] the sdk version is below 26, unsupported");
            instance = null;
            return;
        }

        try {
            if (receiver != null) {
                PitroadApplication.getAppContext().unregisterReceiver(receiver);
                LogUtil.logDebug(TAG, "[unregister] unregistered");
            }
            instance = null;
        } catch (Exception e) {
            LogUtil.logException(TAG, "[unregister] unregister failed", e);
        }
    }

    /**
     * The one Intent is reused: each iteration overwrites its component with the next class name
     * and sends it, so with the four classes listed there are four explicit broadcasts, each
     * delivered to one receiver inside this app.
     */
    private void forwardPkgBroadcast(Intent intent) {
        if (intent == null) {
            LogUtil.logWarning(TAG, "[forwardPkgBroadcast] forward intent is null");
            return;
        }

        if (packageReceivers == null) {
            initReceiverList();
        }

        LogUtil.logDebug(TAG, "[forwardPkgBroadcast] list size: " + packageReceivers.size() + ", action: " + intent.getAction());
        for (Class clazz : packageReceivers) {
            try {
                LogUtil.logDebug(TAG, "[forwardPkgBroadcast] class: " + clazz.getName() + ", action: " + intent.getAction());
                intent.setClassName(PitroadApplication.getAppContext().getPackageName(), clazz.getName());
                PitroadApplication.getAppContext().sendBroadcast(intent);
            } catch (Exception e) {
                LogUtil.logException(TAG, "[forwardPkgBroadcast] class: " + clazz.getName() + ", action: " + intent.getAction() + ", failed", e);
            }
        }
    }

    /**
     * Same per-class loop as forwardPkgBroadcast, run over the normal list, which holds one class.
     */
    private void forwardNormalBroadcast(Intent intent) {
        if (intent == null) {
            LogUtil.logWarning(TAG, "[forwardNormalBroadcast] forward intent is null");
            return;
        }

        if (normalReceivers == null) {
            initReceiverList();
        }

        LogUtil.logDebug(TAG, "[forwardNormalBroadcast] list size: " + normalReceivers.size() + ", action: " + intent.getAction());
        for (Class clazz : normalReceivers) {
            try {
                LogUtil.logDebug(TAG, "[forwardNormalBroadcast] class: " + clazz.getName() + ", action: " + intent.getAction());
                intent.setClassName(PitroadApplication.getAppContext().getPackageName(), clazz.getName());
                PitroadApplication.getAppContext().sendBroadcast(intent);
            } catch (Exception e) {
                LogUtil.logException(TAG, "[forwardNormalBroadcast] class: " + clazz.getName() + ", action: " + intent.getAction() + ", failed", e);
            }
        }
    }
}
