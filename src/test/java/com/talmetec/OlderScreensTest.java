/*
 * Tests a set of analytics screens, each started with user_data, type and title after signing in
 * with DATA. DATA holds five people (102 deactivated), user 100's friends, a page, posts at
 * various ages with reactions and comments, a story, chats and an activity log of friend, like and
 * comment actions. Most tests read the bound rows' names or labels; others follow a tap to the
 * intent it starts. Some push an extra page through AppData.callback with the screen's requestId
 * and then check the ordering. Two tests change the served data or saved preferences between
 * sign-in and opening, so the call order within them matters.
 */
package com.talmetec;

import static com.talmetec.PostsScreens.click;
import static com.talmetec.PostsScreens.idle;
import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.row;
import static com.talmetec.PostsScreens.rows;
import static com.talmetec.PostsScreens.started;
import static com.talmetec.PostsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.login.PaymentActivity;
import com.utils.AppUtils;
import com.utils.CacheKeys;
import com.utils.FriendListManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Network;
import standin.billing.BillingClient;

/** The eight older screens, each started by its intent (user_data, type, title) with stand-in data. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * ME is user 100, the 'me' of DATA; BELLA is user 101, used to view the post screens from a
     * friend's side.
     */
    static final String ME = "{'user_id':'100','name':'Alex'}", BELLA = "{'user_id':'101','name':'Bella'}";
    /**
     * Posts p2 and p3 of 101 differ only in body, reactions and age (3600 vs 200000 ago), which
     * the post-ranking and day-filter checks depend on.
     */
    static final String DATA = "{'me':'100','menu':[],'people':[{'user_id':'100','name':'Alex'},"
            + "{'user_id':'101','name':'Bella','avatar':'https://localhost/a/101?_nc_cat=1&s=1'},"
            + "{'user_id':'102','name':'Carl','status':'deactivated'},"
            + "{'user_id':'103','name':'Dana','avatar':'https://localhost/v/t1.0/103?_nc_cat=1&'},{'user_id':'104','name':'Erin'}],"
            + "'friends':{'100':['101','102','103']},'pages':[{'user_id':'900','name':'City News'}],"
            + "'posts':[{'id':'p1','owner':'100','ago':100,'body':'mine','reactions':['103'],"
            + "'comments':[{'id':'c1','user_id':'101','text':'hi','ago':50}]},"
            + "{'id':'p2','owner':'101','ago':3600,'body':'new one','reactions':['100']},"
            + "{'id':'p3','owner':'101','ago':200000,'body':'old one'},{'id':'p4','owner':'103','ago':7200,'body':'dana'},"
            + "{'id':'p5','owner':'900','ago':500,'body':'news','reactions':['101','103']}],"
            + "'stories':[{'story_id':'s1','owner':'103','ago':600,'sd_src':'https://localhost/s1'}],"
            + "'chats':[{'user_id':'102','messages_count':3,'ago':100},{'user_id':'101','ago':200},{'user_id':'104','ago':300}],"
            + "'activity_log':[{'action':'friend','by':'me','user_id':'101','ago':1000},"
            + "{'action':'friend','by':'other','user_id':'103','ago':5000},"
            + "{'action':'like','by':'me','user_id':'101','post_id':'p2','ago':300},"
            + "{'action':'comment','by':'me','user_id':'103','post_id':'p4','ago':400,'text':'nice'}]}";

    /**
     * Signs in afresh each call so a test starts from DATA; later open calls in the same test keep
     * that sign-in.
     */
    static <T extends Activity> T screen(Class<T> cls, String type, String user) {
        TestApp.login(DATA);
        return open(cls, type, user);
    }

    /**
     * Binds every row with its own holder through row, so no layout is needed, and reads the given
     * text view.
     */
    static List<String> names(Activity a, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows(a); i++) names.add(text(row(a, i), id));
        return names;
    }

    @Test
    public void inactiveListsFriendsWithTheOldDefaultAvatar() {
        // _nc_cat=1& and not /v/t1.0 (Dana's has both); Carl, deactivated, is no longer in the friend list
        assertEquals("[Bella]", names(screen(InactiveActivity.class, "who_no_use", ME), R.id.name).toString());
    }

    @Test
    public void deactivatedMergesInactiveChatPartnersAndFriendsOnce() {
        // chats with Carl (deactivated), Bella (friend) and Erin (not a friend): only Carl is inactive
        assertEquals("[Carl]", names(screen(DeactivatedActivity.class, "inactive", ME), R.id.name).toString());
    }

    /**
     * Of the four activity-log entries only the two friend actions become person rows, both under
     * "New Friends": 101 (ago 1000) before 103 (ago 5000), newest first.
     */
    @Test
    public void friendHistoryKeepsOnlyBecameFriendsEntries() {
        Activity a = screen(FriendHistoryActivity.class, "history_friend", ME);
        // Six rows; only the first four are checked here: two section rows and the two friends.
        assertEquals(6, rows(a));
        assertEquals("New Friends", text(row(a, 0), R.id.title));
        assertEquals("Bella", text(row(a, 1), R.id.name));
        assertEquals("Dana", text(row(a, 2), R.id.name));
        // The info line is the name, a dash, an elapsed time and "ago".
        assertTrue(text(row(a, 1), R.id.info).matches("Bella - .* ago"));
        assertEquals("Old Friends", text(row(a, 3), R.id.title));
    }

    @Test
    public void friendUpdateShowsNewAndLostFriendsNewestFirst() throws Exception {
        TestApp.use(DATA);
        // saved list: 101, 104 → 103 is new, 104 lost; a cached row from 30 days ago (ms) stays last
        AppUtils.putPref(AppData.getInstance(), "pref__saved_friends", "[{'user_id':'101'},{'user_id':'104'}]");
        // The cached row's timestamp is in milliseconds: 30 × 86400000 = 2,592,000,000, which
        // overflows int, so the L suffix keeps the product long.
        AppUtils.putPref(AppData.getInstance(), CacheKeys.friendsUpdateKey(), "{'friends':[{'user_id':'102','name':'Old row',"
                + "'timestamp':" + (System.currentTimeMillis() - 30L * 86400000) + "}]}");
        // With 102 deactivated the current friends are 101 and 103, so against the saved 101 and
        // 104 the diff is 103 new and 104 lost.
        Activity a = screen(FriendUpdateActivity.class, "new_friends_lost_friends", ME);
        List<String> names = names(a, R.id.name);
        // Two rows from the diff plus the cached row for 102.
        assertEquals(3, names.size());
        assertTrue(names.contains("Dana") && names.contains("Erin"));
        // The cached row is 30 days old, older than both fresh entries, so it is last.
        assertEquals("Old row", names.get(2));
        assertEquals("New Friend", text(row(a, names.indexOf("Dana")), R.id.label));
        assertEquals("Unfriended", text(row(a, names.indexOf("Erin")), R.id.label));
        // Opening the screen leaves FriendListManager's new and lost lists empty.
        assertTrue(FriendListManager.getInstance().getLostFriends().isEmpty());
        assertTrue(FriendListManager.getInstance().getNewFriends().isEmpty());
    }

    @Test
    public void newFriendPostsListsFriendsWithPostsOfTheDayAndOpensThem() throws Exception {
        TestApp.login(DATA);
        // Erin, a friend since the app loaded its list, posted today: the screen asks for the friends it has
        Network.get().data.getJSONObject("friends").getJSONArray("100").put("104");
        // Post p6 by 104 is 60 ago, well within the day, so 104 would be listed if the screen used
        // the updated friend list.
        Network.get().data.getJSONArray("posts").put(new JSONObject("{'id':'p6','owner':'104','ago':60,'body':'erin'}"));
        Activity a = open(NewFriendPostsActivity.class, "new_posts", ME);
        // Only 101 (p2, p3) and 103 (p4) are listed; 102 has no posts and 104 is left out.
        assertEquals("[Bella, Dana]", names(a, R.id.name).toString());
        assertTrue(text(row(a, 0), R.id.info).endsWith(" ago"));
        row(a, 0).performClick();
        // getNextStartedActivity also removes the intent from Robolectric's queue.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Popular_Post__Top_Post__Detail_Post_Story_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("new_friend_posts", next.getStringExtra("type"));
        // The next screen receives the tapped friend's own user JSON.
        assertEquals("101", new org.json.JSONObject(next.getStringExtra("user_data")).getString("user_id"));
    }

    @Test
    public void popularPostsRankByReactionsAndCommentsAndNewPostsKeepTheDay() {
        // Seen by 101, the popular list holds 101's two posts; p2, with one reaction, ranks above
        // p3, which has none.
        Activity a = screen(Popular_Post__Top_Post__Detail_Post_Story_Activity.class, "popular_posts", BELLA);
        assertEquals(2, rows(a));
        assertTrue(text(row(a, 0), R.id.html).contains("new one"));
        a = open(Popular_Post__Top_Post__Detail_Post_Story_Activity.class, "new_friend_posts", BELLA);
        // Of 101's posts only p2 (3600 ago) is kept, not p3 (200000 ago).
        assertEquals(1, rows(a));
        a = open(Popular_Post__Top_Post__Detail_Post_Story_Activity.class, "top_posts", ME);
        // For user 100 the top row is p5, the page post with two reactions.
        assertTrue(text(row(a, 0), R.id.html).contains("news"));
    }

    @Test
    public void popularPostsMissingACountAreShownByTheCountsTheyHave() throws Exception {
        BaseAnalyticsActivity a = screen(Popular_Post__Top_Post__Detail_Post_Story_Activity.class, "popular_posts", BELLA);
        JSONObject page = new JSONObject().put("posts", PostsScreens.postsMissingCounts());
        // The requestId ties the callback to this screen's request, and the "loading" status adds
        // the page to the rows already shown.
        AppData.getInstance().callback("get_posts", a.requestId, "loading", page.toString());
        idle();
        // 2 rows already shown plus the 40 posts of the page.
        assertEquals(42, rows(a));
        // Posts lacking a count (m3, m4, m12 and so on) must be ranked by the counts they have, so
        // the shown sums never rise down the list.
        PostsScreens.assertPostsHighestFirst(a);
    }

    @Test
    public void whoLikedOrCommentedListsLikersOrCommenters() {
        // Only 103 reacted to user 100's post p1; only 101 commented on it.
        assertEquals("[Dana]", names(screen(Who_Liked_Or_Commented_You_Activity.class, "who_likes", ME), R.id.name).toString());
        assertEquals("[Bella]", names(open(Who_Liked_Or_Commented_You_Activity.class, "who_comments", ME), R.id.name).toString());
    }

    @Test
    public void whoLikedYouShowsTheErrorStateWhenTheLastPageCannotBeRead() {
        BaseAnalyticsActivity a = screen(Who_Liked_Or_Commented_You_Activity.class, "who_likes", ME);
        // An empty loading page, then a complete page whose JSON is cut off and cannot be parsed.
        AppData.getInstance().callback("get_feedback_post", a.requestId, "loading", "{}");
        AppData.getInstance().callback("get_feedback_post", a.requestId, "complete", "{'friends':");
        idle();
        // The load-more button stays visible after the unreadable last page.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_loadmore).getVisibility());
    }

    /**
     * Adds a second comment by 101 (c2, 20 ago) to p1 so two comments must come back newest first.
     */
    @Test
    public void whoCommentedYouOpensTheirCommentsNewestFirstForAPaidUser() throws Exception {
        TestApp.login(DATA);
        JSONArray comments = Network.get().data.getJSONArray("posts").getJSONObject(0).getJSONArray("comments");
        comments.put(new JSONObject("{'id':'c2','user_id':'101','text':'again','ago':20}"));
        BillingClient.setPaid(true);
        try {
            // Runs PaymentActivity with the paid billing flag set before the comments screen is
            // opened.
            Robolectric.buildActivity(PaymentActivity.class).setup();
            idle();
            Activity a = open(Who_Liked_Or_Commented_You_Activity.class, "who_comments", ME);
            // click taps the laid-out row, which shows a dialog; its item 1 is chosen next.
            click(a, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            // Opens the intent the tap started, as the comments screen.
            Activity shown = open(CommentsActivity.class, started(a));
            assertEquals(2, rows(shown));
            // c2 (20 ago) comes before c1 (50 ago).
            assertEquals("again", text(row(shown, 0), R.id.text_body_comment));
            assertEquals("hi", text(row(shown, 1), R.id.text_body_comment));
        } finally {
            // The paid flag is static, so it is reset even when an assertion fails, keeping other
            // tests unpaid.
            BillingClient.setPaid(false);
        }
    }

    @Test
    public void whoNeverLikeIsFriendsMinusLikers() {
        // who never likes you: friends (Bella, Dana) minus those who reacted to your posts (Dana)
        assertEquals("[Bella]", names(screen(Who_Never_Like_Activity.class, "who_never_like_you", ME), R.id.name).toString());
        // whom you never like: friends minus those whose things you liked (Bella)
        assertEquals("[Dana]", names(open(Who_Never_Like_Activity.class, "who_you_never_like", ME), R.id.name).toString());
    }
}
