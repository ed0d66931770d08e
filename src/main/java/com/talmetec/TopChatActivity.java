/*
 * Lists chat partners from "get_chat_friends" replies, filtered by a mode taken from the intent's
 * "type" extra: close friends, not friends or lost friends. Each reply page is appended, raw, to
 * state's "friends" array. Only on "complete" does filterFriends rebuild the visible friends list
 * and refreshAdapter redraw it. state is saved to preferences after a short delay, and a stored
 * "complete" state is shown without a new request. onCreate sets the mode, registers the receiver,
 * restores the cache and then loads.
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

import com.adapter.ChatFriendAdapter;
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

public class TopChatActivity extends BaseAnalyticsActivity {
  private JSONObject state = new JSONObject();
  /**
   * chatKey takes no type argument, unlike the key in TagActivity.
   */
  private final String prefKey = CacheKeys.chatKey();
  private final ArrayList<JSONObject> friends = new ArrayList<>();
  private final Handler handler = new Handler();
  /**
   * Set only in onCreate; each compares type to a different value, so at most one is true. If none
   * is true, filterFriends leaves the list empty.
   */
  private boolean closeFriendsOnly = false;
  private boolean notFriendsOnly = false;
  private boolean lostFriendsOnly = false;

  private void refreshAdapter() {
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new ChatFriendAdapter(context, friends));
    } else {
      recyclerView.getAdapter().notifyDataSetChanged();
    }

    setItemCount(friends.size());
  }

  /**
   * Rebuilds the visible list from state's "friends". That entry must exist, or this throws
   * JSONException. Close friends are sorted by messages_count (0 when missing), and the other
   * modes by timestamp, newest first.
   */
  private void filterFriends() throws JSONException {
    ArrayList<JSONObject> filteredFriends =
        AppUtils.toList(state.getJSONArray("friends"));

    friends.clear();

    Collections.sort(
        filteredFriends,
        new Comparator<JSONObject>() {
          @Override
          public int compare(JSONObject o1, JSONObject o2) {
            try {
              // optLong gives 0 for a missing messages_count. A missing timestamp throws instead,
              // and that pair compares as equal.
              long key1 = closeFriendsOnly ? o1.optLong("messages_count") : o1.getLong("timestamp");
              long key2 = closeFriendsOnly ? o2.optLong("messages_count") : o2.getLong("timestamp");
              return Long.compare(key2, key1);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            return 0;
          }
        });

    if (notFriendsOnly) {
      for (int i = 0; i < filteredFriends.size(); i++) {
        JSONObject friend = filteredFriends.get(i);

        // Entries with fewer than 5 messages are skipped. Entries with no messages_count are still
        // kept if their status is "not_friend".
        if (friend.has("messages_count") && friend.getInt("messages_count") < 5) continue;

        if (friend.getString("friend_status").equals("not_friend")) {
          friends.add(friend);
        }
      }
    } else if (closeFriendsOnly) {
      friends.addAll(filteredFriends);
    } else if (lostFriendsOnly) {
      // Converted to seconds because the stored timestamps are compared in seconds.
      long now = System.currentTimeMillis() / 1000;
      int taken = 0;
      // Walks the newest-first list from its end, so the oldest chats come first, and takes at
      // most 30 entries. Skipped low-count entries do not count toward the 30.
      for (int i = filteredFriends.size() - 1; i >= 0 && taken < 30; i--) {

        JSONObject friend = filteredFriends.get(i);

        if (friend.has("messages_count") && friend.getInt("messages_count") < 5) continue;

        long timestamp = friend.getInt("timestamp");
        long gap = now - timestamp;

        // we only want chats more than 1 year gap
        if (gap <= 31536000) break;

        // Inserting at 0 restores newest-first order in the result.
        friends.add(0, filteredFriends.get(i));
        taken++;
      }
    }
  }

  private void loadSavedState() {
    try {

      if (AppUtils.hasPref(this, prefKey)) {

        state = new JSONObject(AppUtils.getPref(context, prefKey, null));

        // getString throws when "load_msg" is absent; the catch then also skips restoring
        // "last_update".
        if (state.getString("load_msg").equals("complete")) {
          filterFriends();
        }

        if (state.has("last_update")) {
          setLastUpdateTime(state.getLong("last_update"));
        }
      }
    } catch (JSONException e) {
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
            if (!requestId.equals(receivedRequestId)) return;

            String loadMsg = intent.getStringExtra("load_msg");

            // Only "loading" keeps the current id; any other message ends the request, and later
            // broadcasts for it are ignored.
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
                if (method.equals("get_chat_friends")) {
                  JSONObject reply = new JSONObject(loadData);

                  state.put("load_msg", loadMsg);

                  if (reply.has("friends")) {
                    // append to what we have
                    // then write to disk
                    JSONArray newFriends = reply.getJSONArray("friends");

                    // The stored array is extended in place, without de-duplication, so pages pile
                    // up until reset.
                    JSONArray appended =
                        (state.has("friends"))
                            ? state.getJSONArray("friends")
                            : new JSONArray();

                    for (int i = 0; i < newFriends.length(); i++) {
                      appended.put(newFriends.get(i));
                    }

                    state.put("friends", appended);
                  }

                  if (reply.has("request")) state.put("request", reply.get("request"));

                  // Pages that are still loading are stored but not shown; the list changes only
                  // once the full set is in.
                  if (loadMsg.equals("complete")) {
                    filterFriends();
                    refreshAdapter();
                  }

                  int delay = 2000;

                  // A finished load is saved after 500 ms instead of 2000.
                  if (loadMsg.equals("complete")) delay = 500;

                  setLastUpdateTime(System.currentTimeMillis());
                  scheduleSave(delay);
                  setLoadState(loadMsg);
                }
              } catch (Exception e) {
                // The exception is only printed; the load state keeps its last value.
                e.printStackTrace();
              }
            }
          }
        };
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
  }

  private void scheduleSave(int delay) {

    // Clears every pending runnable on this handler, so only the newest save runs.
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
    // Clearing state drops "load_msg" and "request", so loadData starts a fresh, complete request.
    state = new JSONObject();
    friends.clear();
    AppUtils.removePref(context, prefKey);
    refreshAdapter();
    loadData();
  }

  @Override
  protected void loadData() {
    try {
      // A cached "complete" state is shown as it is, with no network call.
      if (state.has("load_msg") && state.getString("load_msg").equals("complete")) {
        setLoadState("complete");
      } else {
        setLoadState("loading");
        JSONObject params = new JSONObject();
        params.put("type", type);
        params.put("pref_key", prefKey);

        if (state.has("request")) params.put("request", state.get("request"));

        // Replies are matched against this id, so it must be set before the request is sent.
        requestId = UUID.randomUUID().toString();
        AppData.getInstance()
            .loadRequest(context, webContainer, requestId, "get_chat_friends", params);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    type = getIntent().getStringExtra("type");

    if (type.equals("close_friends")) {
      closeFriendsOnly = true;
    }

    if (type.equals("not_friends")) {
      notFriendsOnly = true;
    }

    if (type.equals("lost_friends")) {
      lostFriendsOnly = true;
    }

    // Registering first means no broadcast for the upcoming request is missed. Restoring before
    // loadData lets a completed cache skip the request.
    registerReceiver();
    loadSavedState();
    refreshAdapter();
    loadData();
  }
}
