/*
 * Shows a filtered subset of the shared friend list in the inherited recycler view. On creation it
 * registers a local receiver, builds the filtered list and attaches the adapter. Each later
 * "change_friend_lists" broadcast on the "from_activity_to_activity" action repeats the filter and
 * refresh. The same list object is cleared and refilled each time rather than replaced.
 */
package com.talmetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adapter.FriendAdapter;
import com.utils.FriendListManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InactiveActivity extends BaseAnalyticsActivity {

    @Override
    protected void reset() {

    }

    @Override
    protected void loadData() {

    }

    private ArrayList<JSONObject> friends = new ArrayList<>();
    private FriendAdapter adapter;

    private void updateAdapter() {
        if (recyclerView.getAdapter() == null) {
            // The adapter is built once with the same list object that loadFriends refills in
            // place, so later calls only ask it to reapply its query.
            adapter = new FriendAdapter(context, friends, type);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.applyQuery();
        }
        setItemCount(friends.size());
    }

    private void loadFriends() {
        friends.clear();
        for (int i = 0; i < FriendListManager.getInstance().getFriendObjects().size(); i++) {
            try {
                String avatar = FriendListManager.getInstance().getFriendObjects().get(i).getString("avatar");
                // A friend is kept only if the avatar string contains the first marker and lacks
                // the second. An entry without "avatar" makes getString throw, so it is logged and
                // skipped.
                if (avatar.contains("_nc_cat=1&") && !avatar.contains("/v/t1.0")) {
                    friends.add(FriendListManager.getInstance().getFriendObjects().get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void registerReceiver() {
        secondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("from_activity_to_activity")) {
                    String method = intent.getStringExtra("method");
                    if (method.equals("change_friend_lists")) {
                        loadFriends();
                        updateAdapter();
                        // An empty result overrides the count of 0 that updateAdapter just set
                        // with -1.
                        if (friends.size() == 0) {
                            setItemCount(-1);
                        }
                    }
                }
            }

        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                secondReceiver, new IntentFilter("from_activity_to_activity"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerReceiver();
        // loadFriends must run before updateAdapter so the first count and adapter reflect the
        // filtered list.
        loadFriends();
        updateAdapter();

    }
}
