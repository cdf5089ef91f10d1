package com.htc.pitroad.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.applock.dao.DatabaseHelper;
import com.htc.pitroad.applock.services.AppLockIntentService;
import com.htc.pitroad.applock.services.AppLockService;
import com.htc.pitroad.applock.ui.lockscreen.floatingwindow.BackKeyLayout;
import com.htc.pitroad.applock.ui.pattern.PatternView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.function.BooleanSupplier;

/** Walks the app lock the way a user and Android do, for the tests of this package. */
final class AppLockFlow {

    static final String CHAT = "com.example.chat";

    private static ServiceController<AppLockService> service;

    private AppLockFlow() {
    }

    /** The phone's fingerprint reader, with one finger enrolled. */
    static ShadowFingerprintManager enrolledFinger() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        return fingerprints;
    }

    /** Installs a launchable app with the given label. */
    static void installApp(String packageName, String label) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(30, 120, 200));
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Taps the landing page's app lock tile and returns the screen it leads to. */
    static Activity openTile(Activity landing) {
        View tile = landing.findViewById(R.id.landingpage_activity_btn_applock);
        return AppHost.tap(landing, tile.findViewById(R.id.widget_circlebutton_img_bg), 700);
    }

    /**
     * First-time setup from the landing page: the pattern twice, the birthday 17 May 1990 as the
     * backup, Done. Returns the list of apps to lock, loaded.
     */
    static Activity setUp(int... pattern) {
        Activity patternScreen = openTile(AppHost.landingPage());
        draw(patternScreen, pattern);
        draw(patternScreen, pattern);
        Activity backup = AppHost.follow(patternScreen);
        ListView methods = backup.findViewById(R.id.login_list);
        methods.performItemClick(methods.getChildAt(1), 1, 1);
        backup.findViewById(R.id.btn_launch_birthday_dialog).performClick();
        pickDate(1990, 4, 17);
        Activity main = AppHost.tap(backup, backup.findViewById(R.id.sq_done), 0);
        ListView apps = main.findViewById(R.id.applock_app_list);
        waitFor(() -> apps.getAdapter().getCount() > 0);
        return main;
    }

    /** Sets the date on the date picker dialog on screen and confirms it. */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of the list of apps to lock that shows the given label. */
    static void tapRow(Activity main, String label) {
        ListView apps = main.findViewById(R.id.applock_app_list);
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (AppHost.texts(apps.getChildAt(i)).contains(label)) {
                apps.performItemClick(apps.getChildAt(i), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + AppHost.texts(apps));
    }

    /** Draws the cells (1 to 9, row by row from the top left) as one stroke on the grid. */
    static void draw(PatternView view, int... cells) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 600, 600);
        }
        long down = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = ((cells[i] - 1) % 3 + 0.5f) * view.getWidth() / 3f;
            y = ((cells[i] - 1) / 3 + 0.5f) * view.getHeight() / 3f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + cells.length * 20, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Draws on the pattern grid of a screen or window. */
    static void draw(Activity activity, int... cells) {
        draw((PatternView) activity.findViewById(R.id.view_lock_pattern), cells);
    }

    static void draw(View window, int... cells) {
        draw((PatternView) window.findViewById(R.id.view_lock_pattern), cells);
    }

    /** Types the digits on the PIN pad of a window, as finger presses. */
    static void typePin(View window, int... digits) {
        int[] keys = {R.id.mun_0, R.id.mun_1, R.id.mun_2, R.id.mun_3, R.id.mun_4, R.id.mun_5,
                R.id.mun_6, R.id.mun_7, R.id.mun_8, R.id.mun_9};
        for (int digit : digits) {
            View key = window.findViewById(keys[digit]);
            long now = SystemClock.uptimeMillis();
            key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs what the app asked of its app lock services with startService, as Android does:
     * AppLockService is created once and gets each command in turn; AppLockIntentService handles
     * each on its own worker thread. Returns AppLockService, or null when it was never asked.
     */
    static AppLockService runServiceCommands() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (AppLockIntentService.class.getName().equals(name)) {
                Robolectric.buildService(AppLockIntentService.class, started).create().startCommand(0, 1);
            } else if (AppLockService.class.getName().equals(name)) {
                if (service == null) {
                    service = Robolectric.buildService(AppLockService.class, started).create();
                }
                service.withIntent(started).startCommand(0, 1);
                ShadowLooper.idleMainLooper();
            }
        }
        return service == null ? null : service.get();
    }

    /** Destroys the running AppLockService, as Android does when it stops. */
    static void stopService() {
        if (service != null) {
            // Android calls onServiceDisconnected only when the bound service's process dies.
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
            service.destroy();
            service = null;
        }
        // A process of its own for each test: the app lock database is opened again for it.
        DatabaseHelper.getDatabase(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * Reports the app as in the foreground as the app's usage monitor thread does when the system's
     * usage events show it (that thread polls on its own timing, so the tests report for it).
     */
    static void foreground(String packageName) {
        foreground(packageName, null);
    }

    /** Reports two apps sharing the screen, the second one under the first's app name field. */
    static void foreground(String packageName, String secondPackageName) {
        AppInformation info = new AppInformation();
        info.setPackageName(packageName);
        info.setAppName(secondPackageName);
        info.setTimestamp(System.currentTimeMillis());
        AppInfoNotifier.getInstance().notifyAppInfo(info, AppInfoNotifier.NotifyMode.USAGESTATEMANAGER);
        ShadowLooper.idleMainLooper();
    }

    /** The system's boot broadcast, delivered to the app's receivers. */
    static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the app lock services' commands and returns the activity of the given class that the app
     * then starts, or null when none comes within five seconds.
     */
    static Intent runServicesUntilStarted(Class<? extends Activity> type) {
        runServiceCommands();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted(type)) != null);
        return started[0];
    }

    /** Finds the next activity the app started of the given class, dropping the others. */
    static Intent nextStarted(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** The lock window while it is on screen, or null. */
    static View lockWindow() {
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof BackKeyLayout && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most about twenty seconds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
