/*
 * Shared test helpers that play the device's part and drive Android's main looper under
 * Robolectric. prepare gives each test an ANDROID_ID and a Wi-Fi connection, and resets the
 * services' singletons. runUntil is the common wait loop: it steps the looper in slices while real
 * time passes for worker threads. startMain chains launchSplash, waitForMainIntent and a new
 * ActivityMain built from the intent the loading screen started, and every screen test reaches the
 * main screen this way. restart, openSettings and texts follow a restart, open a tab and read what
 * is on screen.
 */
package com.fennotec.flagswar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the device and Android's part for the tests: ids, network, looper, and the stand-ins' state. */
final class Device {
    private Device() { }

    /** A fresh device: an ANDROID_ID, a connected network and new stand-in services. */
    static void prepare() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Every test gets the same device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-0001");
        setNetwork(true);
        // Each service's static field named instance is set to null through reflection. If a class
        // has no such field, getDeclaredField throws NoSuchFieldException and setUp fails.
        for (Class<?> service : new Class<?>[] {FirebaseAuth.class, FirebaseFirestore.class,
                com.google.firebase.storage.FirebaseStorage.class, com.firebase.ui.auth.AuthUI.class}) {
            Field instance = service.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * With connected set to false the active network info is cleared, so the ConnectivityManager
     * reports no active network.
     */
    static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets the main looper run (and time pass) while background threads work, until done holds. */
    static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Runs only what is already due on the main looper and does not move its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's state document as the stand-in server ships it, changed by the given fields. */
    static void setServerInfos(Object... fieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put("waitingTime", 600L);
        data.put("news", 1L);
        data.put("newsMsg", "Welcome to the flags war! Vote for your country.");
        data.put("specialFlagsUpdateID", 1L);
        data.put("isInMaintenance", false);
        data.put("isDown", false);
        data.put("maintenanceMsg", "The server is in maintenance, come back later.");
        data.put("versionName", "1.2.1");
        for (int i = 0; i < fieldsAndValues.length; i += 2)
            data.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        FirebaseFirestore.getInstance().collection("utils").document("serverInfos").set(data);
    }

    /** Launches the loading screen and waits until it hands on to the main screen. */
    static ActivityController<ActivitySplash> launchSplash() {
        // Intents that earlier screens started are not the ones this loading screen hands on.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // setup takes the new activity through create, start and resume.
        return Robolectric.buildActivity(ActivitySplash.class).setup();
    }

    /**
     * Waits up to 15 seconds for the loading screen to start an activity, then takes that intent
     * off the queue. The result is null if none was started.
     */
    static Intent waitForMainIntent(ActivitySplash splash) throws InterruptedException {
        runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * The final half second lets the main screen's first loads run before the caller looks at it.
     */
    static ActivityController<ActivityMain> startMain() throws Exception {
        ActivityController<ActivitySplash> splash = launchSplash();
        Intent intent = waitForMainIntent(splash.get());
        // The message lists the loading screen's visible texts, which shows the state it stopped
        // in.
        if (intent == null)
            throw new AssertionError("the loading screen did not hand on: " + texts(splash.get()));
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        runUntil(() -> false, 500);
        return main;
    }

    /** Opens the Settings tab of the main screen. */
    static SettingsFragment openSettings(ActivityMain main) throws InterruptedException {
        ((BottomNavigationView) main.findViewById(R.id.menu_bar)).setSelectedItemId(R.id.menuItem_settings);
        runUntil(() -> false, 300);
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_CURRENT_TAG");
    }

    /** Follows a restart (theme change or purchase): the activity finished and started a new ActivityMain. */
    static ActivityController<ActivityMain> restart(ActivityController<ActivityMain> old) throws InterruptedException {
        // Idling first lets the queued restart run. The old activity must be finishing and is
        // taken through pause, stop and destroy before the new one is built from the intent it
        // started.
        idle();
        Intent next = shadowOf(old.get()).getNextStartedActivity();
        if (!old.get().isFinishing())
            throw new AssertionError("the main screen did not finish");
        old.pause().stop().destroy();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, next).setup();
        runUntil(() -> false, 300);
        return controller;
    }

    /** The texts a person sees on an activity's screen. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Hidden views and all their children are skipped. The walk is depth-first, so texts come out
     * in view-tree order.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }
}
