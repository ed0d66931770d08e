/*
 * Tests the screen listing what user 100 liked, opened with type liked_photo, liked_video or
 * liked_post. setUp serves photos ph1 (owner 101) and ph2 (owner 102), video v1 and post p1, plus
 * an activity log of likes by me. The log also holds a like by another user and a comment by me on
 * ph1, which add no rows. Rows show the liked item's owner, newest like first, and a video icon
 * only for videos. One test closes the screen and checks that a later reload broadcast no longer
 * reaches its adapter.
 */
package com.talmetec;

import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.row;
import static com.talmetec.PostsScreens.rows;
import static com.talmetec.PostsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.like.analyzer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Post_Photo_Or_Video_You_Liked_ActivityTest {

    static final String ME = "{'user_id':'100','name':'Alex'}";

    @Before
    public void setUp() {
        PostsScreens.login("'photos':[{'photo_id':'ph1','owner':'101','sd_src':'https://localhost/1'},{'photo_id':'ph2','owner':'102','sd_src':'https://localhost/2'}],"
                + "'videos':[{'video_id':'v1','owner':'102','thumb':'https://localhost/v'}],'posts':[{'id':'p1','owner':'101','body':'Porto'}],"
                + "'activity_log':[{'action':'like','by':'me','photo_id':'ph1','ago':500},"
                + "{'action':'like','by':'me','photo_id':'ph2','ago':50},{'action':'like','by':'other','user_id':'103','photo_id':'ph1','ago':5},"
                + "{'action':'comment','by':'me','photo_id':'ph1','ago':7},{'action':'like','by':'me','video_id':'v1','ago':60},"
                + "{'action':'like','by':'me','post_id':'p1','ago':70}]");
    }

    @Test
    public void likedPhotosNewestFirst() {
        Post_Photo_Or_Video_You_Liked_Activity screen = open(Post_Photo_Or_Video_You_Liked_Activity.class, "liked_photo", ME);
        assertEquals(2, rows(screen));
        // ph2 was liked 50 ago and ph1 500 ago, so ph2's owner 102 comes first.
        assertEquals("Carl", text(row(screen, 0), R.id.name));
        assertEquals("Bella", text(row(screen, 1), R.id.name));
        // The video icon is hidden on photo rows.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.icon_video).getVisibility());
    }

    @Test
    public void aClosedScreenNoLongerReloadsItsRows() {
        // Built by hand instead of with open so the controller is kept to destroy the screen
        // later.
        ActivityController<Post_Photo_Or_Video_You_Liked_Activity> controller = Robolectric.buildActivity(
                Post_Photo_Or_Video_You_Liked_Activity.class, new Intent().putExtra("user_data", ME).putExtra("type", "liked_photo"));
        Post_Photo_Or_Video_You_Liked_Activity screen = controller.setup().get();
        PostsScreens.idle();
        row(screen, 0); // its avatar is not cached yet
        // A one-element array so the anonymous observer can count onChanged calls.
        final int[] reloads = {0};
        PostsScreens.list(screen).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() { reloads[0]++; }
        });
        controller.pause().stop().destroy();
        // LocalBroadcastManager delivers through the main looper, so the idle below is what runs
        // any receiver still registered.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("from_activity_to_activity").putExtra("method", "reload_adapter"));
        PostsScreens.idle();
        // No data change reached the adapter after the screen was destroyed.
        assertEquals(0, reloads[0]);
    }

    @Test
    public void likedVideos() {
        Post_Photo_Or_Video_You_Liked_Activity screen = open(Post_Photo_Or_Video_You_Liked_Activity.class, "liked_video", ME);
        assertEquals(1, rows(screen));
        assertEquals("Carl", text(row(screen, 0), R.id.name));
        // Video rows show the video icon, unlike photo rows.
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.icon_video).getVisibility());
    }

    @Test
    public void likedPosts() {
        Post_Photo_Or_Video_You_Liked_Activity screen = open(Post_Photo_Or_Video_You_Liked_Activity.class, "liked_post", ME);
        assertEquals(1, rows(screen));
        // p1's owner is 101, so the row names it as that person's post.
        assertTrue(text(row(screen, 0), R.id.text_name).contains("Bella's post"));
    }
}
