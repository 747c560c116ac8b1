/*
 * Hosts the app's main screen: a toolbar, a bottom navigation bar and one content fragment at a
 * time, plus voting, sign-in, interstitial ads and the vote-reminder notification. Navigation
 * swaps fragments in R.id.mainFrame under the single tag "FRAGMENT_CURRENT_TAG", which every
 * lookup here relies on. Data inherited from LoadingActivity (ranking, history, store, auth,
 * firestore, updateThread) is handed to each fragment as arguments when it is attached. A vote
 * passes wait-time, sign-in, country-code and captcha checks, is written to Firestore, then
 * updates the local ranking and store. After that, either an ad or the send animation is shown,
 * and the captcha may be switched on for the next vote.
 */
package com.fennotec.flagswar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Acts as the RankingCallbacks listener for all four fragments, so they reach shared data and
 * actions only through these overrides.
 */
public class ActivityMain extends LoadingActivity implements RankingFragment.RankingCallbacks
{
    private HistoryFragment historyFragment;
    private RankingFragment2 rankingFragment;
    private VoteFragment voteFragment;
    private SettingsFragment settingsFragment;
    /**
     * Sum from the last getCaptchaOperands call; canVote compares the fragment's answer with it.
     */
    private int captchaAnswer;
    /**
     * Two-letter country code used for the vote; filled from the store at start and changed by
     * selectCountry.
     */
    private String selectedCountry = "";
    private Context appContext;

    /**
     * Null until an ad has loaded, and null again after it is dismissed or fails to show;
     * tryShowInterstitial shows it only when it is non-null.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd mInterstitialAd;
    private Toolbar toolbar;
    private BottomNavigationView bottomNavigation;
    private ProgressBar loadingBar;
    /**
     * First item of the options menu, assigned in onCreateOptionsMenu.
     */
    private MenuItem ballsItem;

    /**
     * Balls mode is kept per screen, so switching tabs restores each screen's own choice;
     * initComponents reads all three from the store.
     */
    private boolean rankingBallsEnabled;
    private boolean historyBallsEnabled;
    private boolean voteBallsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before setTheme because it prepares the store-backed flags and Firestore settings.
        // Firestore settings must be set before any other Firestore call.
        initComponents();

        // The theme has to be set before super.onCreate and setContentView, or the inflated layout
        // would not use it.
        setTheme(store.getThemeStyleRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initFragments();
        initToolbar();
        initBottomNavigation();
        initAdsIfNeeded();
        registerAuthListener();

        createHandler();
        initTasks();

        createNotificationChannel();

        // The extras below do not touch this value, so the last voted country stays selected.
        selectedCountry = store.getCountry(); // retrieve last voted country when app started

        // Set values passed by the launching activity
        Bundle bundle = getIntent().getExtras();
        // Without extras the inherited fields keep whatever values they already hold, and
        // setWaitingTime below still runs with that waitingTime.
        if(bundle != null)
        {
            flagCache = bundle.getParcelable("DATA_FLAGS_RESOURCE_ACTIVITY");
            ranking = bundle.getParcelableArrayList("DATA_RANKING_ACTIVITY");
            history = bundle.getParcelable("DATA_HISTORY_ACTIVITY");
            waitingTime = bundle.getInt("DATA_WAITING_TIME_ACTIVITY");
            newsCount = bundle.getInt("DATA_IS_NEWS");
            newsMessage = bundle.getString("DATA_NEWS_MSG");
            iapBlocked = bundle.getBoolean("DATA_BLACKLISTIAP");
            voterBlocked = bundle.getBoolean("DATA_BLACKLISTVOTER");
        }

        // set the waiting time between votes
        store.setWaitingTime(waitingTime);

        setTitle(getString(R.string.menu_ranking));
        // The ranking screen is attached directly here, without going through the update thread
        // that the navigation listener uses.
        showFragment(rankingFragment);
    }

