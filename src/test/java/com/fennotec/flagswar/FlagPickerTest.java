/*
 * Tests the Vote tab's country choice. Tapping the flag area opens the FlagPickerFragment dialog,
 * clicking a row's card picks that country and closes the dialog, and the tab then shows the
 * country's name, flag and points. startOnVoteTab and tapFlagArea are the shared steps. row
 * searches only the list's laid-out children, so it finds rows that are on screen. With the
 * default locale the United States is preselected, while the fr-rCA test starts with no country
 * chosen.
 */
package com.fennotec.flagswar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Choosing the country on the Vote tab: the flag picker dialog and what the tab shows after it. */
@RunWith(RobolectricTestRunner.class)
public class FlagPickerTest {

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    /**
     * Selects the Vote tab and gives it half a second of looper time to load.
     */
    private static ActivityMain startOnVoteTab(ActivityController<ActivityMain> controller) throws Exception {
        ActivityMain main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.menu_bar)).setSelectedItemId(R.id.menuItem_vote);
        Device.runUntil(() -> false, 500);
        return main;
    }

    /**
     * Returns null if no dialog was added under the picker's tag.
     */
    private static FlagPickerFragment tapFlagArea(ActivityMain main) throws Exception {
        main.findViewById(R.id.flag_selection_layout).performClick();
        Device.runUntil(() -> false, 300);
        return (FlagPickerFragment) main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_flagPicker_TAG");
    }

    /**
     * Matches the shown name exactly and returns null when no laid-out row has it.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.entry_flagPicker_name)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    /**
     * A result of 0 means the drawable was not built from a packaged resource.
     */
    private static int resId(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickingACountryShowsItsNameFlagAndPointsOnTheVoteTab() throws Exception {
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = startOnVoteTab(controller);

        FlagPickerFragment picker = tapFlagArea(main);
        RecyclerView list = picker.getDialog().findViewById(R.id.flagPicker_list);
        // The adapter holds all eleven countries, even though only the laid-out rows are read
        // below.
        assertEquals(11, list.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        // Only the rows on screen are read, so the order check covers the visible part of the
        // list.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.entry_flagPicker_name)).getText().toString());
        List<String> sorted = new ArrayList<>(names);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, names);
        // the locale's country (US) is the current one: checked, and the list is scrolled to it
        View us = row(list, "United States");
        assertTrue(((RadioButton) us.findViewById(R.id.entry_flagPicker_radio)).isChecked());
        View uk = row(list, "United Kingdom");
        assertFalse(((RadioButton) uk.findViewById(R.id.entry_flagPicker_radio)).isChecked());
        assertEquals(R.drawable.flag_gb, resId(uk.findViewById(R.id.entry_flagPicker_drawable)));
        // Card backgrounds alternate: rows 0 and 2 share a colour and row 1 has the other one.
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++)
            colours[i] = ((CardView) list.getChildAt(i).findViewById(R.id.entry_flagPicker_cardView))
                    .getCardBackgroundColor().getDefaultColor();
        assertNotEquals(colours[0], colours[1]);
        assertEquals(colours[0], colours[2]);

        // Clicking the card, not the radio button, makes the pick.
        uk.findViewById(R.id.entry_flagPicker_cardView).performClick();
        Device.runUntil(() -> false, 300);

        // The pick also closes the dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_flagPicker_TAG"));
        TextView name = main.findViewById(R.id.country_selection_name);
        assertEquals("United Kingdom", name.getText().toString());
        // 14 letters: above the medium limit, so the name is shrunk by the medium ratio
        float standard = main.getResources().getDimensionPixelSize(R.dimen.textSize_xxl);
        assertEquals(standard * main.getResources().getInteger(R.integer.m_names_ratio) / 100, name.getTextSize(), 0.01);
        assertEquals(R.drawable.flag_gb, resId(main.findViewById(R.id.country_selection_image)));
        assertEquals("33 points", ((TextView) main.findViewById(R.id.country_selection_points)).getText().toString());

        // The flags as a parcel carries them to the picker still find a country's canvas.
        Parcel parcel = Parcel.obtain();
        main.getFlagResources().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FlagResources carried = FlagResources.CREATOR.createFromParcel(parcel);
        assertEquals(R.drawable.canvas_gb, shadowOf(carried.loadCanvas(main.getResources(), "GB")).getCreatedFromResId());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void withNoCountryChosenTheVoteTabAsksForOne() throws Exception {
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = startOnVoteTab(controller);

        assertEquals(View.VISIBLE, main.findViewById(R.id.vote_no_country_choosen).getVisibility());
        RecyclerView list = tapFlagArea(main).getDialog().findViewById(R.id.flagPicker_list);
        // With no country chosen, no radio button is checked.
        for (int i = 0; i < list.getChildCount(); i++)
            assertFalse(((RadioButton) list.getChildAt(i).findViewById(R.id.entry_flagPicker_radio)).isChecked());
        row(list, "Japan").findViewById(R.id.entry_flagPicker_cardView).performClick();
        Device.runUntil(() -> false, 300);

        assertEquals(View.GONE, main.findViewById(R.id.vote_no_country_choosen).getVisibility());
        assertEquals("Japan", ((TextView) main.findViewById(R.id.country_selection_name)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void inBallsModeTheVoteTabShowsTheCountrysBall() throws Exception {
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = startOnVoteTab(controller);
        ImageView image = main.findViewById(R.id.country_selection_image);
        // In list mode the tab shows the packaged US flag.
        assertEquals(R.drawable.flag_us, resId(image));

        MenuItem switchItem = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu()
                .findItem(R.id.action_switch_standard_balls);
        // The worker composing the ball waits for the resources while the test holds them.
        synchronized (main.getResources().getAssets()) {
            main.onOptionsItemSelected(switchItem);
            // while the ball is composed, switching back is refused
            main.onOptionsItemSelected(switchItem);
        }
        // Waits up to three seconds for the image to change from the packaged flag.
        Device.runUntil(() -> resId(image) != R.drawable.flag_us, 3000);

        // the ball is composed off the main thread from the country's canvas: no packaged drawable
        assertEquals(0, resId(image));
        // The icon offers the list, so the second switch made inside the lock did not take effect.
        assertEquals(R.drawable.icon_standard, shadowOf(switchItem.getIcon()).getCreatedFromResId());
        controller.pause().stop().destroy();
    }

    /**
     * Italy sits at index 4 and is expected at 4, because it has fewer than five rows above it.
     * Japan at index 5 is expected at 0, five rows above it. The last case expects 11, one past
     * the last index.
     */
    @Test
    public void scrollPositionStartsTheListFiveRowsAboveTheCurrentCountry() throws Exception {
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = startOnVoteTab(controller);
        // by name: Brazil, European Union, France, Germany, Italy, Japan, ... (11 countries)
        String[] codes = {"it", "jp", ""};
        int[] expected = {4, 0, 11};
        for (int i = 0; i < codes.length; i++) {
            main.selectCountry(codes[i]);
            FlagPickerFragment picker = tapFlagArea(main);
            assertEquals(codes[i], expected[i], picker.getScrollPosition());
            // The dialog is closed and the looper idled so that the next tapFlagArea finds a new
            // dialog, not the old one under the same tag.
            picker.dismiss();
            Device.idle();
        }
        controller.pause().stop().destroy();
    }
}
