/*
 * Tests the most-liked photos and most-viewed videos grids of user 100. setUp serves three photos
 * of 100 with 1, 3 and 0 likes plus one of 101, and two videos of 100 with 10 and 300 views plus
 * one of 102. The first two tests check that only the user's own items are listed, highest first,
 * with header totals. They then follow a tap to the viewer's intent and to AppData.mediaItems. The
 * third test feeds each screen a 40-item page in which some items lack the sort field and checks
 * the order still never rises.
 */
package com.talmetec;

import static com.talmetec.PostsScreens.click;
import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.row;
import static com.talmetec.PostsScreens.rows;
import static com.talmetec.PostsScreens.started;
import static com.talmetec.PostsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.app.AppData;
import com.like.analyzer.R;
import com.obvetro.PhotoViewerActivity;
import com.obvetro.VideoViewerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Most_Liked_Photos_Activity and Most_Viewed_Videos_Activity with their grids. */
@RunWith(RobolectricTestRunner.class)
public class PhotoVideoGridTest {

    static final String ME = "{'user_id':'100','name':'Alex'}";

    @Before
    public void setUp() {
        // PEOPLE already ends with a comma, so these keys follow it directly.
        PostsScreens.login("'photos':[{'photo_id':'ph1','owner':'100','likes':['101']},"
                + "{'photo_id':'ph2','owner':'100','likes':['101','102','103'],'comments':[{'id':'c','user_id':'101'}]},"
                + "{'photo_id':'ph3','owner':'100'},{'photo_id':'ph9','owner':'101','likes':['100']}],"
                + "'videos':[{'video_id':'v1','owner':'100','views':10},{'video_id':'v2','owner':'100','views':300},"
                + "{'video_id':'v9','owner':'102','views':999}]");
    }

    @Test
    public void popularPhotosMostLikedFirstAndATapOpensTheViewer() throws Exception {
        Most_Liked_Photos_Activity screen = open(Most_Liked_Photos_Activity.class, "popular_photos", ME);
        // ph9 belongs to 101 and is left out; the rows are ph2, ph1, ph3 with 3, 1 and 0 likes.
        assertEquals(3, rows(screen));
        assertEquals("3", text(row(screen, 0), R.id.text_count));
        assertEquals("1", text(row(screen, 1), R.id.text_count));
        assertEquals("0", text(row(screen, 2), R.id.text_count));
        View top = screen.getWindow().getDecorView();
        // Header totals: 3 photos, 3 + 1 + 0 = 4 likes, and the one comment on ph2.
        assertEquals("3", text(top, R.id.txt_item_counter));
        assertEquals("4", text(top, R.id.text_like_counter));
        assertEquals("1", text(top, R.id.txt_comment_counter));
        click(screen, 0);
        Intent next = started(screen);
        assertEquals(PhotoViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("index", -1));
        // mediaItems follows the shown order, so index 0 is ph2, the most-liked photo.
        assertEquals("ph2", AppData.getInstance().mediaItems.get(0).getString("photo_id"));
    }

    @Test
    public void popularVideosMostViewedFirstAndATapOpensTheViewer() throws Exception {
        Most_Viewed_Videos_Activity screen = open(Most_Viewed_Videos_Activity.class, "popular_videos", ME);
        // v9 belongs to 102 and is left out; v2 (300) precedes v1 (10).
        assertEquals(2, rows(screen));
        assertEquals("300", text(row(screen, 0), R.id.text_count));
        assertEquals("10", text(row(screen, 1), R.id.text_count));
        // 300 + 10 = 310 views.
        assertEquals("310", text(screen.getWindow().getDecorView(), R.id.txt_view_counter));
        click(screen, 1);
        Intent next = started(screen);
        assertEquals(VideoViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("index", -1));
        // Index 1 of mediaItems is v1, the second row tapped.
        assertEquals("v1", AppData.getInstance().mediaItems.get(1).getString("video_id"));
    }

    @Test
    public void aPageMixingItemsWithAndWithoutTheSortFieldIsShownHighestFirst() throws Exception {
        Most_Liked_Photos_Activity photos = open(Most_Liked_Photos_Activity.class, "popular_photos", ME);
        sendMixedPage(photos, "get_most_liked_photos", "photos", "photo_id", "sort_p", "like_count");
        // 3 photos already shown plus 40 from the page = 43; the videos give 2 + 40 = 42.
        assertHighestFirst(photos, 43);
        Most_Viewed_Videos_Activity videos = open(Most_Viewed_Videos_Activity.class, "popular_videos", ME);
        sendMixedPage(videos, "get_most_viewed_videos", "videos", "video_id", "viewCount", "viewCount");
        assertHighestFirst(videos, 42);
    }

    /** A loading page of 40 items, every third without the sort field (the shown count is then 0). */
    private static void sendMixedPage(BaseAnalyticsActivity screen, String method, String key, String id,
            String sortField, String shownField) throws Exception {
        JSONArray items = new JSONArray();
        // Items m1..m40; the 13 with i divisible by 3 (m3..m39) get neither field.
        for (int i = 1; i <= 40; i++) {
            JSONObject item = new JSONObject().put(id, "m" + i).put("thumb", "https://localhost/m").put("sd_src", "https://localhost/m");
            if (i % 3 != 0) item.put(sortField, i).put(shownField, i);
            items.put(item);
        }
        // Sent as a "loading" page with the screen's own requestId, so it adds to the rows already
        // shown.
        AppData.getInstance().callback(method, screen.requestId, "loading", new JSONObject().put(key, items).toString());
        PostsScreens.idle();
    }

    private static void assertHighestFirst(Activity screen, int count) {
        assertEquals(count, rows(screen));
        // Each row's count must be no higher than the row before it; the message names the first
        // row that breaks this.
        for (int i = 1; i < count; i++) {
            int before = Integer.parseInt(text(row(screen, i - 1), R.id.text_count));
            assertTrue("row " + i, Integer.parseInt(text(row(screen, i), R.id.text_count)) <= before);
        }
    }
}
