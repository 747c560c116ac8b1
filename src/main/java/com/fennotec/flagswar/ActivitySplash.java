/*
 * Runs the startup checks behind a splash screen and then opens the main screen. onCreate builds
 * the layout, draws a random flag ball and starts the background work. Each onStart resets five
 * status indicators to neutral and starts a new thread running rankingTask. The overridden
 * callbacks show the progress: onProcessUpdate turns each indicator to done or fail once, and
 * onProcessError replaces the progress bar with a retry card. onProcessComplete waits switchDelay
 * milliseconds, saves the check time and switches to the main screen.
 */
package com.fennotec.flagswar;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.MobileAds;

import java.util.Locale;
import java.util.Random;

/**
 * {@link ActivitySplash} is an activity that sits between the launch of the application and
 * {@link ActivityMain}. It contains basic preparations and checks and displays them in a very
 * basic user interface.
 *
 * @see LoadingActivity
 * @see ActivityMain
 */
public class ActivitySplash extends LoadingActivity {

    // Lengths
    private int switchDelay;

    // Views
    private ImageView indicatorMaintenance, indicatorVersions, indicatorHistory, indicatorRanking, indicatorSpecialFlags;
    /**
     * retryCard and loadingBar are always toggled as a pair. onProcessError and onStop show the
     * card and hide the bar, and the retry button does the opposite.
     */
    private CardView retryCard;
    private TextView errorText;
    private ProgressBar loadingBar;
    private ImageView miniBall;


    /**
     * The switch runs on a Handler created here, which posts to the looper of the calling thread.
     * switchDelay is read from a resource in initComponents.
     */
    @Override
    protected void onProcessComplete() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = mainIntent();

                // Save the last check time
                store.updateLastCheck();

