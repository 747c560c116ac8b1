/*
 * Shows the top three countries of one month from a parcelled history. The display is either cards
 * with flags, names and points, or animated podium balls whose images are composed off the main
 * thread. onCreate creates the handler and reads configuration and history, onCreateView inflates
 * the layout, and onActivityCreated binds the views and draws the default month. Every redraw goes
 * through refreshHistory: at first draw, after a date is picked in the dialog, when balls mode is
 * toggled, or on refresh. The inherited busy flag is set in onCreate and refresh, and cleared once
 * drawing finishes or its last step is handed to the handler.
 */
package com.fennotec.flagswar;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class HistoryFragment extends RankingFragment implements DatePickerFragment.DateSelectionListener {
    private Handler handler;
    /**
     * Chooses between the balls view and the card view. It is set from the arguments and by
     * setBallsEnabled.
     */
    private boolean ballsHistoryEnabled = false;
    /**
     * The month shown, where null leads to the empty state. It starts as the history's default
     * date and changes only through the date picker.
     */
    private MonthYear selectedDate;
    private CardView firstBallCard;
    private CardView secondBallCard;
    private CardView thirdBallCard;
    private TextView firstBallName;
    private TextView secondBallName;
    private TextView thirdBallName;
    private TextView firstBallPoints;
    private TextView secondBallPoints;
    private TextView thirdBallPoints;
    private ImageView firstBallFlag;
    private ImageView secondBallFlag;
    private ImageView thirdBallFlag;
    /**
     * Name-length thresholds in characters. m, l and xl pick a text-size ratio in card view, and
     * xxl is the truncation length in balls view.
     */
    private short lNamesMaxChars;
    private short mNamesMaxChars;
    private short xlNamesMaxChars;
    private short xxlNamesMaxChars;
    private float mNamesRatio;
    private float lNamesRatio;
    private float xlNamesRatio;
    /**
     * Multipliers of largeTextSize that give each place's base text size in card view.
     */
    private float firstPlaceRatio;
    private float secondPlaceRatio;
    private float thirdPlaceRatio;
    private int largeTextSize;
    private CardView dateCard;
    private RelativeLayout dateLayout;
    private TextView monthYearText;
    private RelativeLayout emptyLayout;
    private LinearLayout ballsLayout;
    private LinearLayout rankingLayout;
    private CardView firstRankCard;
    private CardView secondRankCard;
    private CardView thirdRankCard;
    private LinearLayout firstRankLayout;
    private LinearLayout secondRankLayout;
    private LinearLayout thirdRankLayout;
    private TextView firstCountry;
    private TextView secondCountry;
    private TextView thirdCountry;
    private TextView firstPoints;
    private TextView secondPoints;
    private TextView thirdPoints;
    private ImageView firstFlag;
    private ImageView secondFlag;
    private ImageView thirdFlag;
    private CountryRanking historyData;
    /**
     * Entries of the month shown. Indexes 0 to 2 fill first to third place, so every view path
     * needs at least three.
     */
    private ArrayList<RankingEntry> rankings;
    /**
     * The latest ball-loading worker, kept so that a newer refresh or onDestroy can interrupt it.
     */
    private Thread animThread;

    /**
     * Runs on a worker thread. The three composed drawables are posted to the handler so the views
     * are only changed on the handler's thread. The arg1 values must match the cases in
     * createHandler. "Done" is posted last, so the balls layout is shown after all three images
     * are queued. Needs at least three rankings. An interrupted thread, replaced by a newer refresh
     * or stopped by onDestroy, posts nothing more.
     */
    private void loadBallFlags(ArrayList<RankingEntry> rankings) {
        BallComposer ballComposer = new BallComposer(resources);
        Message message;
        ballComposer.setSeed(rankings.get(0).getScore());

        message = new Message();
        message.arg1 = 2; //ball_flag_first
        // Balls are built from the canvas image, not from the flag image used in card view.
        message.obj = ballComposer.compose(listener.getFlagResources().loadCanvasDrawable(resources, rankings.get(0).getCode()), rankings.get(0).getCode(), 0);
        if (!Thread.currentThread().isInterrupted()) handler.sendMessage(message);

        message = new Message();
        message.arg1 = 3; //ball_flag_second
        message.obj = ballComposer.compose(listener.getFlagResources().loadCanvasDrawable(resources, rankings.get(1).getCode()), rankings.get(1).getCode(), 5);
        if (!Thread.currentThread().isInterrupted()) handler.sendMessage(message);

        message = new Message();
        message.arg1 = 4; //ball_flag_third
        message.obj = ballComposer.compose(listener.getFlagResources().loadCanvasDrawable(resources, rankings.get(2).getCode()), rankings.get(2).getCode(), 13);
        if (!Thread.currentThread().isInterrupted()) handler.sendMessage(message);

        message = new Message();
        message.arg1 = 1; //done
        if (!Thread.currentThread().isInterrupted()) handler.sendMessage(message);
    }

    private void showRanking() {
        // Each base size is truncated to an int. For example, 48 px × 0.85 = 40.8 gives 40 px,
        // which setScaledName may shrink further for long names.
        int firstPlaceSize = (int) (largeTextSize * firstPlaceRatio);
        int secondPlaceSize = (int) (largeTextSize * secondPlaceRatio);
        int thirdPlaceSize = (int) (largeTextSize * thirdPlaceRatio);

        setScaledName(rankings.get(0).getCode(), firstCountry, firstPlaceSize);
        firstFlag.setImageDrawable(listener.getFlagResources().loadFlagDrawable(resources, rankings.get(0).getCode()));
        firstPoints.setText(String.valueOf(rankings.get(0).getScore()));

        setScaledName(rankings.get(1).getCode(), secondCountry, secondPlaceSize);
        secondFlag.setImageDrawable(listener.getFlagResources().loadFlagDrawable(resources, rankings.get(1).getCode()));
        secondPoints.setText(String.valueOf(rankings.get(1).getScore()));

        setScaledName(rankings.get(2).getCode(), thirdCountry, thirdPlaceSize);
        thirdFlag.setImageDrawable(listener.getFlagResources().loadFlagDrawable(resources, rankings.get(2).getCode()));
        thirdPoints.setText(String.valueOf(rankings.get(2).getScore()));

        // All backgrounds go back to black before the "np" checks. The views are reused across
        // refreshes, so a transparent background from an earlier month would otherwise stay.
        firstFlag.setBackgroundColor(Color.BLACK);
        secondFlag.setBackgroundColor(Color.BLACK);
        thirdFlag.setBackgroundColor(Color.BLACK);
        if (rankings.get(0).getCode().equals("np"))
            firstFlag.setBackgroundColor(Color.TRANSPARENT);

        if (rankings.get(1).getCode().equals("np"))
            secondFlag.setBackgroundColor(Color.TRANSPARENT);

        if (rankings.get(2).getCode().equals("np"))
            thirdFlag.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Used when no month is selected. It stops the refresh indicator, hides the date card and ends
     * the busy state.
     */
    private void showEmptyState() {
        listener.setRefreshing(false);
        dateCard.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        busy = false;
    }

    /**
     * Sets the podium texts on the main thread while the worker still builds the images. Size -1
     * selects truncation: with xxlNamesMaxChars at 10, a 24-character name keeps its first 10
     * characters plus "...".
     */
    private void showPodiumBalls() {
        setScaledName(rankings.get(0).getCode(), firstBallName, -1);
        firstBallPoints.setText(String.valueOf(rankings.get(0).getScore()));
        setScaledName(rankings.get(1).getCode(), secondBallName, -1);
        secondBallPoints.setText(String.valueOf(rankings.get(1).getScore()));
        setScaledName(rankings.get(2).getCode(), thirdBallName, -1);
        thirdBallPoints.setText(String.valueOf(rankings.get(2).getScore()));

        firstBallCard.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_podium));
        secondBallCard.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_podium));
        thirdBallCard.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_podium));
    }

    /**
     * Runs on the done message. One Animation instance drives all three flags so they move
     * together, and it is delayed by the podium animation's duration.
     */
    private void animateBalls() {
        Animation ballsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_ball);
        ballsAnimation.setStartOffset(resources.getInteger(R.integer.animation_podium_duration));
        firstBallFlag.startAnimation(ballsAnimation);
        secondBallFlag.startAnimation(ballsAnimation);
        thirdBallFlag.startAnimation(ballsAnimation);
    }

    /**
     * Needs rootView from onCreateView and must run before the first refreshHistory, which uses
     * these views.
     */
    private void bindViews() {
        dateCard = rootView.findViewById(R.id.history_dateCardView);
        dateLayout = rootView.findViewById(R.id.history_dateLayout);
        monthYearText = rootView.findViewById(R.id.history_monthYear_text);

        emptyLayout = rootView.findViewById(R.id.history_ranking_empty);
        ballsLayout = rootView.findViewById(R.id.history_ranking_balls);
        rankingLayout = rootView.findViewById(R.id.history_ranking_layout);

        firstRankCard = rootView.findViewById(R.id.ranking_first_cardView);
        secondRankCard = rootView.findViewById(R.id.ranking_second_cardView);
        thirdRankCard = rootView.findViewById(R.id.ranking_third_cardView);
        firstRankLayout = rootView.findViewById(R.id.ranking_first_layout);
        secondRankLayout = rootView.findViewById(R.id.ranking_second_layout);
        thirdRankLayout = rootView.findViewById(R.id.ranking_third_layout);
        firstCountry = rootView.findViewById(R.id.country_first);
        secondCountry = rootView.findViewById(R.id.country_second);
        thirdCountry = rootView.findViewById(R.id.country_third);
        firstPoints = rootView.findViewById(R.id.points_first);
        secondPoints = rootView.findViewById(R.id.points_second);
        thirdPoints = rootView.findViewById(R.id.points_third);

        firstFlag = rootView.findViewById(R.id.flag_first);
        secondFlag = rootView.findViewById(R.id.flag_second);
        thirdFlag = rootView.findViewById(R.id.flag_third);

        firstBallCard = rootView.findViewById(R.id.ball_cardView_first);
        secondBallCard = rootView.findViewById(R.id.ball_cardView_second);
        thirdBallCard = rootView.findViewById(R.id.ball_cardView_third);
        firstBallName = rootView.findViewById(R.id.ball_name_first);
        secondBallName = rootView.findViewById(R.id.ball_name_second);
        thirdBallName = rootView.findViewById(R.id.ball_name_third);
        firstBallPoints = rootView.findViewById(R.id.ball_points_first);
        secondBallPoints = rootView.findViewById(R.id.ball_points_second);
        thirdBallPoints = rootView.findViewById(R.id.ball_points_third);

        firstBallFlag = rootView.findViewById(R.id.ball_flag_first);
        secondBallFlag = rootView.findViewById(R.id.ball_flag_second);
        thirdBallFlag = rootView.findViewById(R.id.ball_flag_third);

        largeTextSize = resources.getDimensionPixelSize(R.dimen.textSize_l);
        resources.getDimensionPixelSize(R.dimen.textSize_s);

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

    }

    /**
     * Integer resources hold percentages, so a value of 85 becomes a ratio of 0.85. historyData is
     * only set when arguments exist, and onCreate reads it right after this.
     */
    private void readConfig() {
        mNamesMaxChars = (short) resources.getInteger(R.integer.m_history_names_char_number);
        lNamesMaxChars = (short) resources.getInteger(R.integer.l_history_names_char_number);
        xlNamesMaxChars = (short) resources.getInteger(R.integer.xl_history_names_char_number);
        xxlNamesMaxChars = (short) resources.getInteger(R.integer.xxl_history_names_char_number);
        firstPlaceRatio = (float) resources.getInteger(R.integer.first_place_ratio) / 100;
        secondPlaceRatio = (float) resources.getInteger(R.integer.second_place_ratio) / 100;
        thirdPlaceRatio = (float) resources.getInteger(R.integer.third_place_ratio) / 100;

        mNamesRatio = (float) resources.getInteger(R.integer.m_names_ratio) / 100;
        lNamesRatio = (float) resources.getInteger(R.integer.l_names_ratio) / 100;
        xlNamesRatio = (float) resources.getInteger(R.integer.xl_names_ratio) / 100;

        Bundle args = getArguments();

        if (args != null) {
            historyData = args.getParcelable("DATA_HISTORY_FRAGMENT");
            ballsHistoryEnabled = args.getBoolean("DATA_IS_BALLS_HISTORY_ENABLED_FRAGMENT");
        }
    }

    /**
     * The dialog receives every available month and the current selection, and reports a choice
     * through onDateSelected because this fragment is its listener. Without an attached activity
     * there is no fragment manager, so the request is reported and dropped.
     */
    private void openDatePicker() {
        if (getActivity() == null) {
            ErrorReporter.report("openDatePicker(): getActivity is null");
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        DatePickerFragment dialogFragment = new DatePickerFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("DATA_HISTORY_DATES_FRAGMENT", historyData.getDates());
        bundle.putParcelable("DATA_SELECTED_DATE_FRAGMENT", selectedDate);

        dialogFragment.setArguments(bundle);
        dialogFragment.setListener(this);
        dialogFragment.show(fragmentManager, "FRAGMENT_DATEPICKER_TAG");

    }

    private void animateHistoryCards() {
        firstRankCard.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_history));
        secondRankCard.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_history));
        thirdRankCard.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_history));
    }

    // A negative size truncates long names; otherwise the text size is scaled down by name length
    private void setScaledName(String countryCode, TextView textView, int origSize) {
        String countryName = listener.getFlagResources().getFlagName(countryCode);
        if (origSize < 0) {
            // Truncation changes only the text and leaves the view's current text size as it is.
            if (countryName.length() > xxlNamesMaxChars)
                countryName = countryName.substring(0, xxlNamesMaxChars) + "...";
        } else {
            // Thresholds are tested longest first, and the first match wins. With m 8, l 12 and xl
            // 16, a 14-character name gets origSize × lNamesRatio. The size is set on every call,
            // so a shrink left from an earlier, longer name does not persist.
            if (countryName.length() > xlNamesMaxChars) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, origSize * xlNamesRatio);
            } else if (countryName.length() > lNamesMaxChars) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, origSize * lNamesRatio);
            } else if (countryName.length() > mNamesMaxChars) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, origSize * mNamesRatio);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, origSize);
            }
        }
        textView.setText(countryName);
    }

    @Override
    public boolean setBallsEnabled(boolean enabled) {
        ballsHistoryEnabled = enabled;
        refresh(subtitle);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refresh(String selectedCountry) {
        busy = true;
        refreshHistory();
    }

    public void refreshHistory() {
        if (animThread != null) animThread.interrupt();
        listener.setRefreshing(true);
        // All three layouts are hidden first, so only the one the branch below chooses becomes
        // visible.
        ballsLayout.setVisibility(View.GONE);
        rankingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        if (selectedDate != null) {
            rankings = historyData.getRanking(selectedDate.getKey());
            monthYearText.setText(selectedDate.toString());

            if (ballsHistoryEnabled) {
                // The texts and podium animation start right away. The images follow from the
                // worker through the handler, which shows ballsLayout when the done message
                // arrives.
                showPodiumBalls();
                // The worker keeps this month's list, whatever a later refresh selects.
                final ArrayList<RankingEntry> monthRankings = rankings;
                Runnable loadRunnable = new Runnable() {
                    public void run() {
                        loadBallFlags(monthRankings);
                        // busy is cleared on the worker thread after its last post, which can be
                        // before the handler has shown the images.
                        busy = false;
                    }
                };

                animThread = new Thread(loadRunnable);
                animThread.start();
            } else {
                // Card view is built synchronously on the main thread, so the indicator stops and
                // busy clears right away.
                showRanking();
                listener.setRefreshing(false);
                animateHistoryCards();
                rankingLayout.setVisibility(View.VISIBLE);
                busy = false;
            }
        } else
            showEmptyState();
    }

    /**
     * A Handler built this way uses the looper of the thread that creates it, here the main thread
     * in onCreate, so these cases may change views. Each case matches an arg1 value set in
     * loadBallFlags. Returning false lets Handler.handleMessage run as well, and the base version
     * does nothing.
     */
    protected void createHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.arg1) {
                    case 1: {
                        listener.setRefreshing(false);
                        ballsLayout.setVisibility(View.VISIBLE);
                        animateBalls();
                        break;
                    }
                    case 2: {
                        firstBallFlag.setImageDrawable((Drawable) message.obj);
                        break;
                    }
                    case 3: {
                        secondBallFlag.setImageDrawable((Drawable) message.obj);
                        break;
                    }
                    case 4: {
                        thirdBallFlag.setImageDrawable((Drawable) message.obj);
                        break;
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void onDateSelected(MonthYear selectedDate) {
        // The month is stored before refresh, so refreshHistory reads the new choice.
        this.selectedDate = selectedDate;
        refresh(subtitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindViews must come before refreshHistory. This first draw uses the default month set in
        // onCreate.
        bindViews();
        refreshHistory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. The handler must exist before any refresh can start a worker,
        // resources must be set before readConfig reads from it, and readConfig sets historyData,
        // which the last line reads.
        busy = true;
        Resources.getSystem().getDisplayMetrics();
        createHandler();
        resources = getResources();
        readConfig();
        selectedDate = historyData.getDefaultDate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the view to the container.
        // rootView is kept for bindViews.
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the ball-loading thread if one was started, and drops what it already posted.
        if (animThread != null) animThread.interrupt();
        handler.removeCallbacksAndMessages(null);
    }
}
