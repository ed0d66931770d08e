package com.talmetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.TestApp;
import com.like.analyzer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Test helper of the posts screens: sign in, open a screen as MenuAdapter does, read its rows. */
class PostsScreens {

    /**
     * Ends with a comma, so the keys given to login must follow it directly, without a leading
     * comma.
     */
    static final String PEOPLE = "'me':'100','menu':[],'people':[{'user_id':'100','name':'Alex'},"
            + "{'user_id':'101','name':'Bella'},{'user_id':'102','name':'Carl'},{'user_id':'103','name':'Dana'}],"
            + "'friends':{'100':['101','102','103']},'pages':[{'user_id':'900','name':'City News'}],";

    /** Signs in with the data (PEOPLE plus the given keys). */
    static void login(String keys) {
        TestApp.login("{" + PEOPLE + keys + "}");
    }

    /** Opens a screen with the extras MenuAdapter sends and lets the stand-in answer. */
    static <T extends Activity> T open(Class<T> screen, String type, String userJson) {
        // The title extra is set to the type.
        return open(screen, new Intent().putExtra("user_data", userJson).putExtra("type", type).putExtra("title", type));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper, the delayed saves included. */
    static void idle() {
        // Runs tasks posted with delays of up to 3 seconds. Anything delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** Row i of the screen's list, created and bound by its adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(Activity activity, int i) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        // Created with the row's own view type, so section and person rows get their own layouts.
        // The holder is never laid out and has no adapter position, so taps that need one go
        // through laidOut.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(activity), adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** Taps row i as laid out on the screen. */
    static void click(Activity activity, int i) {
        laidOut(activity, i).performClick();
        idle();
    }

    /** Row i as the list lays it out (its holder knows its position, as taps need). */
    static View laidOut(Activity activity, int i) {
        RecyclerView list = list(activity);
        // A fixed 1080 × 4000 px layout. Only rows that fit are laid out, and for any other row
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The screen the activity started last. */
    static Intent started(Activity activity) {
        // Each call takes the next started intent off the queue, and returns null once none is
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static int rows(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Posts m1..m40 with i reactions and i comments, every third without the one, every fourth without the other. */
    static JSONArray postsMissingCounts() throws JSONException {
        JSONArray posts = new JSONArray();
        for (int i = 1; i <= 40; i++) {
            JSONObject post = new JSONObject().put("id", "m" + i).put("body", "m" + i);
            // Of m1 to m40, 13 lack a reaction count and 10 a comment count. m12, m24 and m36 lack
            // both.
            if (i % 3 != 0) post.put("reaction_count", i);
            if (i % 4 != 0) post.put("comment_count", i);
            posts.put(post);
        }
        return posts;
    }

    /** The post rows' shown reactions plus comments never rise down the list. */
    static void assertPostsHighestFirst(Activity activity) {
        // before starts at Integer.MAX_VALUE, so row 0 always passes.
        for (int i = 0, before = Integer.MAX_VALUE; i < rows(activity); i++) {
            View row = row(activity, i);
            // A missing count must still be shown as a number, otherwise parseInt throws.
            int score = Integer.parseInt(text(row, R.id.text_like_count)) + Integer.parseInt(text(row, R.id.text_comment_count));
            assertTrue("row " + i, score <= before);
            before = score;
        }
    }
}
