/*
 * Drives MainActivity through AppDriver under Robolectric and checks the bottom bar. It covers the
 * three tabs and the Home start, the back key unwinding a pushed fragment and then the tab
 * history, reselection clearing a tab's stack, and each tab's stack surviving recreation.
 * AppDriver.select switches tabs and shown returns the fragment on screen, so each assertion reads
 * the state left by the step before it.
 */
package id.valbetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static id.valbetec.android.AppDriver.select;
import static id.valbetec.android.AppDriver.shown;

import com.google.android.material.tabs.TabLayout;

import id.valbetec.android.fragment.HomeFragment;
import id.valbetec.android.fragment.SearchPostFragment;
import id.valbetec.android.fragment.SettingFragment;
import id.valbetec.android.fragment.TrendingFragment;
import id.valbetec.android.utils.GlobalTask;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1 (start) and job 2 (tabs, back and recreation). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeTabWithThreeBottomTabs() {
        MainActivity activity = AppDriver.launch().get();
        TabLayout bar = activity.findViewById(R.id.bottom_tab_layout);
        assertEquals(Arrays.asList("Berita", "#Trending", "Pengaturan"), AppDriver.texts(bar));
        assertEquals(0, bar.getSelectedTabPosition());
        assertTrue(bar.getTabAt(0).getCustomView().isSelected());
        assertTrue(shown(activity) instanceof HomeFragment);
        // GlobalTask is built with null second and third arguments only to read the stored
        // unique_id cookie; the second launch must find the same value, so the id is created once
        // and then kept.
        String uniqueId = new GlobalTask(activity, null, null).getCookie("unique_id");
        assertTrue(uniqueId.startsWith("user"));
        AppDriver.launch();
        assertEquals(uniqueId, new GlobalTask(activity, null, null).getCookie("unique_id"));
    }

    @Test
    public void backPopsTheTabThenWalksTheTabHistoryThenLeaves() {
        MainActivity activity = AppDriver.launch().get();
        select(activity, 1);
        assertTrue(shown(activity) instanceof TrendingFragment);
        select(activity, 2);
        assertTrue(shown(activity) instanceof SettingFragment);
        activity.pushFragment(new SearchPostFragment());
        assertTrue(shown(activity) instanceof SearchPostFragment);

        // Back first pops the pushed search screen, then returns through the tabs in reverse order
        // of selection (2, then 1, then 0), and only from Home with nothing left does it finish
        // the activity.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof SettingFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof TrendingFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reselectingATabClearsItsStack() {
        MainActivity activity = AppDriver.launch().get();
        activity.pushFragment(new SearchPostFragment());
        activity.pushFragment(new SearchPostFragment());
        // After two pushes, selecting the tab that is already current (0) must drop both and leave
        // the Home root.
        select(activity, 0);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertTrue(MainActivity.mNavController.isRootFragment());
    }

    @Test
    public void recreationKeepsEachTabsStack() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        select(controller.get(), 2);
        controller.get().pushFragment(new SearchPostFragment());
        select(controller.get(), 0);
        controller.get().pushFragment(new SearchPostFragment());

        // Before recreation tab 2 holds Settings plus a search screen and tab 0 holds Home plus
        // one; settle lets the new activity restore before the test checks that both stacks came
        // back.
        controller.recreate();
        AppDriver.settle();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof SearchPostFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof HomeFragment);
        select(activity, 2);
        assertTrue(shown(activity) instanceof SearchPostFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof SettingFragment);
    }
}
