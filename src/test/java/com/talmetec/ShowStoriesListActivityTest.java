/*
 * Robolectric test of the friends' story list. From the story data passed at login, it checks that
 * only friends with stories get a row, ordered by newest story, each with a count of their
 * stories. It also checks that a tap opens that friend's stories in ShowPostListsActivity.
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

import android.content.Intent;

import com.like.analyzer.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowStoriesListActivityTest {

    @Test
    public void friendsWithStoriesNewestFirstAndATapOpensTheirStories() throws Exception {
        // s4 is ME's own story; s1 and s2 are Bella's (101), and s3 is Carl's (102).
        PostsScreens.login("'stories':[{'story_id':'s1','owner':'101','ago':5000},{'story_id':'s2','owner':'101','ago':900},"
                + "{'story_id':'s3','owner':'102','ago':100},{'story_id':'s4','owner':'100','ago':10}]");
        ShowStoriesListActivity screen = open(ShowStoriesListActivity.class, "stories", "{'user_id':'100','name':'Alex'}");
        // ME's own story makes no row.
        assertEquals(2, rows(screen));
        // Carl's newest story, 100 s old, is newer than Bella's newest, 900 s old, so Carl comes
        // first.
        assertEquals("Carl", text(row(screen, 0), R.id.name));
        assertTrue(text(row(screen, 0), R.id.info).endsWith(" ago · 1 new"));
        assertEquals("Bella", text(row(screen, 1), R.id.name));
        // Bella has two stories, hence "2 new".
        assertTrue(text(row(screen, 1), R.id.info).endsWith(" ago · 2 new"));
        click(screen, 1);
        Intent next = started(screen);
        assertEquals(ShowPostListsActivity.class.getName(), next.getComponent().getClassName());
        // The tap opens the get_stories list with Bella's user_id.
        assertEquals("get_stories", next.getStringExtra("type"));
        assertEquals("101", new JSONObject(next.getStringExtra("user_data")).getString("user_id"));
    }
}
