package com.htc.pitroad.applock.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashSet;

import com.htc.pitroad.applock.util.AppLockLog;

/**
 * Static helpers for connectivity checks. NetworkMonitor keeps a shared, broadcast-driven view of
 * the state.
 */
public class NetworkUtils {

    /**
     * return true if network connected, else return false
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context){
        // A null context, a missing ConnectivityManager or no active network all count as
        // disconnected.
        if(context != null){
            ConnectivityManager connectivityManager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Singleton monitor for network state changes. Each client calls startMonitor to be added to the
     * monitor clients list and start the monitor if needed; stopMonitor removes the client, and the
     * receiver is unregistered once no clients remain.
     */
    public static class NetworkMonitor {

        /**
         * This guards only the lazy creation of the single instance. The monitor's own fields are
         * not covered by it.
         */
        private static Object LOCK = new Object();
        private static NetworkMonitor instance = null;
        
        /**
         * -1 means no type is known yet. It is also the default when a broadcast carries no
         * network type.
         */
        int networkType = -1;
        boolean connected = false;
        boolean started = false;
        
        /**
         * Clients are tracked by context.toString(), so starting twice from the same context
         * counts once. Stopping must come from a context with the same string.
         */
        ArrayList<String> clients = new ArrayList<>();

        /* Store all of the listeners */
        final HashSet<ConnectivityListener> listeners = new HashSet<>();
        /**
         * The receiver is registered on the application context in startMonitor, so the
         * registration is not tied to any one caller's context. Unregistering must use that same
         * context.
         */
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (context == null) {
                    AppLockLog.logInfo("onReceive: context is null" );
                } else {
                    updateConnectionState(intent);
                }
            }

        };
        
        /**
         * The listener used to notify the change of the connectivity state
         */
        public interface ConnectivityListener {

            /**
             * Callback to be invoked when the device is connected/disconnected
             *
             * @param connected True if device is connected, false otherwise.
             * @param networkType The type of the network, or -1 if unknown.
             */
            void onConnectivityChanged(boolean connected, int networkType);
        }

        /**
         * Register the listener to be invoked when device is connected/disconnected 
         *
         * @param listener The listener to be invoked
         */
        public void addListener(ConnectivityListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        /**
         * Remove the listener which is already registered by addListener
         *
         * @param listener The listener to be removed
         */
        public void removeListener(ConnectivityListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        /**
         * Get the NetworkMonitor instance
         *
         * @return NetworkMonitor The <code>NetworkMonitor</code> instance
         */
        public static NetworkMonitor getInstance() {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
                return instance;
            }
        }

        /**
         * Check the connectivity state by calling the isNetworkConnected
         *
         * @param context The context
         * @param tag The log tag
         * @return true for connected, false for disconnected
         */
        public boolean isConnected(Context context, String tag) {
            // Before startMonitor, the state is queried directly on every call. Once started, the
            // cached value from the last broadcast is returned instead.
            if (!started) {
                connected = isNetworkConnected(context);
                AppLockLog.logInfo(tag + ", isNetworkConnected: network monitor is not started, get the status now, mConnected = " + connected);
            }
            return connected;
        }

        /**
         * Update the network connectivity change.
         * @param intent The received broadcast
         */
        private void updateConnectionState(Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The extra is true only when there is no network at all, so its absence means
                // connected.
                connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                AppLockLog.logInfo("updateConnectionState: network type: " + networkType + ", connect: " + connected);
                // Notify the listeners
                synchronized (listeners) {
                    // Callbacks run on the broadcast's thread while it holds the listeners lock. A
                    // listener must not add or remove listeners from its callback, because that
                    // would change the set during iteration.
                    for (ConnectivityListener listener : listeners) {
                        listener.onConnectivityChanged(connected, networkType);
                    }
                }
            }
        }

        /**
         * Start the network monitor. If the monitor is already started, do nothing. After started, 
         * whenever the network connectivity change, it will notify its listeners.
         *
         * @param context The context
         */
        public void startMonitor(Context context, String tag) {
            if (context != null) {
                String strContext = context.toString();
                if (!clients.contains(strContext)) {
                    clients.add(strContext);
                }

                if (started) {
                    AppLockLog.logInfo(tag + ", startMonitor: monitor network connectivity stateis already started.");
                } else {
                    AppLockLog.logInfo(tag + ", startMonitor: start monitor network connectivity state");
                    started = true;
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    // registerReceiver returns the last sticky CONNECTIVITY_ACTION broadcast, or
                    // null if there is none. The state and listeners are therefore updated at once
                    // instead of at the next change, and updateConnectionState ignores null.
                    updateConnectionState(context.getApplicationContext().registerReceiver(receiver, intentFilter));
                }
            }
        }

        /**
         * Stop the network monitor. If the monitor is stopped, do nothing.
         *
         * @param context The context
         */
        public void stopMonitor(Context context, String tag) {
            if (context != null) {
                String strContext = context.toString();
                //remove the client who apply to stop monitor network connectivity state
                clients.remove(strContext);

                // The receiver is unregistered only after the last client has stopped. Removing a
                // context that was never added changes nothing, but it still reaches this check.
                if(clients.size() <= 0) {
                    if (!started) {
                        AppLockLog.logInfo(tag + ", stopMonitor: there is no network monitor");
                    } else {
                        AppLockLog.logInfo(tag + ", stopMonitor: stop monitor network connectivity state");
                        started = false;
                        // This uses the application context, matching the registration in
                        // startMonitor.
                        context.getApplicationContext().unregisterReceiver(receiver);
                    }
                }
            }
        }
    }

}
