package com.fennotec.flagswar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    @Test
    public void loadingScreenHandsTheServerRankingToTheMainScreen() throws Exception {
        ActivityController<ActivitySplash> splash = Device.launchSplash();
        Intent intent = Device.waitForMainIntent(splash.get());

        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        for (int id : new int[] {R.id.indicator_maintenance, R.id.indicator_versions, R.id.indicator_history,
                R.id.indicator_ranking, R.id.indicator_specialFlags})
            assertEquals(1, splash.get().findViewById(id).getTag());
        ArrayList<RankingEntry> ranking = intent.getParcelableArrayListExtra("DATA_RANKING_ACTIVITY");
        assertEquals("us", ranking.get(0).getCode());
        assertEquals(10, ranking.size());

        ActivityMain main = org.robolectric.Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        Device.runUntil(() -> false, 300);
        RecyclerView list = main.findViewById(R.id.ranking_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(Device.texts(main).contains("United States"));
    }
}
