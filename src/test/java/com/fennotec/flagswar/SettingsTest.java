/*
 * Covers the Settings tab and the FlagSettings store behind it: vote stats, version text, night
 * mode and the in-app purchase flow. Tests start ActivityMain through start(), which keeps the
 * controller in a field. restart() replaces that controller, and tearDown destroys whichever
 * activity is current. Purchases go straight into the fragment's onPurchasesUpdated with hand-made
 * BillingResult codes and Purchase JSON instead of a real store. Restarts after a theme change or
 * a purchase are followed through Device.restart, and the checks then run on the new activity.
 */
package com.fennotec.flagswar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.ColorStateList;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Controller of the current activity. It is reassigned on every start and restart, so tearDown
     * ends the latest one.
     */
    private ActivityController<ActivityMain> controller;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    @After
    public void tearDown() {
        // Stays null when a test never starts the activity, as in the two store-only tests at the
        // end.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void settingsTabShowsVotesVersionAndFreeState() throws Exception {
        ActivityMain main = start();
        // Two votes for two different codes must show as 2 in the stats row.
        main.getSettings().incrementCount("fr");
        main.getSettings().incrementCount("us");

        Device.openSettings(main);

        assertEquals("2", text(main, R.id.settings_stats_nbVotes));
        // The expected text ties this test to the app's version name.
        assertEquals("v1.2.1", text(main, R.id.settings_version_text));
        assertEquals("Free version", text(main, R.id.settings_appState_text));
    }

    @Test
    public void nightSwitchRestartsDarkWithTheLoadedDataAndTheChoiceLasts() throws Exception {
        // Key-value pairs for the server's info answer. The checks after the dark restart expect
        // the new activity to hold these same values.
        Device.setServerInfos("waitingTime", 900L, "newsMsg", "Night news");
        Device.openSettings(start());

        ((Switch) controller.get().findViewById(R.id.settings_nightSwitch)).performClick();
        // Clicking the switch restarts the main screen. restart() swaps the controller, so later
        // checks and tearDown act on the dark activity.
        ActivityMain dark = restart();

        // The theme's entry background must resolve to the dark palette colour; this is how the
        // test tells which theme was applied.
        assertEquals(color(R.color.dark_rankingEntry_background), themeColor(dark));
        // The checked tab reads on the bar and stands out from the others.
        ColorStateList items = ((BottomNavigationView) dark.findViewById(R.id.menu_bar)).getItemTextColor();
        int checked = items.getColorForState(new int[] {android.R.attr.state_checked}, 0);
        // 4.5 is the WCAG AA contrast ratio for normal text, so the checked label stays readable
        // on the dark background.
        assertTrue(ColorUtils.calculateContrast(checked, color(R.color.dark_background)) >= 4.5);
        // The checked colour must also differ from the unchecked default by a contrast of at least
        // 1.4, so the selected tab stands out.
        assertTrue(ColorUtils.calculateContrast(checked, items.getDefaultColor()) >= 1.4);
        // The restarted activity still has the ten entries, the history's three dates, the news
        // and the waiting time, so the loaded data is carried across the theme restart.
        assertEquals(10, ((RecyclerView) dark.findViewById(R.id.ranking_list)).getAdapter().getItemCount());
        assertTrue(Device.texts(dark).contains("United States"));
        assertEquals(3, dark.history.getDates().size());
        assertEquals("Night news", dark.newsMessage);
        assertEquals(900, dark.getSettings().getWaitingTime());

        // The next start keeps the dark theme; the switch, now on, leads back to light.
        controller.pause().stop().destroy();
        // A fresh start, not a restart, so the dark theme can only come from the stored choice.
        ActivityMain next = start();
        assertEquals(color(R.color.dark_rankingEntry_background), themeColor(next));
        Device.openSettings(next);
        Switch night = next.findViewById(R.id.settings_nightSwitch);
        assertTrue(night.isChecked());
        night.performClick();
        // Clicking the now-checked switch leads to light after one more restart.
        assertEquals(color(R.color.light_rankingEntry_background), themeColor(restart()));
    }

    @Test
    public void withoutAStoreThePurchaseRowDimsAndTellsThatPurchasesCannotBeQueried() throws Exception {
        ActivityMain main = start();
        Device.openSettings(main);
        View row = main.findViewById(R.id.settings_app_purchase_layout);
        assertEquals(View.VISIBLE, row.getVisibility());
        // The row dims only once the billing query has failed, which happens later, so the test
        // waits up to 3000 ms for alpha to drop below 1.
        Device.runUntil(() -> row.getAlpha() < 1f, 3000);
        // 0.6 is the dimmed alpha; the 0.001 tolerance absorbs float rounding.
        assertEquals(0.6f, row.getAlpha(), 0.001f);

        // Clicking the dimmed row must only show the query-failed toast: no premium is granted and
        // no activity is started.
        row.performClick();
        Device.idle();

        assertEquals(main.getString(R.string.infos_IAP_query_KO), ShadowToast.getTextOfLatestToast());
        assertFalse(main.getSettings().isPremium());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void completedPurchaseMakesTheAppFullAndRestartsWithoutAds() throws Exception {
        ActivityMain main = start();
        // Response code 0 with one full_version purchase is the successful case.
        Device.openSettings(main).onPurchasesUpdated(result(0), purchase("GPA.1234-5678"));
        // Runs queued main-thread work so the toast and the stored state are in place before the
        // checks.
        Device.idle();

        assertTrue(main.getSettings().isPremium());
        // The purchase's order id becomes the stored serial.
        assertEquals("GPA.1234-5678", main.getSettings().getSerial());
        assertEquals(main.getString(R.string.infos_IAP_OK), ShadowToast.getTextOfLatestToast());
        ActivityMain full = restart();
        // After the restart, the premium state hides both the ranking banner and the purchase row,
        // and the state label reads "Full version".
        assertEquals(View.GONE, full.findViewById(R.id.ranking_ad).getVisibility());
        Device.openSettings(full);
        assertEquals(View.GONE, full.findViewById(R.id.settings_app_purchase_layout).getVisibility());
        assertEquals("Full version", text(full, R.id.settings_appState_text));
    }

    @Test
    public void cancelledOrFailedPurchaseChangesNothing() throws Exception {
        ActivityMain main = start();
        SettingsFragment settings = Device.openSettings(main);

        // Codes 1 and 6 are the billing library's user-cancelled and error results. Each comes
        // with an otherwise valid purchase, so only the code decides the outcome.
        settings.onPurchasesUpdated(result(1), purchase("GPA.1234-5678"));
        settings.onPurchasesUpdated(result(6), purchase("GPA.1234-5678"));
        Device.idle();

        assertFalse(main.getSettings().isPremium());
        // The serial keeps the value it had before either call, so neither failed result stored
        // the order id.
        assertEquals("9876543210", main.getSettings().getSerial());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void blacklistedSerialLosesThePremiumTokenAtTheNextStart() throws Exception {
        ActivityMain main = start();
        // This order id is on the blacklist, yet the purchase still grants premium at once; only
        // the next start takes it back.
        Device.openSettings(main).onPurchasesUpdated(result(0), purchase("GPA.0000-0000-0000-00000"));
        assertTrue(main.getSettings().isPremium());
        controller.pause().stop().destroy();

        // A new start runs the checks again, and that is when the blacklisted serial loses its
        // token.
        ActivityMain next = start();

        assertFalse(next.getSettings().isPremium());
        Device.openSettings(next);
        assertEquals("Free version", text(next, R.id.settings_appState_text));
        // The purchase row stays disabled for a blacklisted serial, so it can't be used to buy
        // again.
        assertFalse(next.findViewById(R.id.settings_app_purchase_layout).isEnabled());

        // The night-mode restart keeps the blacklist that the loading screen handed on.
        ((Switch) next.findViewById(R.id.settings_nightSwitch)).performClick();
        // The row is still disabled after the night-mode restart, so the blacklist outlives the
        // restart even without a new loading screen.
        ActivityMain dark = restart();
        Device.openSettings(dark);
        assertFalse(dark.findViewById(R.id.settings_app_purchase_layout).isEnabled());
    }

    @Test
    public void premiumTokenHoldsOnlyOnTheDeviceThatStoredItUntilCleared() {
        // Works on the store directly; no activity is started.
        FlagSettings store = new FlagSettings(RuntimeEnvironment.getApplication());
        assertFalse(store.isPremium());

        store.storePremiumToken();
        assertTrue(store.isPremium());
        // The token is bound to ANDROID_ID. Under another id isPremium is false, and switching
        // back makes it true again, which shows that the token itself was never removed.
        setAndroidId("device-0002");
        assertFalse(store.isPremium());
        setAndroidId("device-0001");
        assertTrue(store.isPremium());

        store.clearPremiumToken();
        assertFalse(store.isPremium());
    }

    @Test
    public void setThemeModeReportsOnlyAChangeAndKeepsIt() {
        Application app = RuntimeEnvironment.getApplication();
        FlagSettings store = new FlagSettings(app);

        // setThemeMode returns true only on a change. 0 on a fresh store is no change, so 0 is the
        // starting mode; 0 to 1 is a change, and 1 again is not.
        assertFalse(store.setThemeMode(0));
        assertTrue(store.setThemeMode(1));
        assertFalse(store.setThemeMode(1));
        // A new FlagSettings reads the persisted mode: 1 maps to the dark style and 0 to the light
        // style.
        assertEquals(R.style.FW_Dark_Theme, new FlagSettings(app).getThemeStyleRes());
        assertTrue(store.setThemeMode(0));
        assertEquals(R.style.FW_Light_Theme, new FlagSettings(app).getThemeStyleRes());
    }

    /**
     * Keeps the controller so that tearDown and restart act on this activity.
     */
    private ActivityMain start() throws Exception {
        controller = Device.startMain();
        return controller.get();
    }

    private ActivityMain restart() throws InterruptedException {
        controller = Device.restart(controller);
        return controller.get();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds a full_version Purchase from JSON, with "sig" as the signature; only the order id
     * varies between tests.
     */
    private static java.util.List<Purchase> purchase(String orderId) throws Exception {
        return Collections.singletonList(new Purchase("{\"orderId\":\"" + orderId
                + "\",\"productId\":\"full_version\",\"purchaseState\":1,\"purchaseToken\":\"tok\"}", "sig"));
    }

    private static void setAndroidId(String id) {
        // Writes through the shadowed content resolver, so the store sees a different device on
        // its next isPremium call.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static int themeColor(ActivityMain main) {
        TypedValue value = new TypedValue();
        // The entry background attribute has a different value in the light and dark themes, which
        // makes it the probe for the current theme.
        main.getTheme().resolveAttribute(R.attr.rankingEntry_BackgroundColor, value, true);
        return value.data;
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
