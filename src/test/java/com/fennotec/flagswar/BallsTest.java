/*
 * Checks the Ranking tab's switch between the list and floating flag balls on a simulated device,
 * then checks the ball helpers on their own. Each screen test starts from Device.prepare, reaches
 * the main screen through Device.startMain, flips the mode by calling onOptionsItemSelected with
 * the toolbar's switch item, and then calls waitForBalls. waitForBalls steps the main looper until
 * the ball container is shown with the expected number of children. The expected ball sizes are
 * worked out again here from the canvas view's size and the scores. CellGrid and BallComposer are
 * tested without any activity.
 */
package com.fennotec.flagswar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Ranking tab's floating flag balls: the mode switch, their sizes, their places and their paint. */
@RunWith(RobolectricTestRunner.class)
public class BallsTest {

    @Before
    public void setUp() throws Exception {
        // Sets an ANDROID_ID and a connected network, and clears the services' static instance
        // fields before any screen starts.
        Device.prepare();
        // The balls float forever: frames only come as the clock moves, or idling never ends.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Starts in list mode, switches to balls and checks each ball's size from its score. It then
     * checks that the History tab keeps a mode of its own, that a new main screen reopens in the
     * kept Ranking mode, and that switching to balls again still works.
     */
    @Test
    public void theActionIconSwitchesTheRankingToFlagBallsAndBackAndTheChoiceIsKept() throws Exception {
        ActivityController<ActivityMain> first = Device.startMain();
        ActivityMain main = first.get();
        // The icon shows the mode the switch would go to: list mode shows the balls icon, and
        // balls mode shows the standard icon.
        assertEquals(R.drawable.icon_balls, icon(main));

        main.onOptionsItemSelected(switchItem(main));
        // Ten balls are expected, one for each ranked country whose scores add up to 522.
        ViewGroup balls = waitForBalls(main, 10);
        assertEquals(View.GONE, main.findViewById(R.id.ranking_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(R.drawable.icon_standard, icon(main));
        // Each ball is painted from its flag, its area the country's share of the canvas width squared.
        Map<Integer, Long> scoreByFlagColor = new HashMap<>();
        for (RankingEntry entry : main.getRankingList())
            scoreByFlagColor.put(flagColor(main, entry.getCode()), entry.getScore());
        // The canvas is the open tab fragment's root view, and the ball area is a square whose
        // side is 80% of its width.
        int width = canvas(main).getWidth();
        // With a width of 1000 px the area is 800 x 800 = 640000. A score of 52 gives sqrt(640000
        // x 52 / 522) = sqrt(63754) ≈ 252 px. The multiplication runs in long before the division,
        // so the division truncates only once.
        for (int i = 0; i < balls.getChildCount(); i++) {
            ImageView ball = (ImageView) balls.getChildAt(i);
            Long score = scoreByFlagColor.get(bodyColor(ball));
            assertNotNull("a ball not painted from a ranked flag", score);
            // 522: the ten server scores' total
            assertEquals((int) Math.sqrt((long) ((width * 0.8f) * (width * 0.8f)) * score / 522), ball.getLayoutParams().width);
        }

        // The History tab keeps its own mode under the same icon.
        ((BottomNavigationView) main.findViewById(R.id.menu_bar)).setSelectedItemId(R.id.menuItem_history);
        // A condition that never holds turns runUntil into a fixed wait that lets the looper and
        // real time run for the whole timeout.
        Device.runUntil(() -> false, 500);
        assertEquals(R.drawable.icon_balls, icon(main));
        // Switching here, in the History tab, must leave the Ranking tab's stored choice as it
        // was.
        main.onOptionsItemSelected(switchItem(main));
        assertEquals(R.drawable.icon_standard, icon(main));
        // The screen gets a second of looper time after the switch before it is taken through
        // pause, stop and destroy.
        Device.runUntil(() -> false, 1000);
        first.pause().stop().destroy();

        // A new main screen reads the kept choice, so it opens straight into balls with the icon
        // already offering the list.
        ActivityMain next = Device.startMain().get();
        waitForBalls(next, 10);
        assertEquals(R.drawable.icon_standard, icon(next));
        // Switching back shows the list and hides the ball container.
        next.onOptionsItemSelected(switchItem(next));
        Device.runUntil(() -> false, 500);
        assertEquals(View.VISIBLE, next.findViewById(R.id.ranking_list).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.ranking_balls).getVisibility());
        assertEquals(R.drawable.icon_balls, icon(next));

        // Balls a second time in the same tab replace the first ones, and the bottom bar still answers.
        next.onOptionsItemSelected(switchItem(next));
        // The wait ends once the container again holds exactly ten children, so balls left over
        // from the first set would keep it waiting until the timeout.
        waitForBalls(next, 10);
        BottomNavigationView bar = next.findViewById(R.id.menu_bar);
        // The bottom bar must still accept a new tab after the balls were rebuilt.
        bar.setSelectedItemId(R.id.menuItem_vote);
        assertEquals(R.id.menuItem_vote, bar.getSelectedItemId());
    }

    /**
     * Switches to the list and back to balls while the asset manager's lock is held, and destroys
     * the screen inside that lock. The placing worker is therefore still blocked when the screen
     * goes away.
     */
    @Test
    public void leavingWhileTheBallsArePlacedBreaksNothing() throws Exception {
        // Balls mode is stored before launch, so the screen opens with balls already placed.
        new FlagSettings(RuntimeEnvironment.getApplication()).setRankingBallsEnabled(true);
        ActivityController<ActivityMain> controller = Device.startMain();
        ActivityMain main = controller.get();
        waitForBalls(main, 10);
        // Back to the list first, so the next switch starts a new placement.
        main.onOptionsItemSelected(switchItem(main));
        // The worker placing the balls again waits for the resources while the test holds them.
        synchronized (main.getResources().getAssets()) {
            main.onOptionsItemSelected(switchItem(main));
            controller.pause().stop().destroy();
        }
        // The worker stops, and nothing it posted runs on the gone screen: no thread dies, as it
        // would take the app down.
        List<Throwable> crashes = new ArrayList<>();
        // For the next two seconds, any exception that escapes a thread is collected instead of
        // ending the run. The handler is then reset to null so later tests get the default
        // behaviour.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Device.runUntil(() -> false, 2000);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    @Config(qualifiers = "h800dp") // room for all 30 balls with their margins
    public void withManyCountriesTheBallsShareTheWholeCanvasAndOnlyTheFirstMaxFlagsShow() throws Exception {
        // 61 countries: more than twice max_flags_number_canvas (30), all scoring the same.
        String[] codes = {"us", "fr", "es", "de", "gb", "it", "br", "jp", "np", "eu", "un"};
        // The first eleven documents use the known codes as ids. The other fifty use ids f11 to
        // f60 but repeat the known names, and each document gets a distinct update time.
        for (int i = 0; i < 61; i++) {
            Map<String, Object> flag = new HashMap<>();
            flag.put("name", codes[i % codes.length]);
            flag.put("points", 10L);
            flag.put("dateLastUpdate", 1796115600000L + i);
            FirebaseFirestore.getInstance().collection("flags").document(i < codes.length ? codes[i] : "f" + i).set(flag);
        }
        new FlagSettings(RuntimeEnvironment.getApplication()).setRankingBallsEnabled(true);
        ActivityMain main = Device.startMain().get();
        // Waiting for exactly 30 children checks the cap on shown flags.
        ViewGroup balls = waitForBalls(main, 30);

        View canvas = canvas(main);
        assertEquals(30, balls.getChildCount());
        // The area is width x height, and the total of the 30 shown is raised by 10% for those left out.
        long area = (long) ((canvas.getWidth() * 0.8f) * (canvas.getHeight() * 0.8f));
        // The cast makes 300 x 1.1 exactly 330, so each ball gets 10 / 330 of the area. For a 1000
        // x 2000 px canvas the area is 1280000, giving 1280000 x 10 / 330 = 38787 and a side of
        // 196 px.
        int size = (int) Math.sqrt(area * 10 / (int) (300 * 1.1));
        for (int i = 0; i < balls.getChildCount(); i++)
            assertEquals(size, balls.getChildAt(i).getLayoutParams().width);
    }

    /**
     * CellGrid(75, 45) has 15 px cells. allocate adds the margin to the size, rounds up to whole
     * cells, and scans rows from top to bottom and each row from left to right. It returns the
     * top-left pixel of the first free block that fits, or {-1, -1} when none does.
     */
    @Test
    public void cellGridPlacesFirstFitInWholeCellsThatCoverTheObjectUpToTheEdges() {
        CellGrid grid = new CellGrid(75, 45); // 5 x 3 cells of 15 px
        assertArrayEquals(new int[] {0, 0}, grid.allocate(20, 20, 5));   // 25 px: 2 x 2 cells
        assertArrayEquals(new int[] {30, 0}, grid.allocate(10, 10, 5));  // 1 x 1, first free cell
        // Sixteen and thirty pixels both round up to two cells, and columns 3 and 4 are the first
        // pair free in rows 0 and 1.
        assertArrayEquals(new int[] {45, 0}, grid.allocate(16, 30, 0));  // 2 x 2, flush with the right edge
        // Row 0 is full by now, so the first free cell is column 2 of row 1.
        assertArrayEquals(new int[] {30, 15}, grid.allocate(5, 5, 0));   // under 15 px still takes a cell
        assertArrayEquals(new int[] {0, 30}, grid.allocate(75, 15, 0));  // the whole width, on the bottom row
        assertArrayEquals(new int[] {-1, -1}, grid.allocate(1, 1, 0));   // full
    }

    /**
     * compose turns a model picture into a ball. Model pixels in the green marker take the flag's
     * colour, and the eye colour depends on the rank: ranks below 24 get white eyes and rank 24
     * gets black ones. The pixel at (60, 90) lies on the body and (60, 30) lies on the eyes.
     */
    @Test
    public void ballComposerPaintsTheMarkersWithTheFlagAndTheEyesByRank() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        BallComposer composer = new BallComposer(res);
        // A fixed seed keeps the composed bitmaps the same from run to run.
        composer.setSeed(1);
        Drawable flag = res.getDrawable(R.drawable.flag_fr);
        int blue = Color.rgb(0, 85, 164);

        Bitmap top = ((BitmapDrawable) composer.compose(flag, "fr", 0)).getBitmap();
        assertEquals(blue, top.getPixel(60, 90));       // green marker -> flag colour
        assertEquals(0, top.getPixel(0, 0));             // transparent corner stays
        assertEquals(Color.WHITE, top.getPixel(60, 30)); // eyes: first bands are white
        // Rank 23 is the last one below 24, so its eyes stay white.
        Bitmap lastBeforeBottom = ((BitmapDrawable) composer.compose(flag, "fr", 23)).getBitmap();
        assertEquals(Color.WHITE, lastBeforeBottom.getPixel(60, 30));
        Bitmap bottom = ((BitmapDrawable) composer.compose(flag, "fr", 24)).getBitmap(); // 24 = 80% of 30
        assertEquals(Color.BLACK, bottom.getPixel(60, 30));
        assertEquals(blue, bottom.getPixel(60, 90));
        // Nepal gets its own packaged model, returned as a resource drawable, so it is checked by
        // resource id instead of pixels.
        assertEquals(R.drawable.ball_model_nepal,
                shadowOf(composer.compose(res.getDrawable(R.drawable.flag_np), "np", 0)).getCreatedFromResId());

        // Red markers take the flag colour darkened; other pixels stay (no packaged model has them).
        int green = Color.rgb(0, 200, 0), red = Color.rgb(200, 0, 0);
        // Each model pixel pairs with the flag pixel at the same index. Green takes the flag pixel
        // as it is, red takes it darkened, and any other colour keeps the model's pixel.
        int[] model = {green, green, red, red, Color.YELLOW, Color.BLACK};
        int[] flagPixels = {blue, Color.RED, blue, blue, blue, blue};
        // A flag as high as the model but narrower is scaled to the model like any other.
        Bitmap narrow = Bitmap.createBitmap(top.getWidth() / 2, top.getHeight(), Bitmap.Config.ARGB_8888);
        // A flag half as wide as the model still has to colour the body at the sampled spot.
        narrow.eraseColor(blue);
        assertEquals(blue, ((BitmapDrawable) composer.compose(new BitmapDrawable(res, narrow), "xx", 0)).getBitmap().getPixel(60, 90));

        // recolorPixels is private and rewrites the model array in place, so it is reached through
        // reflection and the model array is checked afterwards.
        Method recolor = BallComposer.class.getDeclaredMethod("recolorPixels", int[].class, int[].class);
        recolor.setAccessible(true);
        recolor.invoke(composer, model, flagPixels);
        float[] hsv = new float[3];
        Color.colorToHSV(blue, hsv);
        // Darkening multiplies the HSV value by 0.85, so blue's brightest channel drops from 164
        // to about 139.
        hsv[2] *= 0.85f;
        assertArrayEquals(new int[] {blue, Color.RED, Color.HSVToColor(hsv), Color.HSVToColor(hsv), Color.YELLOW, Color.BLACK}, model);
    }

    /**
     * One toolbar item switches both ways, and its icon tells which way.
     */
    private static MenuItem switchItem(ActivityMain main) {
        return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_switch_standard_balls);
    }

    /**
     * Robolectric records the resource a drawable was built from, and 0 means it was not built
     * from a resource.
     */
    private static int icon(ActivityMain main) {
        return shadowOf(switchItem(main).getIcon()).getCreatedFromResId();
    }

    /**
     * Steps the looper for up to ten seconds until the container is shown with count children.
     * Only being shown is asserted here, so the caller's own checks catch a wrong count.
     */
    private static ViewGroup waitForBalls(ActivityMain main, int count) throws InterruptedException {
        ViewGroup balls = main.findViewById(R.id.ranking_balls);
        Device.runUntil(() -> balls.isShown() && balls.getChildCount() == count, 10000);
        assertTrue("no balls shown", balls.isShown());
        return balls;
    }

    /**
     * FRAGMENT_CURRENT_TAG is the tag under which the main screen keeps the open tab's fragment.
     */
    private static View canvas(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_CURRENT_TAG").getView();
    }

    /**
     * Takes the flag's top-left pixel as that flag's key colour.
     */
    private static int flagColor(ActivityMain main, String code) {
        Drawable flag = main.getFlagResources().loadFlagDrawable(main.getResources(), code);
        return ((BitmapDrawable) flag).getBitmap().getPixel(0, 0);
    }

    /** The colour of a ball's body, under its eyes. */
    private static int bodyColor(ImageView ball) {
        // The sample point is the middle column, three quarters of the way down.
        Bitmap bitmap = ((BitmapDrawable) ball.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() * 3 / 4);
    }
}