    // Load fragment instances for bottom navigation menu
    private void initFragments()
    {
        rankingFragment = new RankingFragment2();
        rankingFragment.setTitle("FRAGMENT_RANKING_NAME");
        // Each fragment gets this activity as its listener, which lets them call vote,
        // selectCountry, setRefreshing and the other callbacks.
        rankingFragment.setListener(this);

        voteFragment = new VoteFragment();
        voteFragment.setTitle("FRAGMENT_VOTE_NAME");
        voteFragment.setListener(this);

        historyFragment = new HistoryFragment();
        historyFragment.setTitle("FRAGMENT_HISTORY_NAME");
        historyFragment.setListener(this);

        settingsFragment = new SettingsFragment();
        settingsFragment.setTitle("FRAGMENT_SETTINGS_NAME");
        settingsFragment.setListener(this);

        // Looked up here because showFragment and setRefreshing use it; the layout has already
        // been set by onCreate at this point.
        loadingBar = (ProgressBar) findViewById(R.id.loading);
    }

    // Init toolbar (action bar + shadow under action bar)
    protected void initToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        // Add shadow under menu
        int pixelFactor = scaleForDensity(4);
        setElevationCompat(toolbar,pixelFactor);
    }

    // Init bottom navigation menu
    protected void initBottomNavigation()
    {
        bottomNavigation = (BottomNavigationView) findViewById(R.id.menu_bar); // link to the object into the XML
        BottomNavigationHelper.disableShiftMode(bottomNavigation); // remove shift mode

        // if user click on a different menu item
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                // Returning false keeps the previous tab highlighted. Because
                // isCurrentFragmentBusy also returns true when no fragment is attached, taps are
                // refused while the ranking screen is being reloaded.
                if(isCurrentFragmentBusy()) // avoid clicks if needed
                    return false;

                // Hidden again by showFragment. In the ranking case, showFragment is only reached
                // through onProcessComplete or onProcessError.
                loadingBar.setVisibility(View.VISIBLE);

                switch (item.getItemId()) // which element is selected ?
                {
                    case R.id.menuItem_ranking:
                        setTitle(getString(R.string.menu_ranking));

                        ballsItem.setEnabled(true);
                        ballsItem.setVisible(true);

                        // The ranking screen is not shown directly. The current fragment is
                        // removed and updateTask runs on a new thread, and the ranking fragment is
                        // shown again from onProcessComplete or onProcessError.
                        if (updateThread == null) // if this is the first time
                        {
                            removeCurrentFragment();
                            updateBallsIcon(rankingBallsEnabled);
                            updateThread = new Thread(updateTask);
                            updateThread.start();
                        }
                        else
                        {
                            // If an earlier update is still running, no second thread starts and
                            // the loading bar stays visible.
                            if (updateThread.isAlive()) //previous Thread still executing
                                break;
                            else
                            {
                                removeCurrentFragment();
                                updateBallsIcon(rankingBallsEnabled);
                                updateThread = new Thread(updateTask);
                                updateThread.start();
                            }
                        }

                        break;
                    case R.id.menuItem_vote:
                        // Any running ranking update is interrupted before another screen replaces
                        // the content.
                        if(updateThread != null)
                        {
                            updateThread.interrupt();
                        }

                        setTitle(getString(R.string.menu_vote));
                        ballsItem.setEnabled(true);
                        ballsItem.setVisible(true);
                        updateBallsIcon(voteBallsEnabled);
                        showFragment(voteFragment);
                        break;
                    case R.id.menuItem_history:
                        if(updateThread != null)
                        {
                            updateThread.interrupt();
                        }

                        setTitle(getString(R.string.menu_history));
                        ballsItem.setEnabled(true);
                        ballsItem.setVisible(true);
                        updateBallsIcon(historyBallsEnabled);
                        showFragment(historyFragment);

                        break;
                    case R.id.menuItem_settings:

                        if(updateThread != null)
                        {
                            updateThread.interrupt();
                        }

                        setTitle(getString(R.string.menu_settings));
                        // The settings screen has no balls mode, so the action-bar item is both
                        // disabled and hidden.
                        ballsItem.setEnabled(false);
                        ballsItem.setVisible(false);
                        showFragment(settingsFragment);
                        break;
                }

                return true;
            }
        });

        com.google.android.material.bottomnavigation.BottomNavigationMenuView menuView = (com.google.android.material.bottomnavigation.BottomNavigationMenuView) bottomNavigation.getChildAt(0);

        // Forces every bottom-bar item to a fixed, unchecked state; the menu view is assumed to be
        // the first child of the navigation view.
        for (int i = 0; i < menuView.getChildCount(); i++)
        {
            com.google.android.material.bottomnavigation.BottomNavigationItemView item = (com.google.android.material.bottomnavigation.BottomNavigationItemView) menuView.getChildAt(i);

            item.setShifting(false);

            item.setChecked(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Opening the app removes every notification it posted, including the vote reminder from
        // showVoteNotification.
        notificationManager.cancelAll();
    }

    @Override
    protected void onProcessComplete()
    {
        // The last-check time is only recorded on success; on error the ranking screen is still
        // shown, with whatever data is already held.
        store.updateLastCheck();
        showFragment(rankingFragment);
    }

    @Override
    protected void onProcessError(String exception)
    {
        showFragment(rankingFragment);
    }

    @Override
    public ArrayList<RankingEntry> getRankingList() {
        return ranking;
    }

    @Override
    public void setThemeMode(int mode)
    {
        // The activity restarts only when the store reports that the mode actually changed.
        if(store.setThemeMode(mode))
        {
            startActivity(mainIntent());

            finish();
        }
    }

    @Override
    public void onWaitTimeOver() {
        // The reminder is posted only while paused is set; onRestart and onResume clear it.
        if (paused)
            showVoteNotification();
    }


    @Override
    public int[] getCaptchaOperands()
    {
        int x = 0;
        int y = 0;

        Random r = new Random();
        // x runs from 1 to 10 and y from 0 to 9, so the answer runs from 1 to 19. For example, x =
        // 3 and y = 7 give {3, 7, 10}, and captchaAnswer becomes 10.
        x = (r.nextInt(10) + 1);
        y = (r.nextInt(10));
        // Each call replaces the expected answer, so only the most recently shown operands can
        // pass canVote.
        captchaAnswer = x + y;

        int colors[] = new int[3];
        colors[0] = x;
        colors[1] = y;
        colors[2] = captchaAnswer;

        return colors;
    }

    /**
     * The captcha is only checked while the flag set by maybeRequireCaptcha is on. A correct answer
     * clears it, so the next vote passes without a check.
     */
    private boolean canVote()
    {
        // When no check is required, any captcha input is accepted.
        if(store.isCaptchaRequired())
        {
            if(voteFragment.getCaptchaResult() != captchaAnswer)
                return false;
            else
                store.setCaptchaRequired(false);
        }

        return true;
    }

    private void initAdsIfNeeded()
    {
        // Premium users never load an ad, so mInterstitialAd stays null for them and
        // tryShowInterstitial always returns false.
        if(!store.isPremium())
        {
            ErrorReporter.report("Old Init Ads");
            loadInterstitialAd();
        }
    }

    @Override
    public void vote() // Authorize vote operation if no wait time left
    {
        // The checks run in order: no wait time left, signed in with Facebook or Google, a current
        // user, and a country code of exactly two characters (for example "FR"). Then canVote.
        // Failing any of them skips the return below and ends in the refresh and captcha shake.
        if (store.getRemainingWaitSeconds() == 0) // no waiting time needed before next posting
        {
            if(isLoggedIn())
            {
                if (auth.getCurrentUser() != null)
                {
                    if (selectedCountry != null) // country selected ?
                    {
                        if (selectedCountry.length() == 2) // good country format
                        {
                            if (canVote())
                            {
                                // A blocked voter gets the same local effects as a real vote, but
                                // nothing is written to Firestore.
                                if (voterBlocked) // blacklisted voter: vote is not sent
                                {
                                    addVoteToRanking();
                                    afterVote();
                                }
                                else // vote
                                {
                                    HashMap<String, Object> votes = new HashMap<>();

                                    votes.put("voter", auth.getCurrentUser().getUid()); // customer id
                                    // The store gives seconds and the document stores
                                    // milliseconds; for example, 12 seconds becomes 12000.
                                    votes.put("date", store.currentTimeSeconds() * 1000L); // date in millisecond
                                    votes.put("flag", selectedCountry); // country code

                                    // The path is flags/<code>/votes/<uid>, and set() overwrites
                                    // that document. Each user therefore has one vote document per
                                    // country, and a later vote for the same country replaces it.
                                    firestore.collection("flags").document(selectedCountry).collection("votes").document(auth.getCurrentUser().getUid()).set(votes) // push vote
                                            .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>()
                                            {
                                                @Override
                                                public void onSuccess(Void documentReference) // successful voted :)
                                                {
                                                    addVoteToRanking();
                                                    afterVote();
                                                    // addVoteToRanking and afterVote run only after
                                                    // Firestore confirms the write; on failure nothing
                                                    // local changes and the view is not refreshed.
                                                    ErrorReporter.report("Voted ! : " + votes.toString());
                                                }
                                            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() // failed to vote
                                    {
                                        @Override
                                        public void onFailure(Exception e) // failed :(
                                        {
                                            ErrorReporter.report("Error voting : " + e.getMessage());
                                        }
                                    });
                                }
                                // Returns as soon as the write is started, before it finishes, so
                                // an accepted vote never reaches the shake below.
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Reached by every rejected vote, including a wrong captcha answer.
        refreshCurrentFragment(); // view is refreshed if no vote was sent
        voteFragment.shakeCaptcha();
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        appContext = getApplicationContext();

        com.google.firebase.firestore.FirebaseFirestoreSettings settings = new com.google.firebase.firestore.FirebaseFirestoreSettings.Builder()
                .build();

        firestore.setFirestoreSettings(settings);

        rankingBallsEnabled = store.isRankingBallsEnabled();
        historyBallsEnabled = store.isHistoryBallsEnabled();
        voteBallsEnabled = store.isVoteBallsEnabled();
    }

    // restart the activity and show a message
    @Override
    public void restartWithMessage(int message)
    {
        // Starts a fresh copy of the main activity, then finishes this one.
        startActivity(mainIntent());

        finish();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void loginWithFacebook()
    {
        com.firebase.ui.auth.AuthUI.SignInIntentBuilder builder = com.firebase.ui.auth.AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(Collections.singletonList(
                    new com.firebase.ui.auth.AuthUI.IdpConfig.FacebookBuilder().build()));

        // Both sign-in flows use request code 123, which onActivityResult checks.
        startActivityForResult(builder.build(), 123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // result from login screen
        super.onActivityResult(requestCode, resultCode, data);

        // Both providers share this branch, so the toast and report do not say which sign-in was
        // used.
        if (requestCode == 123)
        {
            com.firebase.ui.auth.IdpResponse response = com.firebase.ui.auth.IdpResponse.fromResultIntent(data); // get request

            if (resultCode == RESULT_OK) // User is authenticated
            {
                // Refreshing lets the current screen update now that a user is signed in.
                refreshCurrentFragment();
                Toast.makeText(this, R.string.infos_login_OK, Toast.LENGTH_LONG).show();
                ErrorReporter.report("Login successful");
            }
            else // User canceled event ?
            {
                Toast.makeText(this, R.string.infos_login_KO, Toast.LENGTH_LONG).show();
                ErrorReporter.report("Login failed");
                // The response can be null, so it is checked before its error is read.
                if(response != null)
                {
                    if(response.getError() != null)
                        ErrorReporter.report("" + response.getError().getMessage());
                }
            }
        }
    }

    @Override
    public boolean isLoggedIn()
    {
        // Only Facebook or Google provider entries count; a Firebase user with other providers is
        // treated as not logged in.
        if(auth.getCurrentUser() == null)
            return false;

        List< ? extends UserInfo> userInfoList = auth.getCurrentUser().getProviderData();

        for (UserInfo userInfo : userInfoList)
        {
            if(userInfo.getProviderId().equals(("facebook.com")))
                return true;

            if(userInfo.getProviderId().equals(("google.com")))
                return true;
        }

        return false; // not authenticated with facebook or google
    }

    @Override
    public FlagSettings getSettings()
    {
        return store;
    }

    @Override
    public FlagResources getFlagResources()
    {
        return flagCache;
    }

    // Start sign-in flow
    @Override
    public void loginWithGoogle()
    {
        com.firebase.ui.auth.AuthUI.SignInIntentBuilder builder = com.firebase.ui.auth.AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(Collections.singletonList(
                    new com.firebase.ui.auth.AuthUI.IdpConfig.GoogleBuilder().build()));

        startActivityForResult(builder.build(), 123);
    }

    private void loadInterstitialAd()
    {
        if(!store.isPremium())
        {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            // Loading is asynchronous; mInterstitialAd is set only in onAdLoaded, and a load
            // failure leaves it null with no retry here.
            com.google.android.gms.ads.interstitial.InterstitialAd.load(this, appContext.getString(R.string.ad_interstitial_id), adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError)
                    {
                        ErrorReporter.report("ad load failed" + loadAdError.getMessage());
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd)
                    {
                        mInterstitialAd = interstitialAd;
                        ErrorReporter.report("onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback()
                        {
                            @Override
                            public void onAdDismissedFullScreenContent()
                            {
                                // After dismissal the send animation plays here, because afterVote
                                // skipped it when the ad was shown. A new ad is then requested for
                                // the next vote.
                                mInterstitialAd = null;
                                ErrorReporter.report("ad dismissed");
                                voteFragment.playSendAnimation();
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError)
                            {
                                // A failed show also clears the ad and requests another. The send
                                // animation is not played here.
                                mInterstitialAd = null;
                                ErrorReporter.report("ad failed show");
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent()
                            {
                                ErrorReporter.report("ad was shown");
                            }
                        });
                    }
            });
        }
    }

    // method called after vote has been validated
    // save vote state, then show ad or send animation
    private void afterVote()
    {
        // save last vote time
        store.saveLastVoteTime();
        // update the ranking
        store.incrementCount(selectedCountry);
        // Save the country for the future
        store.setCountry(selectedCountry);
        // Show send animation
        boolean adShown = tryShowInterstitial();
        // Refreshes with the updated ranking and store before the animation starts.
        refreshCurrentFragment();

        // When an ad was shown, the animation is played instead by onAdDismissedFullScreenContent.
        if(!adShown) // Do not show animation if add has been displayed
            voteFragment.playSendAnimation();

        // randomly require the check before the next vote
        maybeRequireCaptcha();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) // build standard balls menu here
    {
        // onCreateOptionsMenu can run after onCreate has already shown a fragment, so ballsItem
        // may still be null until this point.
        getMenuInflater().inflate(R.menu.action_bar, menu);
        // ballsItem stays null until the menu is created. updateBallsIcon and the navigation
        // listener depend on it.
        ballsItem = menu.getItem(0);
        // The icon starts from the ranking flag, because onCreate opens the ranking screen first.
        updateBallsIcon(rankingBallsEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId(); // process balls clicked from the action bar

        if(id == R.id.action_switch_standard_balls)
        {
            toggleBallsForCurrentFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void toggleBallsForCurrentFragment()
    {
        // The current fragment is found by its shared tag; its title, set in initFragments,
        // decides which of the three flags is toggled.
        RankingFragment clickedFragment = (RankingFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_CURRENT_TAG"); // Which current fragment ?

        if(clickedFragment != null && clickedFragment.isAdded())
        {
            if (clickedFragment.getTitle().equals("FRAGMENT_RANKING_NAME"))
            {
                // setBallsEnabled reports whether the fragment accepted the switch. The flag is only
                // flipped and persisted when it did.
                if (clickedFragment.setBallsEnabled(!rankingBallsEnabled))
                {
                    rankingBallsEnabled = !rankingBallsEnabled;
                    store.setRankingBallsEnabled(rankingBallsEnabled);
                    updateBallsIcon(rankingBallsEnabled);
                }
            }

            // At most one title matches, so at most one flag changes per click.
            if (clickedFragment.getTitle().equals("FRAGMENT_HISTORY_NAME"))
            {
                if (clickedFragment.setBallsEnabled(!historyBallsEnabled))
                {
                    historyBallsEnabled = !historyBallsEnabled;
                    store.setHistoryBallsEnabled(historyBallsEnabled);
                    updateBallsIcon(historyBallsEnabled);
                }
            }

            if (clickedFragment.getTitle().equals("FRAGMENT_VOTE_NAME"))
            {
                if (clickedFragment.setBallsEnabled(!voteBallsEnabled))
                {
                    voteBallsEnabled = !voteBallsEnabled;
                    store.setVoteBallsEnabled(voteBallsEnabled);
                    updateBallsIcon(voteBallsEnabled);
                }
            }
        }
    }

    public void updateBallsIcon(boolean enabled)
    {
        // When balls mode is on, the icon shows the standard option to switch back, and the other
        // way round.
        if(enabled)
            ballsItem.setIcon(R.drawable.icon_standard);
        else
            ballsItem.setIcon(R.drawable.icon_balls);

        Drawable drawable = ballsItem.getIcon();
        if(drawable != null)
        {
            // mutate gives this icon its own drawable state, so the white tint does not carry over
            // to other users of the same resource.
            drawable.mutate();
            drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void setRefreshing(boolean rfreshing)
    {
        if(rfreshing == true)
            loadingBar.setVisibility(View.VISIBLE);
        else
            loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void selectCountry(String code) // select a country code
    {
        // No format check here; vote later rejects codes that are not two characters long.
        selectedCountry = code;
        refreshCurrentFragment();
    }

    private boolean isCurrentFragmentShown()
    {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_CURRENT_TAG");

        if(currentFragment == null || !currentFragment.isAdded())
            return false;
        else
            return true;
    }

    private void showFragment(Fragment newFragment)
    {
        if(newFragment == null)
            return;

        // Arguments are set only when the fragment is not attached. They carry the current
        // ranking, history, selection, news and all three balls flags.
        if(newFragment.isAdded() == false)
        {
            // set data
            Bundle args = new Bundle();
            args.putParcelableArrayList("DATA_RANKING_FRAGMENT", ranking);
            args.putParcelable("DATA_HISTORY_FRAGMENT", history);
            args.putString("DATA_SELECTED_COUNTRY_FRAGMENT", selectedCountry);
            args.putInt("DATA_IS_NEWS_FRAGMENT", newsCount);
            args.putString("DATA_NEWS_MSG_FRAGMENT", newsMessage);
            args.putBoolean("DATA_IS_BALLS_RANKING_ENABLED_FRAGMENT", rankingBallsEnabled);
            args.putBoolean("DATA_IS_BALLS_HISTORY_ENABLED_FRAGMENT", historyBallsEnabled);
            args.putBoolean("DATA_IS_BALLS_VOTE_ENABLED_FRAGMENT", voteBallsEnabled);

            newFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.animation_layout_fadein,R.anim.animation_layout_fadeout);
            // replace uses the one shared tag, so findFragmentByTag in the other helpers always
            // returns the fragment on screen.
            transaction.replace(R.id.mainFrame, newFragment, "FRAGMENT_CURRENT_TAG"); //send frame name
            transaction.commit();
        }
        else
        {
            refreshCurrentFragment(); // keep same fragment. Just refresh the ranking data
        }

        // Also hides the bar shown by the navigation listener when the fragment was already
        // attached.
        loadingBar.setVisibility(View.GONE);
    }

    private boolean tryShowInterstitial()
    {
        if(!store.isPremium())
        {
            // Both a loaded ad and the store's shouldShowAd are needed. A true result makes
            // afterVote skip the send animation.
            if (mInterstitialAd != null && store.shouldShowAd())
            {
                mInterstitialAd.show(ActivityMain.this);
                return true;
            }
        }

        return false;
    }

    // pass the selected country to the current fragment
    private void refreshCurrentFragment()
    {
        // The tagged fragment is cast to RankingFragment; refresh receives the current selection
        // so the screen can mark it.
        RankingFragment currentFragment = (RankingFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_CURRENT_TAG");

        if(currentFragment != null && currentFragment.isAdded())
            currentFragment.refresh(selectedCountry);
    }

    //removes the main fragment
    private void removeCurrentFragment()
    {
        RankingFragment currentFragment = (RankingFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_CURRENT_TAG");

        if(currentFragment != null && currentFragment.isAdded())
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(currentFragment);
            transaction.commit();
        }
    }

    private boolean isCurrentFragmentBusy()
    {
        RankingFragment currentFragment = (RankingFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_CURRENT_TAG");

        // With no fragment attached this reports busy, which blocks navigation until a fragment is
        // shown again.
        if(currentFragment == null || !currentFragment.isAdded())
            return true;
        else
            return currentFragment.isBusy();
    }

    // add vote to local ranking
    private void addVoteToRanking()
    {
        boolean found = false;

        // Matches by country code; at most the first matching entry changes. For example, a score
        // of 41 becomes 42.
        for (int i = 0; i < ranking.size(); i++)
        {
            if (ranking.get(i).getCode().equals(selectedCountry)) // previously ranked
            {
                Long newScore = ranking.get(i).getScore() + 1L;
                ranking.get(i).setScore(newScore);
                found = true;
                break;
            }
        }

        // An unranked country is appended with score 1 and 0 as the second number.
        if(!found) // not previously ranked
            ranking.add(new RankingEntry(selectedCountry,1L,0L));
    }

    private void maybeRequireCaptcha() // one time out of five, require the check before the next vote
    {
        Random random = new Random();

        // nextInt(5) returns 0 to 4, so the check is turned on with a chance of one in five; it
        // stays on until canVote sees a correct answer.
        if(random.nextInt(5) == 0)
            store.setCaptchaRequired(true);
    }

    public void showVoteNotification()
    {
        Intent intent = new Intent(this, ActivitySplash.class);
        // Tapping the notification opens ActivitySplash as a new task, clearing any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Uses the channel id registered in createNotificationChannel, which onCreate calls before
        // any reminder can be posted.
        androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.notification_vote_title))
                .setContentText(getString(R.string.notification_vote_desc))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)
                .setAutoCancel(true);

        androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(ActivityMain.this);
        // The fixed id makes a later reminder replace the earlier one instead of stacking;
        // setAutoCancel removes it when tapped.
        notificationManager.notify(666, notificationBuilder.build());

    }

    public void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.notification_channel_title);
            String description = getString(R.string.notification_channel_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // onCreate calls this every time; registering an existing channel id again updates
            // that channel instead of adding a second one.
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public boolean isNetworkAvailable()
    {
        return iapBlocked;
    }

    @Override
    public void hideKeyboard(View editText)
    {
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Cleared here so onWaitTimeOver stops posting notifications while the app is visible.
        paused = false;

        // If no fragment is attached when the activity comes back, the update task is started
        // again to reload the content.
        if(!isCurrentFragmentShown())
        {
            updateThread = new Thread(updateTask);
            updateThread.start();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Also cleared here, since onResume runs on first start as well as after onRestart.
        paused = false;
    }
}
