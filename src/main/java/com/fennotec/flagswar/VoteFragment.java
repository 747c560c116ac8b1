/*
 * Shows the voting screen for the selected country: its name, its points and either a flag or a
 * flag drawn on a ball, an optional news card, and one of a login, countdown or vote panel, the
 * vote panel possibly with a captcha. Android calls onCreate, which loads config, the handler and
 * the arguments, and then onActivityCreated, which binds the views. onResume, refresh and
 * setBallsEnabled all end in refreshVoteState, so the views must already be bound. The busy flag
 * blocks interaction while a refresh runs or a ball image is composed on a worker thread, and that
 * image returns to the UI thread through imageHandler.
 */
package com.fennotec.flagswar;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;

public class VoteFragment extends RankingFragment implements FlagPickerFragment.OnFlagSelectedListener
{
    private TextView countryNameText;
    private TextView countryPointsText;
    private TextView noCountryText;
    private TextView countdownTimer;
    private LinearLayout countdownLayout;
    private LinearLayout loginLayout;
    private LinearLayout okLayout;
    private Button voteOkButton;
    private Button googleLoginButton;
    private Button facebookLoginButton;
    private ImageView countryImage;
    private ImageView letterImage;
    private LinearLayout captchaLayout; // used to make visible/invisible the whole layout
    private LinearLayout captchaSumLayout; // used for the animation
    private TextView captchaSumText;
    private EditText captchaResultEdit;
    private Handler imageHandler;
    private Thread imageThread;
    private CountDownTimer countdown;

    /**
     * An empty or non-numeric entry counts as 0, so "abc" gives 0 and "12" gives 12.
     */
    protected int getCaptchaResult()
    {
        int res;

        try
        {
            res = Integer.parseInt(captchaResultEdit.getText().toString());
        }
        catch (NumberFormatException e)
        {
            res = 0;
        }

        return res;
    }

