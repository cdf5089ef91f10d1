package com.htc.pitroad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app under Robolectric: the launcher activity comes from the
 * manifest's MAIN/LAUNCHER filter, the application is the manifest's, bound services are the real
 * ones (robolectric.bindRealServices, set in pom.xml), and an activity that the app starts is
 * created and shown in turn.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the app from the launcher and returns the activity that stays on screen. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return follow(show(main));
    }

    /** Starts the app, agrees to the first-run terms and returns the landing page. */
    public static Activity landingPage() {
        Activity agreement = launch();
        agreement.findViewById(R.id.service_agreement_continue_button).performClick();
        return follow(agreement);
    }

    /**
     * Gives the app usage access, starts it, allows the usage data at first run (so the app syncs
     * with its server) and returns the landing page.
     */
    public static Activity landingPageWithUsageData() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Activity agreement = launch();
        agreement.findViewById(R.id.personal_data_checkbox).performClick();
        return tap(agreement, agreement.findViewById(R.id.service_agreement_continue_button), 0);
    }

    /**
     * Taps a view of the activity, lets the given time pass (a tile opens its screen 600 ms after the tap) and
     * shows the activity that the tap started, or returns null when it started none.
     */
    public static Activity tap(Activity activity, View view, long millis) {
        view.performClick();
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : follow(show(next));
    }

    /** Shows the activity that the given one started; follows on while an activity finishes at once. */
    public static Activity follow(Activity activity) {
        ShadowLooper.idleMainLooper();
        while (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = show(next);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    /**
     * Creates the activity that an intent names, then starts, resumes and shows it unless it
     * finished in onCreate, as Android does.
     */
    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown texts of a view tree, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePicture(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
