/*
 * Lists friends marked new or lost since the last check, on top of a cached history of earlier
 * results, newest first. New friends come straight from FriendListManager. Lost friends go through
 * two AppData requests: one builds AppData.inactiveFriends from myFriends, and the second sends
 * the lost friends with that list and appends the returned friend objects. A save writes the list
 * under one global preference key, then makes FriendListManager save and clear its new and lost
 * lists, and broadcasts "change_friend_lists" to other screens.
 */
package com.talmetec;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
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

public class New_Lost_Friends_Activity extends BaseAnalyticsActivity {
    // --- State ---
    private FriendAdapter friendAdapter;
    /**
     * A single fixed key from CacheKeys.friendsUpdateKey, not tied to a profile or to type.
     */
    private String prefKey;
    private JSONObject savedState = new JSONObject();
    /**
     * Holds the cached entries, the new friends added in onCreate and the friends returned by the
     * status check.
     */
    private ArrayList<JSONObject> friends = new ArrayList<>();
    private final Handler saveHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before loadData can issue a request.
        registerReceiver();
        // Runs first, so new friends are appended after the cached history and friends is
        // reassigned before the adapter exists.
        loadSavedState();

        // Each new friend is shown as "new_friend" and stamped with the current time. The
        // objects come from the manager's list and are changed in place.
        for (int i = 0; i < FriendListManager.getInstance().getNewFriends().size(); i++) {
            JSONObject friend = FriendListManager.getInstance().getNewFriends().get(i);
            try {
                friend.put("friend_status", "new_friend");
                friend.put("timestamp", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            friends.add(friend);
        }

        // Sorts and shows cached and new friends before any lost-friend work begins.
        refreshList();
        // Three cases. Nothing new and nothing lost shows the cache with no load, plus a dialog
        // only when no cache has ever been saved. Only new friends are saved after 500 ms with no
        // request sent, and that save clears both manager lists. Any lost friend starts the
        // two-stage load.
        if (FriendListManager.getInstance().getNewFriends().size() <= 0
                && FriendListManager.getInstance().getLostFriends().size() <= 0) {
            if (!AppUtils.hasPref(context, prefKey)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, android.R.style.ThemeOverlay_Material_Light));
                builder.setTitle("Nothing changes in friend lists");
                builder.setMessage("This feature shows who is new friend, who is no longer friend on Facebook (example: unfriend, block...).\n\nPlease use this feature regularly to see changes in your friends list.");
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Closing the dialog also finishes the screen. Since the dialog is not
                        // cancelable, back cannot dismiss it alone.
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        } else if (FriendListManager.getInstance().getLostFriends().size() == 0) {
            scheduleSave(500);
        } else {
            loadData();
        }
    }

