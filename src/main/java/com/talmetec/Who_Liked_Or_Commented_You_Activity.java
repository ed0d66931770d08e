/*
 * Builds a ranked list of people who liked or commented on the user's recent posts, fetched in
 * steps through the web bridge. loadData chooses the next step from what is still missing: doc ids
 * in AppData's param map, then the recent-post list held as cachedData "request", then repeated
 * get_feedback_post calls. Each reply with a matching requestId is handled by the receiver, which
 * calls loadData again to move on. Feedback replies add comments and merge people by user_id into
 * a ranking sorted by count and capped at 200. A debounced save writes cachedData to preferences,
 * and a cached "complete" stops fetching until reset.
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
import com.utils.FriendListManager;
import com.utils.CacheKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Who_Liked_Or_Commented_You_Activity extends BaseAnalyticsActivity {
    /**
     * Holds everything that is saved. Comments, friends, the request cursor and "load_msg" are
     * copied in as each feedback reply arrives, so a save only has to add the timestamp.
     */
    private JSONObject cachedData = new JSONObject();
    private ArrayList<JSONObject> friends = new ArrayList<>();
    /**
     * Comments are only appended here. Those whose author drops out of the top 200 are removed,
     * and the array is also returned by getComments.
     */
    private JSONArray comments = new JSONArray();
    /**
     * True when the intent type is "who_likes". It skips the comment doc-id step and adds the full
     * friend list to feedback requests.
     */
    private boolean isLiker;
    /**
     * Read from userData "typeUser" and 0 when that key is absent. Only type 0 needs the gridview
     * doc id.
     */
    private int userType;
    private final Handler handler = new Handler();
    private String cacheKey;


    /**
     * Builds the adapter on the first call with the current friends list and filters again on
     * later calls. The count always shows the list size.
     */
    private void setupAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new FriendFriendAdapter(context, userData, friends, getIntent().getStringExtra("type")));
        } else {
            ((FriendFriendAdapter) recyclerView.getAdapter()).applyFilter();
        }
        setItemCount(friends.size());
    }

    /**
     * Unlike the posts screen, this cache is always used. The saved cachedData also brings back
     * "load_msg" and "request", so loadData continues from the cached step.
     */
    private void loadCache() {
        try {
            cacheKey = CacheKeys.profileKey(getIntent().getStringExtra("type"), userData);
            if (AppUtils.hasPref(this, cacheKey)) {
                cachedData = new JSONObject(AppUtils.getPref(context, cacheKey, null));
                if (cachedData.has("comments")) {
                    comments = cachedData.getJSONArray("comments");
                }
                if (cachedData.has("friends")) {
                    friends = AppUtils.toList(cachedData.getJSONArray("friends"));
                }
                if (cachedData.has("last_update")) {
                    setLastUpdateTime(cachedData.getLong("last_update"));
                }
            }
        } catch (JSONException e) {
            AppUtils.log("error with exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles the bridge replies for every step. Only replies whose request_id matches the current
     * requestId are used.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("from_webview_to_activity")) {
                    String request_id = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");
                    if (requestId.equals(request_id)) {
                        String loadMsg = intent.getStringExtra("load_msg");
                        // A final message gets a new id, so late broadcasts for the same request
                        // are ignored. "loading" keeps the id for more progress messages.
                        if (!loadMsg.equals("loading")) {
                            requestId = UUID.randomUUID().toString();
                        }
                        if (loadMsg.equals("error")) {
                            setLoadState("error");
                            if (resumed) Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
                        } else {
                            String loadData = intent.getStringExtra("load_data");
                            if (loadData != null) {
                                JSONObject result;
                                try {
                                    // Step one: the list of recent posts is stored as cachedData
                                    // "request", which makes loadData send get_feedback_post
                                    // next.
                                    if (method.equals("get_recent_posts")) {
                                        // The recent-posts step is only a preparation step, so the
                                        // state stays "loading" whatever load_msg says.
                                        setLoadState("loading");
                                        result = new JSONObject(loadData);
                                        JSONArray allPosts = result.getJSONArray("all_posts");
                                        JSONObject req = new JSONObject();
                                        req.put("all_posts", allPosts);
                                        cachedData.put("request", req);
                                        if (result.has("percent")) {
                                            setPercent(result.getInt("percent"));
                                        }
                                        loadData();
                                    }
                                    // Feedback replies carry the real results. This is the only
                                    // step whose load_msg is stored, so only a finished feedback
                                    // stage can end with "complete".
                                    if (method.equals("get_feedback_post")) {
                                        result = new JSONObject(loadData);
                                        setLoadState(loadMsg);
                                        cachedData.put("load_msg", loadMsg);
                                        if (result.has("comments")) {
                                            JSONArray newComments = result.getJSONArray("comments");
                                            for (int i = 0; i < newComments.length(); i++) {
                                                comments.put(newComments.getJSONObject(i));
                                            }
                                            cachedData.put("comments", comments);
                                        }
                                        if (result.has("friends")) {
                                            mergeFriends(result.getJSONArray("friends"));
                                            cachedData.put("friends", AppUtils.toJsonArray(friends));
                                        }
                                        if (result.has("request")) {
                                            cachedData.put("request", result.get("request"));
                                        }
                                        if (result.has("percent")) {
                                            setPercent(result.getInt("percent"));
                                        }
                                        // The list is refreshed only when something new came in or
                                        // the load finished, which avoids refreshing on empty
                                        // progress replies.
                                        if (loadMsg.equals("complete") || result.has("comments") || result.has("friends")) {
                                            setupAdapter();
                                        }
                                        setLastUpdateTime(System.currentTimeMillis());
                                        scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
                                    }
                                    // The doc id replies only fill the bridge, then loadData
                                    // runs again and moves to the next missing step.
                                    if (method.equals("get_gridview_post_doc_id")) {
                                        result = new JSONObject(loadData);
                                        AppData.getInstance().setParamMap("get_gridview_post_doc_id", result.getString("get_gridview_post_doc_id"));
                                        loadData();
                                    }
                                    if (method.equals("get_comment_doc_id")) {
                                        result = new JSONObject(loadData);
                                        AppData.getInstance().setParamMap("get_comment_doc_id", result.getString("get_comment_doc_id"));
                                        loadData();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    setLoadState("error");
                                }
                            } else {
                                setLoadState("error");
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * Merges by user_id. For example, with friends [A count 2, B count 1] and a batch [B, C], B
     * rises to count 2 and C is appended with its own count. An existing entry always goes up by
     * exactly 1, whatever count the incoming entry has. The list is then sorted by count, highest
     * first, and ranked.
     */
    private void mergeFriends(JSONArray newFriends) throws JSONException {
        if (newFriends.length() == 0) return;
        ArrayList<String> userIds = new ArrayList<>();
        for (int i = 0; i < friends.size(); i++) {
            userIds.add(friends.get(i).getString("user_id"));
        }
        for (int i = 0; i < newFriends.length(); i++) {
            JSONObject friend = newFriends.getJSONObject(i);
            String userId = friend.getString("user_id");
            int index = userIds.indexOf(userId);
            if (index > -1) {
                JSONObject existingFriend = friends.get(index);
                existingFriend.put("count", existingFriend.getInt("count") + 1);
            } else {
                userIds.add(userId);
                friends.add(friend);
            }
        }
        Collections.sort(friends, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    // If either entry has no "count", the pair compares as equal.
                    int count1 = lhs.getInt("count");
                    int count2 = rhs.getInt("count");
                    return count2 - count1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        // Rankings are given again after each merge, starting at 1, so they follow the new order.
        for (int i = 0; i < friends.size(); i++) {
            friends.get(i).put("ranking", i + 1);
        }
        userIds.clear();
        // keep at most 200 friends and drop the comments of those removed
        while (friends.size() > 200) {
            JSONObject lastFriend = friends.get(friends.size() - 1);
            String userIdToRemove = lastFriend.getString("user_id");
            removeCommentsByUser(userIdToRemove);
            friends.remove(friends.size() - 1);
        }
    }

    /**
     * After a removal, i-- checks the same index again, because the later comments each move down
     * by one.
     */
    private void removeCommentsByUser(String userId) {
        for (int i = 0; i < comments.length(); i++) {
            try {
                JSONObject comment = comments.getJSONObject(i);
                if (comment.getString("user_id").equals(userId)) {
                    comments.remove(i);
                    i--;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * cachedData already holds the latest comments and friends, so the save only adds the time.
     * Cancelling pending callbacks collapses a burst of replies into one write.
     */
    private void scheduleSave(int delayMs) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    cachedData.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, cacheKey, cachedData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delayMs);
    }

    @Override
    public void reset() {
        // Clears memory and the stored cache first, so loadData does not stop at a cached
        // "complete".
        cachedData = new JSONObject();
        comments = new JSONArray();
        AppUtils.removePref(context, cacheKey);
        friends.clear();
        // The empty list is shown, with a count of zero, before the new fetch starts.
        setupAdapter();
        loadData();
    }

    @Override
    protected void loadData() {
        try {
            if (cachedData.has("load_msg") && cachedData.getString("load_msg").equals("complete")) {
                setLoadState("complete");
            } else {
                setLoadState("loading");
                JSONObject requestData;
                // Order of steps: the gridview doc id (only for userType 0), then the comment doc
                // id (only for the comments list), then the recent posts, then feedback. Each
                // reply calls loadData again to reach the next step.
                if (userType == 0 && AppData.getInstance().getParamMap("get_gridview_post_doc_id") == null) {
                    requestData = new JSONObject();
                    requestData.put("me_user_data", AppData.getInstance().userData);
                    requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_gridview_post_doc_id", requestData);
                } else if (!isLiker && AppData.getInstance().getParamMap("get_comment_doc_id") == null) {
                    requestData = new JSONObject();
                    requestData.put("me_user_data", AppData.getInstance().userData);
                    requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_comment_doc_id", requestData);
                } else if (cachedData.has("request") && cachedData.getJSONObject("request").has("all_posts")) {
                    requestData = new JSONObject();
                    requestData.put("me_user_data", AppData.getInstance().userData);
                    requestData.put("user_data", userData);
                    requestData.put("typeUser", userType);
                    requestData.put("isLiker", isLiker);
                    if (cachedData.has("request")) {
                        requestData.put("request", cachedData.get("request"));
                    }
                    if (isLiker) {
                        // Likers are matched against the full friend list held by FriendListManager.
                        requestData.put("all_friends", AppUtils.toJsonArray(FriendListManager.getInstance().getFriendObjects()));
                    }
                    // A new id for each request makes replies to earlier requests no longer match.
                    requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_feedback_post", requestData);
                } else {
                    requestData = new JSONObject();
                    requestData.put("me_user_data", AppData.getInstance().userData);
                    requestData.put("user_data", userData);
                    requestData.put("typeUser", userType);
                    requestData.put("type", type);
                    requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_recent_posts", requestData);
                }
            }
        } catch (JSONException e) {
            AppUtils.log("error with exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the field itself, so callers see later appends. After reset the field points to a
     * new array, and a reference held from before stops changing.
     */
    public JSONArray getComments() {
        return comments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent type decides likers versus commenters and is also used for the cache key and
        // the adapter.
        isLiker = getIntent().getStringExtra("type").equals("who_likes");
        userType = 0;
        if (userData.has("typeUser")) {
            try {
                userType = userData.getInt("typeUser");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The receiver is registered before any request, and the cache is loaded before the
        // adapter is built so it gets the restored list. loadData always runs and stops at once
        // when the cache says "complete".
        registerReceiver();
        loadCache();
        setupAdapter();
        loadData();
    }
}
