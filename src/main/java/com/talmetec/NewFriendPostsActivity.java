/*
 * Lists friends who have new posts or stories, chosen by the inherited "type", and loads them
 * through AppData.loadRequest. Each request carries a fresh random id, and replies come back as
 * "from_webview_to_activity" local broadcasts that are matched against that id. Each kind of list
 * needs a document-id parameter first, so loadData fetches it when missing, and the receiver
 * stores it and calls loadData again. Progress, the list and the last response are kept in one
 * JSON state object, which is written to preferences under a per-type key after a short debounce
 * and restored on the next creation.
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
import com.utils.CacheKeys;
import com.utils.AvatarLoader;
import com.utils.FavoriteManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFriendPostsActivity extends BaseAnalyticsActivity {

    /**
     * With no "load_msg" left in state, the loadData call always sends a fresh request instead of
     * reporting completion.
     */
    @Override
    public void reset() {
        state = new JSONObject();
        AppUtils.removePref(context, cacheKey);

        friends.clear();

        updateAdapter();
        loadData();
    }

    /**
     * Built in loadState from the intent's "type" extra and userData; every preference read, write
     * and removal for this screen uses it.
     */
    private String cacheKey;

    /**
     * Holds "friends", "load_msg", "request" and "last_update"; the whole object is what gets
     * saved to preferences.
     */
    private JSONObject state = new JSONObject();
    private ArrayList<JSONObject> friends = new ArrayList<>();

    private void updateAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PostListAdapter(context, friends));
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        setItemCount(friends.size());
    }

    /**
     * Keeps favorites whose "typeUser" is 0 or absent, so an item with typeUser 1 is dropped. A
     * JSON error stops the loop and returns what was collected so far.
     */
    private JSONArray getFavorites() {
        JSONArray favorites = new JSONArray();
        try {
            JSONArray data = AppUtils.toJsonArray(FavoriteManager.getInstance().getItems());
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                if (item.has("typeUser")) {
                    int type_user = item.getInt("typeUser");
                    if (type_user == 0) {
                        favorites.put(item);
                    }
                } else {
                    favorites.put(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return favorites;
    }

    /**
     * This can replace the friends list with a new object, so it must run before the first
     * updateAdapter, or the adapter would keep the old empty list.
     */
    private void loadState() {
        try {
            cacheKey = CacheKeys.profileKey(
                    getIntent().getStringExtra("type"), userData
            );
            if (AppUtils.hasPref(this, cacheKey)) {
                state = new JSONObject(
                        AppUtils.getPref(
                                context, cacheKey, null)
                );
                if (state.has("friends")) {
                    friends = AppUtils.toList(state.getJSONArray("friends"));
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
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (intent.getAction().equals("from_webview_to_activity")) {
                    final String request_id = intent.getStringExtra("request_id");
                    final String method = intent.getStringExtra("method");
                    // Replies to a superseded or finished request no longer match requestId and
                    // are ignored.
                    if (!requestId.equals(request_id)) return;

                    String load_msg = intent.getStringExtra("load_msg");
                    // Any message other than "loading" ends the request, and the new random id
                    // makes further broadcasts for it fail the check above.
                    if (!load_msg.equals("loading")) {
                        requestId = UUID.randomUUID().toString();
                    }
                    if (load_msg.equals("error")) {
                        setLoadState("error");
                        if (resumed) Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String load_data = intent.getStringExtra("load_data");
                    if (load_data != null) {
                        try {
                            // First stage for new posts: the stored doc id makes the next loadData
                            // take the "get_new_posts" branch.
                            if (method.equals("get_gridview_post_doc_id")) {
                                AppData.getInstance().setParamMap(
                                        "get_gridview_post_doc_id",
                                        new JSONObject(load_data)
                                                .getString("get_gridview_post_doc_id")
                                );
                                loadData();
                            }
                            if (method.equals("get_stories_doc_id")) {
                                JSONObject data = new JSONObject(load_data);
                                if (data.has("friends")) {
                                    addFriends(data.getJSONArray("friends"));
                                    state.put("friends", AppUtils.toJsonArray(friends));
                                    updateAdapter();
                                } else if (!load_msg.equals("complete")){
                                    AppData.getInstance().setParamMap(
                                            "get_stories_doc_id",
                                            new JSONObject(load_data)
                                                    .getJSONObject("get_stories_doc_id").toString()
                                    );
                                    loadData();
                                }
                            }
                            if (method.equals("get_new_posts") || method.equals("get_list_stories")) {
                                try {
                                    JSONObject data = new JSONObject(load_data);
                                    // The saved "load_msg" lets loadData and onCreate skip a new
                                    // request once it reads "complete".
                                    setLoadState(load_msg); // loading complete error
                                    state.put("load_msg", load_msg);

                                    if (load_msg.equals("loading")) {
                                        if (data.has("percent")) {
                                            int percent = data.getInt("percent");
                                            setPercent(percent);
                                        }
                                    }

                                    // The "request" value is kept in state so a later
                                    // "get_new_posts" call can send it back.
                                    if (data.has("request")) {
                                        addFriends(data.getJSONArray("request"));
                                        state.put("friends", AppUtils.toJsonArray(friends));
                                        state.put("request", data.get("request"));
                                        updateAdapter();
                                    }
                                    if (data.has("friends")) {
                                        addFriends(data.getJSONArray("friends"));
                                        state.put("friends", AppUtils.toJsonArray(friends));
                                        updateAdapter();
                                    }
                                    setLastUpdateTime(System.currentTimeMillis());
                                    // Saves sooner on completion, after 500 ms instead of 2000 ms.
                                    // Each call cancels the pending save, so a burst of progress
                                    // messages leads to one write.
                                    scheduleSave(load_msg.equals("complete") ? 500 : 2000);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        setLoadState("error");
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * An empty array leaves the current list untouched. Otherwise the list is cleared and refilled
     * in place so the adapter, which holds the same object, sees the change. Only entries with a
     * positive "post_count" are kept, e.g. counts 0, 2 and 5 keep two entries.
     */
    private void addFriends(JSONArray array) throws JSONException {
        if (array.length() == 0) return;
        friends.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject friend = array.getJSONObject(i);
            if (friend.has("post_count") && friend.getInt("post_count") > 0) {
                friends.add(friend);
            }
        }
        Collections.sort(friends, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject object1, JSONObject object2) {
                try {
                    int timestamp1 = object1.optInt("timestamp");
                    int timestamp2 = object2.optInt("timestamp");
                    // Sorts newest first, e.g. timestamps 200 and 100 give 100 - 200 = -100, so
                    // 200 comes ahead. An entry without a timestamp counts as 0, so it goes last.
                    return timestamp2 - timestamp1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
    }

    /**
     * Created without a looper argument, so it posts to the thread that builds the activity.
     */
    private final Handler handler = new Handler();

    private void scheduleSave(int delay) {
        // Passing null removes every pending callback on this handler, including an earlier save.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The saved timestamp is the time of writing, not the time the data arrived.
                    state.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, cacheKey, state.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    @Override
    protected void loadData() {
        try {
            // A finished load is only reported, and no request is sent.
            if (state.has("load_msg") && state.getString("load_msg").equals("complete")) {
                setLoadState("complete");
            } else {
                setLoadState("loading");
                // When the doc-id parameter is still missing, only that is requested. The receiver
                // stores it and calls back here, which then sends the list request.
                if (type.equals("new_posts")) {
                    if (AppData.getInstance().getParamMap("get_gridview_post_doc_id") == null) {
                        JSONObject data = new JSONObject();
                        data.put("me_user_data", AppData.getInstance().userData);
                        requestId = UUID.randomUUID().toString();
                        AppData.getInstance().loadRequest(context, webContainer, requestId, "get_gridview_post_doc_id", data);
                    } else {
                        JSONObject data = new JSONObject();
                        data.put("me_user_data", AppData.getInstance().userData);
                        data.put("active_friends", AppUtils.toJsonArray(AppData.getInstance().myFriends));
                        data.put("favorites", getFavorites());
                        // Passes back the "request" value saved from the previous "get_new_posts"
                        // reply.
                        if (state.has("request")) {
                            data.put("request", state.get("request"));
                        }
                        requestId = UUID.randomUUID().toString();
                        AppData.getInstance().loadRequest(context, webContainer, requestId, "get_new_posts", data);
                    }
                }
                if (type.equals("stories")) {
                    if (AppData.getInstance().getParamMap("get_stories_doc_id") == null) {
                        JSONObject data = new JSONObject();
                        data.put("me_user_data", AppData.getInstance().userData);
                        requestId = UUID.randomUUID().toString();
                        AppData.getInstance().loadRequest(context, webContainer, requestId, "get_stories_doc_id", data);
                    } else {
                        JSONObject data = new JSONObject();
                        data.put("me_user_data", AppData.getInstance().userData);

                        requestId = UUID.randomUUID().toString();
                        AppData.getInstance().loadRequest(context, webContainer, requestId, "get_list_stories", data);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Sets a fixed light-grey background behind the list, independent of the theme.
        findViewById(R.id.recycler_view).setBackgroundColor(Color.parseColor("#e9ebee"));
        registerReceiver();

        loadState();
        updateAdapter();

        // With a cached list and a recorded message, nothing is requested. Any message other than
        // "complete" is shown as "error", because an interrupted load cannot resume.
        if (state.has("load_msg") && friends.size() > 0) {
            try {
                setLoadState(state.getString("load_msg").equals("complete") ? "complete" : "error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadData();
        }
    }

    /**
     * Binds friend rows from the list it was given at construction, which is the activity's
     * friends list. Text and the opened screen depend on the activity's "type".
     */
    public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.PostViewHolder> {
        final Context context;
        final ArrayList<JSONObject> items;
        final LayoutInflater inflater;

        public class PostViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final ImageView avatarView;
            final TextView infoView;

            PostViewHolder(View itemView) {
                super(itemView);
                // Khởi tạo các view trong ViewHolder
                nameView = itemView.findViewById(R.id.name);
                avatarView = itemView.findViewById(R.id.icon_avatar);
                infoView = itemView.findViewById(R.id.info);
            }
        }

        PostListAdapter(Context context, ArrayList<JSONObject> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Tạo view từ layout item_collapse_new_post cho các item trong RecyclerView
            View view = inflater.inflate(R.layout.item_collapse_new_post, parent, false);
            return new PostViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {

            try {
                JSONObject friend = items.get(position);
                AvatarLoader.getInstance().showAvatar(friend, holder.avatarView);
                holder.nameView.setText(friend.optString("name"));

                // A missing "post_count" throws here, so the info text and click listener are left
                // unset for that row.
                int post_count = friend.getInt("post_count");
                String timeText = AppUtils.getTimeText(friend);
                // For stories, a post_count of 3 shows the time text plus " · 3 new". For posts, 3
                // shows the time text plus " · 1+", and 1 shows only the time text.
                if (type.equals("stories")) {
                    holder.infoView.setText(timeText + " · " + post_count + " new");
                } else {
                    holder.infoView.setText(timeText + (post_count > 1 ? " · 1+" : ""));
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is captured at bind time, and the item is read again from
                        // the list when clicked.
                        JSONObject friend = items.get(position);
                        Intent intent = new Intent(context, Popular_Post__Top_Post__Detail_Post_Story_Activity.class);
                        try {
                            intent.putExtra("title", friend.getString("name"));
                            intent.putExtra("user_data", friend.toString());
                            // The detail screen is told to load stories or friend posts to match
                            // this screen's type.
                            if (type.equals("stories")) {
                                intent.putExtra("type", "get_stories");
                            } else {
                                intent.putExtra("type", "new_friend_posts");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        context.startActivity(intent);
                    }
                });
            } catch (JSONException e) {

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
