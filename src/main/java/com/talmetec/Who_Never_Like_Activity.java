/*
 * Screen that lists the friends who never appear among the people who liked the user's posts, or,
 * for other types, the friend list returned by a "get_dont_care" request. loadData chooses the
 * next request from what is cached, tags it with a fresh random requestId and sends it through
 * AppData.loadRequest. Replies arrive as local broadcasts, and the receiver accepts only those
 * matching the current requestId. Accepted replies update cachedData, the in-memory lists and the
 * adapter, and some of them call loadData again to take the next step. cachedData is written to
 * preferences through a debounced save, and loadCachedData restores it on the next launch.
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

import com.adapter.FriendAdapter;
import com.app.AppData;
import com.utils.AppUtils;
import com.utils.CacheKeys;
import com.utils.FriendListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Who_Never_Like_Activity extends BaseAnalyticsActivity {
    /**
     * Rows shown by the adapter. After updateList first hands this object to the adapter, it is
     * only cleared and refilled in place, never reassigned.
     */
    private ArrayList<JSONObject> friends = new ArrayList<>();
    private FriendAdapter adapter;
    private String cacheKey;
    /**
     * Working state that is persisted: "friends", "all_liked_friends", "request", "load_msg" and
     * "last_update". loadData reads "request" and "load_msg" to decide what to send next.
     */
    private JSONObject cachedData = new JSONObject();
    /**
     * Runs the delayed saves. Removing its callbacks cancels whichever save is still pending.
     */
    private final Handler handler = new Handler();

    /**
     * The first call creates the adapter around friends. Later calls only ask the existing adapter
     * to reapply its query, then refresh the item count.
     */
    private void updateList() {
        if (recyclerView.getAdapter() == null) {
            adapter = new FriendAdapter(context, friends, "never_like");
            recyclerView.setAdapter(adapter);
        } else {
            adapter.applyQuery();
        }

        setItemCount(friends.size());
    }

    /**
     * Every friend seen liking a post, each with a "count" of how often they were seen, kept
     * sorted by that count in descending order.
     */
    ArrayList<JSONObject> allLikedFriends = new ArrayList<>();

    /**
     * Returns the user_id strings in list order. An entry without one is skipped and its stack
     * trace printed, so the result can be shorter than the input.
     */
    private ArrayList<String> extractUserIds(ArrayList<JSONObject> list) {
        ArrayList<String> userIds = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            try {
                userIds.add(list.get(i).getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return userIds;
    }

    private void loadCachedData() {
        try {
            // The key depends on type and the current user's data, so each analysis type and
            // account has its own saved entry.
            this.cacheKey = CacheKeys.profileKey(this.type, AppData.getInstance().userData);


            if (AppUtils.hasPref(this, cacheKey)) {
                // If this parse throws, cachedData keeps its previous empty object and the lists
                // stay empty, so loadData starts from the beginning.
                cachedData = new JSONObject(AppUtils.getPref(this.context, this.cacheKey, null));

                if (cachedData.has("friends")) {
                    friends = AppUtils.toList(cachedData.getJSONArray("friends"));
                }

                if (cachedData.has("all_liked_friends")) {
                    allLikedFriends = AppUtils.toList(cachedData.getJSONArray("all_liked_friends"));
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

    private void registerReceiver() {
        this.receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String receivedRequestId;
                String loadMsg;

                String action = intent.getAction();

                try {
                    // Broadcasts for other request ids are dropped below, so a late reply to an
                    // older request cannot overwrite newer state.
                    if (action.equals("from_webview_to_activity")) {
                        receivedRequestId = intent.getStringExtra("request_id");
                        String method = intent.getStringExtra("method");

                        if (Who_Never_Like_Activity.this.requestId.equals(receivedRequestId)) {
                            loadMsg = intent.getStringExtra("load_msg");

                            // Any final message (not "loading") rotates requestId. Further
                            // broadcasts for the finished request then fail the match above.
                            if (!loadMsg.equals("loading")) {
                                Who_Never_Like_Activity.this.requestId = UUID.randomUUID().toString();
                            }

                            if (loadMsg.equals("error")) {
                                Who_Never_Like_Activity.this.setLoadState("error");
                                if (resumed) Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
                            } else {
                                String data = intent.getStringExtra("load_data");

                                if (data == null) {
                                    Who_Never_Like_Activity.this.setLoadState("error");
                                } else {

                                    // The next three cases are the setup steps. Storing a doc id
                                    // or the recent posts and then calling loadData again moves
                                    // loadData on to the next request type.
                                    if (method.equals("get_gridview_post_doc_id")) {
                                        JSONObject responseObj = new JSONObject(data);
                                        AppData.getInstance().setParamMap("get_gridview_post_doc_id", responseObj.getString("get_gridview_post_doc_id"));
                                        Who_Never_Like_Activity.this.loadData();
                                    }

                                    if (method.equals("get_recent_posts")) {
                                        Who_Never_Like_Activity.this.setLoadState("loading");
                                        JSONObject responseObj = new JSONObject(data);
                                        JSONArray allPosts = responseObj.getJSONArray("all_posts");
                                        JSONObject request = new JSONObject();
                                        request.put("posts", allPosts);
                                        // Saved as request.posts, which is exactly what loadData
                                        // checks for before it sends get_dont_care.
                                        Who_Never_Like_Activity.this.cachedData.put("request", request);
                                        Who_Never_Like_Activity.this.loadData();
                                    }

                                    if (method.equals("get_log_activity_doc_id")) {
                                        JSONObject responseObj = new JSONObject(data);
                                        AppData.getInstance().setParamMap("get_log_activity_doc_id", responseObj.getString("get_log_activity_doc_id"));
                                        Who_Never_Like_Activity.this.loadData();
                                    }

                                    // Each get_log_activity reply carries a batch of likers.
                                    // Batches are merged into allLikedFriends, and the never-liked
                                    // list is built only once the reply says "complete".
                                    if (method.equals("get_log_activity")) {
                                        JSONObject responseObj = new JSONObject(data);
                                        Who_Never_Like_Activity.this.setLoadState(loadMsg);
                                        // Storing the final "complete" here lets loadData return
                                        // at once on the next launch instead of querying again.
                                        Who_Never_Like_Activity.this.cachedData.put("load_msg", loadMsg);

                                        if (responseObj.has("friends")) {
                                            JSONArray friends = responseObj.getJSONArray("friends");
                                            Who_Never_Like_Activity.this.mergeLikedFriends(friends);
                                            Who_Never_Like_Activity.this.cachedData.put("all_liked_friends", AppUtils.toJsonArray(Who_Never_Like_Activity.this.allLikedFriends));
                                        }

                                        // Example: known friends A, B, C and liker ids [B] give
                                        // the list A, C. The liker list is then dropped from the
                                        // cache because the result replaces it.
                                        if (loadMsg.equalsIgnoreCase("complete")) {
                                            Who_Never_Like_Activity.this.friends.clear();
                                            ArrayList<String> userIds = Who_Never_Like_Activity.this.extractUserIds(Who_Never_Like_Activity.this.allLikedFriends);

                                            // friends that never appear among the likers
                                            for (int i = 0; i < FriendListManager.getInstance().getFriendObjects().size(); i++) {
                                                JSONObject friend = FriendListManager.getInstance().getFriendObjects().get(i);

                                                if (userIds.indexOf(friend.getString("user_id")) == -1) {
                                                    Who_Never_Like_Activity.this.friends.add(friend);
                                                }
                                            }

                                            Who_Never_Like_Activity.this.cachedData.put("friends", AppUtils.toJsonArray(Who_Never_Like_Activity.this.friends));
                                            Who_Never_Like_Activity.this.cachedData.remove("all_liked_friends");
                                            Who_Never_Like_Activity.this.updateList();
                                        }

                                        // The stored request is attached to the next
                                        // get_log_activity request that loadData builds.
                                        if (responseObj.has("request")) {
                                            Who_Never_Like_Activity.this.cachedData.put("request", responseObj.get("request"));
                                        }

                                        if (loadMsg.equals("loading") && responseObj.has("percent")) {
                                            int percent = responseObj.getInt("percent");
                                            Who_Never_Like_Activity.this.setPercent(percent);
                                        }

                                        Who_Never_Like_Activity.this.setLastUpdateTime(System.currentTimeMillis());

                                        // Saves are debounced. A complete reply is written after
                                        // 500 ms, while progress replies wait 2000 ms and each one
                                        // restarts the wait. Replies at 0, 1000 and 1500 ms give
                                        // one save at 3500 ms.
                                        if (loadMsg.equals("complete")) {
                                            Who_Never_Like_Activity.this.scheduleSave(500);
                                        } else {
                                            Who_Never_Like_Activity.this.scheduleSave(2000);
                                        }
                                    }

                                    if (method.equals("get_dont_care")) {
                                        JSONObject responseObj = new JSONObject(data);
                                        Who_Never_Like_Activity.this.setLoadState(loadMsg);
                                        Who_Never_Like_Activity.this.cachedData.put("load_msg", loadMsg);

                                        // Unlike get_log_activity, this reply carries the finished
                                        // list, so it replaces friends wholesale instead of
                                        // merging.
                                        if (responseObj.has("__friends")) {
                                            Who_Never_Like_Activity.this.friends.clear();
                                            JSONArray friends = responseObj.getJSONArray("__friends");
                                            Who_Never_Like_Activity.this.friends.addAll(AppUtils.toList(friends));

                                            Who_Never_Like_Activity.this.cachedData.put("friends", AppUtils.toJsonArray(Who_Never_Like_Activity.this.friends));
                                            Who_Never_Like_Activity.this.updateList();
                                        }

                                        if (responseObj.has("request")) {
                                            Who_Never_Like_Activity.this.cachedData.put("request", responseObj.get("request"));
                                        }

                                        if (loadMsg.equals("loading") && responseObj.has("percent")) {
                                            int percent = responseObj.getInt("percent");
                                            Who_Never_Like_Activity.this.setPercent(percent);
                                        }

                                        Who_Never_Like_Activity.this.setLastUpdateTime(System.currentTimeMillis());

                                        if (loadMsg.equals("complete")) {
                                            Who_Never_Like_Activity.this.scheduleSave(500);
                                        } else {
                                            Who_Never_Like_Activity.this.scheduleSave(2000);
                                        }
                                    }

                                }


                            }
                        }
                    }
                } catch (Exception exp) {
                    // Any failure while handling a reply, such as malformed JSON or a missing key
                    // or extra, ends in the error state.
                    exp.printStackTrace();
                    Who_Never_Like_Activity.this.setLoadState("error");
                }

            }
        };

        // Registered with the local broadcast manager for just this action. onCreate calls this
        // before loadData, so the first reply cannot arrive before the receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * Merges one batch into allLikedFriends. A new id is appended with its own "count", or 1 if it
     * has none. An id already present has its stored count raised by 1. The incoming objects
     * themselves are the ones stored.
     */
    private void mergeLikedFriends(JSONArray friends) throws JSONException {
        if (friends.length() == 0) return;

        // Index in this list matches index in allLikedFriends because ids are appended to both
        // together. This relies on each stored entry having a user_id.
        ArrayList<String> userIds = extractUserIds(allLikedFriends);

        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            String userId = friend.getString("user_id");
            int index = userIds.indexOf(userId);

            if (index == -1) {
                userIds.add(userId);

                if (!friend.has("count")) {
                    friend.put("count", 1);
                }

                allLikedFriends.add(friend);
            } else {
                JSONObject likedObj = allLikedFriends.get(index);
                likedObj.put("count", likedObj.getInt("count") + 1);
            }
        }

        // highest like count first
        Collections.sort(Who_Never_Like_Activity.this.allLikedFriends, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int countA;
                int countB;

                try {
                    countA = a.getInt("count");
                    countB = b.getInt("count");
                } catch (JSONException e) {
                    return 0;
                }

                return countB - countA;
            }
        });

    }

    /**
     * Only one save is ever pending, and each call replaces it. The timestamp is taken when the
     * save runs, not when it was scheduled.
     */
    private void scheduleSave(int delay) {
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    cachedData.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, cacheKey, cachedData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Clears memory and the saved preference, shows the empty list, then starts over. Without
     * "load_msg" in the cache, loadData sends its first request again.
     */
    @Override
    public void reset() {
        allLikedFriends.clear();
        friends.clear();
        cachedData = new JSONObject();

        AppUtils.removePref(context, cacheKey);

        updateList();

        loadData();
    }

    @Override
    protected void loadData() {
        try {
            // A finished analysis is never re-requested; only reset clears this marker.
            if (cachedData.has("load_msg") &&
                    cachedData.getString("load_msg").equals("complete")) {
                setLoadState("complete");
                return;
            }

            setLoadState("loading");

            // who_you_never_like first gets get_log_activity_doc_id, then sends get_log_activity
            // with any cached request. The receiver stores the doc id and calls loadData again,
            // which is how the second branch is reached.
            if (type.equalsIgnoreCase("who_you_never_like")) {

                if (AppData.getInstance().getParamMap("get_log_activity_doc_id") == null) {
                    JSONObject data = new JSONObject();
                    data.put("me_user_data", AppData.getInstance().userData);
                    this.requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context, webContainer, this.requestId, "get_log_activity_doc_id", data);
                } else {
                    JSONObject data = new JSONObject();
                    data.put("me_user_data", AppData.getInstance().userData);
                    data.put("type", this.type);

                    if (cachedData.has("request")) {
                        data.put("request", cachedData.get("request"));
                    }

                    this.requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context, webContainer, this.requestId, "get_log_activity", data);
                }
            } else {

                // Other types go through up to three steps: get_gridview_post_doc_id, then
                // get_recent_posts, then get_dont_care. On a first run with an empty cache, three
                // successive loadData calls send them in that order.
                if (AppData.getInstance().getParamMap("get_gridview_post_doc_id") == null) {
                    JSONObject data = new JSONObject();
                    data.put("me_user_data", AppData.getInstance().userData);
                    this.requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context, webContainer, this.requestId, "get_gridview_post_doc_id", data);
                } else {

                    if (cachedData.has("request") && cachedData.getJSONObject("request").has("posts")) {
                        JSONObject data = new JSONObject();
                        data.put("me_user_data", AppData.getInstance().userData);
                        data.put("type", this.type);

                        if (cachedData.has("request")) {
                            JSONObject req = cachedData.getJSONObject("request");
                            // The full friend list is added to the cached request object itself,
                            // so the stored request also gains it.
                            req.put("friends", AppUtils.toJsonArray(FriendListManager.getInstance().getFriendObjects()));
                            data.put("request", req);
                        }

                        this.requestId = UUID.randomUUID().toString();
                        AppData.getInstance().loadRequest(context, webContainer, this.requestId, "get_dont_care", data);
                    } else {
                        JSONObject data = new JSONObject();
                        data.put("me_user_data", AppData.getInstance().userData);
                        data.put("user_data", this.userData);
                        data.put("typeUser", 0);
                        data.put("type", this.type);
                        this.requestId = UUID.randomUUID().toString();
                        AppData.getInstance().loadRequest(context, webContainer, this.requestId, "get_recent_posts", data);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters. The receiver must exist before any request, and the cache must be loaded
     * before updateList shows it and before loadData checks for "complete".
     */
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        registerReceiver();
        loadCachedData();
        updateList();
        loadData();
    }

}
