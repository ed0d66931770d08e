/*
 * Ranks the user's friends by how often they appear in feedback on the user's posts, or among
 * story viewers, by sending requests to a web container and collecting the results that come back
 * as local broadcasts. The likers and commenters modes run in two phases: "get_most_liked_posts"
 * gathers posts into postsState until it reports complete, then "get_feedback_post" runs against
 * at most 150 of those posts and fills feedbackState. The viewers mode sends
 * "get_most_story_viewers" directly. Each reply is matched by requestId, merged into the two state
 * objects, and saved to preferences after a delay, so a later visit resumes from the stored
 * "request" cursor. onCreate must load the saved keys and state before loadData sends anything.
 */
package com.talmetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adapter.FriendFriendAdapter;
import com.app.AppData;
import com.utils.AppUtils;
import com.utils.CacheKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows who liked, commented, or viewed stories the most and manages the background JS requests.
 */
public class Top_Liker_Commenter_Viewer extends BaseAnalyticsActivity {

    /**
     * Separate handlers let a pending posts save and a pending feedback save each be cancelled
     * without touching the other.
     */
    private final Handler postsSaveHandler = new Handler();
    private final Handler feedbackSaveHandler = new Handler();

    /**
     * Comments gathered across feedback replies; mirrored into feedbackState under "comments" and
     * returned by getComments.
     */
    private JSONArray comments;

    /**
     * Ranked friends shown by the list; once updateList has handed it to the adapter, reset and
     * mergeFriends change it in place rather than replacing it.
     */
    private ArrayList<JSONObject> friends;

    /**
     * postsState holds the post-gathering phase (posts, request cursor, load_msg) and
     * feedbackState holds the ranking phase (comments, friends, request, load_msg, last_update);
     * each is saved to preferences as a whole.
     */
    private JSONObject postsState, feedbackState;

    /**
     * Both keys are built in loadSavedState and are needed by loadData, reset and the save
     * runnables.
     */
    private String postsKey, prefKey;
    /**
     * userType comes from userData "typeUser" and defaults to 0; isLiker is sent with the feedback
     * request and decides whether the friend list goes with it.
     */
    private int userType;
    private boolean isLiker;

