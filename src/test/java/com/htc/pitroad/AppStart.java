package com.htc.pitroad;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a phone would and shows its first screen:
 * mvn -q test -Dtest=AppStart  (the picture goes to target/start-screen.png, or -Dstart.picture=FILE).
 * With -Dstart.agree=true it continues past the first-run agreement to the landing page; the device
 * is picked with -Dpitroad.enhancer (see {@link Device}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity first = Boolean.getBoolean("start.agree") ? AppHost.landingPage() : AppHost.launch();
        File picture = new File(System.getProperty("start.picture", "target/start-screen.png"));
        AppHost.savePicture(first, picture);
        System.out.println("First screen: " + first.getClass().getName());
        System.out.println("Picture: " + picture.getAbsolutePath());
        for (String text : AppHost.texts(first.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
