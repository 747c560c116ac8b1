/*
 * Drives the main screen's Ranking tab through Robolectric and checks what it shows against the
 * server data in Firestore. Each test starts the main activity via Device and reads the
 * RecyclerView through the row helper, which scrolls a position into view and waits for its
 * holder. Rows are compared as name-plus-points strings built by text. setPoints overwrites one
 * country's document in the "flags" collection, so a test can change scores before or between
 * starts. The last test checks RankingEntry's ordering on its own, without any screen.
 */
package com.fennotec.flagswar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Ranking tab: the list, its empty state, the refresh on a second tap and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test. The ten countries and scores expected below are not written by
        // this class, so they come from the state this prepares.
        Device.prepare();
    }

    @Test
    public void listShowsCountriesInScoreOrderWithMedalsAndTheSelectedCountryHighlighted() throws Exception {
        // France is stored as the user's country before the start, so its row (second place, 95
        // points) is the one that must be highlighted.
        new FlagSettings(RuntimeEnvironment.getApplication()).setCountry("fr");
        ActivityMain main = Device.startMain().get();
        RecyclerView list = main.findViewById(R.id.ranking_list);

        // rows reads every adapter position, so the list must hold exactly these ten entries, in
        // descending score order.
        assertEquals(Arrays.asList("United States 120", "France 95", "Brazil 80", "Germany 64", "Spain 50",
                "Japan 41", "United Kingdom 33", "Italy 20", "Nepal 12", "European Union 7"), rows(list));

        // Indexed by place minus one: place 1 expects gold, 2 silver, 3 copper.
        int[] medals = {R.drawable.medal_gold, R.drawable.medal_silver, R.drawable.medal_copper};
        // Starts at the largest int so the first card always passes the size check. Each later
        // card must then be strictly lower than the one above it, e.g. place 2 shorter than place
        // 1.
        int previousHeight = Integer.MAX_VALUE;
        for (int place = 1; place <= 4; place++) {
            View row = row(list, place - 1);
            ImageView medal = row.findViewById(R.id.entry_ranking_medal);
            TextView number = row.findViewById(R.id.entry_ranking_place);
            // Podium places show a medal image and hide the number. From place 4 on, the number
            // shows as text instead of a medal.
            if (place <= 3) {
                assertEquals(View.VISIBLE, medal.getVisibility());
                // getCreatedFromResId tells which drawable resource the ImageView was given, so
                // the check is on the resource id, not on pixels.
                assertEquals(medals[place - 1], shadowOf(medal.getDrawable()).getCreatedFromResId());
                assertEquals(View.GONE, number.getVisibility());
            } else {
                assertEquals(View.GONE, medal.getVisibility());
                assertEquals(View.VISIBLE, number.getVisibility());
                assertEquals("4", number.getText().toString());
            }
            int height = row.findViewById(R.id.entry_ranking_cardView).getHeight();
            assertTrue("place " + place + " card is smaller than the one above", height < previousHeight);
            previousHeight = height;
        }
        ImageView flag = row(list, 0).findViewById(R.id.entry_ranking_flag);
        assertEquals(R.drawable.flag_us, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // Position 1 is France, the stored country, so it takes the theme's highlight colour. The
        // leader at position 0 keeps the normal entry colour.
        assertEquals(themeColor(main, R.attr.rankingEntry_highlightBackgroundColor), cardColor(list, 1));
        assertEquals(themeColor(main, R.attr.rankingEntry_BackgroundColor), cardColor(list, 0));
    }

    @Test
    public void withNoCountryScoringTheEmptyStateShows() throws Exception {
        // Setting every code to zero points, "un" included, leaves no country with a score. The
        // screen must then hide the list and show the empty message, not a list of zero-score
        // rows.
        for (String code : new String[] {"us", "fr", "es", "de", "gb", "it", "br", "jp", "np", "eu", "un"})
            setPoints(code, 0L);
        ActivityMain main = Device.startMain().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.ranking_empty).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ranking_list).getVisibility());
        // Checks that the message text is actually among the shown texts, not only that its
        // container is visible.
        assertTrue(Device.texts(main).contains(main.getString(R.string.ranking_empty)));
    }

    @Test
    public void tappingTheRankingTabAgainReloadsOnlyOnceTheWaitHasPassed() throws Exception {
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = controller.get();
        BottomNavigationView bar = main.findViewById(R.id.menu_bar);
        View loading = main.findViewById(R.id.loading);

        // ActivityMain has not checked the server yet: the first tap reloads.
        setPoints("it", 500L);
        // The tab is selected before ActivityMain has checked the server, so this tap triggers a
        // reload.
        bar.setSelectedItemId(R.id.menuItem_ranking);
        // The loading view shows at once on selection, before any answer arrives.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Waits up to 5000 ms for both conditions together. The 500 points written just before can
        // only appear if the list was reloaded from the server.
        Device.runUntil(() -> loading.getVisibility() == View.GONE && firstRow(main).equals("Italy 500"), 5000);
        assertEquals("Italy 500", firstRow(main));
        assertEquals(View.GONE, loading.getVisibility());

        // Checked just now: a second tap keeps the ranking shown.
        setPoints("it", 20L);
        // Japan at 900 would lead if a reload happened, so an unchanged "Italy 500" below shows
        // that the second tap did not fetch.
        setPoints("jp", 900L);
        bar.setSelectedItemId(R.id.menuItem_ranking);
        // The loading view still appears on the second tap and then hides without new data.
        assertEquals(View.VISIBLE, loading.getVisibility());
        Device.runUntil(() -> loading.getVisibility() == View.GONE, 5000);
        // A condition that never holds makes runUntil just let 300 ms of work pass, giving any
        // late reload a chance to show before the check.
        Device.runUntil(() -> false, 300);
        assertEquals("Italy 500", firstRow(main));
        assertEquals(View.GONE, loading.getVisibility());
        // Destroys the activity so its pending work does not run on into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void theAdBannerShowsUnderTheRankingUntilTheFullVersionIsBought() throws Exception {
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = controller.get();
        View ad = main.findViewById(R.id.ranking_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        int[] adAt = new int[2];
        int[] listAt = new int[2];
        ad.getLocationInWindow(adAt);
        main.findViewById(R.id.ranking_list).getLocationInWindow(listAt);
        // Compares y positions in the window: the banner's top must be at or below the list's
        // bottom edge, which is the list's top plus its height.
        assertTrue("the banner is not under the ranking", adAt[1] >= listAt[1] + main.findViewById(R.id.ranking_list).getHeight());

        // Hands a completed full_version purchase straight to the settings fragment's billing
        // callback. Response code 0 is the billing library's OK, so no store is involved.
        Device.openSettings(main).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                new Purchase("{\"productId\":\"full_version\",\"orderId\":\"GPA.1111-2222\",\"purchaseState\":1}", "sig")));

        // Buying restarts the main screen, which now shows the ranking without the banner.
        ActivityMain premium = Device.restart(controller).get();
        assertEquals(View.VISIBLE, premium.findViewById(R.id.ranking_list).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.ranking_ad).getVisibility());
    }

    @Test
    public void entriesSortByScoreThenByLatestTime() {
        // Built as (code, score, time). The order checked below shows that score counts first and,
        // on a tie, the larger time comes first.
        RankingEntry low = new RankingEntry("jp", 3L, 99L);
        RankingEntry older = new RankingEntry("fr", 5L, 10L);
        RankingEntry newer = new RankingEntry("de", 5L, 20L);
        RankingEntry top = new RankingEntry("us", 9L, 0L);
        List<RankingEntry> entries = new ArrayList<>(Arrays.asList(low, older, newer, top));
        Collections.sort(entries);

        // top (9) leads. newer and older tie on 5, and newer, with time 20, comes before older,
        // with 10. low (3) is last despite having the largest time.
        assertEquals(Arrays.asList(top, newer, older, low), entries);
        // Equal score and time compare as 0 even with different codes, so the code takes no part
        // in the order.
        assertEquals(0, older.compareTo(new RankingEntry("it", 5L, 10L)));
    }

    /**
     * Writes a whole document with set, replacing earlier fields for that code. The name field
     * holds the code itself, and every call writes the same dateLastUpdate.
     */
    private static void setPoints(String code, long points) {
        Map<String, Object> flag = new HashMap<>();
        flag.put("name", code);
        flag.put("points", points);
        flag.put("dateLastUpdate", 1796115600000L);
        // The returned write task is not awaited; the tests rely on the next server read seeing
        // the write.
        FirebaseFirestore.getInstance().collection("flags").document(code).set(flag);
    }

    /** The list's row at a position, scrolled into view. */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        // Waits up to 2000 ms for layout to bind the holder. If it never appears, the next line
        // throws a NullPointerException.
        Device.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins name and points with one space, the format of every expected row, such as "France 95".
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.entry_ranking_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.entry_ranking_points)).getText();
    }

    /**
     * Goes by the adapter's count rather than the visible children, and scrolls each position in
     * so that rows off screen are read too.
     */
    private static List<String> rows(RecyclerView list) throws InterruptedException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            out.add(text(row(list, i)));
        return out;
    }

    private static String firstRow(ActivityMain main) {
        RecyclerView list = main.findViewById(R.id.ranking_list);
        // Gives "" while the list is hidden or the first holder is not bound, so polling
        // conditions can compare strings without null checks.
        RecyclerView.ViewHolder holder = list.isShown() ? list.findViewHolderForAdapterPosition(0) : null;
        return holder == null ? "" : text(holder.itemView);
    }

    private static int cardColor(RecyclerView list, int position) throws InterruptedException {
        // getDefaultColor reads the colour the card uses in its plain state.
        return ((CardView) row(list, position).findViewById(R.id.entry_ranking_cardView))
                .getCardBackgroundColor().getDefaultColor();
    }

    private static int themeColor(ActivityMain main, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so data holds the final colour value rather than a
        // resource id.
        main.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
