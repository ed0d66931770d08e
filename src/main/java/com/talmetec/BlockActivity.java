/*
 * Shows a blocked-user list in one of two modes chosen by type: "who_you_blocked" requests
 * "get_block" and caches only its list, while any other type requests "get_chat_friends" pages,
 * accumulates them in a second cache and keeps unique users whose friend_status is "blocked_me".
 * onCreate registers the receiver, loads cached JSON from prefs, shows it, then calls loadData.
 * loadData either reports completion from the cache or starts a request through AppData with a
 * fresh requestId. Results come back as local broadcasts tagged with that id; each accepted one
 * refills friends, sorts it newest first, refreshes the adapter and schedules a debounced save.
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

public class BlockActivity extends BaseAnalyticsActivity {

    /**
     * The adapter is first built with the list loaded from the cache; after that the code only
     * clears and refills this list and never reassigns it.
     */
    private ArrayList<JSONObject> friends;
    /**
     * Raw accumulated chat-friend pages plus the "request" continuation and last load_msg; saved
     * under chatPrefKey only when not in blocked mode.
     */
    private JSONObject chatFriendsData;
    /**
     * Cache stored under prefKey with "friends", "load_msg" and "last_update"; a load_msg of
     * "complete" makes loadData skip the network.
     */
    private JSONObject data;
    /**
     * Created in the constructor on the thread building the activity; it only carries the delayed
     * saves posted by scheduleSave.
     */
    private final Handler handler;
    private String prefKey, chatPrefKey;
    private boolean blockedMode;

    public BlockActivity() {
        chatFriendsData = new JSONObject();
        chatPrefKey = CacheKeys.chatKey();
        data = new JSONObject();
        friends = new ArrayList<>();
        handler = new Handler();
    }


    /**
     * Creates the adapter on the first call and afterwards asks it to reapply its filter; an empty
     * list leaves the item counter unchanged because setItemCount ignores 0.
     */
    private void updateAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new FriendFriendAdapter(context, AppData.getInstance().userData, friends, type));
        } else {
            ((FriendFriendAdapter) recyclerView.getAdapter()).applyFilter();
        }
        setItemCount(friends.size());
    }

    private void loadCachedData() {
        try {
            // Built from the raw "type" extra, not the defaulted field, and computed even when
            // nothing is cached, so later saves and reset use the same key.
            prefKey = CacheKeys.profileKey(getIntent().getStringExtra("type"), AppData.getInstance().userData);
            if (AppUtils.hasPref(this, prefKey)) {
                data = new JSONObject(AppUtils.getPref(context, prefKey, null));
                if (data.has("friends")) {
                    // Replacing the list is only done here, before updateAdapter creates the
                    // adapter in onCreate.
                    friends = AppUtils.toList(data.getJSONArray("friends"));
                }
                if (data.has("last_update")) {
                    setLastUpdateTime(data.getLong("last_update"));
                }
            }
            if (AppUtils.hasPref(this, chatPrefKey)) {
                chatFriendsData = new JSONObject(AppUtils.getPref(context, chatPrefKey, null));
            }

        } catch (JSONException e) {
            AppUtils.log("error with exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("from_webview_to_activity")) {
                    String receivedId = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");
                    // Only broadcasts for the current request are handled; all others are ignored
                    // silently.
                    if (requestId.equals(receivedId)) {
                        String loadMsg = intent.getStringExtra("load_msg");
                        // Any final message rotates the id, so a repeated or late broadcast for
                        // the same request is ignored.
                        if (!loadMsg.equals("loading")) {
                            requestId = UUID.randomUUID().toString();
                        }
                        if (loadMsg.equals("error")) {
                            setLoadState("error");
                            if (resumed) {
                                Toast.makeText(BlockActivity.this.context, "Network error", Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // A missing payload is treated as an error; the id has already been
                        // rotated at this point.
                        String dataStr = intent.getStringExtra("load_data");
                        if (dataStr == null) {
                            setLoadState("error");
                            return;
                        }
                        try {
                            if (method.equals("get_block")) {
                                JSONObject newData = new JSONObject(dataStr);

                                // Recording load_msg lets loadData recognise a finished load from
                                // the saved cache.
                                data.put("load_msg", loadMsg);
                                if (newData.has("friends")) {
                                    friends.clear();
                                    friends.addAll(AppUtils.toList(newData.getJSONArray("friends")));
                                    sortFriendsByTime();
                                    data.put("friends", AppUtils.toJsonArray(friends));
                                    updateAdapter();
                                }
                                if (loadMsg.equals("complete")) {
                                    showEmptyToast(resumed);
                                }
                                setLastUpdateTime(System.currentTimeMillis());
                                // Saves are debounced: each call cancels the pending one, so pages
                                // at 0, 1 and 1.5 s followed by "complete" at 1.8 s produce a
                                // single write at 2.3 s.
                                scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
                                setLoadState(loadMsg);
                            }
                            if (method.equals("get_chat_friends")) {
                                JSONObject newData = new JSONObject(dataStr);

                                chatFriendsData.put("load_msg", loadMsg);
                                data.put("load_msg", loadMsg);
                                if (newData.has("friends")) {
                                    // append the new page to the cached chat friends, then keep only unique users who blocked us
                                    JSONArray page = newData.getJSONArray("friends");
                                    JSONArray array = new JSONArray();
                                    if (chatFriendsData.has("friends")) {
                                        array = chatFriendsData.getJSONArray("friends");
                                    }
                                    for (int i = 0; i < page.length(); i++) {
                                        array.put(page.get(i));
                                    }
                                    chatFriendsData.put("friends", array);
                                    friends.clear();
                                    ArrayList<String> added = new ArrayList<>();
                                    // The first occurrence of each user_id wins. An item without
                                    // friend_status or user_id throws; the outer catch then prints
                                    // it, leaving friends partly refilled and the adapter and load
                                    // state not updated.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject item = array.getJSONObject(i);
                                        String friend_status = item.getString("friend_status");
                                        String id = item.getString("user_id");
                                        if (friend_status.equals("blocked_me") && !added.contains(id)) {
                                            friends.add(item);
                                            added.add(id);
                                        }
                                    }
                                    sortFriendsByTime();
                                    data.put("friends", AppUtils.toJsonArray(friends));
                                    updateAdapter();
                                }
                                // The continuation is kept so the next loadData call can resume
                                // from the next page.
                                if (newData.has("request")) {
                                    chatFriendsData.put("request", newData.get("request"));
                                }
                                if (loadMsg.equals("complete")) {
                                    showEmptyToast(resumed);
                                }
                                setLastUpdateTime(System.currentTimeMillis());
                                scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
                                setLoadState(loadMsg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocked mode drops the chat key so scheduleSave writes only the list cache.
        if (type.equals("who_you_blocked")) {
            blockedMode = true;
            chatPrefKey = null;
        }
        // The receiver is registered before loadData sends anything, and the cache is loaded
        // before updateAdapter so the adapter starts with the cached list.
        registerReceiver();
        loadCachedData();
        updateAdapter();
        loadData();
    }

    private void scheduleSave(int delayMillis) {
        // Removes every pending callback on this handler, which only ever holds saves, so just the
        // latest scheduled save runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // last_update is stamped when the write happens, not when the data arrived.
                    data.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, prefKey, data.toString());
                    if (!blockedMode) {
                        chatFriendsData.put("last_update", System.currentTimeMillis());
                        AppUtils.putPref(context, chatPrefKey, chatFriendsData.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delayMillis);
    }

    private void showEmptyToast(boolean show) {
        // Only an empty list with show set gives the toast; callers pass resumed, or true when a
        // cached completion is shown.
        if (friends != null && friends.size() <= 0 && show) {
            Toast.makeText(context, blockedMode ? "You have not blocked anyone!" : "Nobody blocked you!", Toast.LENGTH_LONG).show();
        }
    }

    private void sortFriendsByTime() {
        // Newest first by "time"; a missing time counts as 0 and sorts last, so times 100, none
        // and 300 order as 300, 100, none. Long.compare avoids the overflow of subtracting.
        Collections.sort(friends, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    long time1 = o1.has("time") ? o1.getLong("time") : 0L;
                    long time2 = o2.has("time") ? o2.getLong("time") : 0L;
                    return Long.compare(time2, time1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });
    }

    @Override
    public void reset() {
        data = new JSONObject();
        chatFriendsData = new JSONObject();
        friends.clear();
        AppUtils.removePref(context, prefKey);
        AppUtils.removePref(context, chatPrefKey);
        updateAdapter();
        loadData();
    }


    @Override
    protected void loadData() {
        try {
            if (blockedMode) {
                // Both modes share this check; a cached "complete" only restores the finished
                // state and the empty toast without a request.
                if (data.has("load_msg") && data.getString("load_msg").equals("complete")) {
                    setLoadState("complete");
                    showEmptyToast(true);
                } else {
                    setLoadState("loading");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("pref_key", prefKey);
                    jsonObject.put("type", type);
                    // A fresh id is set just before the request, so the receiver accepts only this
                    // request's results.
                    requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context, webContainer, requestId, "get_block", jsonObject);
                }
            } else if (data.has("load_msg") && data.getString("load_msg").equals("complete")) {
                setLoadState("complete");
                showEmptyToast(true);
            } else {
                setLoadState("loading");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pref_key", prefKey);
                jsonObject.put("type", type);
                // Sends the saved continuation so the chat load continues after the pages already
                // cached instead of starting again.
                if (chatFriendsData.has("request")) {
                    jsonObject.put("request", chatFriendsData.get("request"));
                }
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_chat_friends", jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