    protected void createImageHandler()
    {
        // The Handler is created in onCreate on the main thread, so it delivers messages from the
        // ball-composing thread to the UI thread, where views may be touched.
        imageHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // arg1 equal to 1 marks a finished ball image in obj; once it is shown and
                // animated, interaction is unblocked.
                if (1 == msg.arg1)
                {
                    countryImage.setImageDrawable((Drawable) msg.obj);
                    countryImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_ball));
                    busy = false;
                }

                // Returning false also lets the Handler's own handleMessage run after this
                // callback.
                return false;
            }
        });
    }

    /**
     * Opens the flag picker dialog with the current selection and the flag resources, and
     * registers this fragment so the choice comes back through onFlagSelected.
     */
    public void openFlagPicker()
    {
        if (null == getActivity())
        {
            ErrorReporter.report("openFlagPicker(): getActivity is null");
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FlagPickerFragment flagPicker = new FlagPickerFragment();

        // put parameters
        Bundle args = new Bundle();
        args.putString("DATA_SELECTED_COUNTRY_FRAGMENT", subtitle); // currently selected country
        args.putParcelable("DATA_FLAGS_RESOURCE_FRAGMENT", listener.getFlagResources()); // Flags resource
        flagPicker.setArguments(args);
        flagPicker.setListener(this);

        // show Fragment
        flagPicker.show(fragmentManager, "FRAGMENT_flagPicker_TAG");
    }

    private ImageView newsImage;
    private CardView newsCard;
    private CardView waitingTimeCard;
    private TextView newsMsgText;
    private TextView waitingTimeText;
    private LinearLayout flagSelectionLayout;
    /**
     * News kind from the arguments: 0 or less hides the news card, 1 and 2 choose specific icons,
     * and any other positive value uses a generic one.
     */
    private int newsType;
    private String newsMessage;
    private boolean ballsVoteEnabled = false;
    /**
     * Set whenever the country or the image mode may have changed; refreshVoteState redraws the
     * country image only while it is true, then clears it.
     */
    private boolean needsReload = true;
    /**
     * Name and news lengths beyond these limits shrink the text by the matching ratio below.
     */
    private short newsCharLimitM;
    private short newsCharLimitL;
    private short newsCharLimitXl;
    private short voteNameCharLimitM;
    private short voteNameCharLimitL;
    private short voteNameCharLimitXl;
    /**
     * Fractions derived from percentages, for example a configured 80 becomes 0.8.
     */
    private float mediumNamesRatio;
    private float largeNamesRatio;
    private float xlNamesRatio;

    /**
     * The change is refused while busy, and the caller gets false; when it is accepted, the image
     * is forced to reload and the whole view is refreshed.
     */
    @Override
    public boolean setBallsEnabled(boolean enable)
    {
        if (!busy)
        {
            ballsVoteEnabled = enable;
            needsReload = true;
            refresh(subtitle);
            return true;
        }

        return false;
    }

    /**
     * The image must be redrawn for the new country; the listener is then told which code was
     * picked.
     */
    @Override
    public void onFlagSelected(String countryCode)
    {
        needsReload = true;
        listener.selectCountry(countryCode);
    }

    /**
     * Takes a fresh ranking list from the listener and makes countryCode the selection before
     * redrawing. Busy stays set until refreshVoteState releases it.
     */
    @Override
    public void refresh(String countryCode)
    {
        busy = true;
        rankingData = listener.getRankingList(); // retrieved all countries ranking
        subtitle = countryCode;
        refreshVoteState();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshVoteState();
    }

    /**
     * Wires every view and click handler; each click goes straight to openFlagPicker or a listener
     * call.
     */
    private void bindViews()
    {
        flagSelectionLayout = (LinearLayout) rootView.findViewById(R.id.flag_selection_layout);
        flagSelectionLayout.setClickable(true);
        flagSelectionLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openFlagPicker();
            }
        });
        newsCard = (CardView) rootView.findViewById(R.id.news_cardView);
        newsMsgText = (TextView) rootView.findViewById(R.id.news_msg);
        newsImage = (ImageView) rootView.findViewById(R.id.news_image);
        waitingTimeCard = (CardView) rootView.findViewById(R.id.waitingTime_cardView);
        waitingTimeText = (TextView) rootView.findViewById(R.id.waitingTime_msg);
        countdownLayout = (LinearLayout) rootView.findViewById(R.id.vote_countdown_layout);
        loginLayout = (LinearLayout) rootView.findViewById(R.id.vote_login_layout);
        okLayout = (LinearLayout) rootView.findViewById(R.id.vote_ok_layout);
        voteOkButton = (Button) rootView.findViewById(R.id.vote_ok_btn);
        voteOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.vote();
            }
        });
        googleLoginButton = (Button) rootView.findViewById(R.id.vote_login_google_btn);
        googleLoginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.loginWithGoogle();
            }
        });
        facebookLoginButton = (Button) rootView.findViewById(R.id.vote_login_facebook_btn);
        facebookLoginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.loginWithFacebook();
            }
        });
        noCountryText = (TextView) rootView.findViewById(R.id.vote_no_country_choosen);
        countdownTimer = (TextView) rootView.findViewById(R.id.vote_countdown_timer);
        countryNameText = (TextView) rootView.findViewById(R.id.country_selection_name);
        countryPointsText = (TextView) rootView.findViewById(R.id.country_selection_points);
        countryImage = (ImageView) rootView.findViewById(R.id.country_selection_image);
        captchaLayout = (LinearLayout) rootView.findViewById(R.id.vote_captcha_layout);
        captchaSumLayout = (LinearLayout) rootView.findViewById(R.id.vote_captcha_sum_layout);
        captchaSumText = (TextView) rootView.findViewById(R.id.vote_captcha_sum);
        captchaResultEdit = (EditText) rootView.findViewById(R.id.vote_captcha_res);
        captchaResultEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The keyboard is hidden once the captcha field loses focus.
                if (!hasFocus)
                {
                    listener.hideKeyboard(v);
                }
            }
        });
        letterImage = (ImageView) rootView.findViewById(R.id.letter_image);
    }

    /**
     * Reads size limits and ratios from resources and the initial ranking, selection, image mode
     * and news from the fragment arguments. Without arguments, those fields stay unset.
     */
    private void loadConfigAndArgs()
    {
        Bundle args;
        // configuration elements are stored as short
        newsCharLimitM = (short) resources.getInteger(R.integer.m_news_msg_char_number);
        newsCharLimitL = (short) resources.getInteger(R.integer.l_news_msg_char_number);
        newsCharLimitXl = (short) resources.getInteger(R.integer.xl_news_msg_char_number);
        voteNameCharLimitM = (short) resources.getInteger(R.integer.m_vote_names_char_number);
        voteNameCharLimitL = (short) resources.getInteger(R.integer.l_vote_names_char_number);
        voteNameCharLimitXl = (short) resources.getInteger(R.integer.xl_vote_names_char_number);
        mediumNamesRatio = (float) resources.getInteger(R.integer.m_names_ratio) / 100;
        largeNamesRatio = (float) resources.getInteger(R.integer.l_names_ratio) / 100;
        xlNamesRatio = (float) resources.getInteger(R.integer.xl_names_ratio) / 100;

        // The first refresh after creation always draws the country image.
        needsReload = true;

        // import ranking, selection and news from arguments
        args = getArguments();
        if (null != args)
        {
            rankingData = args.getParcelableArrayList("DATA_RANKING_FRAGMENT");
            subtitle = args.getString("DATA_SELECTED_COUNTRY_FRAGMENT");
            ballsVoteEnabled = args.getBoolean("DATA_IS_BALLS_VOTE_ENABLED_FRAGMENT");
            newsType = args.getInt("DATA_IS_NEWS_FRAGMENT");
            newsMessage = args.getString("DATA_NEWS_MSG_FRAGMENT");
        }
    }

    private void refreshVoteState()
    {
        // Read once up front; a value above 0 later selects the countdown panel.
        long waitTime = listener.getSettings().getRemainingWaitSeconds();

        // Every optional panel is hidden first, so the branches below switch on only the ones that
        // apply, and stale captcha input is cleared.
        noCountryText.setVisibility(View.GONE);
        newsCard.setVisibility(View.GONE);
        countdownLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);
        captchaLayout.setVisibility(View.GONE);
        okLayout.setVisibility(View.GONE);
        captchaResultEdit.setText("");

        // Waiting time message
        String sWaitingTime = resources.getString(R.string.msg_waitingTime) + " " +
                listener.getSettings().getWaitingTime() + " " +
                resources.getString(R.string.msg_seconds);
        waitingTimeText.setText(sWaitingTime);

        // show global message
        if (0 < newsType)
        {
            newsCard.setVisibility(View.VISIBLE);
            newsImage.setImageResource(getNewsImageRes(newsType));
            showNewsMessage(newsMsgText,
                    newsMessage,
                    resources.getDimensionPixelSize(R.dimen.textSize_s));
        }

        if (subtitle.isEmpty()) // display a message to click on the flag and choose a country
        {
            noCountryText.setVisibility(View.VISIBLE);
        }
        else
        {
            // The name uses the largest text size, shrunk for long names by showCountryName.
            showCountryName(subtitle, countryNameText, resources.getDimensionPixelSize(R.dimen.textSize_xxl));
            //country points
            updateCountryPoints();

            // load image
            if (needsReload)
            {
                // Composing the ball runs off the UI thread. The thread sends the finished
                // drawable with arg1 = 1 to imageHandler, and the callback there shows it.
                if (ballsVoteEnabled)
                {
                    busy = true;
                    countryImage.setBackgroundColor(Color.TRANSPARENT);
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            BallComposer ballComposer;
                            Message msg;
                            Drawable flag;

                            ballComposer = new BallComposer(resources);
                            // A fixed seed of 0 is set before composing.
                            ballComposer.setSeed(0);
                            // draw flag on ball
                            msg = new Message();
                            msg.arg1 = 1; // redraw image requested
                            flag = listener.getFlagResources().loadCanvasDrawable(resources, subtitle);
                            msg.obj = ballComposer.compose(flag, subtitle, -1);
                            // send ball to handler
                            imageHandler.sendMessage(msg);
                            busy = false;
                        }
                    };
                    imageThread = new Thread(runnable);
                    imageThread.start();
                }
                else
                {
                    // display flag
                    if (subtitle.equals("np"))
                    {
                        countryImage.setBackgroundColor(Color.TRANSPARENT);
                    }
                    else
                    {
                        countryImage.setBackgroundColor(Color.BLACK);
                    }
                    countryImage.setImageDrawable(listener.getFlagResources().loadFlagDrawable(resources, subtitle));
                    countryImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_ball));
                }
                // the country image has been updated, no need to reload again
                needsReload = false;
            }
        }

        // Exactly one action panel is shown: login when signed out, otherwise the countdown while
        // waiting time remains, otherwise the vote button.
        if (!listener.isLoggedIn())
        {
            loginLayout.setVisibility(View.VISIBLE);
        }
        else if (0 < waitTime)
        {
            countdownLayout.setVisibility(View.VISIBLE);
            startCountdown(waitTime);
        }
        else
        {
            okLayout.setVisibility(View.VISIBLE);
            // When a captcha is required, a new operand pair is shown each time the vote panel
            // appears.
            if (isCaptchaRequired())
            {
                showCaptchaSum();
                captchaLayout.setVisibility(View.VISIBLE);
            }
        }
        // A ball still being composed keeps interaction blocked; its thread releases it.
        if (imageThread == null || !imageThread.isAlive())
        {
            busy = false;
        }
    }

    /**
     * Scans the ranking linearly for the selected code; a score of 42 gives "42 " followed by the
     * points label. No match gives an empty string, and the caller then hides the points view.
     */
    private String getSelectedPointsText()
    {
        for (RankingEntry entry : rankingData)
        {
            if (entry.getCode().equals(subtitle))
            {
                return entry.getScore() + " " + resources.getString(R.string.msg_points);
            }
        }

        return "";
    }

    private int getNewsImageRes(int newsType)
    {
        switch(newsType)
        {
            case 1:
                return R.drawable.news_news;
            case 2:
                return R.drawable.news_time;
            default:
                return R.drawable.news_other;
        }
    }

    /**
     * Picks the size by testing the longest limit first, so each name gets exactly one ratio. With
     * limits M=10, L=15 and XL=20, a 17-character name passes L but not XL and gets the large
     * ratio.
     */
    private void showCountryName(String countryCode, TextView textView, int standardTextSize)
    {
        float newTextSize;
        String countryName = listener.getFlagResources().getFlagName(countryCode);

        if (countryName.length() > voteNameCharLimitXl)
        {
            newTextSize = standardTextSize * xlNamesRatio;
        }
        else if (countryName.length() > voteNameCharLimitL)
        {
            newTextSize = standardTextSize * largeNamesRatio;
        }
        else if (countryName.length() > voteNameCharLimitM)
        {
            newTextSize = standardTextSize * mediumNamesRatio;
        }
        else
        {
            newTextSize = standardTextSize;
        }
        // The size is given in pixels because it comes from getDimensionPixelSize, so it is not
        // scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        textView.setText(countryName);
    }

    /**
     * Uses the news character limits but the same ratios as country names.
     */
    private void showNewsMessage(TextView textView, String message, int standardTextSize)
    {
        float newTextSize;

        textView.setText(message);
        if (message.length() > newsCharLimitXl)
        {
            newTextSize = standardTextSize * xlNamesRatio;
        }
        else if (message.length() > newsCharLimitL)
        {
            newTextSize = standardTextSize * largeNamesRatio;
        }
        else if (message.length() > newsCharLimitM)
        {
            newTextSize = standardTextSize * mediumNamesRatio;
        }
        else
        {
            newTextSize = standardTextSize;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
    }

    private boolean isCaptchaRequired()
    {
        return listener.getSettings().isCaptchaRequired();
    }

    private void showCaptchaSum()
    {
        // show captcha operation
        int[] captchaSum = listener.getCaptchaOperands();
        // Only the first two operands are shown, for example "3 + 4 = ".
        String sCaptcha = captchaSum[0] + " + " + captchaSum[1] + " = ";
        captchaSumText.setText(sCaptcha);
    }

    /**
     * Only the sum line shakes, not the whole captcha block.
     */
    protected void shakeCaptcha()
    {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_shake);
        captchaSumLayout.startAnimation(animation);
    }

    private void startCountdown(long secondsLeft)
    {
        // A refresh replaces the running timer, so only one fires when the wait is over.
        if (null != countdown)
        {
            countdown.cancel();
        }
        // start timer
        countdown = new CountDownTimer(secondsLeft * 1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Hours are not wrapped at 24. For example, 3725000 ms gives 1 h, 2 min, 5 s and
                // shows "01:02:05".
                long 	second = (millisUntilFinished / 1000) % 60;
                long 	minute = (millisUntilFinished / (1000 * 60)) % 60;
                long 	hour = (millisUntilFinished / (1000 * 60 * 60));
                countdownTimer.setText(String.format(Locale.getDefault(),"%02d:%02d:%02d", hour, minute, second));
            }

            @Override
            public void onFinish()
            {
                // The listener is always told the wait is over. The screen is redrawn only while
                // the fragment is still attached, since its views may be gone otherwise.
                listener.onWaitTimeOver();
                if (isAdded())
                {
                    refreshVoteState();
                }
            }
        }.start();
    }

    private void updateCountryPoints()
    {
        String pointsText = getSelectedPointsText();
        if (pointsText.isEmpty())
        {
            countryPointsText.setVisibility(View.GONE);
        }
        else
        {
            countryPointsText.setVisibility(View.VISIBLE);
            countryPointsText.setText(pointsText);
        }
    }

    protected void playSendAnimation()
    {
        // nothing to animate before the views are bound
        if (null == letterImage)
        {
            return;
        }
        // The letter is shown only for the send animation and then set back to invisible.
        letterImage.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_reduce_send);
        letterImage.startAnimation(animation);
        letterImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Interaction stays blocked until the first refreshVoteState finishes.
        busy = true; // block user interaction
        //Screen size:
        Resources.getSystem().getDisplayMetrics();
        // cache resources
        resources = getResources();
        createImageHandler();
        loadConfigAndArgs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the FragmentManager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_vote, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
}
