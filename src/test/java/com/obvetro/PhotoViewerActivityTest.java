/*
 * Tests the photo viewer's paging, quality detection, rotation and recreate handling, favourites
 * and comments link. Before each test Picasso's shared instance is replaced by one that answers
 * localhost urls with generated bitmaps, and the user is signed in with photo entries carrying sd
 * and hd sources. The open helper fills the shared mediaItems list with ids and sd urls only, so
 * the viewer must find the hd source itself. Picasso decodes on its own threads, so idleUntil
 * polls a page's text until the expected value shows.
 */
package com.obvetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.talmetec.CommentsActivity;
import com.utils.FavoriteManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {

    /**
     * Single quotes keep the JSON readable and are turned into double quotes in setUp. Photo p3
     * has no hd_src, and "pa" uses the same urls as the user's avatar and hd avatar.
     */
    static final String DATA = "{'me':'100','people':[{'user_id':'100','name':'Alex','avatar':'https://localhost/a.png',"
            + "'hd_avatar':'https://localhost/a_hd.png'}],'friends':{'100':[]},'menu':[],'photos':["
            + "{'photo_id':'p1','owner':'100','sd_src':'https://localhost/p1.png','hd_src':'https://localhost/p1_hd.png'},"
            + "{'photo_id':'p2','owner':'100','sd_src':'https://localhost/p2.png','hd_src':'https://localhost/p2_hd.png'},"
            + "{'photo_id':'p3','owner':'100','sd_src':'https://localhost/p3.png'},"
            + "{'photo_id':'pa','owner':'100','sd_src':'https://localhost/a.png','hd_src':'https://localhost/a_hd.png'}]}";

    /** Picasso answering https://localhost/... with a bitmap: 800x600 for "_hd" urls, else 80x60. */
    public static void localImages() throws Exception {
        // Picasso keeps its default instance in a private static field, and writing it through
        // reflection makes later uses of that default go through this builder.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, new Picasso.Builder(RuntimeEnvironment.getApplication()).addRequestHandler(new RequestHandler() {
            public boolean canHandleRequest(Request r) {
                // This handler answers only the localhost host; requests for other hosts go to
                // Picasso's other request handlers.
                return "localhost".equals(r.uri.getHost());
            }

            public Result load(Request r, int policy) {
                // A "_hd" path gets a bitmap ten times larger on each side, so 80x60 becomes
                // 800x600, the dimension text expected for full size.
                int scale = r.uri.getPath().contains("_hd") ? 10 : 1;
                return new Result(Bitmap.createBitmap(80 * scale, 60 * scale, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
            }
        }).build());
    }

    /** Runs the clock and the main looper until Picasso's threads have answered (the text shows). */
    static void idleUntil(View root, int id, String text) throws InterruptedException {
        // The wait is capped at ten seconds of wall-clock time, and the final assertEquals reports
        // the text actually shown if it never matched.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !text.equals(((TextView) root.findViewById(id)).getText().toString())) {
            // The real sleep gives Picasso's background threads time to work, and idleFor advances
            // the paused main looper so their results reach the views.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(text, ((TextView) root.findViewById(id)).getText().toString());
    }

    ActivityController<PhotoViewerActivity> controller;

    PhotoViewerActivity open(String... photoIds) throws Exception {
        ArrayList<JSONObject> photos = new ArrayList<>();
        // Each item starts with only an id and an sd url built from it; for example "p1" gives the
        // p1.png url. Any hd source has to be added by the viewer.
        for (String id : photoIds) photos.add(new JSONObject().put("photo_id", id).put("sd_src", "https://localhost/" + id + ".png"));
        AppData.getInstance().mediaItems = photos;
        // The viewer starts at index 0 in every case.
        controller = Robolectric.buildActivity(PhotoViewerActivity.class, new Intent().putExtra("index", 0)).setup();
        PhotoViewerActivity viewer = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    static View page(PhotoViewerActivity viewer, int index) {
        // Pages are found by a tag equal to their index rather than by child order, which need not
        // follow the page positions.
        return ((ViewPager) viewer.findViewById(R.id.viewpager)).findViewWithTag(index);
    }

    @Before
    public void setUp() throws Exception {
        localImages();
        TestApp.login(DATA.replace('\'', '"'));
    }

    @Test
    public void photosFromAListSwipeAndShowFullSize() throws Exception {
        PhotoViewerActivity viewer = open("p1", "p2");
        // "Full Size" and 800x600 appear only once the hd source has been found and loaded.
        idleUntil(page(viewer, 0), R.id.quality, "Full Size");
        idleUntil(page(viewer, 0), R.id.dimension, "800x600");
        assertEquals("1 of 2", ((TextView) page(viewer, 0).findViewById(R.id.title)).getText().toString());
        ((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(page(viewer, 1), R.id.quality, "Full Size");
        assertEquals("2 of 2", ((TextView) page(viewer, 1).findViewById(R.id.title)).getText().toString());
        // The viewer writes the hd source it looked up back into the shared item for p2.
        assertEquals("https://localhost/p2_hd.png", AppData.getInstance().mediaItems.get(1).getString("hd_src"));
    }

    @Test
    public void turnedViewerStillShowsTheSamePhoto() throws Exception {
        PhotoViewerActivity viewer = open("p1", "p2");
        viewer.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(1);
        idleUntil(page(viewer, 1), R.id.quality, "Full Size");
        Configuration landscape = new Configuration(viewer.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        viewer = controller.get();
        // The current page survives the configuration change.
        assertEquals(1, viewer.<ViewPager>findViewById(R.id.viewpager).getCurrentItem());
        assertEquals("2 of 2", ((TextView) page(viewer, 1).findViewById(R.id.title)).getText().toString());
        // The dimension is asserted without polling, so the hd result must be in place as soon as
        // the rebuilt activity has idled once.
        assertEquals("800x600", ((TextView) page(viewer, 1).findViewById(R.id.dimension)).getText().toString());
    }

    @Test
    public void recreatedViewerStillShowsTheSamePhoto() throws Exception {
        open("p1", "p2");
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoViewerActivity viewer = controller.get();
        // After recreate the first page title is present at once, and the full-size load is then
        // awaited again.
        assertEquals("1 of 2", ((TextView) page(viewer, 0).findViewById(R.id.title)).getText().toString());
        idleUntil(page(viewer, 0), R.id.quality, "Full Size");
    }

    @Test
    public void favouriteAddedHereIsAFavouriteAndCommentsOpen() throws Exception {
        PhotoViewerActivity viewer = open("p1");
        View page = page(viewer, 0);
        page.findViewById(R.id.favorite).performClick();
        // The tapped photo becomes the first favourite, stored with its photo id.
        assertEquals(Arrays.asList("p1"), Arrays.asList(FavoriteManager.getInstance().getItems().get(0).getString("photo_id")));
        // The button's tag records whether the photo is a favourite.
        assertEquals(Boolean.TRUE, page.findViewById(R.id.favorite).getTag());
        page.findViewById(R.id.comment).performClick();
        Intent comments = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("p1", comments.getStringExtra("post_id"));
        // Comments open for the photo's id with the photo-comments type.
        assertEquals("comments-on-photo", comments.getStringExtra("type"));
    }

    @Test
    public void photoWithoutFullSizeStaysSdAndProfilePhotoGetsHdAvatar() throws Exception {
        // "pa" is marked a favourite before the viewer opens, so its button must reflect stored
        // state rather than a tap.
        FavoriteManager.getInstance().setFavorite(new JSONObject().put("photo_id", "pa"), true);
        // The second id is "profile-photo-" followed by user JSON, which the viewer resolves to
        // that user's hd avatar.
        PhotoViewerActivity viewer = open("p3", "profile-photo-{\"user_id\":\"100\",\"name\":\"Alex\"}");
        // p3 has no hd source, so its quality stays "SD".
        idleUntil(page(viewer, 0), R.id.quality, "SD");
        viewer.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(1);
        idleUntil(page(viewer, 1), R.id.quality, "Full Size");
        // the hd avatar is the photo "pa", a favourite already: its button shows that
        assertEquals("pa", AppData.getInstance().mediaItems.get(1).getString("photo_id"));
        assertEquals(View.VISIBLE, page(viewer, 1).findViewById(R.id.favorite).getVisibility());
        assertEquals(Boolean.TRUE, page(viewer, 1).findViewById(R.id.favorite).getTag());
    }
}
