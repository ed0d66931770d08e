/*
 * Shows the user's friends ranked by how many activity-log entries name them, built from paged
 * replies to a "get_activity_log" request. onCreate registers the broadcast receiver, restores the
 * cached JSON state, shows the list and then either reports completion or starts a request tagged
 * with a fresh requestId. The receiver accepts only broadcasts carrying that id. It appends
 * comments, merges friends into the shared list, mirrors both into state and schedules a delayed
 * save of state to preferences under prefKey. reset wipes the list, the state and the stored copy,
 * then loads again.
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

public class TagActivity extends BaseAnalyticsActivity {
  /**
   * Holds "load_msg", "request", "comments", "friends" and "last_update"; the whole object is
   * written as one string under prefKey and parsed back by loadSavedState.
   */
  private JSONObject state = new JSONObject();
  private JSONArray comments = new JSONArray();
  /**
   * One entry per distinct user_id, each carrying a "count". mergeFriends keeps it sorted by
   * count, highest first, and the adapter is built over this same list object.
   */
  private final ArrayList<JSONObject> friends = new ArrayList<>();
  private final Handler handler = new Handler();
  private FriendFriendAdapter adapter;
  /**
   * Assigned only in loadSavedState, which onCreate runs before loadData, scheduleSave or reset
   * can use it.
   */
  private String prefKey;

  private void refreshFriends() {
    // The adapter is created once over the friends list; later calls only make it re-filter. This
    // works because friends is cleared and refilled in place, never replaced.
    if (recyclerView.getAdapter() == null) {
      adapter = new FriendFriendAdapter(context, AppData.getInstance().userData, friends, type);
      recyclerView.setAdapter(adapter);
    } else {
      adapter.applyFilter();
    }

    setItemCount(friends.size());
  }

  private void loadSavedState() {
    try {
      prefKey = CacheKeys.profileKey(type, AppData.getInstance().userData);
      // With no stored preference, state stays empty and loadData will start a fresh request.
      if (AppUtils.hasPref(this, prefKey)) {
        state = new JSONObject(AppUtils.getPref(context, prefKey, null));
        if (state.has("comments")) comments = state.getJSONArray("comments");
        // At start-up friends is empty, so every saved entry is added with the "count" it was
        // saved with.
        if (state.has("friends")) mergeFriends(state.getJSONArray("friends"));
        if (state.has("last_update")) setLastUpdateTime(state.getLong("last_update"));
      }
    } catch (JSONException e) {
      AppUtils.log("error with exception: " + e.getMessage());
      e.printStackTrace();
    }
  }

  private void registerReceiver() {
    receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context receiverContext, Intent intent) {
            if (!intent.getAction().equals("from_webview_to_activity")) return;
            String receivedRequestId = intent.getStringExtra("request_id");
            String method = intent.getStringExtra("method");
            // Broadcasts answering an earlier or a foreign request carry a different id and are
            // dropped.
            if (!requestId.equals(receivedRequestId)) return;

            String loadMsg = intent.getStringExtra("load_msg");

            // Any message other than "loading" ends the request, so the id is rotated and late
            // broadcasts for it are ignored. "loading" keeps the id so further pages are still
            // accepted.
            if (!loadMsg.equals("loading")) requestId = UUID.randomUUID().toString();

            if (loadMsg.equals("error")) {
              setLoadState("error");
              if (resumed)
                Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
              return;
            } else {
              String loadData = intent.getStringExtra("load_data");
              if (loadData == null) {
                setLoadState("error");
                return;
              }
              try {
                if (method.equals("get_activity_log")) {
                  JSONObject reply = new JSONObject(loadData);

                  // Storing "complete" here makes a later loadData skip the network request.
                  state.put("load_msg", loadMsg);

                  // The stored "request" is sent back in loadData's params.
                  if (reply.has("request")) state.put("request", reply.get("request"));

                  if (reply.has("comments")) {
                    appendComments(reply.getJSONArray("comments"));
                    state.put("comments", comments);
                  }

                  if (reply.has("friends")) {
                    mergeFriends(reply.getJSONArray("friends"));
                    state.put("friends", AppUtils.toJsonArray(friends));
                  }

                  // The list is redrawn only when this reply changed comments or friends.
                  if (reply.has("friends") || reply.has("comments")) refreshFriends();

                  if (loadMsg.equals("loading") && reply.has("percent")) {
                    int percent = reply.getInt("percent");
                    setPercent(percent);
                  }

                  int delay = 2000;
                  setLastUpdateTime(System.currentTimeMillis());
                  // Each reply cancels any pending save and schedules a new one 2000 ms later, so
                  // a burst of pages leads to a single write.
                  scheduleSave(delay);
                  setLoadState(loadMsg);
                }
              } catch (Exception e) {
                e.printStackTrace();
                setLoadState("error");
              }
            }
          }
        };
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
  }

  /**
   * Appends without de-duplication, so comments keeps growing across pages and restores.
   */
  private void appendComments(JSONArray newComments) throws JSONException {
    for (int i = 0; i < newComments.length(); i++) {
      comments.put(newComments.getJSONObject(i));
    }
  }

  /**
   * Builds friendIds in the same order as friends and appends to both together, so equal indexes
   * refer to the same friend. Example: friends [A count 2] and a batch [A, B, B] give A 3, then B
   * 1, then B 2. A known friend is raised by one per occurrence, whatever count the new entry
   * carries.
   */
  private void mergeFriends(JSONArray friendsNew) throws JSONException {
    if (friendsNew.length() == 0) return;

    ArrayList<String> friendIds = new ArrayList<>();

    for (int i = 0; i < friends.size(); i++) {
      friendIds.add(friends.get(i).getString("user_id"));
    }

    for (int i = 0; i < friendsNew.length(); i++) {
      JSONObject friendNew = friendsNew.getJSONObject(i);
      String friendIdNew = friendNew.getString("user_id");

      // An empty or placeholder name is replaced by the name FriendListManager holds for that
      // user_id. It looks in getFriendObjects at the index the id has in getFriendIds.
      if ((friendNew.getString("name").isEmpty())
          || (friendNew.getString("name").equals("Facebook User"))) {

        int knownIdx = FriendListManager.getInstance().getFriendIds().indexOf(friendIdNew);
        if (knownIdx > -1) {
          JSONObject friendOld =
              FriendListManager.getInstance().getFriendObjects().get(knownIdx);
          friendNew.put("name", friendOld.get("name"));
        }
      }

      int idx = friendIds.indexOf(friendIdNew);
      if (idx == -1) {
        friendIds.add(friendIdNew);

        if (!friendNew.has("count")) {
          friendNew.put("count", 1);
        }
        friends.add(friendNew);
      } else {
        JSONObject friendOld = friends.get(idx);

        int count = friendOld.getInt("count");
        count++;
        friendOld.put("count", count);
      }
    }

    // Sorts by count, highest first. Collections.sort is stable, so ties keep the order in which
    // they were first seen.
    Collections.sort(
        friends,
        new Comparator<JSONObject>() {
          @Override
          public int compare(JSONObject o1, JSONObject o2) {
            try {
              int count1 = o1.getInt("count");
              int count2 = o2.getInt("count");
              return Integer.compare(count2, count1);
            } catch (JSONException e) {
            }
            return 0;
          }
        });
  }

  private void scheduleSave(int delay) {

    // Passing null removes every pending runnable on this handler, so only the latest scheduled
    // save runs.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            try {
              state.put("last_update", System.currentTimeMillis());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            AppUtils.putPref(context, prefKey, state.toString());
          }
        },
        delay);
  }

  @Override
  public void reset() {
    friends.clear();
    // A fresh state has no "load_msg" or "request", so loadData below starts a new request from
    // the beginning.
    state = new JSONObject();
    comments = new JSONArray();
    AppUtils.removePref(context, prefKey);
    refreshFriends();
    loadData();
  }

  @Override
  protected void loadData() {
    try {
      if (state.has("load_msg") && state.getString("load_msg").equals("complete")) {
        setLoadState("complete");
      } else {
        setLoadState("loading");

        JSONObject params = new JSONObject();
        params.put("type", type);
        params.put("pref_key", prefKey);

        if (state.has("request")) params.put("request", state.get("request"));

        // The new id must be set before loadRequest so that the receiver matches this request's
        // replies.
        requestId = UUID.randomUUID().toString();
        AppData.getInstance()
            .loadRequest(context, webContainer, requestId, "get_activity_log", params);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public JSONArray getComments() {
    // Returns the live array that later pages keep appending to.
    return comments;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerReceiver();
    loadSavedState();
    refreshFriends();
    loadData();
  }
}
