package com.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.TestApp;
import com.like.analyzer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"}],"
            + "\"friends\":{\"100\":[]},\"menu\":[]}";

    @Test
    public void tabTapSwitchesPageAndBackReturnsToFirstTab() {
        MainActivity main = TestApp.start(DATA);
        LinearLayout tabs = main.findViewById(R.id.bottom_menu);
        ViewPager pager = main.findViewById(R.id.viewpager);

        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Color.parseColor("#0072ff"), ((TextView) tabs.getChildAt(2)).getCurrentTextColor());
        assertEquals(Color.parseColor("#6f747a"), ((TextView) tabs.getChildAt(0)).getCurrentTextColor());

        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Color.parseColor("#0072ff"), ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());
    }
}
