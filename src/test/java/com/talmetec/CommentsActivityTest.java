/*
 * Robolectric tests of the comments screen. A post fetched by id loads its comments in pages,
 * shows the reply count, and opens a reply thread as a new comments screen. Comments handed over
 * through AppData are shown directly, with no paging. Helpers build the JSON data, open a screen
 * and idle the main looper, and read text from the row at an adapter position.
 */
package com.talmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    /** A post of 100 with 13 comments by 101; c13 is the newest, c5 has two replies (the second by a page). */
    static String data() throws Exception {
        JSONArray comments = new JSONArray();
        for (int i = 1; i <= 13; i++) {
            // ago is 1000 - i, so c13 (ago 987) is the newest and c1 (ago 999) the oldest.
            JSONObject c = new JSONObject().put("id", "c" + i).put("user_id", "101").put("text", "comment " + i).put("ago", 1000 - i);
            // Reply r1 is by the signed-in user (ago 50). r2 is by 900, which appears only under
            // "pages", and is newer (ago 10).
            if (i == 5) c.put("replies", new JSONArray().put(new JSONObject().put("id", "r1").put("user_id", "100").put("text", "first").put("ago", 50))
                    .put(new JSONObject().put("id", "r2").put("user_id", "900").put("text", "second").put("ago", 10)));
            comments.put(c);
        }
        return new JSONObject("{'me':'100','people':[{'user_id':'100','name':'Alex'},{'user_id':'101','name':'Bella'}],"
                + "'friends':{'100':['101']},'menu':[],'pages':[{'user_id':'900','name':'City News'}]}").put("posts", new JSONArray()
                .put(new JSONObject().put("id", "x1").put("owner", "100").put("comments", comments))).toString();
    }

    static CommentsActivity open(Intent intent) {
        // The title extra is added to every intent opened here.
        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, intent.putExtra("title", "Comment")).setup().get();
        // Runs the work posted during start-up, so the list is filled before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static String row(CommentsActivity screen, int position, int id) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a position not laid out, so callers
        // lay the list out before reading far rows.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void commentsOfAPostComeInTwoPages() throws Exception {
        Intent intent = TestApp.login(data()).setClass(AppData.getInstance(), CommentsActivity.class)
                .putExtra("post_id", "x1").putExtra("type", "comments-from-article");
        CommentsActivity screen = open(intent);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The first page holds 10 of the 13 comments.
        assertEquals(10, list.getAdapter().getItemCount());
        // c5, the only comment with replies, is at position 0, ahead of c13, the newest.
        assertEquals("comment 5", row(screen, 0, R.id.text_body_comment));
        assertEquals("2 Replies", row(screen, 0, R.id.text_reply));
        assertEquals("comment 13", row(screen, 1, R.id.text_body_comment));
        // the loading footer row is announced where it is: after the 10 rows
        final ArrayList<String> changes = new ArrayList<>();
        // Records only ranged inserts and removals, by start position.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int count) {
                changes.add("+" + start);
            }

            public void onItemRangeRemoved(int start, int count) {
                changes.add("-" + start);
            }
        });
        screen.findViewById(R.id.btn_loadmore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one insert at 10 and one removal at 10 are reported during the second load.
        assertEquals("[+10, -10]", changes.toString());
        assertEquals(13, list.getAdapter().getItemCount());
        // A measure with spec 0 (UNSPECIFIED) followed by an 8000-pixel-tall layout binds all 13
        // rows, so position 12 has a view holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);
        // The last position holds comment 1, the oldest.
        assertEquals("comment 1", row(screen, 12, R.id.text_body_comment));

        // the replies link opens the thread: the root pinned, the replies oldest first
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_reply).performClick();
        CommentsActivity thread = open(shadowOf(screen).getNextStartedActivity());
        // The thread holds the root comment and its two replies.
        assertEquals(3, ((RecyclerView) thread.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("comment 5", row(thread, 0, R.id.text_body_comment));
        assertEquals("first", row(thread, 1, R.id.text_body_comment));
        // r2's author 900 is resolved from the pages list, so its name row shows "City News".
        assertEquals("City News", row(thread, 2, R.id.text_name));
        assertEquals("second", row(thread, 2, R.id.text_body_comment));
    }

    @Test
    public void commentsHandedInAreShownWithoutRequest() throws Exception {
        Intent intent = TestApp.login(data()).setClass(AppData.getInstance(), CommentsActivity.class)
                .putExtra("type", "comments-from-friends");
        ArrayList<JSONObject> given = new ArrayList<>();
        given.add(new JSONObject("{'id':'c1','user_id':'101','user':{'user_id':'101','name':'Bella'},'body':{'text':'nice'},"
                + "'post_id':'x1','owner':{'user_id':'100','name':'Alex'}}"));
        // The comments are handed over in memory, not requested.
        AppData.getInstance().commentsToShow = given;
        CommentsActivity screen = open(intent);
        // The screen clears the hand-off field once it has taken the comments.
        assertNull(AppData.getInstance().commentsToShow);
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Bella", row(screen, 0, R.id.text_name));
        // Handed-over comments have no next page, so load-more stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_loadmore).getVisibility());
        ((RecyclerView) screen.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.icon_detail).performClick();
        Intent post = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowPostListsActivity.class.getName(), post.getComponent().getClassName());
        // The detail icon opens the post list screen with the comment's post_id.
        assertEquals("x1", post.getStringExtra("post_id"));
    }
}
