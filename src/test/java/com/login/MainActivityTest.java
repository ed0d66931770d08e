/*
 * Exercises the home screen's bottom tab bar and its ViewPager, with one signed-in user who has no
 * friends and an empty menu. The first test checks that a tab tap moves the pager and recolors the
 * tab labels. It also checks that back returns to the first tab and that a further back press does
 * not finish the activity. The other two tests open the fifth tab, rebuild the activity by
 * rotation or by recreate, and check that tapping the second tab still shows a resumed
 * FriendsFragment.
 */
package com.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.TestApp;
import com.like.analyzer.R;
import com.quarevex.FriendsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One known user, an empty friends list for that user and no menu rows are enough for the home
     * screen to start.
     */
    static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"}],"
            + "\"friends\":{\"100\":[]},\"menu\":[]}";

    @Test
    public void tabTapSwitchesPageAndBackReturnsToFirstTab() {
        MainActivity main = TestApp.start(DATA);
        LinearLayout tabs = main.findViewById(R.id.bottom_menu);
        ViewPager pager = main.findViewById(R.id.viewpager);

        // Tab children are indexed from 0, so child 2 is the third tab and the pager is expected
        // on page 2.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // The tapped tab takes the highlight color, while the others keep the gray one.
        assertEquals(Color.parseColor("#0072ff"), ((TextView) tabs.getChildAt(2)).getCurrentTextColor());
        assertEquals(Color.parseColor("#6f747a"), ((TextView) tabs.getChildAt(0)).getCurrentTextColor());

        // The first back press from a tab other than the first only returns to tab 0.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Color.parseColor("#0072ff"), ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
        // A second back press while already on tab 0 must still leave the activity open.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());
    }

    @Test
    public void turnedOnSettingsThenFriendsTapShowsFriendsPage() {
        // TestApp.login supplies the home intent that MainActivity is built with.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, TestApp.login(DATA)).setup();
        MainActivity main = controller.get();
        LinearLayout tabs = main.findViewById(R.id.bottom_menu);
        tabs.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change destroys and rebuilds the activity, so the activity and its
        // views must be fetched again from the controller.
        controller.configurationChange(landscape);
        main = controller.get();
        tabs = main.findViewById(R.id.bottom_menu);
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.parseColor("#0072ff"), ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
        // The tab showing as selected is not enough: the fragment for page 1 must also exist and
        // be resumed after the rebuild.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FriendsFragment && f.isResumed()));
    }

    @Test
    public void recreatedOnSettingsThenFriendsTapShowsFriendsPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, TestApp.login(DATA)).setup();
        ((LinearLayout) controller.get().findViewById(R.id.bottom_menu)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds the activity without any configuration change, so it covers the
        // saved-state path on its own.
        controller.recreate();
        MainActivity main = controller.get();
        ((LinearLayout) main.findViewById(R.id.bottom_menu)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.<ViewPager>findViewById(R.id.viewpager).getCurrentItem());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FriendsFragment && f.isResumed()));
    }
}
