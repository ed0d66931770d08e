/*
 * Robolectric tests of the activity-log screens. setUp logs in with friends, unfriend, comment and
 * like entries, and twelve generated tag entries. Each test opens a screen through PostsScreens
 * with a type string and reads rows as "name" or "name:count" strings. The tests check dedup,
 * ordering, grouping by person and filtering against the current friend list.
 */
package com.talmetec;

import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.row;
import static com.talmetec.PostsScreens.rows;
import static com.talmetec.PostsScreens.text;
import static org.junit.Assert.assertEquals;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.utils.AppUtils;
import com.utils.CacheKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens of the signed-in user's activity log: unfriends, tags, your likes and comments. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogTest {

    /**
     * Passed as the user_data extra, so every screen analyses user 100.
     */
    static final String ME = "{'user_id':'100','name':'Alex'}";

    @Before
    public void setUp() {
        StringBuilder tags = new StringBuilder();
        // Twelve tags by others, with user ids spread by i: 103 for i = 0, 3, 6, 9; 101 for i = 1,
        // 5; 102 for the other six. This gives the counts Carl 6, Dana 4, Bella 2.
        for (int i = 0; i < 12; i++) tags.append(",{'action':'tag','by':'other','user_id':'10").append(i % 3 == 0 ? 3 : i % 4 == 1 ? 1 : 2)
                .append("','ago':").append(100 + i).append(",'text':'t").append(i).append("'}");
        TestApp.login("{'me':'100','menu':[],'people':[{'user_id':'100','name':'Alex'},{'user_id':'101','name':'Bella'},"
                + "{'user_id':'102','name':'Carl'},{'user_id':'103','name':'Dana'},{'user_id':'104','name':'Eli'},{'user_id':'105','name':'Finn'}],"
                + "'friends':{'100':['101','105']},'activity_log':["
                + "{'action':'unfriend','by':'me','user_id':'102','ago':500},{'action':'unfriend','by':'me','user_id':'102','ago':900},"
                + "{'action':'unfriend','by':'other','user_id':'103','ago':700},{'action':'unfriend','by':'other','user_id':'104','ago':300},"
                + "{'action':'unfriend','by':'other','user_id':'105','ago':100},"
                + "{'action':'comment','by':'me','user_id':'101','ago':50,'text':'Nice'},{'action':'comment','by':'me','user_id':'102','ago':60,'text':'Wow'},"
                + "{'action':'comment','by':'me','user_id':'101','ago':70,'text':'Again'},{'action':'like','by':'me','user_id':'102','ago':80}" + tags + "]}");
    }

    /**
     * A countId of 0 gives names only; otherwise each name is followed by ":" and that view's
     * text. Rows are joined by single spaces.
     */
    static String rowsOf(BaseAnalyticsActivity screen, int countId) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows(screen); i++) {
            s.append(text(row(screen, i), R.id.name)).append(countId == 0 ? "" : ":" + text(row(screen, i), countId)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void unfriendedSplitByMeAndByOthers() {
        // 102 has two "unfriend by me" entries (ago 500 and 900) but yields a single row.
        assertEquals("Carl", rowsOf(open(UnfriendActivity.class, "who_you_unfriended", ME), 0));
        // still friends again (Finn) are left out; newest first
        UnfriendActivity byOthers = open(UnfriendActivity.class, "who_unfriended_you", ME);
        // Eli (ago 300) comes before Dana (ago 700); a smaller ago sorts first.
        assertEquals("Eli Dana", rowsOf(byOthers, 0));
        // An ago of 300 seconds is shown as "5 minutes ago".
        assertEquals("became friends\n5 minutes ago", text(row(byOthers, 0), R.id.text_time));
    }

    @Test
    public void unfinishedSavedRunWithNoFriendsLeft() {
        // A fresh login replaces the data: one unfriend entry and no friends at all.
        TestApp.login("{'me':'100','menu':[],'people':[{'user_id':'100','name':'Alex'},{'user_id':'102','name':'Carl'}],"
                + "'friends':{'100':[]},'activity_log':[{'action':'unfriend','by':'me','user_id':'102','ago':500}]}");
        // A cached run still marked "loading" with an empty log must not hide the fresh entry, as
        // the next assertion expects Carl.
        AppUtils.putPref(AppData.getInstance(), CacheKeys.friendshipActivityKey(), "{'load_msg':'loading','activity_log':[]}");
        assertEquals("Carl", rowsOf(open(UnfriendActivity.class, "who_you_unfriended", ME), 0));
    }

    @Test
    public void tagsMergedByUserAcrossPages() {
        TagActivity screen = open(TagActivity.class, "who_tagged_you", ME);
        // Counts come from the generated tags: 102 six times, 103 four times, 101 twice, ordered
        // by count.
        assertEquals("Carl:6 Dana:4 Bella:2", rowsOf(screen, R.id.tv_count));
        // All twelve tag entries are kept, not just one per person.
        assertEquals(12, screen.getComments().length());
    }

    @Test
    public void whoYouCommentedRanksPeopleByYourComments() {
        Who_You_Liked_Or_Commented_Activity screen = open(Who_You_Liked_Or_Commented_Activity.class, "who_you_commented", ME);
        // Bella has two comments (Nice, Again) and Carl one (Wow). Carl is not in the friend list,
        // so his name carries "\nNot friend".
        assertEquals("Bella:2 Carl\nNot friend:1", rowsOf(screen, R.id.tv_count));
        // "Nice" has the smallest ago (50), so it is the newest of the user's comments and comes
        // first.
        assertEquals("Nice", screen.getComments().optJSONObject(0).optJSONObject("body").optString("text"));
        // The only "like by me" entry is on 102.
        assertEquals("Carl\nNot friend:1", rowsOf(open(Who_You_Liked_Or_Commented_Activity.class, "who_you_liked", ME), R.id.tv_count));
    }
}
