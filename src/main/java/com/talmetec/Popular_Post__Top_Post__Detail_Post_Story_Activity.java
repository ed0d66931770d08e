/*
 * Shows a list of posts fetched through a web bridge, kept in an optional preference cache.
 * loadData sends a named request with a fresh requestId to AppData.loadRequest, and the broadcast
 * receiver acts only on replies that carry that id. Replies with top pages or a stories doc id are
 * stored in AppData's param map and call loadData again. Post replies go through addPosts, which
 * drops duplicate ids, adds to the running counts and sorts, and then refreshList shows them. For
 * cached types, cachedData holds the list, counts, server "request" cursor and load state, written
 * by a debounced save. onCreate must set cacheEnabled before loadCache, because loadCache returns
 * early when caching is off.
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

import com.adapter.PostAdapter;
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

public class Popular_Post__Top_Post__Detail_Post_Story_Activity extends BaseAnalyticsActivity {
    /**
     * Holds the state that survives restarts: "load_msg" and the server "request" cursor are put
     * here as replies arrive, and the posts and counts are added only when a save runs.
     */
    private JSONObject cachedData = new JSONObject();
    private ArrayList<JSONObject> posts = new ArrayList<>();
    /**
     * Running totals that only addPosts raises. They are restored from the cache and zeroed by
     * reset.
     */
    private int commentCount;
    private int likeCount;
    /**
     * Counts every new post that addPosts accepts, so for popular_posts it can be higher than the
     * 100 posts kept in the list.
     */
    private int postCount;
    /**
     * Used only to delay and collapse cache writes in scheduleSave.
     */
    private final Handler handler = new Handler();
    private PostAdapter postAdapter;
    private String cacheKey;
    /**
     * Stays false until onCreate sets it from the screen type, so scheduleSave and loadCache do
     * nothing before then.
     */
    private boolean cacheEnabled = false;
    private boolean popularMode = false;


    /**
     * Builds the adapter on the first call with the current posts list and later asks it to filter
     * again. loadCache may replace the list, so onCreate calls loadCache before the first
     * refreshList.
     */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            postAdapter = new PostAdapter(this, posts, type);
            recyclerView.setAdapter(postAdapter);
        } else {
            postAdapter.filterPosts();
        }
        // Popular posts also show the like and comment totals. The other types show only the post
        // count.
        if (popularMode) {
            setLikeCount(likeCount);
            setCommentCount(commentCount);
            setItemCount(postCount);
        } else {
            setItemCount(postCount);
        }
    }

    /**
     * A post without a string "id" is logged and skipped, so the result can be shorter than the
     * input.
     */
    private ArrayList<String> extractIds(ArrayList<JSONObject> list) {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                ids.add(list.get(i).getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    /**
     * Each field is read only if it is present, so a partial cache leaves the other fields at
     * their current values. A stored string that fails to parse is caught, and the defaults stay.
     */
    private void loadCache() {
        if (!cacheEnabled) return;
        try {
            // The key is built from the intent "type" and userData, so each screen type and
            // profile has its own cache entry.
            cacheKey = CacheKeys.profileKey(getIntent().getStringExtra("type"), userData);
            if (!cacheEnabled) return;

            if (AppUtils.hasPref(this, cacheKey)) {
                cachedData = new JSONObject(AppUtils.getPref(context, cacheKey, null));
                if (cachedData.has("posts")) {
                    posts = AppUtils.toList(cachedData.getJSONArray("posts"));
                }
                if (cachedData.has("count_comments")) {
                    commentCount = cachedData.getInt("count_comments");
                }
                if (cachedData.has("count_likes")) {
                    likeCount = cachedData.getInt("count_likes");
                }
                if (cachedData.has("count_posts")) {
                    postCount = cachedData.getInt("count_posts");
                }
                if (cachedData.has("last_update")) {
                    setLastUpdateTime(cachedData.getLong("last_update"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every bridge reply for this screen. A reply is used only when its request_id matches
     * the current requestId, which loadData sets for each request.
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
                        // Any final message, meaning anything but "loading", gets a new random id,
                        // so later broadcasts for the finished request no longer match. Progress
                        // messages keep the id so more of them can arrive.
                        if (!loadMsg.equals("loading")) {
                            requestId = UUID.randomUUID().toString();
                        }
                        if (loadMsg.equals("error")) {
                            setLoadState("error");
                            // The toast is shown only while the activity is resumed. The error
                            // state is set in any case.
                            if (resumed) Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String loadData = intent.getStringExtra("load_data");
                        if (loadData == null) {
                            setLoadState("error");
                            return;
                        }
                        // The top pages and doc id replies only fill the bridge and then call
                        // loadData again, which moves on to the real posts request.
                        if (method.equals("get_top_pages")) {
                            try {
                                JSONArray pages = new JSONArray(loadData);
                                AppData.getInstance().setParamMap("top_pages", pages.toString());
                                loadData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (method.equals("get_stories_doc_id")) {
                            try {
                                JSONObject docIdData = new JSONObject(loadData);
                                AppData.getInstance().setParamMap("get_stories_doc_id", docIdData.getJSONObject("get_stories_doc_id").toString());
                                loadData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // These four methods all return post batches in the same shape, so one
                        // branch handles them.
                        if (method.equals("get_posts") || method.equals("get_top_posts") || method.equals("get_friend_stories") || method.equals("get_detail_post")) {
                            try {
                                JSONObject result = new JSONObject(loadData);
                                // The load state is stored in cachedData so a cached "complete"
                                // stops loadData from fetching again.
                                setLoadState(loadMsg);
                                cachedData.put("load_msg", loadMsg);
                                if (result.has("posts")) {
                                    addPosts(result.getJSONArray("posts"));
                                    refreshList();
                                }
                                // Only the detail view checks for an empty list: if the reply
                                // leaves no posts, the post is treated as removed.
                                if (method.equals("get_detail_post") && posts.size() == 0) {
                                    Toast.makeText(context, "The post has been removed.", Toast.LENGTH_SHORT).show();
                                }
                                if (result.has("request")) {
                                    // The server's "request" object is kept and sent back on the
                                    // next loadData call, so a later fetch continues from it.
                                    cachedData.put("request", result.get("request"));
                                }
                                // The percent is read only while the load is still in progress.
                                if (loadMsg.equals("loading") && result.has("percent")) {
                                    int percent = result.getInt("percent");
                                    setPercent(percent);
                                }
                                setLastUpdateTime(System.currentTimeMillis());
                                // A finished load is saved after 500 ms and a progress reply after
                                // 2000 ms. Each reply restarts the timer.
                                scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * Adds only posts whose id is not yet in the list. For example, with existing ids [a, b] and a
     * batch [b, c], only c is appended, postCount goes up by 1, and c's reaction_count and
     * comment_count are added to the totals. A post missing "id" throws JSONException back to the
     * receiver's catch.
     */
    private void addPosts(JSONArray newPosts) throws JSONException {
        if (newPosts.length() == 0) return;

        ArrayList<String> existingIds = extractIds(posts);

        for (int i = 0; i < newPosts.length(); i++) {
            JSONObject post = newPosts.getJSONObject(i);
            String id = post.getString("id");
            if (!existingIds.contains(id)) {
                existingIds.add(id);
                posts.add(post);
                postCount++;
                if (post.has("reaction_count")) {
                    likeCount += post.getInt("reaction_count");
                }
                if (post.has("comment_count")) {
                    commentCount += post.getInt("comment_count");
                }
            }
        }

        // Stories are sorted newest first by "timestamp".
        if (type.equals("get_stories")) {
            Collections.sort(posts, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    try {
                        int time1 = lhs.optInt("timestamp");
                        int time2 = rhs.optInt("timestamp");
                        // Subtracting is fine for timestamps that fit in an int. A post missing
                        // "timestamp" counts as 0, so it goes last.
                        return time2 - time1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
        } else if (!type.equals("new_friend_posts")) {
            Collections.sort(posts, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    // A missing count counts as 0.
                    int calc1 = lhs.optInt("reaction_count") + lhs.optInt("comment_count");
                    int calc2 = rhs.optInt("reaction_count") + rhs.optInt("comment_count");
                    return calc2 - calc1;
                }
            });
        }

        // keep only the 100 posts with the most reactions and comments
        if (type.equals("popular_posts")) {
            // The list is already sorted, so trimming from the end drops the posts with the least
            // engagement.
            while (posts.size() > 100) {
                posts.remove(posts.size() - 1);
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) cancels any pending save, so a burst of replies leads to a
     * single write after the last one. It does nothing when caching is off.
     */
    private void scheduleSave(int delayMs) {
        if (!cacheEnabled) return;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // Posts and counts are read when the task runs, not when it is scheduled, so
                    // the write has the newest state.
                    cachedData.put("posts", AppUtils.toJsonArray(posts));
                    cachedData.put("count_comments", commentCount);
                    cachedData.put("count_likes", likeCount);
                    cachedData.put("count_posts", postCount);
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
        // Clears both the in-memory data and the stored cache before fetching again. Otherwise
        // loadData would see a cached "complete" and skip the fetch.
        cachedData = new JSONObject();
        AppUtils.removePref(context, cacheKey);
        commentCount = 0;
        likeCount = 0;
        postCount = 0;
        posts.clear();
        // Showing the empty list first sets the adapter and counters to zero before the new fetch
        // starts.
        refreshList();
        loadData();
    }

    /**
     * The branch order sets the next request. A cached "complete" stops all fetching. A detail
     * view asks for its single post. Stories and top posts first get their doc id or page list
     * from the bridge, whose reply calls this method again. Otherwise the main fetch is sent.
     */
    @Override
    protected void loadData() {
        try {
            if (cachedData.has("load_msg") && cachedData.getString("load_msg").equals("complete")) {
                setLoadState("complete");
            } else if (type.equals("show-detail-post")) {
                setLoadState("loading");
                JSONObject requestData = new JSONObject();
                requestData.put("me_user_data", AppData.getInstance().userData);
                requestData.put("user_data", userData);
                // The post to show comes from the intent's "post_id" extra.
                requestData.put("post_id", getIntent().getStringExtra("post_id"));
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_detail_post", requestData);
            } else if (type.equals("get_stories") && AppData.getInstance().getParamMap("get_stories_doc_id") == null) {
                setLoadState("loading");
                JSONObject requestData = new JSONObject();
                requestData.put("me_user_data", AppData.getInstance().userData);
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_stories_doc_id", requestData);
            } else if (type.equals("top_posts") && AppData.getInstance().getParamMap("top_pages") == null) {
                setLoadState("loading");
                JSONObject requestData = new JSONObject();
                requestData.put("me_user_data", AppData.getInstance().userData);
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_top_pages", requestData);
            } else {
                setLoadState("loading");
                JSONObject requestData = new JSONObject();
                requestData.put("user_data", userData);
                requestData.put("type", type);
                requestData.put("me_user_data", AppData.getInstance().userData);
                // Sending back the stored cursor lets the server continue where the last batch
                // ended instead of starting over.
                if (cachedData.has("request")) {
                    requestData.put("request", cachedData.get("request"));
                }
                // Each request gets a new id, so replies to any earlier request are ignored.
                requestId = UUID.randomUUID().toString();
                if (type.equals("top_posts")) {
                    // The page list was stored as a string by the get_top_pages reply and is
                    // parsed back into an array here.
                    requestData.put("top_pages", new JSONArray(AppData.getInstance().getParamMap("top_pages")));
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_top_posts", requestData);
                } else if (type.equals("get_stories")) {
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_friend_stories", requestData);
                } else {
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_posts", requestData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caching is turned off for new_friend_posts, get_stories and show-detail-post, so those
        // screens fetch every time they open.
        cacheEnabled = !type.equals("new_friend_posts") && !type.equals("get_stories") && !type.equals("show-detail-post");
        if(type.equals("popular_posts")) {
            popularMode = true;
        }

        // The receiver is registered before any request is sent, so no reply can arrive before it
        // is listening.
        registerReceiver();
        loadCache();
        refreshList();

        // With cached posts and a saved load state, nothing is fetched: a saved "complete" shows
        // as complete and any other saved state shows as error. Without both, a fetch starts.
        if (cachedData.has("load_msg") && posts.size() > 0) {
            try {
                setLoadState(cachedData.getString("load_msg").equals("complete") ? "complete" : "error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadData();
        }
    }
}
