/*
 * Lists friend entries for the inherited type, first from a cached "friends" array and then from
 * broadcast replies to a "get_profile_photo" request. onCreate registers the receiver, restores
 * the cache, creates a FriendsAdapter over the friends list and starts loading. Each matching
 * reply appends to friends, refreshes the adapter and schedules a debounced write of savedState
 * under prefKey. A saved "load_msg" of "complete" keeps later starts from asking again.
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

import com.adapter.FriendsAdapter;
import com.app.AppData;
import com.utils.AppUtils;
import com.utils.CacheKeys;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePictureViewerActivity extends BaseAnalyticsActivity {

    /**
     * Holds "friends", "load_msg" and "last_update" and is written to the cache under prefKey.
     */
    private JSONObject savedState = new JSONObject();
    private String prefKey;

    private FriendsAdapter friendsAdapter;
    /**
     * Final and shared with the adapter, so appends and clears reach it once it is refreshed.
     */
    private final ArrayList<JSONObject> friends = new ArrayList<>();

    private final Handler handler = new Handler();

    /**
     * The first call creates the adapter; later calls rely on friendsAdapter having been set by
     * that first call.
     */
    private void updateAdapter() {
        if (recyclerView.getAdapter() == null) {
            friendsAdapter = new FriendsAdapter(context, friends);
            recyclerView.setAdapter(friendsAdapter);
        } else {
            friendsAdapter.refresh();
        }
        setItemCount(friends.size());
    }

    private void loadSavedState() {
        try {
            // Built from the inherited type and the user data; loadData and every save need it.
            prefKey = CacheKeys.profileKey(type, AppData.getInstance().userData);

            if (AppUtils.hasPref(this, prefKey)) {
                savedState = new JSONObject(AppUtils.getPref(context, prefKey, null));

                if (savedState.has("friends")) {
                    // Cached friends are added before updateAdapter runs in onCreate, so they show
                    // at once.
                    addFriends(savedState.getJSONArray("friends"));
                }
                if (savedState.has("last_update")) {
                    setLastUpdateTime(savedState.getLong("last_update"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("from_webview_to_activity")) {
                    String backRequestId = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");

                    // Only replies to the current request are handled; any message other than
                    // "loading" ends the request by changing the id.
                    if (requestId.equals(backRequestId)) {
                        String loadMsg = intent.getStringExtra("load_msg");
                        if (!loadMsg.equals("loading")) {
                            requestId = UUID.randomUUID().toString();
                        }
                        if (loadMsg.equals("error")) {
                            setLoadState("error");
                            if (resumed) {
                                Toast.makeText(ProfilePictureViewerActivity.this.context,
                                        "Network error",
                                        Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        String loadData = intent.getStringExtra("load_data");
                        if (loadData == null) {
                            setLoadState("error");
                            return;
                        }

                        try {
                            // A matching reply with another method is ignored; exceptions are
                            // printed and the load state is left as it was.
                            if (method.equals("get_profile_photo")) {

                                JSONObject loadDataObject = new JSONObject(loadData);
                                if (loadDataObject.has("friends")) {
                                    addFriends(loadDataObject.getJSONArray("friends"));
                                    // The new batch is appended and shown, then the whole list,
                                    // cached entries included, is written back.
                                    updateAdapter();
                                    savedState.put("friends",
                                        AppUtils.toJsonArray(friends));
                                }

                                savedState.put("load_msg", loadMsg);

                                setLastUpdateTime(System.currentTimeMillis());
                                // A finished load is saved after 0.5 s and progress after 2 s,
                                // with the wait restarting on each message.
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

        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, new IntentFilter("from_webview_to_activity"));
    }

    private void addFriends(JSONArray array) throws JSONException {
        // An empty array returns before the loop; each other object is appended with no check for
        // duplicates.
        if (array.length() == 0) return;
        for (int i=0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            friends.add(object);
        }
    }

    // Debounced write of the state to the cache.
    private void scheduleSave(int delay) {
        // Cancels a pending save so only the latest state is written.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    savedState.put("last_update", System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even when the timestamp put fails, so the state is still written.
                AppUtils.putPref(context, prefKey, savedState.toString());
            }
        }, delay);
    }
    @Override
    public void reset() {
        // An empty savedState has no "load_msg", so the loadData call below always sends a new
        // request.
        savedState = new JSONObject();
        friends.clear();

        AppUtils.removePref(context, prefKey);
        updateAdapter();

        loadData();
    }

    @Override
    protected void loadData() {
        try {
            // The request is skipped when the cache says loading has finished.
            if (!savedState.has("load_msg") ||
                !savedState.getString("load_msg").equals("complete")) {

                setLoadState("loading");

                JSONObject data = new JSONObject();
                data.put("type", type);
                data.put("pref_key", prefKey);

                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer,
                    requestId,
                    "get_profile_photo", data);
            } else {
                setLoadState("complete");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before loadData so no reply is missed; loadSavedState sets prefKey, which
        // loadData sends.
        registerReceiver();

        loadSavedState();
        updateAdapter();
        loadData();
    }
}