                logRanking();
                // If the activity is paused when the delay ends, the check time is still saved and
                // logRanking still runs. Only the navigation and finish() are skipped, so the
                // splash stays open.
                if (!paused) {
                    startActivity(intent);
                    finish();
                }
            }
        }, switchDelay);
    }

    /**
     * The indicators keep their current states, so the user can still see which check failed.
     */
    @Override
    protected void onProcessError(String error) {
        errorText.setText(error);
        loadingBar.setVisibility(View.GONE);
        retryCard.setVisibility(View.VISIBLE);
    }

    /**
     * The Integer tag records whether an indicator has already been updated, so each indicator
     * changes its image and animates at most once per reset, however often this runs. For example,
     * rankingStatus becomes 1: the tag goes from 0 to 1 and the done image animates, and later
     * calls skip it. The cast requires resetIndicators to have set the tags first, because a null
     * tag would throw on unboxing.
     */
    @Override
    protected void onProcessUpdate() {
        // Update the indicators. If a process has not yet finished, its indicator is 0.
        // Afterwards, it is 1 (success) or -1 (fail).
        if (((Integer) indicatorRanking.getTag()) == 0) {
            if (rankingStatus == 1) {
                indicatorRanking.setTag(1);
                indicatorRanking.setImageResource(R.drawable.indicator_done);
                indicatorRanking.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
            if (rankingStatus == -1) {
                indicatorRanking.setTag(-1);
                indicatorRanking.setImageResource(R.drawable.indicator_fail);
                indicatorRanking.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
        }
        if (((Integer) indicatorHistory.getTag()) == 0) {
            if (historyStatus == 1) {
                indicatorHistory.setTag(1);
                indicatorHistory.setImageResource(R.drawable.indicator_done);
                indicatorHistory.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
            if (historyStatus == -1) {
                indicatorHistory.setTag(-1);
                indicatorHistory.setImageResource(R.drawable.indicator_fail);
                indicatorHistory.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
        }
        if (((Integer) indicatorMaintenance.getTag()) == 0) {
            if (serverStatus == 1) {
                indicatorMaintenance.setTag(1);
                indicatorMaintenance.setImageResource(R.drawable.indicator_done);
                indicatorMaintenance.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
            if (serverStatus == -1) {
                indicatorMaintenance.setTag(-1);
                indicatorMaintenance.setImageResource(R.drawable.indicator_fail);
                indicatorMaintenance.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
        }
        if (((Integer) indicatorVersions.getTag()) == 0) {
            if (versionStatus == 1) {
                indicatorVersions.setTag(1);
                indicatorVersions.setImageResource(R.drawable.indicator_done);
                indicatorVersions.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
            if (versionStatus == -1) {
                indicatorVersions.setTag(-1);
                indicatorVersions.setImageResource(R.drawable.indicator_fail);
                indicatorVersions.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
        }
        if (((Integer) indicatorSpecialFlags.getTag()) == 0) {
            if (flagsStatus == 1) {
                indicatorSpecialFlags.setTag(1);
                indicatorSpecialFlags.setImageResource(R.drawable.indicator_done);
                indicatorSpecialFlags.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
            if (flagsStatus == -1) {
                indicatorSpecialFlags.setTag(-1);
                indicatorSpecialFlags.setImageResource(R.drawable.indicator_fail);
                indicatorSpecialFlags.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_ball));
            }
        }
    }

    /**
     * Sets all five indicators to neutral with tag 0, which is the state onProcessUpdate checks
     * for.
     */
    protected void resetIndicators() {
        indicatorMaintenance.setImageResource(R.drawable.indicator_neutral);
        indicatorVersions.setImageResource(R.drawable.indicator_neutral);
        indicatorHistory.setImageResource(R.drawable.indicator_neutral);
        indicatorRanking.setImageResource(R.drawable.indicator_neutral);
        indicatorSpecialFlags.setImageResource(R.drawable.indicator_neutral);
        indicatorMaintenance.setTag(0);
        indicatorVersions.setTag(0);
        indicatorHistory.setTag(0);
        indicatorRanking.setTag(0);
        indicatorSpecialFlags.setTag(0);
    }

    /**
     * Picks one entry of acronym_array at random, so an empty array makes nextInt(0) throw.
     * Locale.ROOT keeps the lowercasing free of locale rules. The acronym is then used as the key
     * for the cached canvas and the composed ball.
     */
    protected void showRandomMiniBall() {
        Resources res = getResources();
        BallComposer b = new BallComposer(res);
        String[] acronyms = res.getStringArray(R.array.acronym_array);
        Random r = new Random();
        String acronym = acronyms[r.nextInt(acronyms.length)].toLowerCase(Locale.ROOT);
        miniBall.setImageDrawable(b.compose(flagCache.loadCanvas(resources, acronym), acronym, -1));
    }


    /**
     * Must run after setContentView, because the IDs are looked up in the activity_splash layout.
     */
    protected void bindViews() {
        indicatorMaintenance = (ImageView) findViewById(R.id.indicator_maintenance);
        indicatorVersions = (ImageView) findViewById(R.id.indicator_versions);
        indicatorHistory = (ImageView) findViewById(R.id.indicator_history);
        indicatorRanking = (ImageView) findViewById(R.id.indicator_ranking);
        indicatorSpecialFlags = (ImageView) findViewById(R.id.indicator_specialFlags);
        retryCard = (CardView) findViewById(R.id.retry_cardView);
        errorText = (TextView) findViewById(R.id.errorMessage);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        miniBall = (ImageView) findViewById(R.id.miniBall);
    }

    /**
     * The order matters. setContentView comes before bindViews, and bindViews comes before
     * showRandomMiniBall, which needs miniBall.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initComponents();
        bindViews();
        showRandomMiniBall();
        registerAuthListener();
        createHandler();
        initTasks();
    }


    /**
     * A Java Thread can be started only once, so a finished thread is replaced by a new one. If
     * the current thread is still alive, the method returns without starting another, but the
     * progress bar has already been shown.
     */
    @SuppressWarnings("unused")
    public void onRetryButtonClick(View v) {
        retryCard.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        if (rankingThread == null) rankingThread = new Thread(rankingTask);
        else if (!rankingThread.isAlive()) rankingThread = new Thread(rankingTask);
        else return;
        rankingThread.start();
    }


    /**
     * Every return to the foreground reruns the ranking task on a new thread, after the indicators
     * are reset.
     */
    @Override
    protected void onStart() {
        super.onStart();
        resetIndicators();
        rankingThread = new Thread(rankingTask);
        rankingThread.start();
    }

    /**
     * Leaving the screen puts the retry card in place of the progress bar.
     */
    @Override
    protected void onStop() {
        super.onStop();
        loadingBar.setVisibility(View.GONE);
        retryCard.setVisibility(View.VISIBLE);
    }

    /**
     * Calls the superclass setup first, then initializes the Mobile Ads SDK and caches the delay
     * used before the screen switch.
     */
    @Override
    protected void initComponents() {
        super.initComponents();

        MobileAds.initialize(this);

        switchDelay = getResources().getInteger(R.integer.delay_view_switch);
    }
}
