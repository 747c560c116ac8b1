/*
 * Robolectric tests of the Vote tab that run the app's ActivityMain with the FirebaseAuth,
 * FirebaseUI and Firestore classes seen by the test process. Each test starts the main screen
 * through Device and switches to the Vote tab. It signs in either straight through FirebaseAuth or
 * by clicking a login button and completing the sign-in activity the app started. It then checks
 * visible layouts, Firestore documents, FlagSettings, toasts, animations and notifications. Time
 * passes only by idling the main looper, and every test tears its activity down at the end.
 */
package com.fennotec.flagswar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The Vote tab: signing in, voting, the captcha, the wait between votes, news and the vote-ready notification. */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    /**
     * Selecting the bottom-bar item switches tabs. The never-met condition then runs the looper
     * for its whole limit, so the tab's posted work settles before the caller looks.
     */
    private static ActivityMain onVoteTab(ActivityController<ActivityMain> controller) throws Exception {
        ActivityMain main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.menu_bar)).setSelectedItemId(R.id.menuItem_vote);
        Device.runUntil(() -> false, 500);
        return main;
    }

    /**
     * Signs in without any screen: the provider is linked to the user already signed in, keeping
     * that uid, or to a new user if nobody is signed in.
     */
    private static String signInWithGoogle() {
        FirebaseAuth.getInstance().signInWithProvider("google.com");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; an id missing from the
     * layout makes this throw a NullPointerException.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int votesFor(String code) {
        int votes = 0;
        // Counts the documents of the country's votes subcollection; getResult() is read straight
        // away, and a gms Task that is not yet complete throws there.
        for (Object vote : FirebaseFirestore.getInstance().collection("flags").document(code).collection("votes")
                .get().getResult())
            votes++;
        return votes;
    }

    private static long points(ActivityMain main, String code) {
        for (RankingEntry entry : main.getRankingList())
            if (entry.getCode().equals(code))
                return entry.getScore();
        // -1 marks a country absent from the ranking list.
        return -1;
    }

    /** Runs FirebaseUI's sign-in screen started by the app and hands its result back. */
    private static void completeSignIn(ActivityMain main) throws Exception {
        // Takes the Intent the app started for a result. Building SignInActivity from it runs that
        // activity, which signs in and finishes, and its result is then handed back to the main
        // activity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowActivity signIn = shadowOf(Robolectric.buildActivity(SignInActivity.class, intent).setup().get());
        shadowOf(main).receiveResult(intent, signIn.getResultCode(), signIn.getResultIntent());
        // Lets the app handle the result, and lets the auth-state callbacks that FirebaseAuth
        // posts to the main thread run.
        Device.runUntil(() -> false, 200);
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // Runs the work the click posted before the caller asserts.
        Device.idle();
    }

    @Test
    public void signingInWithGoogleReplacesTheLoginButtonsByTheVoteButton() throws Exception {
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = onVoteTab(controller);
        // the loading screen signed in anonymously, which does not count
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shown(main, R.id.vote_login_layout));
        assertFalse(shown(main, R.id.vote_ok_layout));

        click(main, R.id.vote_login_google_btn);
        completeSignIn(main);

        // The success toast shows the app took the sign-in screen's RESULT_OK.
        assertEquals(main.getString(R.string.infos_login_OK), ShadowToast.getTextOfLatestToast());
        // The provider was linked to the anonymous user, so that user's first provider entry is
        // now google.com.
        assertEquals("google.com", FirebaseAuth.getInstance().getCurrentUser().getProviderData().get(0).getProviderId());
        assertFalse(shown(main, R.id.vote_login_layout));
        assertTrue(shown(main, R.id.vote_ok_layout));
        controller.pause().stop().destroy();
    }

    @Test
    public void aCancelledSignInToastsTheFailureThenFacebookSignInLetsTheUserVote() throws Exception {
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = onVoteTab(controller);

        click(main, R.id.vote_login_facebook_btn);
        // The started sign-in is answered with RESULT_CANCELED and no data, without running the
        // sign-in screen, so no provider gets linked.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Device.idle();
        assertEquals(main.getString(R.string.infos_login_KO), ShadowToast.getTextOfLatestToast());
        // The login buttons stay up, so the same button can be pressed again.
        assertTrue(shown(main, R.id.vote_login_layout));

        click(main, R.id.vote_login_facebook_btn);
        completeSignIn(main);
        assertEquals("facebook.com", FirebaseAuth.getInstance().getCurrentUser().getProviderData().get(0).getProviderId());
        assertTrue(shown(main, R.id.vote_ok_layout));
        controller.pause().stop().destroy();
    }

    @Test
    public void votingSendsTheVoteCountsItAndWaitsBeforeTheNextOne() throws Exception {
        String uid = signInWithGoogle();
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = onVoteTab(controller);
        main.selectCountry("jp"); // what the flag picker hands on
        // Read before the click, to bound the vote's stored date from below.
        long before = System.currentTimeMillis();

        click(main, R.id.vote_ok_btn);

        DocumentSnapshot vote = FirebaseFirestore.getInstance().collection("flags").document("jp")
                .collection("votes").document(uid).get().getResult();
        assertEquals(uid, vote.get("voter"));
        assertEquals("jp", vote.get("flag"));
        long date = (Long) vote.get("date");
        // The lower bound is rounded down to the whole second, so a date kept at second precision
        // still passes: a before of 12345678 ms gives 12345000.
        assertTrue(date >= before / 1000 * 1000 && date <= System.currentTimeMillis());
        // The ranking list and the points label agree on 42, so the label follows the ranking.
        assertEquals(42, points(main, "jp"));
        assertEquals("42 points", ((TextView) main.findViewById(R.id.country_selection_points)).getText().toString());
        // A new FlagSettings reads the stored values, so the count and country were saved and not
        // only held in memory.
        FlagSettings saved = new FlagSettings(RuntimeEnvironment.getApplication());
        assertEquals(1, saved.getTotalCount());
        assertEquals("jp", saved.getCountry());
        // the interstitial (or, without one, the send animation) plays the letter flying away
        assertEquals(1, shadowOf((View) main.findViewById(R.id.letter_image)).getAnimations().size());
        assertFalse(shown(main, R.id.vote_ok_layout));
        assertTrue(shown(main, R.id.vote_countdown_layout));
        String countdown = ((TextView) main.findViewById(R.id.vote_countdown_timer)).getText().toString();
        // The label reads hours, minutes and seconds of a 600-second wait: 00:10:00, or 00:09:xx
        // once a second has passed.
        assertTrue(countdown, countdown.matches("00:(10:00|09:[0-5]\\d)"));

        // waitingTime later (the wait is measured on the real clock: the offset ends it now)
        main.getSettings().setWaitingTime(0);
        // Advancing 600 seconds fires the countdown's scheduled end; with the waiting time now 0,
        // the app finds the wait over and shows the vote button again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));

        assertFalse(shown(main, R.id.vote_countdown_layout));
        assertTrue(shown(main, R.id.vote_ok_layout));
        // in the foreground, no notification
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void aVoteForAnUnrankedCountryEntersItWithOnePoint() throws Exception {
        signInWithGoogle();
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = onVoteTab(controller);
        main.selectCountry("un"); // 0 points on the server: not in the ranking
        assertEquals(-1, points(main, "un"));

        click(main, R.id.vote_ok_btn);

        // The vote reaches Firestore and the country enters the ranking with 1 point, so points no
        // longer gives -1.
        assertEquals(1, votesFor("un"));
        assertEquals(1, points(main, "un"));
        controller.pause().stop().destroy();
    }

    @Test
    public void noVoteIsSentWithoutProviderSignInTwoLetterCountryOrWaitOver() throws Exception {
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = onVoteTab(controller);

        main.vote(); // anonymous user
        // us is the country that votes in these tests go to when none is selected.
        assertEquals(0, votesFor("us"));

        signInWithGoogle();
        // Three letters, so the vote is refused even though the user is now signed in with a
        // provider.
        main.selectCountry("usa");
        main.vote();
        assertEquals(0, votesFor("usa"));

        main.selectCountry("us");
        main.getSettings().saveLastVoteTime(); // a vote just now
        main.vote();
        assertEquals(0, votesFor("us"));
        assertEquals(0, main.getSettings().getTotalCount());
        // us keeps 120 points, so a refused vote changes neither Firestore, the count nor the
        // ranking.
        assertEquals(120, points(main, "us"));
        controller.pause().stop().destroy();
    }

    @Test
    public void withTheCaptchaOnlyTheRightSumLetsTheVoteThrough() throws Exception {
        signInWithGoogle();
        new FlagSettings(RuntimeEnvironment.getApplication()).setCaptchaRequired(true); // drawn on by a previous vote
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = onVoteTab(controller);
        assertTrue(shown(main, R.id.vote_captcha_layout));
        EditText answer = main.findViewById(R.id.vote_captcha_res);
        View sum = main.findViewById(R.id.vote_captcha_sum_layout);

        // An empty answer and a wrong sum are both refused; each refusal adds exactly one shake
        // animation to the sum layout and leaves the captcha shown.
        for (String wrong : new String[] {"", "99"}) {
            answer.setText(wrong);
            int shakes = shadowOf(sum).getAnimations().size();
            click(main, R.id.vote_ok_btn);
            assertEquals(0, votesFor("us"));
            assertEquals("shaken after '" + wrong + "'", shakes + 1, shadowOf(sum).getAnimations().size());
            assertTrue(shown(main, R.id.vote_captcha_layout));
        }

        // The sum reads as four space-separated terms such as "3 + 4 =", so terms 0 and 2 are
        // added and, for that example, 7 is typed.
        String[] terms = ((TextView) main.findViewById(R.id.vote_captcha_sum)).getText().toString().split(" ");
        assertEquals("+", terms[1]);
        assertEquals("=", terms[3]);
        answer.setText(String.valueOf(Integer.parseInt(terms[0]) + Integer.parseInt(terms[2])));
        click(main, R.id.vote_ok_btn);

        assertEquals(1, votesFor("us"));
        assertTrue(shown(main, R.id.vote_countdown_layout));
        controller.pause().stop().destroy();
    }

    @Test
    public void aBlacklistedVotersVoteStaysLocal() throws Exception {
        String uid = signInWithGoogle();
        Map<String, Object> blacklist = new HashMap<>();
        blacklist.put("voters", Arrays.asList(uid));
        // The voter's uid is listed under voters in the blacklist document before the main screen
        // starts.
        FirebaseFirestore.getInstance().collection("utils").document("blacklist_android").set(blacklist);
        // The vote is made after a night-mode restart, which keeps what the loading screen handed on.
        ActivityController<ActivityMain> light = Device.startMain();
        Device.openSettings(light.get());
        click(light.get(), R.id.settings_nightSwitch);
        // Device.restart gives the activity rebuilt after the night-mode switch, and the vote is
        // made on that new instance.
        ActivityController<ActivityMain> controller = Device.restart(light);
        ActivityMain main = onVoteTab(controller);

        click(main, R.id.vote_ok_btn);

        // Nothing reaches Firestore, yet the ranking shows 121 for us, the count is 1 and the
        // countdown runs, so the vote looks normal on the device.
        assertEquals(0, votesFor("us"));
        assertEquals(121, points(main, "us"));
        assertEquals(1, main.getSettings().getTotalCount());
        assertTrue(shown(main, R.id.vote_countdown_layout));
        controller.pause().stop().destroy();
    }

    @Test
    public void theNewsCardShowsTheServersMessageAndTheWaitingTimeCardTheWait() throws Exception {
        String message = "Double points this weekend for every country of the old continent, vote twice as hard!";
        // Server infos are given as key and value pairs: news 2, the message as newsMsg, and a
        // waitingTime of 300.
        Device.setServerInfos("news", 2L, "newsMsg", message, "waitingTime", 300L);
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = onVoteTab(controller);

        assertTrue(shown(main, R.id.news_cardView));
        TextView news = main.findViewById(R.id.news_msg);
        assertEquals(message, news.getText().toString());
        // above the extra-large limit: the smallest ratio
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.textSize_s)
                * main.getResources().getInteger(R.integer.xl_names_ratio) / 100f, news.getTextSize(), 0.01);
        ImageView icon = main.findViewById(R.id.news_image);
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.news_time, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Time between two votes: 300 seconds",
                ((TextView) main.findViewById(R.id.waitingTime_msg)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void whenTheWaitEndsInTheBackgroundANotificationOpensTheLoadingScreen() throws Exception {
        signInWithGoogle();
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = onVoteTab(controller);
        // This vote starts the first countdown.
        click(main, R.id.vote_ok_btn);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A refresh with a longer wait replaces the countdown: the first one's end announces nothing.
        main.getSettings().setWaitingTime(1200);
        // This pause and resume is the refresh that reads the new 1200-second wait.
        controller.pause().resume();
        // Stopped, so the app is in the background when a wait ends.
        controller.pause().stop();
        // 900 seconds pass the first countdown's 600-second end but not the new 1200-second one,
        // and no notification appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        main.getSettings().setWaitingTime(0);
        // With the waiting time at 0, 600 more seconds (1500 in all) pass the second countdown's
        // end, and now a notification is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.notification_channel_id), notification.getChannelId());
        assertEquals(main.getString(R.string.notification_vote_desc), shadowOf(notification).getContentText());
        // The notification's PendingIntent opens the loading screen, not the main one.
        assertEquals(ActivitySplash.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Coming back to the foreground removes the notification.
        controller.restart();
        Device.idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        controller.pause().stop().destroy();
    }
}
