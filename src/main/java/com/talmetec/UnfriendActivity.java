/*
 * Builds a list of people the user removed, or of people who left the user's friend list, from an
 * activity log fetched through the web container with "get_activity_log". Replies arrive as
 * broadcasts and are appended to activityLog; on completion splitActivity divides the entries into
 * "by_me" and "by_other" and shows the list for the mode chosen by the "type" extra. Both modes
 * share one preferences key, so one completed load serves either screen without fetching again.
 * While loading, progress is estimated from how many current friends the log has covered.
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
import com.utils.FriendListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows unfriended activity and adds data to the list view when received from JS.
 */
public class UnfriendActivity extends BaseAnalyticsActivity {

    /**
     * One handler, so a newly scheduled save replaces any pending one.
     */
    private final Handler saveHandler = new Handler();

    /**
     * Items shown by the adapter; splitActivity and reset change this list in place.
     */
    private ArrayList<JSONObject> items;

    /**
     * Raw log entries gathered while loading; after the split they are dropped from the saved
     * state.
     */
    private JSONArray activityLog;
    private JSONObject state;

    private String cacheKey;
    /**
     * True only for "who_you_unfriended"; every other type shows the "by_other" list.
     */
    private boolean showByMe;

    public UnfriendActivity() {
        state = new JSONObject();
        items = new ArrayList<>();
        activityLog = new JSONArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The type is stored in the inherited field because it is sent with each request and
        // passed to the adapter.
        type = getIntent().getStringExtra("type");
        if (type.equals("who_you_unfriended")) {
            showByMe = true;
        }
        // Saved state is loaded before updateList and loadData, which need cacheKey and any stored
        // cursor.
        registerReceiver();
        loadSavedState();
        updateList();
        loadData();
    }

    /**
     * The cache key is shared, so this also clears the results for the other mode.
     */
    @Override
    public void reset() {
        state = new JSONObject();
        activityLog = new JSONArray();
        items.clear();
        AppUtils.removePref(context, cacheKey);
        updateList();
        loadData();
    }

