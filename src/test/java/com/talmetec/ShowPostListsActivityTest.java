/*
 * Robolectric tests of the post list screen, opened through PostsScreens.open with a list type and
 * a profile JSON, or with the show-detail intent. Before each test, setUp passes the shared POSTS
 * data to PostsScreens.login. The tests then check which rows appear, in what order, with which
 * counts, and what a tap starts. Several tests seed or edit the cached list under a CacheKeys key
 * before opening the screen, to check how a saved, unfinished list is resumed, merged and
 * reloaded.
 */
package com.talmetec;

import static com.talmetec.PostsScreens.idle;
import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.row;
import static com.talmetec.PostsScreens.rows;
import static com.talmetec.PostsScreens.started;
import static com.talmetec.PostsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.login.MenuActivity;
import com.obvetro.PhotoViewerActivity;
import com.utils.AppUtils;
import com.utils.CacheKeys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowPostListsActivityTest {

    /**
     * The profile whose lists are opened; its user_id 100 owns posts a to d.
     */
    static final String ME = "{'user_id':'100','name':'Alex'}";
    /**
     * Body of post d. Only its ending, THE END, tells the full body apart from the cropped one.
     */
    static final String LONG = "Delta is a long post that the list crops: it goes on about the river, the hills, the old town "
            + "and the trams, until it is well over the length the post list shows. THE END";
    /**
     * Posts a to d belong to user 100, e to g to 900, h and i to 101 and 102, and j to 105. "ago"
     * is in seconds, as the stories test reads it against the current time. Post b has 3 comments,
     * because the reply x4 is counted along with x2 and x3.
     */
    static final String POSTS = "'posts':["
            + "{'id':'a','owner':'100','ago':400,'body':'Alpha','photo_ids':['ph1'],'reactions':['101','102'],'comments':[{'id':'x1','user_id':'101'}]},"
            + "{'id':'b','owner':'100','ago':300,'body':'Beta','reactions':['101'],'comments':[{'id':'x2','user_id':'102'},"
            + "{'id':'x3','user_id':'103','replies':[{'id':'x4','user_id':'101'}]}]},"
            + "{'id':'c','owner':'100','ago':200,'body':'Gamma'},"
            + "{'id':'d','owner':'100','ago':100,'body':'" + LONG + "','reactions':['101','102','103','104','105']},"
            + "{'id':'e','owner':'900','ago':100,'body':'News1','reactions':['101']},"
            + "{'id':'f','owner':'900','ago':50,'body':'News2','reactions':['101','102'],'comments':[{'id':'x5','user_id':'103'}]},"
            + "{'id':'g','owner':'900','ago':100000,'body':'Old news','reactions':['101','102','103']},"
            + "{'id':'h','owner':'101','ago':60,'body':'Bella1'},{'id':'i','owner':'102','ago':30,'body':'Carl1'},"
            + "{'id':'j','owner':'105','ago':10,'body':'Stranger'}],"
            + "'photos':[{'photo_id':'ph1','owner':'100','sd_src':'https://localhost/ph1'}],"
            + "'stories':[{'story_id':'s1','owner':'101','ago':5000},{'story_id':'s2','owner':'101','ago':100},"
            + "{'story_id':'s3','owner':'102','ago':50}]";

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the same posts, photos and stories.
        PostsScreens.login(POSTS);
    }

    static String html(ShowPostListsActivity screen, int i) {
        // Text of the R.id.html view in row i, which holds the post's rendered body.
        return text(row(screen, i), R.id.html);
    }

    @Test
    public void popularPostsMissingACountAreShownByTheCountsTheyHave() throws Exception {
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, "popular_posts", ME);
        // The page comes from PostsScreens.postsMissingCounts, in which some posts lack a count
        // field.
        JSONObject page = new JSONObject().put("posts", PostsScreens.postsMissingCounts());
        // Answers under the screen's own requestId with the "loading" message, so the screen takes
        // the page as the reply to its pending request.
        AppData.getInstance().callback("get_most_liked_posts", screen.requestId, "loading", page.toString());
        // Lets the main looper run the posted work before the rows are counted.
        idle();
        assertEquals(44, rows(screen));
        // The order must hold even where a count is absent.
        PostsScreens.assertPostsHighestFirst(screen);
    }

    @Test
    public void popularPostsRankByReactionsPlusComments() {
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, "popular_posts", ME);
        // Only user 100's four posts are listed, ranked by reactions plus comments: d 5+0, b 1+3,
        // a 2+1, c 0. That gives Delta, Beta, Alpha, Gamma.
        assertEquals(4, rows(screen));
        assertTrue(html(screen, 0).contains("Delta"));
        assertTrue(html(screen, 1).contains("Beta"));
        assertTrue(html(screen, 2).contains("Alpha"));
        assertTrue(html(screen, 3).contains("Gamma"));
        View beta = row(screen, 1);
        assertEquals("1", text(beta, R.id.text_like_count));
        assertEquals("3", text(beta, R.id.text_comment_count));
        // Delta's long body is cropped, so its row offers the show-detail link.
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.show_detail).getVisibility());
        // Header totals over the four rows: 4 posts, 2+1+0+5 = 8 likes, and 1+3+0+0 = 4 comments.
        assertEquals("4", text(screen.getWindow().getDecorView(), R.id.txt_item_counter));
        assertEquals("8", text(screen.getWindow().getDecorView(), R.id.text_like_counter));
        assertEquals("4", text(screen.getWindow().getDecorView(), R.id.txt_comment_counter));
    }

    @Test
    public void postRowLinksOpenCommentsProfileAndPhotos() throws Exception {
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, "popular_posts", ME);
        // Row 2 is Alpha, the only post with a photo. It is laid out so its views can take clicks.
        View alpha = PostsScreens.laidOut(screen, 2);
        alpha.findViewById(R.id.text_comment_count).performClick();
        Intent next = started(screen);
        assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the comment count opens CommentsActivity for the post's id.
        assertEquals("a", next.getStringExtra("post_id"));
        alpha.findViewById(R.id.icon_avatar).performClick();
        next = started(screen);
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the avatar opens MenuActivity with the owner's profile.
        assertEquals("100", new JSONObject(next.getStringExtra("user_data")).getString("user_id"));
        alpha.findViewById(R.id.icon_photo).performClick();
        assertEquals(PhotoViewerActivity.class.getName(), started(screen).getComponent().getClassName());
        // The photo viewer reads its photos from AppData.mediaItems, so Alpha's ph1 must come
        // first.
        assertEquals("ph1", AppData.getInstance().mediaItems.get(0).getString("photo_id"));
    }

    @Test
    public void topPostsTodayAsksForTopPagesFirst() {
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, "top_posts_today", ME);
        // After opening, the top_pages parameter names City News, so the page list was asked for.
        assertTrue(AppData.getInstance().getParamMap("top_pages").contains("City News"));
        // Only user 900's posts count. Post g, 100000 s old, is more than a day (86400 s) back,
        // which leaves two rows.
        assertEquals(2, rows(screen));
        // News2 (2 reactions plus 1 comment, 50 s ago) comes before News1 (1 reaction, 100 s ago).
        assertTrue(html(screen, 0).contains("News2"));
        assertTrue(html(screen, 1).contains("News1"));
    }

    @Test
    public void newFriendsPostsNewestFirst() {
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, "new_friends_posts", ME);
        // Only h and i get rows; j, owned by 105, gets none.
        assertEquals(2, rows(screen));
        // Carl1, 30 s old, comes before Bella1, 60 s old.
        assertTrue(html(screen, 0).contains("Carl1"));
        assertTrue(html(screen, 1).contains("Bella1"));
    }

    @Test
    public void storiesOfOneFriendNewestFirstWithoutFeedbackBar() {
        // Bella's profile, so only her stories s1 and s2 are listed; s3, owned by 102, is not.
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, "get_stories", "{'user_id':'101','name':'Bella'}");
        assertEquals(2, rows(screen));
        // Current time in seconds, to match "ago".
        long now = System.currentTimeMillis() / 1000;
        // Newest first: s2, posted 100 s ago, then s1, posted 5000 s ago. Each row shows its
        // formatted posting time.
        assertTrue(html(screen, 0).contains(AppUtils.formatTime(now - 100)));
        assertTrue(html(screen, 1).contains(AppUtils.formatTime(now - 5000)));
        // Story rows have no reactions or comments bar.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.feedback_bar).getVisibility());
    }

    @Test
    public void detailPostShowsTheWholePostOrSaysItIsGone() {
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, detail("d"));
        // Show-detail for d lists only that one post.
        assertEquals(1, rows(screen));
        // The whole body is shown, up to THE END.
        assertTrue(html(screen, 0).contains("THE END"));
        // A post already shown in full gets no show-detail link.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.show_detail).getVisibility());
        // No post has this id, so the screen finds nothing and shows a toast.
        open(ShowPostListsActivity.class, detail("zz"));
        assertEquals("The post has been removed.", ShadowToast.getTextOfLatestToast());
    }

    /** The intent PostAdapter's "show detail" sends. */
    static Intent detail(String postId) {
        return new Intent().putExtra("user_data", ME).putExtra("type", "show-detail-post")
                .putExtra("post_id", postId).putExtra("title", "Show post");
    }

    @Test
    public void resumedLoadMergesPostsById() throws Exception {
        // The cache key the screen uses for ME's new_friends_posts list.
        String key = CacheKeys.profileKey("new_friends_posts", new JSONObject(ME));
        // Seeds a saved list holding only h, with load_msg "loading": the state a run that stopped
        // midway leaves behind.
        AppUtils.putPref(AppData.getInstance(), key, "{'posts':[{'id':'h','owner':{'name':'Bella'},'body':'Bella1',"
                + "'reaction_count':0,'comment_count':0,'sort_index':1}],'load_msg':'loading'}");
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, "new_friends_posts", ME);
        // The saved row shows before anything is fetched.
        assertEquals(1, rows(screen));
        // Load more fetches again. Post h comes back but is merged by id, so i is the only row
        // added: 2 rows, not 3.
        screen.findViewById(R.id.btn_loadmore).performClick();
        idle();
        assertEquals(2, rows(screen));
    }

    @Test
    public void percentShowsWhileLoadingAndLoadMoreResumesFromTheCursor() throws Exception {
        // The activity is built by hand so a receiver can be registered before setup starts the
        // load.
        ActivityController<ShowPostListsActivity> controller = Robolectric.buildActivity(ShowPostListsActivity.class,
                new Intent().putExtra("user_data", ME).putExtra("type", "popular_posts"));
        // Arrays let the anonymous receiver reach the view and the list.
        final TextView[] percent = new TextView[1];
        final List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppData.getInstance()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { // runs before the screen's receiver
                // The view is looked up at the first broadcast, once the activity exists.
                if (percent[0] == null) percent[0] = controller.get().findViewById(R.id.txt_percent);
                // Records the percent text only while it is visible, one entry per broadcast.
                if (percent[0].getVisibility() == View.VISIBLE) shown.add(percent[0].getText().toString());
            }
        }, new IntentFilter("from_webview_to_activity"));
        controller.setup();
        idle();
        // Exactly one broadcast arrived while the percent was showing, and it read 75%.
        assertEquals("[75%]", shown.toString());

        // After the run, the screen's list is saved under ME's posts key.
        String key = CacheKeys.postsKey(new JSONObject(ME));
        JSONObject saved = new JSONObject(AppUtils.getPref(AppData.getInstance(), key, null));
        // Keeps the first, second and fourth saved posts and leaves one out.
        JSONArray firstPage = new JSONArray().put(saved.getJSONArray("posts").get(0)).put(saved.getJSONArray("posts").get(1))
                .put(saved.getJSONArray("posts").get(3));
        // Marks the run unfinished, with the cursor at offset 3, so load more resumes from there.
        AppUtils.putPref(AppData.getInstance(), key, saved.put("posts", firstPage).put("load_msg", "loading")
                .put("request", new JSONObject("{'offset':3}")).toString());
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, "popular_posts", ME);
        // The three saved rows show before any loading.
        assertEquals(3, rows(screen));
        screen.findViewById(R.id.btn_loadmore).performClick();
        idle();
        // The fetch adds the left-out post. Alpha lands third, ranked between Beta (4) and Gamma
        // (0).
        assertEquals(4, rows(screen));
        assertTrue(html(screen, 2).contains("Alpha"));
    }

    @Test
    public void completeListIsNotAskedAgainUntilReload() {
        // The first open completes the popular list and saves it.
        open(ShowPostListsActivity.class, "popular_posts", ME);
        // New data adds post k (Kappa, owner 100) after Gamma. The replacement closes c's object
        // early and opens k, which then takes c's closing brace.
        TestApp.use("{" + PostsScreens.PEOPLE + POSTS.replace("'body':'Gamma'", "'body':'Gamma'},{'id':'k','owner':'100','body':'Kappa'") + "}");
        ShowPostListsActivity screen = open(ShowPostListsActivity.class, "popular_posts", ME);
        // The second open shows the saved, complete list and does not fetch k.
        assertEquals(4, rows(screen));
        screen.findViewById(R.id.btn_reload).performClick();
        idle();
        // Reload starts over, so k appears as a fifth row.
        assertEquals(5, rows(screen));
    }
}
