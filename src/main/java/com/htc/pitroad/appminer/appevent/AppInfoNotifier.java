/*
 * Keeps one shared instance that passes foreground-app events to registered listeners, highest
 * priority first, and also opens the tips activity and checks permissions. Each event, connect and
 * disconnect call names the detection mode its source used. Only calls whose mode equals the
 * current mode reach listeners. The mode starts from the API level and setNotifyMode can change
 * it. A matching event is also saved as the last app info. hasPermission checks the grant the
 * current mode needs: an enabled accessibility service, the usage-stats app op, or nothing.
 */
package com.htc.pitroad.appminer.appevent;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.appinfotips.AppInfoTipsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppInfoNotifier
{
    private static final String TAG = "AppInfoNotifier";

    /**
     * Listeners are kept sorted by getPriority, so a larger value is called earlier for every
     * event, connect and disconnect.
     */
    public interface AppInfoListener
    {
        int getPriority();
        void onAppInfoEvent(AppInformation appInformation);
        void onConnected();
        void onDisconnected();
    }

    // Sorts listeners so that the highest priority comes first
    public class PriorityComparator implements Comparator<AppInfoListener>
    {
        @Override
        public int compare(AppInfoListener l1, AppInfoListener l2)
        {
            return comparePriority(l1, l2);
        }

        public int comparePriority(AppInfoListener l1, AppInfoListener l2)
        {
            // The arguments are swapped to give descending order: for priorities 1 and 5,
            // compare(1, 5) returns Integer.compare(5, 1) = 1, so the priority-5 listener sorts
            // ahead.
            return Integer.compare(l2.getPriority(), l1.getPriority());
        }
    }

    /**
     * Names the source that detected the app; initMode only ever picks USAGESTATEMANAGER or
     * GETTASK, so ACCESSIBILITY is reached only through setNotifyMode.
     */
    public enum NotifyMode
    {
        ACCESSIBILITY,
        USAGESTATEMANAGER,
        GETTASK,
    }

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AppInfoNotifier instance = null;

    private ArrayList<AppInfoListener> listeners = null;
    /**
     * The GETTASK default is overwritten by initMode in the constructor.
     */
    private NotifyMode mode = NotifyMode.GETTASK;

    /**
     * Each method that touches the listeners takes this lock inside the instance monitor, so both
     * guard the same sections.
     */
    private Object lock = new Object();
    /**
     * Written only when an event passes the mode check; getLastAppInfo reads it without any lock.
     */
    private AppInformation lastAppInfo = null;

    private AppInfoNotifier()
    {
        listeners = new ArrayList<>();
        initMode();
    }

    /**
     * The method is synchronized so that callers racing on first use still share a single
     * instance.
     */
    public synchronized static AppInfoNotifier getInstance()
    {
        if (instance == null)
        {
            instance = new AppInfoNotifier();
        }
        return instance;
    }

    private void initMode()
    {
        // Lollipop (API 21) and later use usage stats; older releases use the get-task mode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            setNotifyMode(NotifyMode.USAGESTATEMANAGER);
        }
        else
        {
            setNotifyMode(NotifyMode.GETTASK);
        }
        LogUtil.logDebug(TAG, "[initialMode] API Level: " + android.os.Build.VERSION.SDK_INT + ", Use Mode: " + getMode());
    }

    public synchronized boolean registerListener(AppInfoListener listener)
    {
        synchronized (lock)
        {
            LogUtil.logDebug(TAG, "[registerAppInfoListener]");
            boolean isRegister = false;
            if (listener != null && listeners != null)
            {
                // A repeat registration returns true without adding a second entry, so each
                // listener is called once per event.
                if (listeners.contains(listener))
                {
                    isRegister = true;
                }
                else
                {
                    try
                    {
                        isRegister = listeners.add(listener);
                        // The whole list is re-sorted after each add; Collections.sort is stable,
                        // so listeners with equal priority keep their registration order.
                        Collections.sort(listeners, new PriorityComparator());
                    }
                    catch (Exception ex)
                    {
                        LogUtil.logException(TAG, "[registerAppInfoListener] error: " + ex.getMessage(), ex);
                    }
                }
            }
            return isRegister;
        }
    }

    public synchronized boolean unregisterListener(AppInfoListener listener)
    {
        synchronized (lock)
        {
            LogUtil.logDebug(TAG, "[unRegisterAppInfoListener]");
            boolean isRemoved = false;
            if (listener != null && listeners != null)
            {
                if (listeners.contains(listener))
                {
                    // Removal matches by equals, the same test contains uses.
                    isRemoved = listeners.remove(listener);
                }
            }
            return isRemoved;
        }
    }

    public synchronized void notifyAppInfo(AppInformation appInfo, NotifyMode sendingMode)
    {
        synchronized (lock)
        {
            // appInfo must not be null: it is dereferenced here, before the try block.
            LogUtil.logDebug(TAG, "[notifyAppInfoEvent]: " + appInfo.getPackageName() + ", CurrentMode: " + mode +
                    ", SendingMode: " + sendingMode);
            try
            {
                // Events from a source other than the current mode are dropped silently and leave
                // lastAppInfo unchanged.
                if (listeners != null && mode == sendingMode)
                {
                    lastAppInfo = appInfo;
                    // An exception thrown by one listener leaves the loop for the outer catch, so
                    // lower-priority listeners miss that event.
                    for (AppInfoListener listener : listeners)
                    {
                        if (listener != null)
                        {
                            listener.onAppInfoEvent(appInfo);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                LogUtil.logException(TAG, ex.getMessage(), ex);
            }
        }
    }

    public void setNotifyMode(NotifyMode newMode)
    {
        LogUtil.logDebug(TAG, "[setNotifyMode]: " + mode + " -> " + newMode);
        // The change is not locked; it decides which later events, connects and disconnects pass
        // the mode check.
        mode = newMode;
    }

    public void launchAppInfoTips(Context ctx, Class<?> cbActivity)
    {
        launchAppInfoTipsFromLanding(ctx, cbActivity, false);
    }

    public void launchAppInfoTipsFromLanding(Context ctx, Class<?> cbActivity, boolean isFromLanding)
    {
        Intent intent = new Intent(ctx, AppInfoTipsActivity.class);
        // NEW_TASK lets a non-Activity context, such as a service, start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appinfotips_cbactivity", cbActivity);
        // False here separates the normal tips launch from openTipsSettings, which sends true.
        intent.putExtra("appinfotips_directtosettings", false);
        intent.putExtra("launch_from_landingpage", isFromLanding);
        ctx.startActivity(intent);
    }

    public void openTipsSettings(Context ctx, Class<?> cbActivity)
    {
        Intent intent = new Intent(ctx, AppInfoTipsActivity.class);
        intent.putExtra("appinfotips_cbactivity", cbActivity);
        intent.putExtra("appinfotips_directtosettings", true);
        ctx.startActivity(intent);
    }

    public AppInformation getLastAppInfo()
    {
        return lastAppInfo;
    }

    public NotifyMode getMode()
    {
        LogUtil.logDebug(TAG, "[getCurrentMode]: " + mode);
        return mode;
    }

    public synchronized void notifyServiceConnected(NotifyMode sentMode)
    {
        synchronized (lock)
        {
            LogUtil.logDebug(TAG, "[onAppInfoServiceConnected] Mode: " + sentMode + ", CurrentMode: " + mode);
            // A connect report from a mode that is not current reaches no listener.
            if (listeners != null && sentMode == mode)
            {
                LogUtil.logDebug(TAG, "[onAppInfoServiceConnected] Send Mode: " + sentMode);
                for (AppInfoListener listener : listeners)
                {
                    if (listener != null)
                    {
                        listener.onConnected();
                    }
                }
            }
        }
    }

    public boolean hasPermission(Context context)
    {
        boolean hasPermit = false;
        // Each mode needs a different grant; GETTASK needs none and returns true.
        if (mode == NotifyMode.ACCESSIBILITY)
        {
            // Written as package/class, the form used in the system's enabled-services list.
            final String component = "com.htc.pitroad/com.htc.pitroad.appminer.services.AppInfoAccessibilityService";
            hasPermit = isAccessibilityServiceEnabled(context, component);
        }
        else if(mode == NotifyMode.USAGESTATEMANAGER)
        {
            hasPermit = hasUsageStatsPermission(context);
        }
        else if(mode == NotifyMode.GETTASK)
        {
            hasPermit = true;
        }
        return hasPermit;
    }

    public synchronized void notifyServiceDisconnected(NotifyMode sentMode)
    {
        synchronized (lock)
        {
            LogUtil.logDebug(TAG, "[notifyAppInfoDisconnected] Mode: " + sentMode + ", CurrentMode: " + mode);
            // Like connect, a disconnect from a non-current mode is ignored.
            if (listeners != null && sentMode == mode)
            {
                LogUtil.logDebug(TAG, "[notifyAppInfoDisconnected] Send Mode: " + sentMode);
                for (AppInfoListener listener : listeners)
                {
                    if (listener != null)
                    {
                        listener.onDisconnected();
                    }
                }
            }
        }
    }

    private boolean isAccessibilityServiceEnabled(Context context, String service)
    {
        boolean isServiceEnabled = false;
        int accessibilityEnabled = 0;
        try
        {
            // If the setting is missing, getInt throws; the catch leaves the value at 0, which
            // counts as disabled.
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        }
        catch (Exception e)
        {
            LogUtil.logException(TAG, e.getMessage(), e);
        }

        // 1 means accessibility is turned on globally; only then is the service list read.
        if (accessibilityEnabled == 1)
        {
            String servicesEnabled = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (servicesEnabled != null)
            {
                // Enabled services are stored as a ':'-separated list of component names
                TextUtils.SimpleStringSplitter ss = new TextUtils.SimpleStringSplitter(':');
                ss.setString(servicesEnabled);
                while (ss.hasNext())
                {
                    String componentName = ss.next();
                    // Compared without case, so a matching component name with different letter
                    // case still counts as enabled.
                    if (componentName.equalsIgnoreCase(service))
                    {
                        isServiceEnabled = true;
                        break;
                    }
                }
            }
        }
        return isServiceEnabled;
    }

    /**
     * AppOpsManager needs API 21; initMode picks the mode that reaches this method only on 21 and
     * later.
     */
    @TargetApi(21)
    private boolean hasUsageStatsPermission(Context context)
    {
        boolean hasPermit = false;
        try
        {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // A null manager is only logged; the next call then throws, and the catch turns that
            // into false.
            if (appOps == null)
            {
                LogUtil.logError(TAG, "[hasPermission] AppOpsManager is null");
            }

            // This local mode hides the notify-mode field and holds the app-op result.
            int mode = appOps.checkOp("android:get_usage_stats",
                    android.os.Process.myUid(), context.getPackageName());
            switch (mode)
            {
                // MODE_DEFAULT means the user never set the op, so the result falls back to
                // whether the manifest permission is granted: checkSelfPermission on M and later,
                // checkCallingPermission before.
                case AppOpsManager.MODE_DEFAULT:
                {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    {
                        hasPermit = (context.checkSelfPermission("android.permission.PACKAGE_USAGE_STATS")
                                == PackageManager.PERMISSION_GRANTED);
                    }
                    else
                    {
                        hasPermit = (context.checkCallingPermission("android.permission.PACKAGE_USAGE_STATS")
                                == PackageManager.PERMISSION_GRANTED);
                    }
                    break;
                }
                case AppOpsManager.MODE_ALLOWED:
                {
                    hasPermit = true;
                    break;
                }
                // Any other op result, such as ignored or errored, means no access.
                default:
                {
                    hasPermit = false;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while checking yields false.
            LogUtil.logException(TAG, e.getMessage(), e);
        }
        return hasPermit;
    }
}