    /**
     * Load data from preference keys.
     */
    private void loadSavedState() {
        try {
            cacheKey = CacheKeys.friendshipActivityKey();
            if (AppUtils.hasPref(this, cacheKey)) {
                state = new JSONObject(AppUtils.getPref(context, cacheKey, null));
                if (state.has("activity_log")) {
                    activityLog = state.getJSONArray("activity_log");
                }
                // Only the list that matches this screen's mode is loaded.
                String key = showByMe ? "by_me" : "by_other";
                if (state.has(key)) {
                    items = AppUtils.toList(state.getJSONArray(key));
                }
                // For an unfinished load, progress is recomputed from the stored log.
                if (state.has("load_msg") && !state.getString("load_msg").equals("complete")) {
                    setPercent(computeProgress());
                }
                if (state.has("last_update")) {
                    setLastUpdateTime(state.getLong("last_update"));
                }
            }
        } catch (JSONException e) {
            AppUtils.logError("error with exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void loadData() {
        try {
            // A completed cache sends no request; the empty-list message is shown without checking
            // whether the screen is resumed.
            if (state.has("load_msg") && state.getString("load_msg").equals("complete")) {
                setLoadState("complete");
                showEmptyToast(true);
            } else {
                setLoadState("loading");

                JSONObject data = new JSONObject();
                data.put("type", type);
                data.put("pref_key", cacheKey);
                // The saved cursor lets the script continue an unfinished load.
                if (state.has("request")) {
                    data.put("request", state.get("request"));
                }
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_activity_log", data);
            }
        } catch (JSONException e) {
            AppUtils.logError("error with exception: " + e.getMessage());
        }
    }

    private void updateList() {
        // Newest first: timestamps 1700 and 1600 give Long.compare(1600, 1700) = -1, so 1700 comes
        // first; a missing timestamp counts as 0 and sorts last.
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    long first = o1.has("timestamp") ? o1.getLong("timestamp") : 0;
                    long second = o2.has("timestamp") ? o2.getLong("timestamp") : 0;
                    return Long.compare(second, first);
                } catch (JSONException ignored) {
                }
                return 0;
            }
        });
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new FriendFriendAdapter(
                    context,
                    AppData.getInstance().userData,
                    items,
                    type));
        } else {
            ((FriendFriendAdapter) recyclerView.getAdapter()).applyFilter();
        }
        setItemCount(items.size());
    }

    private int computeProgress() {
        try {
            // Counts each distinct user in the log once, and only if that user is still a friend.
            ArrayList<String> uids = new ArrayList<>();
            for (int i = 0; i < activityLog.length(); i++) {
                JSONObject target = activityLog.getJSONObject(i);
                String uid = target.getString("user_id");
                if (!uids.contains(uid)) {
                    if (FriendListManager.getInstance().getFriendIds().contains(uid)) {
                        uids.add(uid);
                    }
                }
            }
            // This is the share of current friends seen in the log, capped at 100. For example, 30
            // of 120 friends gives 25. An empty friend list gives 0.
            return Math.min(uids.size() * 100 / Math.max(FriendListManager.getInstance().getFriendIds().size(), 1), 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Splits the log in two passes, with users who are still friends left out of both. The first
     * pass puts the first "removed" entry of each non-friend into byMe. The second puts the first
     * entry of any other non-friend into byOther. For example, with no current friends, the log [X
     * removed, X added, Y added] gives byMe [X removed] and byOther [Y added].
     */
    private void splitActivity() throws JSONException {
        ArrayList<JSONObject> byOther = new ArrayList<>();
        ArrayList<JSONObject> byMe = new ArrayList<>();
        ArrayList<String> manualRemoved = new ArrayList<>();
        ArrayList<String> userIds = new ArrayList<>();

        for (int i = 0; i < activityLog.length(); i++) {
            JSONObject target = activityLog.getJSONObject(i);
            String label = target.getString("label");
            String uid = target.getString("user_id");
            // The label only has to contain "removed"; other wording sends the user to the second
            // pass.
            if (label.contains("removed")) {
                if (!manualRemoved.contains(uid)) {
                    if (!FriendListManager.getInstance().getFriendIds().contains(uid)) {
                        manualRemoved.add(uid);
                        byMe.add(target);
                    }
                }
            }
        }

        for (int i = 0; i < activityLog.length(); i++) {
            JSONObject target = activityLog.getJSONObject(i);
            String uid = target.getString("user_id");
            // userIds keeps one entry for each user in byOther, and manualRemoved stops users
            // already in byMe from appearing again.
            if (!manualRemoved.contains(uid) && !userIds.contains(uid)) {
                if (!FriendListManager.getInstance().getFriendIds().contains(uid)) {
                    byOther.add(target);
                    userIds.add(uid);
                }
            }
        }

        state.put("by_me", AppUtils.toJsonArray(byMe));
        state.put("by_other", AppUtils.toJsonArray(byOther));
        // Only the two result lists are saved; the activityLog field in memory keeps its entries.
        state.remove("activity_log");

        items.clear();
        // The whole list is replaced with the half for this mode.
        items.addAll(showByMe ? byMe : byOther);
    }

    /**
     * Listens for results sent back from the web view.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("from_webview_to_activity")) {
                    String requestId = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");
                    // Replies carrying any other request id are ignored.
                    if (UnfriendActivity.this.requestId.equals(requestId)) {
                        String loadMsg = intent.getStringExtra("load_msg");
                        // A "loading" reply keeps the id for further partial replies; any other
                        // status ends the request.
                        if (!loadMsg.equals("loading")) {
                            UnfriendActivity.this.requestId = UUID.randomUUID().toString();
                        }
                        if (loadMsg.equals("error")) {
                            setLoadState("error");
                            if (resumed) {
                                Toast.makeText(UnfriendActivity.this.context, "Network error", Toast.LENGTH_SHORT).show();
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
                            if (method.equals("get_activity_log")) {
                                JSONObject loadObject = new JSONObject(loadData);
                                if (loadObject.has("request")) {
                                    state.put("request", loadObject.get("request"));
                                }
                                state.put("load_msg", loadMsg);
                                // Log entries arrive under "friends" and are appended in arrival
                                // order.
                                if (loadObject.has("friends")) {
                                    JSONArray array = loadObject.getJSONArray("friends");
                                    for (int i = 0; i < array.length(); i++) {
                                        activityLog.put(array.getJSONObject(i));
                                    }
                                    state.put("activity_log", activityLog);
                                }

                                // Progress is updated only while loading; on completion the split
                                // replaces it.
                                if (loadMsg.equals("loading")) {
                                    setPercent(computeProgress());
                                }

                                // The split runs only once, on the completing reply, after the
                                // whole log has been gathered.
                                if (loadMsg.equals("complete")) {
                                    splitActivity();
                                    updateList();
                                    showEmptyToast(resumed);
                                }
                                setLastUpdateTime(System.currentTimeMillis());
                                // Saves are pushed 2 s further out while loading so that a burst
                                // of replies causes one write; a completing reply saves after 0.5
                                // s.
                                scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
                                setLoadState(loadMsg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            setLoadState("error");
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * Cancels any pending save, stamps last_update and stores the whole state under the shared
     * key.
     */
    private void scheduleSave(int delay) {
        saveHandler.removeCallbacksAndMessages(null);
        saveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    state.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, cacheKey, state.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * The resumed argument lets callers hide the message when the screen is not in front.
     */
    private void showEmptyToast(boolean resumed) {
        if (items != null && items.size() <= 0) {
            if (resumed) {
                Toast.makeText(context, showByMe ?
                        "You have not unfriended anyone!" : "Nobody unfriended you!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
