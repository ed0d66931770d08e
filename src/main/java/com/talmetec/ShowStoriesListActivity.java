/*
 * Shows the friends who have posts, loaded through one "get_stories_list" request whose replies
 * arrive as local broadcasts matched against requestId. The friends list backs StoryFriendAdapter
 * and is also copied into cachedData, which is stored under cacheKey after a debounce delay.
 * onCreate registers the receiver, loads cached friends and shows them, then either restores the
 * cached state or calls loadData. Tapping a friend opens ShowPostListsActivity for that friend's
 * stories.
 */
package com.talmetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.AppData;
import com.like.analyzer.R;
import com.utils.AppUtils;
import com.utils.AvatarLoader;
import com.utils.CacheKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowStoriesListActivity extends BaseAnalyticsActivity {
    /**
     * Always set by loadCachedFriends; this screen has no switch that turns caching off.
     */
    private String cacheKey;
    /**
     * Holds the "friends", "request", "load_msg" and "last_update" entries; a stored "complete"
     * load_msg stops loadData from requesting again.
     */
    private JSONObject cachedData = new JSONObject();
    /**
     * Reassigned only in loadCachedFriends, before the adapter is created; after that mergeFriends
     * refills it in place so the adapter's reference stays current.
     */
    private ArrayList<JSONObject> friends = new ArrayList<JSONObject>();
    private final Handler handler = new Handler();


    /**
     * Later calls only notify the existing adapter, which works because the friends list is
     * changed in place.
     */
    private void refreshList() {
//        show list of friends with posts
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new StoryFriendAdapter(context, friends));
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        setItemCount(friends.size());
    }

    /**
     * The key combines the intent's "type" extra with userData. A parse failure is logged and
     * leaves cachedData empty.
     */
    private void loadCachedFriends() {
        try {
            cacheKey = CacheKeys.profileKey(getIntent().getStringExtra("type"), userData);
            if (AppUtils.hasPref(this, cacheKey)) {
                cachedData = new JSONObject(AppUtils.getPref(context, cacheKey, null));
                if (cachedData.has("friends")) {
                    friends = AppUtils.toList(cachedData.getJSONArray("friends"));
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
                    // Replies to any request other than the current one are ignored; a message
                    // other than "loading" then replaces the id, so nothing more from that request
                    // is accepted.
                    if (ShowStoriesListActivity.this.requestId.equals(requestId)) {
                        String load_msg = intent.getStringExtra("load_msg");
                        if (!load_msg.equals("loading")) {
                            ShowStoriesListActivity.this.requestId = UUID.randomUUID().toString();
                        }
                        if (load_msg.equals("error")) {
                            setLoadState("error");
                            if (resumed) {
                                Toast.makeText(ShowStoriesListActivity.this.context, "Network error", Toast.LENGTH_SHORT)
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
                            // show list of stories
                            if (method.equals("get_stories_list")) {
                                try {
                                    JSONObject json_data = new JSONObject(load_data);
                                    cachedData.put("load_msg", load_msg);
                                    if (load_msg.equals("loading") && json_data.has("percent")) {
                                        int percent = json_data.getInt("percent");
                                        setPercent(percent);
                                    }
                                    if (json_data.has("request")) {
                                        // The "request" array is merged as a list of friends as
                                        // well as stored. Since mergeFriends replaces the list, a
                                        // non-empty "friends" array in the same reply wins.
                                        mergeFriends(json_data.getJSONArray("request"));
                                        // The copy must be made here, because scheduleCacheSave
                                        // stores cachedData as it is and does not copy the list
                                        // itself.
                                        cachedData.put("friends", AppUtils.toJsonArray(friends));
                                        cachedData.put("request", json_data.get("request"));
                                        refreshList();
                                    }
                                    if (json_data.has("friends")) {
                                        mergeFriends(json_data.getJSONArray("friends"));
                                        cachedData.put("friends", AppUtils.toJsonArray(friends));
                                        refreshList();
                                    }
                                    setLastUpdateTime(System.currentTimeMillis());
                                    // Debounced like the posts screen: each message reschedules
                                    // the save, 2000 ms while loading and 500 ms once complete.
                                    int delay = 2000;
                                    if (load_msg.equals("complete")) {
                                        delay = 500;
                                    }
                                    scheduleCacheSave(delay);
                                    setLoadState(load_msg);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A reply that cannot be parsed ends in the error state.
                                    setLoadState("error");
                                }
                            }
                        } catch (Exception e) {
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
     * Replaces rather than merges: an empty batch keeps the current list; otherwise the list is
     * cleared and refilled only with friends whose "post_count" is above 0. For example, counts of
     * 2, 0 and missing keep only the first friend. A "post_count" that is not a number throws to
     * the caller.
     */
    private void mergeFriends(JSONArray newFriends) throws JSONException {
        if (newFriends.length() == 0) {
            return;
        }
        friends.clear();
        for (int i = 0; i < newFriends.length(); i++) {
            JSONObject friend = newFriends.getJSONObject(i);
            if(friend.has("post_count") && friend.getInt("post_count") > 0) {
                friends.add(friend);
            }

        }
        Collections.sort(friends, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                try {
                    // b's time is compared with a's, so this is a descending
                    // "timestamp" order, newest first; a friend without one counts as 0 and goes last.
                    long aTime = a.optLong("timestamp");
                    long bTime = b.optLong("timestamp");
                    return Long.compare(bTime, aTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });
    }

    /**
     * Cancels any pending save and stores cachedData with a fresh "last_update" after delay ms.
     */
    private void scheduleCacheSave(int delay) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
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
     * Clearing cachedData first makes loadData send a new request instead of stopping at a cached
     * "complete".
     */
    @Override
    public void reset() {
        cachedData = new JSONObject();
        AppUtils.removePref(context, cacheKey);
        friends.clear();
        refreshList();
        loadData();
    }

    /**
     * Unlike the posts screen, no saved "request" is sent back; the request carries only
     * "pref_key".
     */
    @Override
    protected void loadData() {
        try {
            if (cachedData.has("load_msg") && cachedData.getString("load_msg").equals("complete")) {
                setLoadState("complete");
            } else {
                setLoadState("loading");
                JSONObject params = new JSONObject();
                requestId = UUID.randomUUID().toString();
                params.put("pref_key", cacheKey);
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_stories_list", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.recycler_view).setBackgroundColor(Color.parseColor("#e9ebee"));
        registerBroadcastReceiver();
        loadCachedFriends();
        refreshList();
        // The cached state is restored only when friends were cached: "complete" stays complete
        // and any other value is shown as "error", since no request is running.
        if (cachedData.has("load_msg") && friends.size() > 0) {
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

    /**
     * Reads the activity's friends list directly, so rows follow the in-place changes once
     * notifyDataSetChanged runs.
     */
    public class StoryFriendAdapter extends RecyclerView.Adapter<StoryFriendAdapter.FriendViewHolder> {
        final ArrayList<JSONObject> friends;
        final Context context;
        final LayoutInflater inflater;

        StoryFriendAdapter(Context context, ArrayList<JSONObject> friends) {
            this.context = context;
            this.friends = friends;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public void onBindViewHolder(FriendViewHolder holder, int position) {
            try {
                JSONObject friend = friends.get(position);
                AvatarLoader.getInstance().showAvatar(friend, holder.avatarView);
                holder.nameView.setText(friend.optString("name"));
                String infoTxt = "";
                int post_count = friend.getInt("post_count");
                String timeAgo = AppUtils.getTimeText(friend);
                if (type.equals("stories")) {
                    infoTxt = timeAgo + " · " + post_count + " new";
                } else {
                    infoTxt = timeAgo + (post_count > 1 ? " · 1+" : "");
                }
                holder.infoView.setText(infoTxt);
            } catch (JSONException e) {
            }
        }

        @Override
        public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_collapse_new_post, parent, false);
            return new FriendViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }


        /**
         * Each row holder listens for clicks on its whole item view.
         */
        public class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView avatarView;
            final TextView nameView;
            final TextView infoView;

            FriendViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.name);
                avatarView = itemView.findViewById(R.id.icon_avatar);
                infoView = itemView.findViewById(R.id.info);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The item's current adapter position is used to look up the row at the time of
                // the click; a tap while the list is being laid out again has no position.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                JSONObject friend = friends.get(getAdapterPosition());
                // The friend's JSON is passed as "user_data" with type "get_stories", which on the
                // posts screen turns caching off and requests "get_detail_stories".
                Intent intent = new Intent(StoryFriendAdapter.this.context, ShowPostListsActivity.class);
                try {
                    intent.putExtra("title", "Stories");
                    intent.putExtra("user_data", friend.toString());
                    intent.putExtra("type", "get_stories");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StoryFriendAdapter.this.context.startActivity(intent);
            }
        }

    }
}
