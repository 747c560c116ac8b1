/*
 * Drives the app from its loading screen to its main screen on a 360 by 640 dp screen, with the
 * test helper Device preparing the device, launching the loading screen and running the main
 * looper. The Intent the loading screen hands on is the only link between the two screens: the
 * main activity is built from it, and when none comes the test ends after the loading screen's
 * picture. show renders a screen's decor view into a bitmap, saves it as a PNG and prints the
 * screen's texts.
 */
package com.fennotec.flagswar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the device (an ANDROID_ID and a connected network), launches the loading screen,
 * lets it run, starts the main screen it hands on, and writes a screenshot of each to target/.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.prepare();
        ActivityController<ActivitySplash> splash = Device.launchSplash();
        Intent intent = Device.waitForMainIntent(splash.get());
        show(splash.get(), "splash");
        // Without an Intent the loading screen never handed on, so the test stops here and still
        // passes.
        if (intent == null)
            return;
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        // The condition is never met, so the looper runs for the whole limit and the main screen's
        // posted work is done before the picture.
        Device.runUntil(() -> false, 1500);
        show(main.get(), "main");
        main.pause().stop().destroy();
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The first frame starts the screen's animations; the host draws no frames of its own, so they
        // are ended before the second one.
        root.draw(new Canvas(bitmap));
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist or
        // FileOutputStream throws.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " screen: " + file.getAbsolutePath());
        System.out.println(name + " texts: " + Device.texts(activity));
    }

    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                endAnimations(((ViewGroup) view).getChildAt(i));
    }
}
