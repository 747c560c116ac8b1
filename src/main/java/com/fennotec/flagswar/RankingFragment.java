/*
 * Fragment that inflates the shared fw_fragment layout and takes its ranking list from the
 * arguments Bundle under "DATA_RANKING_FRAGMENT". It talks to its host only through the
 * RankingCallbacks listener set by setListener. Here refresh does nothing, and setBallsEnabled
 * only returns the inverse of its argument.
 */
package com.fennotec.flagswar;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class RankingFragment extends Fragment {
    protected boolean busy;

    protected RankingCallbacks listener;
    protected Resources resources;
    protected View rootView;
    /**
     * Starts empty, so reads before onCreate, or with no arguments, see no entries.
     */
    protected ArrayList<RankingEntry> rankingData = new ArrayList<>();
    protected String title = "";
    protected String subtitle = "";



    public String getTitle() {
        return title;
    }



    public boolean isBusy() {
        return busy;
    }


    /**
     * Stores nothing and reports the opposite of enabled.
     */
    public boolean setBallsEnabled(boolean enabled) {
        return !enabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources.getSystem().getDisplayMetrics();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // If the Bundle lacks the key this assigns null, replacing the empty list.
            rankingData = bundle.getParcelableArrayList("DATA_RANKING_FRAGMENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container, because the fragment framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.fw_fragment, container, false);
        return rootView;
    }



    public void setListener(LoadingActivity la) {
        // Throws ClassCastException when the activity does not implement RankingCallbacks.
        this.listener = (RankingCallbacks) la;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    protected void refresh(String selectedCountry) {
    }


    /**
     * Host services the fragment relies on: login, settings, flag resources, captcha operands,
     * network state, theme, country selection, voting and the wait-over signal.
     */
    public interface RankingCallbacks {
        void loginWithGoogle();

        ArrayList<RankingEntry> getRankingList();


        FlagSettings getSettings();


        FlagResources getFlagResources();

        void setRefreshing(boolean yes);

        int[] getCaptchaOperands();

        boolean isLoggedIn();

        void setThemeMode(int mode);

        boolean isNetworkAvailable();

        void selectCountry(String code);

        void loginWithFacebook();


        void restartWithMessage(int message);
        void hideKeyboard(View rootView);

        void vote();

        void onWaitTimeOver();
    }
}
