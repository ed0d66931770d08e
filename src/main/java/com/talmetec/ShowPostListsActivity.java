/*
 * Shows a list of posts for one screen type, fetching them through
 * AppData.getInstance().loadRequest and receiving the results as local broadcasts that are
 * accepted only when they carry the current requestId. Posts are kept in two places: the posts
 * list, which PostAdapter reads, and cachedData, a JSON object that is stored under cacheKey with
 * AppUtils.putPref after a short delay when caching is enabled. onCreate decides whether caching
 * and totals apply, registers the receiver, loads any cached posts and shows them. It then either
 * restores the cached load state or calls loadData to start a request. Each reply batch is merged
 * without duplicate ids, sorted, shown with refreshList and scheduled for saving; reset empties
 * both stores and requests again.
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

public class ShowPostListsActivity extends BaseAnalyticsActivity {
    /**
     * Only loadCachedPosts assigns this, and only when caching is enabled, so it stays null for
     * the "get_stories" and "show-detail-post" types.
     */
    private String cacheKey;
    private PostAdapter postAdapter;
    /**
     * Holds the "posts", "last_update", "load_msg" and "request" entries; "load_msg" decides
     * whether onCreate and loadData request again, and "request" is sent back with the next
     * request.
     */
    private JSONObject cachedData = new JSONObject();
    /**
     * Shared by reference with PostAdapter: it is replaced only in loadCachedPosts, before the
     * adapter exists, and every later change (clear, addAll, add, sort) mutates it in place so the
     * adapter keeps seeing the same list.
     */
    private ArrayList<JSONObject> posts = new ArrayList<JSONObject>();
    /**
     * Used only for delayed cache saves, so clearing all its callbacks cancels just a pending
     * save.
     */
    private final Handler handler = new Handler();
    private boolean cacheEnabled = false;
    private boolean showTotals = false;

    /**
     * The first call builds the adapter over posts; later calls rely on filterPosts to pick up the
     * in-place changes. When showTotals is set, the reaction and comment counts are summed over
     * every post; a post whose "reaction_count" is missing throws before either count is added,
     * while a missing "comment_count" still keeps its reactions.
     */
    private void refreshList() {
//        create the adapter or refresh the existing one
        if (recyclerView.getAdapter() == null) {
            postAdapter = new PostAdapter(this, posts, type);
            recyclerView.setAdapter(postAdapter);
        } else {
            postAdapter.filterPosts();
        }
        //        calculate and show total items, like and comment count
        if (showTotals) {
            // Example: posts with 3 reactions and 2 comments and with 5 reactions and 0 comments
            // give likeCount 8, commentCount 2 and an item count of 2.
            int likeCount = 0;
            int commentCount = 0;
            for (int i = 0; i < posts.size(); i++) {
                try {
                    likeCount += posts.get(i).getInt("reaction_count");
                    commentCount += posts.get(i).getInt("comment_count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            setLikeCount(likeCount);
            setCommentCount(commentCount);
            setItemCount(posts.size());
        } else {
            setItemCount(posts.size());
        }
    }

    /**
     * Returns the "id" of each post in list order; a post without one is logged and skipped, so
     * the result can be shorter than the input. Callers test membership with contains, which scans
     * the list.
     */
    private ArrayList<String> collectIds(ArrayList<JSONObject> posts) {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < posts.size(); i++) {
            try {
                ids.add(posts.get(i).getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    /**
     * Popular posts use a key built from userData alone; every other type also folds in the
     * intent's "type" extra. The stored JSON replaces cachedData and its "posts" array replaces
     * the posts list; a parse failure is logged and leaves the earlier state.
     */
    private void loadCachedPosts() {
        if (!cacheEnabled) {
            return;
        }
        try {
            if (type.equals("popular_posts")) {
                cacheKey = CacheKeys.postsKey(userData);
            } else {
                cacheKey = CacheKeys.profileKey(getIntent().getStringExtra("type"), userData);
            }
            if (cacheEnabled && AppUtils.hasPref(this, cacheKey)) {
                cachedData = new JSONObject(AppUtils.getPref(context, cacheKey, null));
                if (cachedData.has("posts")) {
                    posts = AppUtils.toList(cachedData.getJSONArray("posts"));
                }
                if (cachedData.has("last_update")) {
                    setLastUpdateTime(cachedData.getLong("last_update"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerBroadcastReceiver() {
        secondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("from_webview_to_activity")) {
                    String requestId = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");
                    if (ShowPostListsActivity.this.requestId.equals(requestId)) {
                        String load_msg = intent.getStringExtra("load_msg");
                        if (!load_msg.equals("loading")) {
                            // Any message other than "loading" ends the request: the new random id
                            // makes the receiver drop later messages still carrying the old one.
                            ShowPostListsActivity.this.requestId = UUID.randomUUID().toString();
                        }
                        if (load_msg.equals("error")) {
                            setLoadState("error");
                            // The toast appears only while resumed is true; the error state is set
                            // either way.
                            if (resumed) {
                                Toast.makeText(ShowPostListsActivity.this.context, "Network error", Toast.LENGTH_SHORT)
                                        .show();
                            }
                            return;
                        }
                        String load_data = intent.getStringExtra("load_data");
                        if (load_data == null) {
                            setLoadState("error");
                            return;
                        }
                        try {
                            // extract top pages
                            if (method.equals("get_top_pages")) {
                                JSONArray json_data = new JSONArray(load_data);
                                // Storing the top pages app-wide and calling loadData again chains
                                // the two requests: for "top_posts_today" the "top_pages" entry is
                                // now present, so the next request is "get_top_posts_today".
                                AppData.getInstance().setParamMap("top_pages", json_data.toString());
                                ShowPostListsActivity.this.loadData();
                            }
                            // show list of most popular posts
                            if (method.equals("get_most_liked_posts")) {
                                JSONObject json_data = new JSONObject(load_data);
                                // Recorded before the posts are handled so the next save keeps
                                // whether this load finished.
                                cachedData.put("load_msg", load_msg);
                                if (json_data.has("posts")) {
                                    JSONArray newPosts = json_data.getJSONArray("posts");
                                    if (newPosts.length() > 0) {
                                        JSONArray posts;
                                        // New posts are appended to the cached array; like
                                        // mergePosts, an id already there or earlier in the batch
                                        // is skipped, so a post sent twice appears once.
                                        if (cachedData.has("posts")) {
                                            posts = cachedData.getJSONArray("posts");
                                        } else {
                                            posts = new JSONArray();
                                        }
                                        // Duplicates are checked against the cached array rather
                                        // than the posts list, so the cached array is the
                                        // authoritative set for this method.
                                        ArrayList<String> ids = collectIds(AppUtils.toList(posts));
                                        for (int i = 0; i < newPosts.length(); i++) {
                                            String id = newPosts.getJSONObject(i).getString("id");
                                            if (!ids.contains(id)) {
                                                ids.add(id);
                                                posts.put(newPosts.get(i));
                                            }
                                        }
                                        cachedData.put("posts", posts);
                                        // Rebuilt in place rather than reassigned so the adapter's
                                        // reference to the list stays valid.
                                        ShowPostListsActivity.this.posts.clear();
                                        ShowPostListsActivity.this.posts.addAll(AppUtils.toList(posts));
                                        // Sorts by reactions plus comments, highest first. For
                                        // example a post with 10 reactions and 5 comments (15)
                                        // comes before one with 12 and 0 (12). A missing count
                                        // counts as 0.
                                        Collections.sort(ShowPostListsActivity.this.posts, new Comparator<JSONObject>() {
                                            @Override
                                            public int compare(JSONObject a, JSONObject b) {
                                                return Integer.compare(
                                                        b.optInt("reaction_count") + b.optInt("comment_count"),
                                                        a.optInt("reaction_count") + a.optInt("comment_count")
                                                );
                                            }
                                        });
                                        refreshList();
                                    }
                                }
                                // The "request" value is kept so loadData can send it back with
                                // the next request for this screen.
                                if (json_data.has("request")) {
                                    cachedData.put("request", json_data.get("request"));
                                }
                                // Saves are debounced: every message cancels the pending save and
                                // schedules a new one, 2000 ms after a partial reply and 500 ms
                                // after "complete". For example, replies at 0, 1000 and 1500 ms,
                                // the last one complete, lead to one save at 2000 ms.
                                int delay = 2000;
                                if (load_msg.equals("loading") && json_data.has("percent")) {
                                    int percent = json_data.getInt("percent");
                                    setPercent(percent);
                                }
                                setLastUpdateTime(System.currentTimeMillis());
                                if (load_msg.equals("complete")) {
                                    delay = 500;
                                }
                                scheduleCacheSave(delay);
                                setLoadState(load_msg);
                            }

                            // These four methods share one path, merging through mergePosts, whose
                            // sort order depends on the screen type rather than on the method.
                            if (method.equals("get_new_friends_posts")
                                    || method.equals("get_top_posts_today")
                                    || method.equals("get_detail_stories")
                                    || method.equals("get_detail_post")) {
                                JSONObject json_data = new JSONObject(load_data);
                                cachedData.put("load_msg", load_msg);
                                if (json_data.has("posts")) {
                                    JSONArray newPosts = json_data.getJSONArray("posts");
                                    mergePosts(newPosts);
                                    refreshList();
                                }
                                // This checks the whole posts list, so the toast also shows when
                                // the reply had no "posts" entry at all.
                                if (method.equals("get_detail_post") && posts.size() == 0) {
                                    // the requested post was not found
                                    Toast.makeText(ShowPostListsActivity.this.context, "The post has been removed.", Toast.LENGTH_SHORT).show();
                                }

                                if (json_data.has("request")) {
                                    cachedData.put("request", json_data.get("request"));
                                }
                                int delay = 2000;
                                if (load_msg.equals("loading") && json_data.has("percent")) {
                                    int percent = json_data.getInt("percent");
                                    setPercent(percent);
                                }
                                setLastUpdateTime(System.currentTimeMillis());
                                if (load_msg.equals("complete")) {
                                    delay = 500;
                                }
                                scheduleCacheSave(delay);
                                setLoadState(load_msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(secondReceiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * Adds each post whose id is not yet in posts or earlier in the same batch, then re-sorts the
     * whole list. An empty batch returns before sorting and leaves the list as it was. A post
     * without an "id" throws JSONException to the receiver, which logs it and skips the rest of
     * that reply.
     */
    private void mergePosts(JSONArray newPosts) throws JSONException {
        if (newPosts.length() == 0) {
            return;
        }
        ArrayList<String> ids = collectIds(posts);
        for (int i = 0; i < newPosts.length(); i++) {
            JSONObject post = newPosts.getJSONObject(i);
            String id = post.getString("id");
            if (!ids.contains(id)) {
                ids.add(id);
                posts.add(post);
            }
        }
        // The sort rule depends on the screen type: new friends' posts by descending "sort_index",
        // stories by descending "timestamp" (newest first), everything else by reactions plus comments,
        // descending. A missing field counts as 0.
        if (type.equals("new_friends_posts")) {
            // Example: sort_index values 7, 3 and 9 end up ordered 9, 7, 3.
            Collections.sort(posts, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    try {
                        long ai = a.optLong("sort_index");
                        long bi = b.optLong("sort_index");
                        return Long.compare(bi, ai);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
        } else if (type.equals("get_stories")) {
            Collections.sort(posts, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    try {
                        // b's time is compared with a's, so this gives
                        // descending timestamps, newest first.
                        long aTime = a.optLong("timestamp");
                        long bTime = b.optLong("timestamp");
                        return Long.compare(bTime, aTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
        } else {
            Collections.sort(posts, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int bi = b.optInt("reaction_count") + b.optInt("comment_count");
                    int ai = a.optInt("reaction_count") + a.optInt("comment_count");
                    return Integer.compare(bi, ai);
                }
            });
        }
    }

    /**
     * Does nothing without caching. Otherwise it replaces any pending save with one that runs
     * after delay ms and copies posts into cachedData at that moment. The stored snapshot
     * therefore reflects the list when the save runs, not when it was scheduled.
     */
    private void scheduleCacheSave(int delay) {
        if (!cacheEnabled) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    cachedData.put("posts", AppUtils.toJsonArray(posts));
                    cachedData.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, cacheKey, cachedData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }


    /**
     * Emptying cachedData first matters: loadData would otherwise still find a "complete" load_msg
     * and skip the request.
     */
    @Override
    public void reset() {
        cachedData = new JSONObject();
        AppUtils.removePref(context, cacheKey);
        posts.clear();
        refreshList();
        loadData();
    }

    /**
     * A cached "complete" load_msg only restores that state and sends nothing. Otherwise the
     * screen type picks the request: "show-detail-post" asks for one post by the intent's
     * "post_id"; "top_posts_today" first fetches top pages if none are stored app-wide;
     * "new_friends_posts" and all remaining types pass back any saved "request". "get_stories"
     * asks for detail stories and every other type for the most-liked posts.
     */
    @Override
    protected void loadData() {
        try {
            if (cachedData.has("load_msg") && cachedData.getString("load_msg").equals("complete")) {
                setLoadState("complete");
            } else if (type.equals("show-detail-post")) {
                setLoadState("loading");
                JSONObject params = new JSONObject();
                params.put("pref_key", cacheKey);
                params.put("user_data", userData);
                params.put("post_id", getIntent().getStringExtra("post_id"));
                // A fresh id is set before each request, so the receiver accepts replies to this
                // request and drops those of any earlier one.
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_detail_post", params);
            } else if (type.equals("top_posts_today")) {
                setLoadState("loading");
                JSONObject params = new JSONObject();
                params.put("pref_key", cacheKey);
                requestId = UUID.randomUUID().toString();
                // extract list of top pages
                if (AppData.getInstance().getParamMap("top_pages") == null) {
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_top_pages", params);
                }
                // extract posts of top pages today
                else {
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_top_posts_today", params);
                }
            } else if (type.equals("new_friends_posts")) {
                setLoadState("loading");
                JSONObject params = new JSONObject();
                params.put("pref_key", cacheKey);
                if (cachedData.has("request")) {
                    params.put("request", cachedData.get("request"));
                }
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_new_friends_posts", params);
            } else {
                setLoadState("loading");
                JSONObject params = new JSONObject();
                params.put("pref_key", cacheKey);
                params.put("user_data", userData);
                params.put("type", type);
                if (cachedData.has("request")) {
                    params.put("request", cachedData.get("request"));
                }
                requestId = UUID.randomUUID().toString();
                if (type.equals("get_stories")) {
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_detail_stories", params);
                } else {
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_most_liked_posts", params);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * type must be non-null once super.onCreate returns, since it is compared at once. Caching is
     * disabled for story and single-post screens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//        enable cache
        cacheEnabled = !type.equals("get_stories") && !type.equals("show-detail-post");
//        calculate total like and post count
        if (type.equals("popular_posts")) {
            showTotals = true;
        }
        // Registered before loadData can run so that no reply to the first request is missed.
        registerBroadcastReceiver();
        loadCachedPosts();
        refreshList();
        // With cached posts and a stored load_msg nothing is requested: "complete" stays complete,
        // and any other value, such as an interrupted "loading", is shown as "error" because no
        // request is running. For example, a cache holding 12 posts with load_msg "loading" shows
        // those 12 posts in the error state. Without cached posts, loadData starts a request.
        if (cachedData.has("load_msg") && posts.size() > 0) {
            try {
                String load_msg = cachedData.getString("load_msg");
                if (!load_msg.equals("complete")) {
                    load_msg = "error";
                }
                setLoadState(load_msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.loadData();
        }
    }
}
