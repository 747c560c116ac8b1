/*
 * Checks two FlagSettings rules on fresh instances over the Robolectric application, so a later
 * instance reads what an earlier one saved. The remaining wait comes from a stored vote time and
 * the waiting time set on the instance, and shouldShowAd holds for each of the first five votes.
 */
package com.fennotec.flagswar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FlagSettings' rules behind voting: the wait between two votes and when an interstitial shows. */
@RunWith(RobolectricTestRunner.class)
public class VoteSettingsTest {

    private static FlagSettings settings() {
        return new FlagSettings(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theWaitRunsFromTheSavedVoteTimeForTheServersWaitingTime() {
        FlagSettings settings = settings();
        settings.setWaitingTime(600);
        assertEquals(0, settings.getRemainingWaitSeconds()); // never voted

        settings.saveLastVoteTime();
        long left = settings.getRemainingWaitSeconds();
        // Both values pass because a second may tick between saving and reading.
        assertTrue(String.valueOf(left), left == 600 || left == 599);

        // the vote time is kept across restarts; the waiting time comes from the server each start
        FlagSettings restarted = settings();
        restarted.setWaitingTime(60);
        left = restarted.getRemainingWaitSeconds();
        assertTrue(String.valueOf(left), left == 60 || left == 59);
        // A zero waiting time ends the wait at once, however recent the vote.
        restarted.setWaitingTime(0);
        assertEquals(0, restarted.getRemainingWaitSeconds());
    }

    @Test
    public void anInterstitialShowsAfterEachOfTheFirstFiveVotes() {
        FlagSettings settings = settings();
        // the count is over all countries
        String[] votes = {"us", "fr", "us", "jp", "de"};
        for (String code : votes) {
            // Checked before each increment, so the counts 0 to 4 are all covered.
            assertTrue(settings.shouldShowAd());
            settings.incrementCount(code);
        }
        assertEquals(5, settings.getTotalCount());
    }
}
