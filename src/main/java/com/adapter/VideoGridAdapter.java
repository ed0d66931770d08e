package com.adapter;

import android.content.Context;

import com.like.analyzer.R;
import com.obvetro.VideoViewerActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Square thumbnails of a video list (3-column grid of Most_Viewed_Videos_Activity), each with its
 * view count; a tap opens the video viewer at that index, as PhotoGridAdapter does for photos.
 */
public class VideoGridAdapter extends PhotoGridAdapter {

    /**
     * Only the hooks differ. Returning VideoViewerActivity from viewer() is also what makes the
     * base show the video badge.
     */
    public VideoGridAdapter(Context context, ArrayList<JSONObject> items) {
        super(context, items);
    }

    @Override
    String thumbKey() {
        return "thumb";
    }

    @Override
    String countKey() {
        return "viewCount";
    }

    @Override
    int countIcon() {
        return R.drawable.base_view;
    }

    @Override
    Class<?> viewer() {
        return VideoViewerActivity.class;
    }
}
