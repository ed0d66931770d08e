/*
 * Shows a swipeable pager of VideoFragment pages over a copy of AppData's media list, opening at
 * the intent's "index" and passing the "mDisableFavorite" flag to every page. Because the adapter
 * resumes only the current fragment, only the visible page runs onResume and plays. The activity's
 * pause and resume are forwarded to LifecycleManager.
 */
package com.obvetro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.AppData;
import com.like.analyzer.R;
import com.utils.LifecycleManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class VideoViewerActivity extends AppCompatActivity {

    /**
     * A copy of AppData's list, so the page count stays fixed while the pager is open.
     */
    private ArrayList<JSONObject> mediaItems = new ArrayList<>();
    private boolean disableFavorite;

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        final int index = getIntent().getIntExtra("index", 0);
        disableFavorite = getIntent().getBooleanExtra("mDisableFavorite", false);
        mediaItems = new ArrayList<>(AppData.getInstance().mediaItems);

        final ViewPager viewpager = findViewById(R.id.viewpager);
        viewpager.setAdapter(new VideoViewerActivity.PlayerPagerAdapter(this, getSupportFragmentManager()));
        // Keeps one neighbour on each side built, so their URL requests start before the user
        // swipes to them.
        viewpager.setOffscreenPageLimit(1);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        viewpager.setCurrentItem(index);

        LifecycleManager.getInstance().attach(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        LifecycleManager.getInstance().pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LifecycleManager.getInstance().resume(this);
        LifecycleManager.getInstance().sync(this);
    }

    private class PlayerPagerAdapter extends FragmentStatePagerAdapter {
        final VideoViewerActivity mActivity;

        /**
         * The resume-only-current behavior makes pages that are off screen stay paused, so only
         * one video plays at a time.
         */
        PlayerPagerAdapter(VideoViewerActivity activity, FragmentManager fm) {
            // Only the current fragment is resumed
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.mActivity = activity;
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Page label counts from 1; position 0 in a list of 5 gives "1 of 5".
            final String title = (1 + position) + " of " + VideoViewerActivity.this.mediaItems.size();
            return VideoFragment.newInstance(position, title, mediaItems.get(position), disableFavorite);
        }
    }
}
