package com.htc.pitroad.landingpage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.preference.Preference;
import android.widget.ListView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.service.SmartBoostController;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helpers of the landing, settings, gift and result tests: screens kept with their
 * controllers, so that an intent can come back to a screen that is still open, as Android does.
 */
public final class Screens {

    private Screens() {
    }

    /** Gives or takes the app's usage access (an AppOpsManager mode). */
    public static void setUsageAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Android calls no onServiceDisconnected when the app unbinds a service itself; Robolectric
     * does unless told not to. Called before each test.
     */
    public static void unbindLikeAndroid() {
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Releases what a test that turned smart boost on leaves bound: Android ends the process with
     * its bindings, while Robolectric keeps the app's singletons for the next test.
     */
    public static void endSmartBoost() {
        SmartBoostController.getInstance().unbind();
        SmartBoostController.getInstance().stop();
        ShadowLooper.idleMainLooper();
    }

    /** Creates, starts and resumes the activity an intent names, unless it finishes in onCreate. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            ShadowLooper.idleMainLooper();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app from its launcher icon, past the first-run terms: the landing page. */
    public static ActivityController<LandingPageActivity> landingPage() {
        Activity agreement = AppHost.launch();
        agreement.findViewById(R.id.service_agreement_continue_button).performClick();
        ShadowLooper.idleMainLooper();
        return open(shadowOf(agreement).getNextStartedActivity());
    }

    /** The intent the activity started last, or an error when it started none. */
    public static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " started no activity");
        }
        return intent;
    }

    /**
     * Delivers an intent to a screen that is open below the one that sent it: a single-top screen
     * gets it through onNewIntent and resumes, any other is finished and made anew.
     */
    public static Activity returnTo(ActivityController<? extends Activity> open, Intent intent) {
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0);
            boolean singleTop = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (singleTop) {
                open.pause().newIntent(intent).resume();
                ShadowLooper.idleMainLooper();
                return open.get();
            }
            open.pause().stop().destroy();
            return open(intent).get();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper while worker threads finish, until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met within 20 s");
    }

    /** The dialog shown last that is still on screen, or null. */
    public static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Taps the preference with the given key in the list of a preference screen. */
    public static void clickPreference(Activity activity, String key) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** A value a view keeps for drawing (the gauge and the result circle draw their texts). */
    @SuppressWarnings("unchecked")
    public static <T> T drawn(Object view, String name) {
        try {
            Field field = view.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