    /**
     * Empty defaults let onCreate and loadData run when nothing has been saved yet.
     */
    public Top_Liker_Commenter_Viewer() {
        postsState = new JSONObject();
        feedbackState = new JSONObject();
        friends = new ArrayList<>();
        comments = new JSONArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "who_likes" selects likers, "who_views" selects story viewers, and any other value takes
        // the same post-based path as likers with isLiker false.
        isLiker = getIntent().getStringExtra("type").equals("who_likes");
        userType = 0;
        // If "typeUser" is missing or not a number, userType stays 0.
        if (userData.has("typeUser")) {
            try {
                userType = userData.getInt("typeUser");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The keys and saved state are loaded before updateList and loadData, because both read
        // friends, prefKey and the stored cursors.
        registerReceiver();
        loadSavedState();
        updateList();
        loadData();
    }

    /**
     * Drops both phases in memory and in preferences, so the following loadData starts again from
     * gathering posts with no request cursor.
     */
    @Override
    public void reset() {
        feedbackState = new JSONObject();
        postsState = new JSONObject();
        comments = new JSONArray();
        AppUtils.removePref(context, prefKey);
        AppUtils.removePref(context, postsKey);
        friends.clear();
        updateList();
        loadData();
    }

    /**
     * Load data from preference keys.
     */
    private void loadSavedState() {
        // If a stored value fails to parse, the fields read after that point keep their defaults.
        try {
            prefKey = CacheKeys.profileKey(getIntent().getStringExtra("type"), userData);
            postsKey = CacheKeys.postsKey(userData);
            if (AppUtils.hasPref(this, prefKey)) {
                // The null default is never reached, because getPref is only called after hasPref
                // confirms the key exists.
                feedbackState = new JSONObject(AppUtils.getPref(context, prefKey, null));
                if (feedbackState.has("comments")) {
                    comments = feedbackState.getJSONArray("comments");
                }
                if (feedbackState.has("friends")) {
                    friends = AppUtils.toList(feedbackState.getJSONArray("friends"));
                }
                if (feedbackState.has("last_update")) {
                    setLastUpdateTime(feedbackState.getLong("last_update"));
                }
            }
            if (AppUtils.hasPref(this, postsKey)) {
                postsState = new JSONObject(AppUtils.getPref(context, postsKey, null));
            }
        } catch (JSONException e) {
            AppUtils.logError("error with exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void loadData() {
        try {
            // A stored "complete" means no request is sent at all; only reset starts a new load.
            if (feedbackState.has("load_msg") && feedbackState.getString("load_msg").equals("complete")) {
                setLoadState("complete");
            } else {
                setLoadState("loading");

                // The viewers mode skips the posts phase and writes only to feedbackState.
                if (getIntent().getStringExtra("type").equals("who_views")) {
                    JSONObject data = new JSONObject();
                    data.put("pref_key", prefKey);
                    data.put("type", type);
                    data.put("my_friends", AppUtils.toJsonArray(AppData.getInstance().myFriends));

                    // Passing the saved cursor back lets the script continue where an earlier,
                    // unfinished load stopped.
                    if (feedbackState.has("request")) {
                        data.put("request", feedbackState.get("request"));
                    }
                    // A fresh id for each send; the receiver ignores replies that carry any other
                    // id, so replies to an older request are dropped.
                    requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_most_story_viewers", data);
                } else {
                    // The feedback phase starts only after the posts phase has stored "complete".
                    if (postsState.has("load_msg") && postsState.getString("load_msg").equals("complete")) {
                        JSONObject data = new JSONObject();
                        data.put("pref_key", prefKey);
                        data.put("user_data", userData);
                        data.put("typeUser", userType);
                        data.put("isLiker", isLiker);
                        if (isLiker) {
                            data.put("my_friends", AppUtils.toJsonArray(AppData.getInstance().myFriends));
                        }
                        // An existing cursor is reused as it stands; otherwise the first request
                        // is built from the first 150 posts, which after completion are sorted by
                        // reactions plus comments, so the most active posts are chosen (400 posts
                        // gives 150 sent, 80 gives all 80). The request is stored in feedbackState
                        // so that saves and resumes carry it.
                        if (feedbackState.has("request")) {
                            data.put("request", feedbackState.get("request"));
                        } else {
                            JSONArray posts = postsState.has("posts") ? postsState.getJSONArray("posts") : new JSONArray();
                            JSONArray maxPosts = new JSONArray();
                            for (int i = 0; i < 150 && i < posts.length(); i++) {
                                maxPosts.put(posts.get(i));
                            }

                            JSONObject request = new JSONObject();
                            request.put("all_posts", maxPosts);
                            feedbackState.put("request", request);
                            data.put("request", feedbackState.get("request"));
                        }
                        requestId = UUID.randomUUID().toString();
                        AppData.getInstance().loadRequest(context, webContainer, requestId, "get_feedback_post", data);
                    } else {
                        // Posts phase, continuing from the saved posts cursor if there is one.
                        JSONObject data = new JSONObject();
                        data.put("pref_key", prefKey);
                        data.put("user_data", userData);
                        data.put("type", type);

                        if (postsState.has("request")) {
                            data.put("request", postsState.get("request"));
                        }

                        requestId = UUID.randomUUID().toString();
                        AppData.getInstance().loadRequest(context, webContainer, requestId, "get_most_liked_posts", data);
                    }
                }
            }
        } catch (JSONException e) {
            AppUtils.logError("error with exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Updates list by setting an adapter to the list view. It can also update the list view
     * if it's already been set with an adapter.
     */
    private void updateList() {
        // The adapter is created once; later calls only make it refresh through applyFilter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new FriendFriendAdapter(
                    context,
                    userData,
                    friends,
                    getIntent().getStringExtra("type")));
        } else {
            ((FriendFriendAdapter) recyclerView.getAdapter()).applyFilter();
        }
        // The count shown always follows the size of friends, including 0 after reset.
        setItemCount(friends.size());
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Replies for every screen share this action, so the request id below is what
                // separates this screen's replies.
                if (intent.getAction().equals("from_webview_to_activity")) {
                    String requestId = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");
                    // Replies to any request other than the current one are ignored.
                    if (Top_Liker_Commenter_Viewer.this.requestId.equals(requestId)) {
                        String loadMsg = intent.getStringExtra("load_msg");
                        // "loading" replies are partial and more may follow under the same id; any
                        // other status ends the request, and the id is replaced so that late
                        // replies are ignored.
                        if (!loadMsg.equals("loading")) {
                            Top_Liker_Commenter_Viewer.this.requestId = UUID.randomUUID().toString();
                        }
                        if (loadMsg.equals("error")) {
                            setLoadState("error");
                            // The toast appears only while the screen is in the foreground; the
                            // error state is set either way.
                            if (resumed) {
                                Toast.makeText(Top_Liker_Commenter_Viewer.this.context, "Network error", Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        String loadData = intent.getStringExtra("load_data");
                        // nothing was returned, treat it as an error
                        if (loadData == null) {
                            setLoadState("error");
                            return;
                        }
                        try {
                            // Posts-phase reply.
                            if (method.equals("get_most_liked_posts")) {
                                JSONObject loadObject = new JSONObject(loadData);
                                postsState.put("load_msg", loadMsg);
                                if (loadObject.has("posts")) {
                                    JSONArray posts = loadObject.getJSONArray("posts");
                                    // An empty partial batch changes nothing, but a completing
                                    // reply passes even when empty so that the sort still runs.
                                    if (posts.length() > 0 || loadMsg.equals("complete")) {
                                        JSONArray allPosts;
                                        if (postsState.has("posts")) {
                                            allPosts = postsState.getJSONArray("posts");
                                        } else {
                                            allPosts = new JSONArray();
                                        }

                                        // Batches are appended in arrival order with no removal of
                                        // duplicates.
                                        for (int i = 0; i < posts.length(); i++) {
                                            allPosts.put(posts.get(i));
                                        }
                                        postsState.put("posts", allPosts);

                                        // Sorting runs only on completion, by reaction_count plus
                                        // comment_count, highest first; a missing field counts as 0.
                                        if (loadMsg.equals("complete")) {
                                            ArrayList<JSONObject> postArray = AppUtils.toList(postsState.getJSONArray("posts"));
                                            Collections.sort(postArray, new Comparator<JSONObject>() {
                                                @Override
                                                public int compare(JSONObject o1, JSONObject o2) {
                                                    int x = o1.optInt("reaction_count") + o1.optInt("comment_count");
                                                    int y = o2.optInt("reaction_count") + o2.optInt("comment_count");

                                                    // Reversed arguments give highest first: totals 7
                                                    // and 4 give Integer.compare(4, 7) = -1, so the post
                                                    // with 7 comes first.
                                                    return Integer.compare(y, x);
                                                }
                                            });

                                            postsState.put("posts", AppUtils.toJsonArray(postArray));
                                        }
                                    }
                                }
                                // The newest cursor is kept so a resumed load continues from it.
                                if (loadObject.has("request")) {
                                    postsState.put("request", loadObject.get("request"));
                                }

                                if (loadMsg.equals("loading") && loadObject.has("percent")) {
                                    // For example, 60 from the script is shown as 30.
                                    int percent = loadObject.getInt("percent");
                                    percent /= 2; // loading posts fills the first half of the progress
                                    setPercent(percent);
                                }
                                // While loading, each reply pushes the save 2 s further out, so a
                                // burst of replies causes one write; a completing reply saves
                                // after 0.5 s.
                                schedulePostsSave(loadMsg.equals("complete") ? 500 : 2000);

                                if (loadMsg.equals("complete")) {
                                    // postsState now holds "complete", so this second loadData
                                    // call starts the feedback phase.
                                    loadData();
                                }
                            }
                            if (method.equals("get_feedback_post")) {
                                JSONObject loadObject = new JSONObject(loadData);
                                feedbackState.put("load_msg", loadMsg);

                                if (loadObject.has("comments")) {
                                    JSONArray comments = loadObject.getJSONArray("comments");
                                    // New comments are appended to the existing array, which
                                    // feedbackState refers to.
                                    for (int i = 0; i < comments.length(); i++) {
                                        Top_Liker_Commenter_Viewer.this.comments.put(comments.getJSONObject(i));
                                    }
                                    feedbackState.put("comments", Top_Liker_Commenter_Viewer.this.comments);
                                }

                                if (loadObject.has("friends")) {
                                    // Merging re-sorts and re-ranks friends, so the stored copy is
                                    // rebuilt from the list afterwards.
                                    mergeFriends(loadObject.getJSONArray("friends"));
                                    feedbackState.put("friends", AppUtils.toJsonArray(friends));
                                }

                                if (loadObject.has("request")) {
                                    feedbackState.put("request", loadObject.get("request"));
                                }

                                if (loadObject.has("percent")) {
                                    // For example, 40 from the script is shown as 20 + 50 = 70.
                                    int percent = loadObject.getInt("percent");
                                    percent /= 2; // loading feedback fills the second half of the progress
                                    percent += 50;
                                    setPercent(percent);
                                }

                                // The list is refreshed only when the reply changed it or the load
                                // finished.
                                if (loadMsg.equals("complete") || loadObject.has("comments") || loadObject.has("friends")) {
                                    updateList();
                                }
                                setLastUpdateTime(System.currentTimeMillis());
                                scheduleFeedbackSave(loadMsg.equals("complete") ? 500 : 2000);
                                setLoadState(loadMsg);
                            }

                            // Viewers reply: a single phase, so percent is shown unscaled.
                            if (method.equals("get_most_story_viewers")) {
                                JSONObject loadObject = new JSONObject(loadData);
                                feedbackState.put("load_msg", loadMsg);

                                if (loadObject.has("friends")) {
                                    mergeFriends(loadObject.getJSONArray("friends"));
                                    feedbackState.put("friends", AppUtils.toJsonArray(friends));
                                }

                                if (loadObject.has("request")) {
                                    feedbackState.put("request", loadObject.get("request"));
                                }

                                if (loadObject.has("percent")) {
                                    int percent = loadObject.getInt("percent");
                                    setPercent(percent);
                                }

                                if (loadMsg.equals("complete") || loadObject.has("friends")) {
                                    updateList();
                                }
                                setLastUpdateTime(System.currentTimeMillis());
                                scheduleFeedbackSave(loadMsg.equals("complete") ? 500 : 2000);
                                setLoadState(loadMsg);
                            }
                        } catch (JSONException e) {
                            AppUtils.logError("JSONException===>>>" + e.getMessage());
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * Merges the existing array and the new array into one descending ordered array by their counts.
     *
     * @param newArray array to merge with
     * @throws JSONException
     */
    private void mergeFriends(JSONArray newArray) throws JSONException {
        // An empty batch returns before sorting, so existing rankings stay as they are.
        if (newArray.length() == 0) {
            return;
        }

        // friendIds is kept index-aligned with friends so indexOf finds the matching entry.
        ArrayList<String> friendIds = new ArrayList<>();
        for (int i = 0; i < friends.size(); i++) {
            friendIds.add(friends.get(i).getString("user_id"));
        }

        for (int i = 0; i < newArray.length(); i++) {
            JSONObject friend = newArray.getJSONObject(i);

            String id = friend.getString("user_id");

            // A known friend gains exactly 1 whatever count the batch carries; a new one keeps the
            // count it arrived with. A stored entry without "count" throws, and the receiver logs
            // the error.
            int index = friendIds.indexOf(id);
            if (index > -1) {
                JSONObject current = friends.get(index);
                current.put("count", current.getInt("count") + 1);
            } else {
                // Adding the id right away means a second appearance in the same batch increments
                // the count instead of adding a duplicate.
                friendIds.add(id);
                friends.add(friend);
            }
        }

        // Example: stored A(3) and B(1) with a batch of B, C(2), B gives A3, B3, C2;
        // Collections.sort is stable, so A stays ahead of B on the tie.
        Collections.sort(friends, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // An entry without a readable count compares as equal.
                try {
                    int x = o1.getInt("count");
                    int y = o2.getInt("count");
                    return Integer.compare(y, x);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        // Rankings are 1-based and rewritten after every merge, so they follow the current order.
        for (int i = 0; i < friends.size(); i++) {
            JSONObject friend = friends.get(i);
            friend.put("ranking", i + 1);
        }

        friendIds.clear();
    }

    /**
     * Returns the live array, so changes made through it also change what is saved.
     */
    public JSONArray getComments() {
        return comments;
    }

    /**
     * Cancels any pending save first, so only the last scheduled write runs; it stamps last_update
     * and stores feedbackState as a whole.
     */
    private void scheduleFeedbackSave(int delay) {
        feedbackSaveHandler.removeCallbacksAndMessages(null);
        feedbackSaveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    feedbackState.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, prefKey, feedbackState.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Same delayed, replace-pending pattern as the feedback save, for postsState under postsKey.
     */
    private void schedulePostsSave(int delay) {
        postsSaveHandler.removeCallbacksAndMessages(null);
        postsSaveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    postsState.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, postsKey, postsState.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }
}
