/*
 * Tests the video viewer, which reads the first item's video_id from the shared mediaItems list
 * and looks it up in the network data. A known id must end with the VideoView holding the video
 * url and started. For that id the zoom button toggles full screen and the ad. An unknown id must
 * leave a reload button visible and the spinner hidden.
 */
package com.obvetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoViewerActivityTest {

    static final String DATA = ("{'me':'100','people':[{'user_id':'100','name':'Alex'}],'friends':{'100':[]},'menu':[],"
            + "'videos':[{'video_id':'v1','owner':'100','thumb':'https://localhost/v1.png','video_url':'https://localhost/v1.mp4'}]}")
            .replace('\'', '"');

    VideoViewerActivity open(String videoId) throws Exception {
        TestApp.login(DATA);
        // Only the id is passed in, so the url has to come from the "videos" entries of the
        // network data.
        AppData.getInstance().mediaItems = new ArrayList<>(Arrays.asList(new JSONObject().put("video_id", videoId)));
        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    @Test
    public void videoUrlIsFetchedAndPlayed() throws Exception {
        VideoViewerActivity viewer = open("v1");
        // The VideoView is the second child of its container.
        VideoView video = (VideoView) ((ViewGroup) viewer.findViewById(R.id.rl_video_container)).getChildAt(1);
        assertEquals("https://localhost/v1.mp4", shadowOf(video).getVideoPath());
        // After setup and one looper run the video is expected to be started, not merely given its
        // path.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // full screen hides the ad, back to portrait shows it again for an unpaid user
        viewer.findViewById(R.id.btn_zoom).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.ad_container).getVisibility());
        // A second zoom tap leaves full screen.
        viewer.findViewById(R.id.btn_zoom).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ad_container).getVisibility());
    }

    @Test
    public void unknownVideoShowsReload() throws Exception {
        // "v9" is not among the videos, so the lookup fails.
        VideoViewerActivity viewer = open("v9");
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_reload).getVisibility());
        // The spinner is hidden once the failure is known, leaving only the reload button.
        assertEquals(View.GONE, viewer.findViewById(R.id.loading_spiner).getVisibility());
    }
}
