/*
 * Exercises ActivitySplash, the loading screen, which runs a series of server checks (maintenance,
 * versions, history, ranking, special flags) on rankingThread. When all pass, it opens
 * ActivityMain with the loaded data in the intent. Each check has an indicator view whose tag
 * reads 1 on success and -1 on failure. A failure shows an error message and a retry card. Tests
 * either let Device run the whole launch and wait for the main intent, or call rankingTask,
 * handler or resetIndicators directly to reach a single path. Downloaded special-flag images go to
 * the files dir, and a stored update id decides whether they are fetched again.
 */
package com.fennotec.flagswar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    @Test
    public void loadingScreenHandsTheServerRankingToTheMainScreen() throws Exception {
        ActivityController<ActivitySplash> splash = Device.launchSplash();
        // Waits until the splash starts ActivityMain and returns that intent.
        Intent intent = Device.waitForMainIntent(splash.get());

        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        // All five indicators must carry tag 1 once every check has passed.
        for (int id : new int[] {R.id.indicator_maintenance, R.id.indicator_versions, R.id.indicator_history,
                R.id.indicator_ranking, R.id.indicator_specialFlags})
            assertEquals(1, splash.get().findViewById(id).getTag());
        // The ranking travels as a parcelable list under this key, already ordered with "us"
        // first.
        ArrayList<RankingEntry> ranking = intent.getParcelableArrayListExtra("DATA_RANKING_ACTIVITY");
        assertEquals("us", ranking.get(0).getCode());
        assertEquals(10, ranking.size());

        // Building the main activity from the same intent checks that it shows the ranking it was
        // handed.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        // Lets 300 ms of work pass so the list can bind and lay out.
        Device.runUntil(() -> false, 300);
        RecyclerView list = main.findViewById(R.id.ranking_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(Device.texts(main).contains("United States"));
    }

    @Test
    public void maintenanceStopsTheChecksAtTheFirstFailure() throws Exception {
        // With maintenance on, the maintenance indicator must fail and the run must stop there.
        Device.setServerInfos("isInMaintenance", true);
        ActivitySplash splash = launchUntilError();

        assertEquals(-1, splash.findViewById(R.id.indicator_maintenance).getTag());
        assertEquals("The server is in maintenance, come back later.", errorText(splash));
        assertEquals(View.GONE, splash.findViewById(R.id.loading).getVisibility());
        // The polling ends on the failure: no timeout follows, and the main screen never opens.
        splash.rankingThread.join(5000);
        assertFalse(splash.rankingThread.isAlive());
        Device.idle();
        assertEquals("The server is in maintenance, come back later.", errorText(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aServerWithAnotherMajorVersionBlocksTheStart() throws Exception {
        // The major number differs from the app's; see versionsDifferOnlyInTheComparedPart for how
        // the parts are compared.
        Device.setServerInfos("versionName", "2.0.0");
        ActivitySplash splash = launchUntilError();

        assertEquals(-1, splash.findViewById(R.id.indicator_versions).getTag());
        assertEquals("A new version is needed: 2.0.0", errorText(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aNewMinorVersionIsAnnouncedOncePerServerVersion() throws Exception {
        // Same major and a newer minor: the start goes on, and a toast announces the new version.
        Device.setServerInfos("versionName", "1.3.0");
        ActivityController<ActivitySplash> first = Device.launchSplash();
        assertNotNull(Device.waitForMainIntent(first.get()));
        assertEquals("A new version is available: 1.3.0", ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();

        // Clears the recorded toasts so the second launch counts from zero. No toast for the same
        // server version means the announcement is remembered between launches.
        ShadowToast.reset();
        ActivityController<ActivitySplash> second = Device.launchSplash();
        assertNotNull(Device.waitForMainIntent(second.get()));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutNetworkTheRetryCardShows() throws Exception {
        // With no network, launchUntilError still expects the retry card, now with the no-network
        // message.
        Device.setNetwork(false);
        ActivitySplash splash = launchUntilError();

        assertEquals("No network connection.", errorText(splash));
    }

    @Test
    public void answersThatNeverComeEndInATimeout() throws Exception {
        // Only create() is called, so onStart does not launch the checks on their own thread.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).create().get();
        // As onStart, but the loading task runs on the main thread, so no answer reaches it in time.
        splash.resetIndicators();
        // Running the task on the test thread blocks the main looper, so no answer can be handled
        // in time. Device.idle then delivers what the task posted, which is the timeout error.
        splash.rankingTask.run();
        Device.idle();

        assertEquals("The server took too long to answer. Please try again.", errorText(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aFailedRankingOrHistoryQueryShowsItsErrorAndTheRetryCard() throws Exception {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).create().get();
        Message message = new Message();
        // Posting straight to the handler exercises the screen's side without a query: arg1
        // selects the error kind and obj carries the text to show.
        message.arg1 = LoadingActivity.MSG_ERROR_GET_HISTORY; // what the query's failure posts
        message.obj = "Query failed";
        splash.handler.sendMessage(message);
        Device.idle();

        assertEquals("Query failed", errorText(splash));
        // The retry card must show for this error as it does for the others.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.retry_cardView).getVisibility());
    }

    @Test
    public void retryWhileTheChecksRunStartsNoSecondRun() throws Exception {
        // The card shows while checks run when the screen comes back; here the first run still waits.
        ActivitySplash splash = Device.launchSplash().get();
        // Keeps the running thread so the test can prove that retry does not replace it.
        Thread run = splash.rankingThread;
        clickRetry(splash);

        // The same thread object after the click means the retry started no new run.
        assertSame(run, splash.rankingThread);
        assertNotNull(Device.waitForMainIntent(splash));
        // After the one main intent has been taken, another second passes with no further start,
        // so only one run reached the end.
        Device.runUntil(() -> false, 1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void retryRunsTheChecksAgain() throws Exception {
        // isDown makes the first run fail. setServerInfos() with no pairs then sets server answers
        // under which the retried start succeeds.
        Device.setServerInfos("isDown", true);
        ActivitySplash splash = launchUntilError();

        Device.setServerInfos();
        clickRetry(splash);
        // The retry card hides as soon as the new run begins.
        assertEquals(View.GONE, splash.findViewById(R.id.retry_cardView).getVisibility());
        Intent intent = Device.waitForMainIntent(splash);
        // The failed run's months are not handed on a second time.
        assertEquals(3, ((CountryRanking) intent.getParcelableExtra("DATA_HISTORY_ACTIVITY")).getDates().size());
    }

    @Test
    public void specialFlagsAreDownloadedOnceAndShownWithThePackagedOnes() throws Exception {
        ActivityController<ActivitySplash> splash = Device.launchSplash();
        Intent intent = Device.waitForMainIntent(splash.get());
        File files = splash.get().getFilesDir();
        // Both images of the special flag, flag_ and canvas_, are written to the files dir with
        // content.
        assertTrue(new File(files, "flag_eu.png").length() > 0);
        assertTrue(new File(files, "canvas_un.png").length() > 0);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        Device.runUntil(() -> false, 300);
        // FlagResources maps names both ways for packaged codes like "us" and downloaded ones like
        // "eu", and loads the downloaded image as a bitmap.
        FlagResources flags = main.getFlagResources();
        assertEquals("European Union", flags.getFlagName("eu"));
        assertEquals("eu", flags.getReverseNames().get("European Union"));
        assertEquals("us", flags.getReverseNames().get("United States"));
        assertNotNull(((android.graphics.drawable.BitmapDrawable) flags.loadFlagDrawable(main.getResources(), "eu")).getBitmap());
        RecyclerView list = main.findViewById(R.id.ranking_list);
        // Position 9 is the last of the ten rows, where "European Union" sits with the lowest
        // score. Scrolling there binds its row so its text can be found.
        list.scrollToPosition(9);
        Device.runUntil(() -> false, 300);
        assertTrue(Device.texts(main).contains("European Union"));
        splash.pause().stop().destroy();

        // The same update id: nothing is fetched again.
        new File(files, "flag_eu.png").delete();
        ActivityController<ActivitySplash> again = Device.launchSplash();
        assertNotNull(Device.waitForMainIntent(again.get()));
        assertFalse(new File(files, "flag_eu.png").exists());
        again.pause().stop().destroy();

        // A raised update id with a new flag before the last one, whose images are on disk: the new
        // and the missing images are fetched, and the start goes on.
        Map<String, Object> names = new HashMap<>();
        names.put("name_en", "Catalonia");
        // A new special flag "ca" gets an English name, a score and a ranking document; the update
        // id is then raised to 2.
        FirebaseFirestore.getInstance().collection("specialFlags").document("ca").set(names);
        Map<String, Object> flag = new HashMap<>();
        flag.put("name", "ca");
        flag.put("points", 500L);
        flag.put("dateLastUpdate", 1796155200000L);
        FirebaseFirestore.getInstance().collection("flags").document("ca").set(flag);
        Device.setServerInfos("specialFlagsUpdateID", 2L);
        ActivityMain raised = Device.startMain().get();
        // canvas_ca is the new flag's image and flag_eu is the one deleted earlier; under the
        // raised id both are fetched.
        assertTrue(new File(files, "canvas_ca.png").length() > 0);
        assertTrue(new File(files, "flag_eu.png").length() > 0);
        assertTrue(Device.texts(raised).contains("Catalonia"));
    }

    @Test
    public void aSpecialFlagMissingFromStorageFailsItsIndicator() throws Exception {
        Map<String, Object> names = new HashMap<>();
        names.put("name_en", "Atlantis");
        // A special flag with a name but no images in storage.
        FirebaseFirestore.getInstance().collection("specialFlags").document("at").set(names);
        ActivitySplash splash = launchUntilError();

        assertEquals(-1, splash.findViewById(R.id.indicator_specialFlags).getTag());
        // The error is the storage failure's text. The regex accepts any message naming an image
        // under specialFlags whose file name ends in "_at.png".
        assertTrue(errorText(splash), errorText(splash).matches("Object does not exist.*specialFlags/\\w+_at.png"));
        // No partial file is left behind for either image.
        assertFalse(new File(splash.getFilesDir(), "flag_at.png").exists());
        assertFalse(new File(splash.getFilesDir(), "canvas_at.png").exists());

        // The next start fetches the images again instead of taking the failed update as done.
        assertEquals(-1, launchUntilError().findViewById(R.id.indicator_specialFlags).getTag());
    }

    @Test
    public void versionsDifferOnlyInTheComparedPart() {
        // Only create() is called, so no checks run; the two helpers are called directly.
        LoadingActivity loader = Robolectric.buildActivity(ActivitySplash.class).create().get();
        // With true, only the first number counts: 1 against 2 differs, while 1.2 against 1.3 does
        // not. With false, the minor counts too (2 against 3 differs), but the last part (1
        // against 9) is ignored.
        assertTrue(loader.isVersionMismatch("1.2.1", "2.2.1", true));
        assertFalse(loader.isVersionMismatch("1.2.1", "1.3.0", true));
        assertTrue(loader.isVersionMismatch("1.2.1", "1.3.0", false));
        assertFalse(loader.isVersionMismatch("1.2.1", "1.2.9", false));

        // isFlagsUpToDate holds only on an exact match with the stored id, so 6 and 8 both count
        // as out of date.
        loader.store.setFlagsUpdateId(7);
        assertTrue(loader.isFlagsUpToDate(7));
        assertFalse(loader.isFlagsUpToDate(6));
        assertFalse(loader.isFlagsUpToDate(8));
    }

    /**
     * Launches and waits up to 20000 ms for an error text and a finished ranking thread. It then
     * runs the looper and requires the retry card; "no error shown" means the wait ran out.
     */
    private static ActivitySplash launchUntilError() throws InterruptedException {
        ActivitySplash splash = Device.launchSplash().get();
        assertTrue("no error shown", Device.runUntil(() -> !errorText(splash).isEmpty() && !splash.rankingThread.isAlive(), 20000));
        Device.idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.retry_cardView).getVisibility());
        return splash;
    }

    private static String errorText(ActivitySplash splash) {
        // Empty until the screen shows an error, which is what launchUntilError polls for.
        return ((TextView) splash.findViewById(R.id.errorMessage)).getText().toString();
    }

    private static void clickRetry(ActivitySplash splash) {
        View card = splash.findViewById(R.id.retry_cardView);
        ArrayList<View> buttons = new ArrayList<>();
        // Finds the button by its "Retry" text inside the card, so a relabelled button would break
        // this lookup.
        card.findViewsWithText(buttons, "Retry", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }
}
