/*
 * Shows a swipeable pager of photos, one PhotoFragment per entry in a snapshot of
 * AppData.mediaItems, opening at the index passed in the intent. The adapter builds each page's
 * position title and hands the photo's JSON to the fragment. Pause and resume are forwarded to
 * LifecycleManager.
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

/**
 * Pages through the photos held in AppData.mediaItems, one PhotoFragment per photo, starting
 * at the "index" extra.
 */
public class PhotoViewerActivity extends AppCompatActivity {
    private ArrayList<JSONObject> photos = new ArrayList<>();

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        int index = getIntent().getIntExtra("index", 0);

        // The list is copied once, so later changes to mediaItems do not change the page
        // count while this activity lives.
        this.photos = new ArrayList<>(AppData.getInstance().mediaItems);
        ViewPager pager = findViewById(R.id.viewpager);
        pager.setAdapter(new PhotoPagerAdapter(this, getSupportFragmentManager()));
        // Keeps one page on each side alive, so neighbouring photos start loading before they are
        // swiped in.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // An index of mediaItems.size() or more makes getItem throw when the pager asks for
        // that page.
        pager.setCurrentItem(index);
        // Registers the activity with LifecycleManager once the pager is set up.
        LifecycleManager.getInstance().attach(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // LifecycleManager hears of the pause before the superclass pauses, and of the resume only
        // after the superclass has resumed.
        LifecycleManager.getInstance().pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LifecycleManager.getInstance().resume(this);
        LifecycleManager.getInstance().sync(this);
    }

    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        final PhotoViewerActivity activity;

        PhotoPagerAdapter(PhotoViewerActivity activity, FragmentManager fragmentManager) {
            // With this behaviour only the page on screen is resumed, and neighbouring pages stay
            // started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions are zero-based, so position 0 of a five-photo list gets the title "1 of
            // 5".
            String title = (position + 1 + " of " + photos.size());
            return PhotoFragment.newInstance(activity, position, title, photos.get(position));
        }

        @Override
        public int getCount() {
            return photos.size();
        }
    }
}