    /**
     * Sorts by "timestamp", newest first. An entry without one uses the time at the start of this
     * call. For example, stamps 1000 and 2000 and one missing, at now = 5000, sort as missing,
     * 2000, 1000.
     */
    private void refreshList() {
        final long defaultTimestamp = System.currentTimeMillis();
        Collections.sort(friends, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    long time1 = lhs.has("timestamp") ? lhs.getLong("timestamp") : defaultTimestamp;
                    long time2 = rhs.has("timestamp") ? rhs.getLong("timestamp") : defaultTimestamp;
                    return Long.compare(time2, time1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An entry whose timestamp cannot be read as a long compares as equal.
                    return 0;
                }
            }
        });
        // The adapter is built over the current friends list, which is reassigned only before this
        // first call.
        if (recyclerView.getAdapter() == null) {
            friendAdapter = new FriendAdapter(context, friends, type);
            recyclerView.setAdapter(friendAdapter);
        } else {
            friendAdapter.applyQuery();
        }
        setItemCount(friends.size());
    }

    private void loadSavedState() {
        try {
            // prefKey is set before the hasPref check, so saves have a key even when nothing is
            // cached.
            prefKey = CacheKeys.friendsUpdateKey();
            if (AppUtils.hasPref(this, prefKey)) {
                savedState = new JSONObject(AppUtils.getPref(context, prefKey, null));
                if (savedState.has("friends")) {
                    friends = AppUtils.toList(savedState.getJSONArray("friends"));
                    // Older saves stored the status under "type"
                    for (int i = 0; i < friends.size(); i++) {
                        JSONObject friend = friends.get(i);
                        if (friend.has("type")) {
                            String status = friend.getString("type");
                            // "new" becomes "new_friend". Any other value is copied unchanged into
                            // "friend_status".
                            if (status.equals("new")) {
                                status = "new_friend";
                            }
                            friend.put("friend_status", status);
                            // Removing "type" makes the conversion happen once per entry. The
                            // converted form is written on the next save.
                            friend.remove("type");
                        }
                    }
                }
                if (savedState.has("last_update")) {
                    setLastUpdateTime(savedState.getLong("last_update"));
                }
            }
        } catch (JSONException e) {
            AppUtils.log("error with exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The whole handler is caught, so a parse error in either stage is printed and
                // that broadcast is ignored.
                try {
                    if (action.equals("from_webview_to_activity")) {
                        String requestId = intent.getStringExtra("request_id");
                        String method = intent.getStringExtra("method");
                        // Only the current request id is handled.
                        if (New_Lost_Friends_Activity.this.requestId.equals(requestId)) {
                            String loadMsg = intent.getStringExtra("load_msg");
                            // Any message other than "loading" retires the id. After the first
                            // stage, loadData issues a new id anyway.
                            if (!loadMsg.equals("loading")) {
                                New_Lost_Friends_Activity.this.requestId = UUID.randomUUID().toString();
                            }
                            if (loadMsg.equals("error")) {
                                setLoadState("error");
                                if (resumed) {
                                    Toast.makeText(New_Lost_Friends_Activity.this.context, "Network error", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                String dataStr = intent.getStringExtra("load_data");
                                if (dataStr == null) {
                                    setLoadState("error");
                                    return;
                                }
                                // First stage: the inactive friends are stored in
                                // AppData.inactiveFriends. loadData then finds it non-null and
                                // starts the status check. A response with no "friends" is
                                // stored as an empty list.
                                if (method.equals("get_inactive_friends")) {
                                    JSONObject object = new JSONObject(dataStr);
                                    if (object.has("friends")) {
                                        JSONArray inactiveFriends = object.getJSONArray("friends");
                                        AppData.getInstance().inactiveFriends = AppUtils.toList(inactiveFriends);
                                    } else {
                                        AppData.getInstance().inactiveFriends = new ArrayList<>();
                                    }
                                    // inactiveFriends is now non-null, so this call sends the
                                    // status request. If the lost list is empty by then, it
                                    // reports "complete" instead.
                                    loadData();
                                }
                                // A separate check rather than else-if. A broadcast carries one
                                // method, so at most one stage runs.
                                if (method.equals("get_lost_friends_status")) {
                                    setLoadState(loadMsg);
                                    JSONObject object = new JSONObject(dataStr);
                                    if (object.has("friends")) {
                                        JSONArray jsonArray = object.getJSONArray("friends");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject friendData = jsonArray.getJSONObject(i);
                                            // Each returned friend is stamped with the time it
                                            // arrived, so the batch sorts to the top. Friends are
                                            // appended as returned, with no id check.
                                            friendData.put("timestamp", System.currentTimeMillis());
                                            friends.add(friendData);
                                        }
                                    }
                                    refreshList();
                                    if (loadMsg.equals("complete")) {
                                        // A finished status check hides the reload button.
                                        reloadButton.setVisibility(View.GONE);
                                    }
                                    // Finished loads save after 500 ms and partial ones after 2000
                                    // ms. Each batch restarts the timer.
                                    scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * Cancels any pending save and posts a new one, so only the latest call within the delay runs.
     */
    private void scheduleSave(int delay) {
        saveHandler.removeCallbacksAndMessages(null);
        saveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // After writing the cache, the manager saves and clears its lost and new
                    // lists. Then other screens get "change_friend_lists". Once the lists are
                    // cleared, a later loadData finds no lost friends and reports "complete".
                    savedState.put("friends", AppUtils.toJsonArray(friends));
                    savedState.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, prefKey, savedState.toString());
                    // Runs after the cache write. Once the manager lists are cleared, onCreate and
                    // loadData both see nothing new or lost.
                    FriendListManager.getInstance().saveFriends();
                    FriendListManager.getInstance().getNewFriends().clear();
                    FriendListManager.getInstance().getLostFriends().clear();
                    Intent intent = new Intent("from_activity_to_activity");
                    intent.putExtra("method", "change_friend_lists");
                    LocalBroadcastManager.getInstance(AppData.getInstance().getApplicationContext()).sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    @Override
    public void reset() {
        savedState = new JSONObject();
        friends.clear();
        refreshList();
        loadData();
    }

    @Override
    protected void loadData() {
        try {
            // With no lost friends there is nothing to check, so the load ends at once.
            if (FriendListManager.getInstance().getLostFriends().size() == 0) {
                setLoadState("complete");
                return;
            }
            setLoadState("loading");
            // Two stages: a request for inactive friends from myFriends, then a status check
            // of the lost friends against them.
            if (AppData.getInstance().inactiveFriends == null) {
                JSONObject data = new JSONObject();
                // The first stage sends myFriends together with type and prefKey.
                data.put("my_friends", AppUtils.toJsonArray(AppData.getInstance().myFriends));
                data.put("type", type);
                data.put("pref_key", prefKey);
                // A fresh id before each request means answers to earlier requests no longer
                // match.
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_inactive_friends", data);
            } else {
                JSONObject data = new JSONObject();
                // The second stage sends the lost friends together with the inactive list built by
                // the first stage.
                data.put("lost_friends", AppUtils.toJsonArray(FriendListManager.getInstance().getLostFriends()));
                data.put("inactive_friends", AppUtils.toJsonArray(AppData.getInstance().inactiveFriends));
                data.put("pref_key", prefKey);
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_lost_friends_status", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
