/*
 * Tests the History tab against the monthly podiums in the test Firestore data, and also tests the
 * month label, the CountryRanking model and the sizing of podium names. Screen tests go through
 * openHistory, which keeps the controller so tearDown destroys the activity even when an assertion
 * fails. The model tests build MonthYear and CountryRanking directly from the application's
 * resources. The history data holds three months, newest first, and the month picker, the card
 * podium and the ball podium all read from it.
 */
package com.fennotec.flagswar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Nineteen distinct letters, whose prefixes give names of exact lengths for the size test.
     */
    private static final String NAME = "Abcdefghijklmnopqrs";
    /**
     * Set by openHistory and destroyed in tearDown, and stays null in tests that never open a
     * screen.
     */
    private ActivityController<ActivityMain> controller;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void historyTabShowsTheNewestPodiumAsCardsThenAsBalls() throws Exception {
        ActivityMain main = openHistory();

        // The newest month is the one selected at first.
        assertEquals("November 2026", text(main, R.id.history_monthYear_text));
        assertEquals(Arrays.asList("United States", "300", "France", "260", "Spain", "140"), Arrays.asList(
                text(main, R.id.country_first), text(main, R.id.points_first), text(main, R.id.country_second),
                text(main, R.id.points_second), text(main, R.id.country_third), text(main, R.id.points_third)));
        assertNotNull(((ImageView) main.findViewById(R.id.flag_first)).getDrawable());
        // The first-place card has an animation attached when it is shown.
        assertFalse(shadowOf((View) main.findViewById(R.id.ranking_first_cardView)).getAnimations().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_ranking_layout).getVisibility());

        Toolbar toolbar = main.findViewById(R.id.action_bar);
        MenuItem balls = toolbar.getMenu().findItem(R.id.action_switch_standard_balls);
        main.onOptionsItemSelected(balls);
        // Waits up to five seconds for the ball podium to become visible.
        Device.runUntil(() -> main.findViewById(R.id.history_ranking_balls).getVisibility() == View.VISIBLE, 5000);

        assertEquals(View.GONE, main.findViewById(R.id.history_ranking_layout).getVisibility());
        // On a ball, United States keeps its first 12 characters followed by three dots, while
        // France and Spain fit unchanged.
        assertEquals(Arrays.asList("United State...", "France", "Spain"), Arrays.asList(text(main, R.id.ball_name_first),
                text(main, R.id.ball_name_second), text(main, R.id.ball_name_third)));
        assertEquals("300", text(main, R.id.ball_points_first));
        // Each ball flag is a composed bitmap, not a packaged drawable.
        for (int flag : new int[] {R.id.ball_flag_first, R.id.ball_flag_second, R.id.ball_flag_third})
            assertTrue(((ImageView) main.findViewById(flag)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void monthPickerListsEveryMonthAndShowsThePickedPodium() throws Exception {
        ActivityMain main = openHistory();

        main.findViewById(R.id.history_dateLayout).performClick();
        Device.runUntil(() -> false, 300);
        DatePickerFragment picker = (DatePickerFragment) main.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_DATEPICKER_TAG");
        Spinner spinner = picker.getDialog().findViewById(R.id.dateSpinner);
        List<String> months = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            months.add(spinner.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("November 2026", "October 2026", "September 2026"), months);
        // The newest month is selected when the picker opens.
        assertEquals(0, spinner.getSelectedItemPosition());

        // Choosing an item loads that month and closes the dialog without any confirm step.
        spinner.setSelection(1);
        Device.runUntil(() -> false, 300);

        assertNull(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DATEPICKER_TAG"));
        assertEquals("October 2026", text(main, R.id.history_monthYear_text));
        assertEquals(Arrays.asList("United States", "Brazil", "150", "Japan"), Arrays.asList(text(main, R.id.country_first),
                text(main, R.id.country_second), text(main, R.id.points_second), text(main, R.id.country_third)));
    }

    @Test
    public void serverWithoutHistoryShowsTheEmptyState() throws Exception {
        // The stand-in has no delete: documents without datePodium are left out of the ordered query.
        for (String month : new String[] {"2026-09", "2026-10", "2026-11"})
            FirebaseFirestore.getInstance().collection("rankingHistory").document(month).set(new HashMap<String, Object>());

        // Every month document now lacks datePodium, so the ordered query returns nothing.
        ActivityMain main = openHistory();

        assertEquals(View.VISIBLE, main.findViewById(R.id.history_ranking_empty).getVisibility());
        // With no month to pick, the date card is hidden as well.
        assertEquals(View.GONE, main.findViewById(R.id.history_dateCardView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.history_ranking_layout).getVisibility());
    }

    /**
     * Builds its label from a year-month key. A month number past 12 leaves the month name empty,
     * so only the space and the year remain.
     */
    @Test
    public void monthYearLabelNamesTheMonthOrLeavesItOut() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String[] names = {"January", "February", "March", "April", "May", "June", "July", "August", "September",
                "October", "November", "December"};
        for (int m = 1; m <= 12; m++)
            assertEquals(names[m - 1] + " 2025", new MonthYear(resources, String.format("2025-%02d", m)).toString());
        assertEquals(" 2026", new MonthYear(resources, "2026-13").toString());
    }

    /**
     * Within each month, entries are sorted by points, highest first. The copy read back from the
     * parcel must give the same dates, default date and order as the original.
     */
    @Test
    public void countryRankingSortsEachMonthAndSurvivesAParcel() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        CountryRanking history = new CountryRanking();
        history.addDate(resources, "2026-11", podium("fr", 5L, "us", 9L, "de", 7L));
        history.addDate(resources, "2026-10", podium("jp", 1L, "br", 3L));

        Parcel parcel = Parcel.obtain();
        history.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CountryRanking copy = CountryRanking.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only once the copy has been read.
        parcel.recycle();

        for (CountryRanking ranking : new CountryRanking[] {history, copy}) {
            assertEquals("[November 2026, October 2026]", ranking.getDates().toString());
            assertEquals("2026-11", ranking.getDefaultDate().getKey());
            assertEquals("[[us -> 9], [de -> 7], [fr -> 5]]", ranking.getRanking("2026-11").toString());
            assertEquals("[[br -> 3], [jp -> 1]]", ranking.getRanking("2026-10").toString());
        }
    }

    @Test
    public void podiumNamesShrinkPastTenFourteenAndEighteenCharacters() throws Exception {
        ActivityMain main = openHistory();
        HistoryFragment fragment = (HistoryFragment) main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_CURRENT_TAG");
        int large = main.getResources().getDimensionPixelSize(R.dimen.textSize_l);
        // First place is 1.2 times textSize_l, second is 1.0 times and third is 0.9 times, each
        // cast down to whole pixels.
        int first = (int) (large * 1.2f), second = large, third = (int) (large * 0.9f);

        // November's podium is us, fr, es: the names, by length, give the place size times the ratio.
        int[][] lengthsAndPercents = {{19, 70, 15, 80, 11, 90}, {18, 80, 14, 90, 10, 100}};
        // Names longer than 18 letters get 70%, longer than 14 get 80%, longer than 10 get 90%,
        // and shorter ones keep 100%. If textSize_l were 40 px, first place would be 48 px, and a
        // 19-letter name would get 48 x 70 / 100 = 33.6 px.
        for (int[] c : lengthsAndPercents) {
            HashMap<String, String> names = new HashMap<>();
            names.put("us", NAME.substring(0, c[0]));
            names.put("fr", NAME.substring(0, c[2]));
            names.put("es", NAME.substring(0, c[4]));
            // Replaces the country names before the podium is redrawn, and the idle then runs the
            // posted UI work.
            main.getFlagResources().loadFlags(names);
            fragment.refresh("");
            Device.idle();

            assertEquals(first * c[1] / 100f, size(main, R.id.country_first), 0.01f);
            assertEquals(second * c[3] / 100f, size(main, R.id.country_second), 0.01f);
            assertEquals(third * c[5] / 100f, size(main, R.id.country_third), 0.01f);
        }
    }

    /**
     * Idling runs only work that is already due; it does not wait for more.
     */
    private ActivityMain openHistory() throws Exception {
        controller = Device.startMain();
        ActivityMain main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.menu_bar)).setSelectedItemId(R.id.menuItem_history);
        Device.idle();
        return main;
    }


    /**
     * Arguments come in code and points pairs. Points must be Long values such as 5L, because a
     * plain int throws ClassCastException.
     */
    private static HashMap<String, Long> podium(Object... codesAndPoints) {
        HashMap<String, Long> podium = new HashMap<>();
        for (int i = 0; i < codesAndPoints.length; i += 2)
            podium.put((String) codesAndPoints[i], (Long) codesAndPoints[i + 1]);
        return podium;
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns the text size in pixels.
     */
    private static float size(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getTextSize();
    }
}
