/*
 * Robolectric tests of the ranking screen for the who_likes, who_comments and who_views types.
 * setUp logs in with one set of posts and stories, and each test opens the screen for ME. The
 * tests check the rank rows, the sorted post list saved under CacheKeys.postsKey, or what tapping
 * a commenter starts. One test seeds an unfinished saved run to check that its posts get sorted
 * once the last page comes back empty.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.app.AppData;
import com.like.analyzer.R;
import com.login.PaymentActivity;
import com.utils.AppUtils;
import com.utils.CacheKeys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Top_Liker_Commenter_ViewerTest {

    static final String ME = "{'user_id':'100','name':'Alex'}";

    @Before
    public void setUp() {
        // Posts a to d are ME's; e is Bella's, and its reactions count toward none of ME's ranks.
        // Stories s1 to s3 are ME's; s4 is Bella's.
        PostsScreens.login("'posts':[{'id':'a','owner':'100','ago':40,'reactions':['101','102','100'],"
                + "'comments':[{'id':'c1','user_id':'101'},{'id':'c2','user_id':'102','replies':[{'id':'c3','user_id':'102'}]}]},"
                + "{'id':'b','owner':'100','ago':30,'reactions':['101'],'comments':[{'id':'c4','user_id':'102'},{'id':'c5','user_id':'100'}]},"
                + "{'id':'c','owner':'100','ago':20,'reactions':['101','103']},{'id':'d','owner':'100','ago':10},"
                + "{'id':'e','owner':'101','ago':5,'reactions':['102','102','102']}],"
                + "'stories':[{'story_id':'s1','owner':'100','viewers':['101','102']},{'story_id':'s2','owner':'100','viewers':['101']},"
                + "{'story_id':'s3','owner':'100','viewers':['101','103']},{'story_id':'s4','owner':'101','viewers':['102','102']}]");
    }

    @Test
    public void likersRankedByLikesOnThePostsFoundFirst() throws Exception {
        Top_Liker_Commenter_Viewer screen = open(Top_Liker_Commenter_Viewer.class, "who_likes", ME);
        // Likers of ME's posts, leaving out ME: 101 liked a, b and c (3), 102 liked a (1), and 103
        // liked c (1). That makes three rows.
        assertEquals(3, rows(screen));
        assertEquals("Bella", text(row(screen, 0), R.id.name));
        // The rank label follows the row position: #1 for Bella, #3 for the last of the two tied
        // likers.
        assertEquals("#1", text(row(screen, 0), R.id.tv_count));
        assertEquals("#3", text(row(screen, 2), R.id.tv_count));
        // phase 1 left the posts, sorted by reactions plus comments, for phase 2 (and popular_posts)
        JSONArray posts = new JSONObject(AppUtils.getPref(screen, CacheKeys.postsKey(new JSONObject(ME)), null)).getJSONArray("posts");
        // Post a scores highest: 3 reactions plus c1, c2 and the reply c3.
        assertEquals("a", posts.getJSONObject(0).getString("id"));
        // Post d, with no reactions or comments, comes last.
        assertEquals("d", posts.getJSONObject(3).getString("id"));
    }

    @Test
    public void aProfileWithNoPostsFinishesLoading() {
        // Dana (103) owns no posts.
        Top_Liker_Commenter_Viewer screen = open(Top_Liker_Commenter_Viewer.class, "who_likes", "{'user_id':'103','name':'Dana'}");
        // The loader is hidden once the empty run ends.
        assertEquals(View.GONE, screen.findViewById(R.id.view_loader_container).getVisibility());
    }

    @Test
    public void postsOfAnUnfinishedRunAreSortedWhenTheLastPageIsEmpty() throws Exception {
        // a stopped run saved 40 posts, some without a count, and the cursor at the end of the 4 posts
        JSONArray saved = new JSONArray();
        for (int i = 1; i <= 40; i++) {
            JSONObject post = new JSONObject().put("id", "m" + i);
            // Every third post lacks reaction_count.
            if (i % 3 != 0) post.put("reaction_count", i);
            // Every fourth post lacks comment_count, so m12, with neither, scores 0, while m38
            // scores 38+38 = 76.
            if (i % 4 != 0) post.put("comment_count", i);
            saved.put(post);
        }
        String key = CacheKeys.postsKey(new JSONObject(ME));
        AppUtils.putPref(AppData.getInstance(), key, new JSONObject().put("posts", saved).put("load_msg", "loading")
                .put("request", new JSONObject().put("offset", 4)).toString());
        Top_Liker_Commenter_Viewer screen = open(Top_Liker_Commenter_Viewer.class, "who_likes", ME);
        JSONArray posts = new JSONObject(AppUtils.getPref(screen, key, null)).getJSONArray("posts");
        // All 40 saved posts are kept.
        assertEquals(40, posts.length());
        for (int i = 0, before = Integer.MAX_VALUE; i < 40; i++) {
            // optInt gives 0 for a missing count, so such posts are scored by the counts they
            // have.
            int score = posts.getJSONObject(i).optInt("reaction_count") + posts.getJSONObject(i).optInt("comment_count");
            // Each score is at most the one before it: highest first.
            assertTrue("post " + i, score <= before);
            before = score;
        }
    }

    @Test
    public void commentersRankedAndTheirCommentsNeedPremium() {
        Top_Liker_Commenter_Viewer screen = open(Top_Liker_Commenter_Viewer.class, "who_comments", ME);
        // Commenters on ME's posts, leaving out ME's c5: 102 wrote c2, c3 and c4 (3), and 101
        // wrote c1 (1).
        assertEquals(2, rows(screen));
        assertEquals("Carl", text(row(screen, 0), R.id.name));
        assertEquals("Bella", text(row(screen, 1), R.id.name));
        // The four comments c1 to c4; ME's c5 is left out.
        assertEquals(4, screen.getComments().length());
        click(screen, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping Carl opens a dialog whose second item leads to PaymentActivity.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(PaymentActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void storyViewersRankedByStoriesSeen() {
        Top_Liker_Commenter_Viewer screen = open(Top_Liker_Commenter_Viewer.class, "who_views", ME);
        // Viewers of ME's stories s1 to s3: 101 saw all 3, while 102 and 103 saw one each. Bella's
        // s4 does not count.
        assertEquals(3, rows(screen));
        assertEquals("Bella", text(row(screen, 0), R.id.name));
        assertEquals("#1", text(row(screen, 0), R.id.tv_count));
    }
}
