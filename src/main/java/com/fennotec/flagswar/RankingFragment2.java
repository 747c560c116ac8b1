/*
 * Shows the leaderboard either as a scrollable list or as a canvas of floating flag balls whose
 * size follows each country's share of the summed score. In balls mode, refreshRanking starts a
 * worker thread that runs placeBalls to size and place up to maxFlags ImageViews on a CellGrid.
 * The worker never touches the visible layout. It posts messages to uiHandler, which first clears
 * the old balls, then attaches the new ones and starts their pop and float animations. onCreate
 * must run createUiHandler, readArguments and computeTotalScore before bindViews posts the first
 * refreshRanking, which waits until the root view is measured so the canvas size is known.
 */
package com.fennotec.flagswar;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 *  Ranking fragment: shows the countries as floating flag balls or as a list
 */
public class RankingFragment2 extends RankingFragment {
    /**
     * Comes from the arguments and is changed by setBallsEnabled; it picks the branch taken in
     * refreshRanking.
     */
    private boolean ballsRankingEnabled = false;
    private RecyclerView listView;
    private RelativeLayout ballsLayout;
    private RelativeLayout emptyLayout;
    private AdView adView;
    /**
     * Padding in pixels kept around each ball; placeBalls sets it and animateBall reuses it to
     * bound how far a ball floats.
     */
    private int ballMargin;

    private Random random;

    /**
     * Divisor for ball sizes: the summed score of the first maxFlags countries, raised by
     * computeTotalScore when many countries are left off the canvas.
     */
    private int totalScore = 0;
    private int canvasWidth;
    private int canvasHeight;
    private int maxFlags;

    /**
     * Animation and sizing tuning read from integer resources in readArguments; the percentage
     * values are divided by 100 there.
     */
    private int popOffset;
    private float canvasGap;
    private float maxAngleRotate;
    private int minFloatingTime;
    private int maxFloatingTime;

    /**
     * Worker running placeBalls; setBallsEnabled refuses a switch while it is alive, and onDestroy
     * interrupts it.
     */
    private Thread layoutThread;
    private Handler uiHandler;
    /**
     * Balls of the last completed placement; the handler's show message replaces it on the main
     * thread, and startBallAnimations and the pop listeners read it.
     */
    private ArrayList<ImageView> ballViews;

    /*
     Places the flag balls on the canvas (run on a worker thread), then hands them to the UI thread to show.
     */
    private void placeBalls() {
        // Init. ball placement
        Message msg = new Message();
        // The grid hands out free rectangles of the measured canvas, so canvasWidth and
        // canvasHeight must already be set by the post in bindViews.
        CellGrid cellGrid = new CellGrid(canvasWidth, canvasHeight);
        BallComposer ballComposer = new BallComposer(resources);
        ballComposer.setSeed(totalScore);

        ArrayList<ImageView> balls = new ArrayList<>();

        Context currContext = getContext();
        int flagSecMargin = resources.getDimensionPixelSize(R.dimen.ranking_flagBall_smallSecurityMargin);
        this.ballMargin = resources.getDimensionPixelSize(R.dimen.ranking_flagBall_bigSecurityMargin);

        // Clean balls
        msg.arg1 = 2;
        // The clear is queued before any new ball is built, so the handler removes the old views
        // first; one Handler processes its messages in the order they were sent.
        uiHandler.sendMessage(msg);

        for (int i = 0; i< rankingData.size() && i < maxFlags; i++) {
            // onDestroy interrupts this thread: the fragment is leaving and its context goes.
            if (Thread.currentThread().isInterrupted())
                return;
            ImageView flagBall = new ImageView(currContext);

            // Side length in pixels from the score share; a zero score gives 0.
            int ballDim = computeBallSize((int)rankingData.get(i).getScore());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ballDim, ballDim);

            // The margin is passed to the grid so that the allocated cell also reserves the
            // padding around the ball.
            int[] origin = cellGrid.allocate(ballDim, ballDim, this.ballMargin);

            // A negative origin means there is no room left for this ball
            if (origin[0] >= 0) {
                // The left and top margins are the cell origin plus ballMargin, so each ball sits
                // inside the padding it reserved on the grid.
                params.setMargins(origin[0] + ballMargin, origin[1] + ballMargin, ballMargin, ballMargin);
                flagBall.setLayoutParams(params);
                flagBall.setImageDrawable(ballComposer.compose(
                        listener.getFlagResources().loadFlagDrawable(resources, rankingData.get(i).getCode()),
                        rankingData.get(i).getCode(), i));
                // Only balls that got a cell are kept; the list is still in rank order here and is
                // shuffled later.
                balls.add(flagBall);
            }
        }

