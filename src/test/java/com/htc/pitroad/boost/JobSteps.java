package com.htc.pitroad.boost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.appminer.services.AppInfoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Steps the boost and clean job tests share. */
public final class JobSteps {

    public static final long MB = 1024 * 1024;

    private JobSteps() {
    }

    /** Lets the main looper and the app's worker threads run until the condition holds (at most ~20 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(20000, condition);
    }

    /** The same, for at most about the given time. */
    public static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits until a background write has put the text into the named preferences' file. Polling
     * them instead is not safe: in their multi-process mode a read before the file exists
     * reloads them from disk and can drop the value that the write has just put in memory.
     */
    public static void awaitWritten(Context context, String preferences, String text) throws InterruptedException {
        File file = new File(context.getDataDir(), "shared_prefs/" + preferences + ".xml");
        await(() -> {
            try {
                return new String(Files.readAllBytes(file.toPath())).contains(text);
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Taps a landing page tile and shows the screen it opens. */
    public static Activity tapTile(Activity landing, int tile) {
        return tapCircle(landing, tile, 700);
    }

    /** Taps a circle button (a tile, Boost, Clean) and shows the screen it opens, if any. */
    public static Activity tapCircle(Activity activity, int button, long millis) {
        return AppHost.tap(activity, activity.findViewById(button).findViewById(R.id.widget_circlebutton_img_bg), millis);
    }

    /**
     * Runs the app info service's start command that the landing page sent (Robolectric only
     * records a started service) and waits until its first scan has stored the installed apps.
     */
    public static void runAppInfoServiceStart(final String... packages) throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if ("com.htc.pitroad.appminer.action.START_SERVICE".equals(started.getAction())) {
                Robolectric.buildService(AppInfoService.class, started).create().startCommand(0, 1);
                break;
            }
        }
        await(() -> {
            String[] stored = UsageCalculator.get3rdApps(context);
            return stored != null && Arrays.asList(stored).containsAll(Arrays.asList(packages));
        });
    }
}
