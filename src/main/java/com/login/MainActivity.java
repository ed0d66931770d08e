/*
 * Hosts a five-page ViewPager with a bottom menu of tabs that stays in step with it. Taps on the
 * menu, the back button and finished swipes all go through highlightTab, which recolours the tabs
 * and reloads the friends page when that page becomes current. The fragments list starts as five
 * null slots. The pager adapter fills each slot the first time its page is created and then reuses
 * that fragment, while getItem decides which fragment class belongs at each position.
 */
package com.login;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.AppData;
import com.quarevex.FavoriteFragment;
import com.quarevex.FriendsFragment;
import com.quarevex.MenuFragment;
import com.quarevex.SearchFragment;
import com.quarevex.SettingsFragment;
import com.like.analyzer.R;
import com.utils.AppUtils;
import com.utils.LifecycleManager;

import in.Mixroot.dlg;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    // List
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Set in onCreate; clickMenu and onBackPressed assume it is already there.
     */
    private ViewPager viewPager;
    /**
     * True from the start of a user drag until the pager settles, so only swipes, not
     * setCurrentItem calls, trigger a highlight from the scroll listener.
     */
    private boolean wasDragged = false;

    /**
     * Each child of bottom_menu is cast to TextView, so the menu must hold only TextViews in page
     * order, with child i matching page i.
     */
    private void highlightTab(int index) {
        int unselectedColor = Color.parseColor("#6f747a");
        int selectedColor = Color.parseColor("#0072ff");
        LinearLayout menu = findViewById(R.id.bottom_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView menuItem = (TextView) menu.getChildAt(i);
            int tintColor = i == index ? selectedColor : unselectedColor;
            menuItem.setTextColor(tintColor);
            // Index 1 of getCompoundDrawables is the top drawable, which is tinted with the same
            // colour as the text.
            AppUtils.tintDrawable(menuItem.getCompoundDrawables()[1], tintColor);
        }
        // The slot is still null if the friends page has not been created yet; it loads as it shows.
        if (index == 1 && fragments.get(index) != null) {
            // Reloads every time tab 1 is chosen, including a tap on the tab that is already
            // shown.
            FriendsFragment fragment = (FriendsFragment) fragments.get(index);
            fragment.reload();
        }
    }

    public void clickMenu(View view) {
        LinearLayout linearLayout = (LinearLayout) view.getParent();
        // The tab's position among its siblings is used as the page index. For example, tapping
        // the third child gives 2, which highlights tab 2 and scrolls to the SearchFragment page.
        int clickedIndex = linearLayout.indexOfChild(view);
        highlightTab(clickedIndex);
        viewPager.setCurrentItem(clickedIndex, true);
    }

    @Override
    public void onBackPressed() {
        // Any page but the first goes back to page 0. On page 0 the press is consumed without
        // calling super, so back does not close the activity.
        if (viewPager.getCurrentItem() != 0) {
            int index = 0;
            highlightTab(index);
            viewPager.setCurrentItem(index, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dlg.mods(this);
        super.onCreate(savedInstanceState);
        // Five null slots, one per page. getCount reads the list size, so the slots must exist
        // before the adapter is set.
        fragments.add(null);
        fragments.add(null);
        fragments.add(null);
        fragments.add(null);
        fragments.add(null);
        setContentView(R.layout.activity_main);
        highlightTab(0);

        // View Pager
        viewPager = findViewById(R.id.viewpager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    wasDragged = true;
                }
                // A programmatic scroll goes through settling to idle without dragging, so
                // wasDragged stays false and the tab already set by clickMenu or onBackPressed is
                // not set again.
                if (state == ViewPager.SCROLL_STATE_IDLE && wasDragged) {
                    wasDragged = false;
                    highlightTab(viewPager.getCurrentItem());
                }
            }
        });
        LifecycleManager.getInstance().start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Backed by the activity's fragments list rather than only by the FragmentPagerAdapter's own
     * lookup.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            // Only the current fragment is resumed.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Left empty, so a page leaving the offscreen range is not detached and its fragment and
         * view stay in place.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // A fragment still in the list keeps its position; anything else is reported as
            // POSITION_NONE so the pager drops it.
            int index = fragments.indexOf(object);
            if (index >= 0) {
                return index;
            }
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = fragments.get(position);
            // On first use of a slot, the superclass either finds a fragment the FragmentManager
            // already holds or calls getItem. The result is stored in the slot so that later
            // calls, and highlightTab, see it.
            if (fragment == null) {
                fragment = (Fragment) super.instantiateItem(container, position);
                // Update List
                fragments.remove(position);
                fragments.add(position, fragment);
            }
            return fragments.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 4 return null.
            Fragment fragment = null;
            // Create Fragment
            if (position == 0) {
                fragment = MenuFragment.newInstance(position, AppData.getInstance().userData, true);
            } else if (position == 1) {
                fragment = FriendsFragment.newInstance(position);
            } else if (position == 2) {
                fragment = SearchFragment.newInstance(position);
            } else if (position == 3) {
                fragment = FavoriteFragment.newInstance(position);
            } else if (position == 4) {
                fragment = SettingsFragment.newInstance(position);
            }
            return fragment;
        }
    }
}
