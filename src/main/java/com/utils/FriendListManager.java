package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.AppData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The signed-in user's friends, loaded through the web layer (get_friend_lists), and how they differ
 * from the list saved last time: getLostFriends() holds the friends lost since the save and
 * getNewFriends() the new ones.
 */
public class FriendListManager {

    private static final String SAVED_KEY = "pref__saved_friends";
    private static FriendListManager instance;
    private final AppData app = AppData.getInstance();

    /**
     * Parallel lists: index i of friendIds is the id of friendObjects[i]. removeFriend relies on
     * this.
     */
    private final ArrayList<String> friendIds = new ArrayList<>();
    private final ArrayList<JSONObject> friendObjects = new ArrayList<>();
    private final ArrayList<JSONObject> lostFriends = new ArrayList<>();
    private final ArrayList<JSONObject> newFriends = new ArrayList<>();
    /**
     * Only the reply to the latest load is used.
     */
    private String requestId;
    /**
     * The receiver is registered once per manager and stays registered.
     */
    private boolean listening;

    public static synchronized FriendListManager getInstance() {
        // the manager belongs to the running application (a new one starts empty)
        if (instance == null || instance.app != AppData.getInstance()) instance = new FriendListManager();
        return instance;
    }

    /**
     * The getters return the live lists, replaced in place by each complete reply.
     */
    public List<String> getFriendIds() {
        return friendIds;
    }

    public List<JSONObject> getFriendObjects() {
        return friendObjects;
    }

    public ArrayList<JSONObject> getLostFriends() {
        return lostFriends;
    }

    public ArrayList<JSONObject> getNewFriends() {
        return newFriends;
    }

    /** Asks the web layer for the friend list; the complete reply replaces the current list. */
    public String load(Context context, ViewGroup root) {
        if (!listening) {
            listening = true;
            LocalBroadcastManager.getInstance(AppData.getInstance()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Other requests' broadcasts and any load_msg other than "complete" leave the
                    // lists as they are.
                    if (intent.getStringExtra("request_id") == null || !intent.getStringExtra("request_id").equals(requestId)
                            || !"complete".equals(intent.getStringExtra("load_msg"))) return;
                    try {
                        setFriends(new JSONObject(intent.getStringExtra("load_data")).getJSONArray("friends"));
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                }
            }, new IntentFilter("from_webview_to_activity"));
        }
        // A new id each call, so a late reply to an earlier call is ignored.
        requestId = "get_friend_lists_" + UUID.randomUUID();
        AppData.getInstance().loadRequest(context, root, requestId, "get_friend_lists", new JSONObject());
        return requestId;
    }

    private void setFriends(JSONArray friends) throws JSONException {
        friendIds.clear();
        friendObjects.clear();
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            friendIds.add(friend.getString("user_id"));
            friendObjects.add(friend);
        }
        // AppData.myFriends holds the same objects, which lets removeFriend remove by object.
        AppData.getInstance().myFriends.clear();
        AppData.getInstance().myFriends.addAll(friendObjects);
        // On the first load nothing is saved yet, so the current list becomes the saved one and
        // lost and new both start empty.
        if (!AppUtils.hasPref(AppData.getInstance(), SAVED_KEY)) saveFriends();
        // Compared before the broadcast, so receivers of change_friend_lists see the new lost and
        // new lists.
        compare();
        Intent intent = new Intent("from_activity_to_activity");
        intent.putExtra("method", "change_friend_lists");
        LocalBroadcastManager.getInstance(AppData.getInstance()).sendBroadcast(intent);
    }

    /** Lost = saved but no longer a friend; new = a friend not in the saved list. */
    private void compare() throws JSONException {
        // Matched by user_id only. The saved list is read from the store each time.
        ArrayList<JSONObject> saved = AppUtils.toList(new JSONArray(AppUtils.getPref(AppData.getInstance(), SAVED_KEY, "[]")));
        ArrayList<String> savedIds = new ArrayList<>();
        lostFriends.clear();
        newFriends.clear();
        for (JSONObject friend : saved) {
            savedIds.add(friend.getString("user_id"));
            if (!friendIds.contains(friend.getString("user_id"))) lostFriends.add(friend);
        }
        for (JSONObject friend : friendObjects) {
            // New friends are copies, so editing them does not touch friendObjects.
            if (!savedIds.contains(friend.getString("user_id"))) newFriends.add(new JSONObject(friend.toString()));
        }
    }

    /** Makes the current friend list the saved one. */
    public void saveFriends() {
        // Lost and new are not recomputed here; they change at the next load or removeFriend.
        AppUtils.putPref(AppData.getInstance(), SAVED_KEY, AppUtils.toJsonArray(friendObjects).toString());
    }

    /** Called after the user unfriended this person: they leave the friend list. */
    public void removeFriend(JSONObject profile) {
        // An id not in the list leaves everything unchanged.
        int index = friendIds.indexOf(profile.optString("user_id"));
        if (index < 0) return;
        AppData.getInstance().myFriends.remove(friendObjects.get(index));
        friendIds.remove(index);
        friendObjects.remove(index);
        try {
            // A removed friend who was in the saved list now shows among the lost. No broadcast is
            // sent.
            compare();
        } catch (JSONException e) {
            AppUtils.logError(e);
        }
    }
}