        // Show balls
        msg = new Message();
        // arg1 1 tells the handler to adopt the list as ballViews and animate it; a fresh Message
        // is built because the first one was already queued.
        msg.arg1 = 1;
        msg.obj = balls;
        uiHandler.sendMessage(msg);
    }

    /**
     * The countries will be displayed as a leaderboard list
     */
    private void createRankingList() {
        // Guards a fragment that has lost its context, because the adapter, the layout manager and
        // the layout animation all need one.
        if (getContext() == null) {
            ErrorReporter.report("createRankingUIList(): getContext is null");
            return;
        }
        RankingAdapter adapter = new RankingAdapter(getContext(), resources, listener.getFlagResources(), rankingData, subtitle);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.animation_recyclerview_layout);
        listView.setLayoutAnimation( controller );
    }

    /**
     * The ball size is the square root of the share of the canvas area given by the proportion of the
     * country's score to the totalScore
     */
    private int computeBallSize(int score) {
        int dimensionBall = 0;
        if (score == 0)
            return dimensionBall;

        int independentMaxAreaOnScreen;
        // The threshold is 80% of maxFlags, truncated. With maxFlags 20, up to 16 countries use
        // the square, width-based area, and 17 or more use the width-by-height area.
        if (rankingData.size() <= (int)(maxFlags * 0.80)) {
            // Few flags: the area is based on the canvas width only
            independentMaxAreaOnScreen = (int) ((canvasWidth * canvasGap) * (canvasWidth * canvasGap));
        } else {
            independentMaxAreaOnScreen = (int) ((canvasWidth * canvasGap) * (canvasHeight * canvasGap));
        }

        // The long product avoids int overflow. Example: width 1000 and canvasGap 0.9 give 900*900
        // = 810000; a score of 50 out of a total of 200 gives 202500, so the side is 450 pixels.
        dimensionBall = (int)Math.sqrt((long) independentMaxAreaOnScreen * score / totalScore);

        return dimensionBall;
    }

    /**
     * Animation for ball: Float
     * @param view the ball to animate
     */
    private void animateBall(ImageView view) {
        int maxX = (int)(ballMargin * 0.7); // the ball floats within 70% of its security margin
        int maxY = (int)(ballMargin * 0.7);
        // maxAngleRotate is a fraction of a full turn: 0.05 gives an angle bound of 18 degrees.
        int angle = (int)(maxAngleRotate * 360);
        // nextInt(2*maxX+1) - maxX picks a whole number in [-maxX, maxX]. With ballMargin 20, maxX
        // is 14 and the offset lies in -14..14 pixels.
        int randomX = random.nextInt(maxX + 1 - (-maxX)) + (-maxX);
        int randomY = random.nextInt(maxY + 1 - (-maxY)) + (-maxY);
        int randomAngle = random.nextInt(angle + 1 - (-angle)) + (-angle);
        // randomTime lies in 0..max-min, so the translation lasts between minFloatingTime and
        // maxFloatingTime. nextInt throws unless maxFloatingTime is at least minFloatingTime.
        int randomTime = random.nextInt(maxFloatingTime + 1 - this.minFloatingTime);
        int rotateTime = random.nextInt(maxFloatingTime + 1 - this.minFloatingTime) + this.minFloatingTime;

        // We create an animation graph for translation and rotation
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, randomX, 0f, randomY);
        translateAnimation.setDuration(this.minFloatingTime + randomTime);
        translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(translateAnimation);
        RotateAnimation rotateAnimation = new RotateAnimation(
                0f, randomAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        rotateAnimation.setDuration(rotateTime);
        rotateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(rotateAnimation);

        view.startAnimation(animationSet);
    }

    /**
     * All animated balls appear on the screen
     */
    private void startBallAnimations() {
        // Shuffling makes the balls pop in random order rather than by rank.
        Collections.shuffle(ballViews);
        // The views are detached before being re-added, because addView below throws if a view
        // still has a parent.
        ballsLayout.removeAllViews();
        for (int i = 0; i< ballViews.size(); i++)
        {
            Animation popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_ball);
            // Staggered start: with popOffset 50, the fifth ball (i 4) pops after 200 ms.
            popAnimation.setStartOffset(popOffset *  i);
            final int index = i;

            popAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bounds check covers a later show message that has swapped ballViews for
                    // a shorter list before this pop ended.
                    if(index < ballViews.size())
                        animateBall(ballViews.get(index));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            ballsLayout.addView(ballViews.get(i));
            ballViews.get(i).startAnimation(popAnimation);
        }
    }

    private int computeTotalScore() {
        int score = 0;
        // Only the countries that can appear on the canvas are summed, matching the loop limit in
        // placeBalls.
        for (int i = 0; i < maxFlags && i <rankingData.size(); i++) {
            score += rankingData.get(i).getScore();
        }
        // With maxFlags 20 and more than 40 countries, a sum of 1000 becomes 1100 (the compound
        // assignment truncates back to int), which shrinks every ball's side by about 5%.
        if (rankingData.size() > (maxFlags * 2)) {
            // Many countries are left out of the canvas: raise the total by 10%
            score *= 1.1;
        }
        return score;
    }


    private void updateAds() {
        // Does nothing until the view and settings exist. Premium users get the ad view hidden;
        // others get a fresh ad request on each call.
        if (adView == null || listener == null || listener.getSettings() == null)
            return;

        if (listener.getSettings().isPremium()) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    private void bindViews() {
        adView = rootView.findViewById(R.id.ranking_ad);
        emptyLayout = rootView.findViewById(R.id.ranking_empty);
        listView = rootView.findViewById(R.id.ranking_list);
        ballsLayout = rootView.findViewById(R.id.ranking_balls);

        // The post runs after the root view's layout pass, so getWidth and getHeight return
        // measured sizes instead of 0; the first refreshRanking is triggered from here.
        rootView.post(new Runnable()
        {
            @Override
            public void run()
            {
                canvasWidth = RankingFragment2.this.rootView.getWidth();
                canvasHeight = RankingFragment2.this.rootView.getHeight();
                refreshRanking();
            }
        });
    }

    private void readArguments() {
        maxFlags = resources.getInteger(R.integer.max_flags_number_canvas);
        // The resource integers are percentages: a stored 90 becomes 0.9.
        canvasGap = (float)resources.getInteger(R.integer.canvas_gap)/100;
        popOffset = resources.getInteger(R.integer.balls_pop_offset);
        maxAngleRotate  = (float)resources.getInteger(R.integer.balls_max_angle_rotate)/(float)100;
        minFloatingTime = resources.getInteger(R.integer.balls_min_floating_time);
        maxFloatingTime = resources.getInteger(R.integer.balls_max_floating_time);

        Bundle args = getArguments();
        if(null != args) {
            // onCreate's computeTotalScore sums this list; refresh later replaces it with the
            // listener's list.
            rankingData = args.getParcelableArrayList("DATA_RANKING_FRAGMENT");
            subtitle = args.getString("DATA_SELECTED_COUNTRY_FRAGMENT");
            ballsRankingEnabled = args.getBoolean("DATA_IS_BALLS_RANKING_ENABLED_FRAGMENT");
        }
    }

    @Override
    public boolean setBallsEnabled(boolean enabled) {
        // Returning false tells the caller the toggle was refused, so two placement threads never
        // post to the same handler at once.
        if (layoutThread != null && layoutThread.isAlive()) {
            // The balls are still being placed
            return false;
        }
        this.ballsRankingEnabled = enabled;
        refresh(subtitle);
        return true;
    }

    @Override
    public void refresh(String subtitle) {
        // busy stays true until the list branch of refreshRanking or the placement thread clears
        // it. The total is recomputed first because ball sizes divide by it.
        busy = true;
        this.rankingData = listener.getRankingList();
        this.subtitle = subtitle;
        totalScore = computeTotalScore();

        refreshRanking();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupting makes placeBalls stop at its next loop check. Removing queued messages
        // keeps a pending show message from touching the views of a destroyed fragment.
        if (layoutThread != null)
            layoutThread.interrupt();
        uiHandler.removeCallbacksAndMessages(null);
    }

    /*
     * Apply layout, balls or list
     */
    public void refreshRanking() {
        emptyLayout.setVisibility(View.GONE);
        ballsLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        // The refreshing indicator stays on until the list is built or, in balls mode, until the
        // handler receives the show message.
        listener.setRefreshing(true);

        if (rankingData.isEmpty()) {
            // There is no data in the leaderboard
            emptyLayout.setVisibility(View.VISIBLE);
        } else if (ballsRankingEnabled) {
            // Rankings in the form of balls
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // busy is cleared on the worker thread once placement returns, including an
                    // early return after an interrupt.
                    placeBalls();
                    busy = false;
                }
            };

            // The old balls' animations are stopped here, on the main thread that owns the views.
            for (ImageView view : ballViews) {
                view.clearAnimation();
            }
            // Each refresh starts a new thread. The early return leaves switching off the
            // refreshing indicator to the handler.
            layoutThread = new Thread(runnable);
            layoutThread.start();
            return;

        } else {
            // Rankings in a list form
            createRankingList();
            listView.setVisibility(View.VISIBLE);
        }

        listener.setRefreshing(false);
        busy = false;
    }

    protected void createUiHandler() {
        // Built in onCreate on the main thread, so messages from the worker are handled on the
        // main looper, where views may be changed. arg1 picks the action: 1 shows the ball list in
        // msg.obj, 2 clears the layout.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.arg1) {
                    // Ready message: start
                    case 1:
                        ballViews = (ArrayList<ImageView>) msg.obj;
                        listener.setRefreshing(false);
                        ballsLayout.setVisibility(View.VISIBLE);
                        startBallAnimations();
                        break;
                    // Clean balls
                    case 2:
                        ballsLayout.removeAllViews();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindViews();
        updateAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        busy = true;

        Resources.getSystem().getDisplayMetrics();
        resources = this.getResources();
        random = new Random();

        // Order matters: the handler and ballViews must exist before any refreshRanking, and
        // readArguments must set maxFlags and rankingData before computeTotalScore sums them.
        createUiHandler();
        readArguments();
        ballViews = new ArrayList<>();
        totalScore = computeTotalScore();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_ranking, container, false);
        rootView = convertView;
        return rootView;
    }
}
