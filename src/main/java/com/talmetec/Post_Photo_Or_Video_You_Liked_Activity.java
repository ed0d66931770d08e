/*
 * Shows liked photos, videos or posts, picked by the inherited type, first from a cached JSON
 * state and then from broadcast replies to a "get_activity_log" request. onCreate registers the
 * broadcast receiver, restores likedFiles and likedFriends from the cache, builds the adapter and
 * starts loading. Each matching reply appends to the raw lists, rebuilds visibleItems through
 * filterLikedItems, refreshes the adapter and schedules a debounced write of savedState under
 * prefKey. savedState is the shared record of progress: its "load_msg" decides whether loadData
 * asks again, and its "request" is sent back with the next request.
 */
package com.talmetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adapter.CommentAdapter;
import com.app.AppData;
import com.like.analyzer.R;
import com.login.MenuActivity;
import com.obvetro.PhotoViewerActivity;
import com.obvetro.VideoViewerActivity;
import com.squareup.picasso.Picasso;
import com.utils.AppUtils;
import com.utils.AvatarLoader;
import com.utils.CacheKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Post_Photo_Or_Video_You_Liked_Activity extends BaseAnalyticsActivity {

    /**
     * Mirrors the cached JSON, holding "all_liked_files", "all_liked_friends", "request",
     * "load_msg" and "last_update"; it is read from the cache on start and replaced by an empty
     * object on reset.
     */
    private JSONObject savedState = new JSONObject();
    /**
     * Set in loadSavedState, and it must be set before loadData or a scheduled save runs, since
     * both use it.
     */
    private String prefKey;

    /**
     * Every entry received so far, for all types; visibleItems is derived from it, so batches are
     * appended here and never filtered in place.
     */
    private ArrayList<JSONObject> likedFiles = new ArrayList<>();
    /**
     * Friends from the replies are only kept and cached here, not shown.
     */
    private ArrayList<JSONObject> likedFriends = new ArrayList<>();

    /**
     * Final because both adapters hold this same list; it is cleared and refilled rather than
     * replaced, so they see the new contents.
     */
    private final ArrayList<JSONObject> visibleItems = new ArrayList<>();

    /**
     * Only the delayed save is posted to this handler, so removing all its callbacks cancels just
     * a pending save.
     */
    private final Handler handler = new Handler();
    /**
     * The first call creates the adapter and later calls only signal a change to the shared list;
     * the type picks CommentAdapter for "liked_post" and LikedAdapter otherwise, so the cast on a
     * later call matches what the first call set.
     */
    private void updateAdapter() {
        if (recyclerView.getAdapter() == null) {
            if (type.equals("liked_post")) {
                recyclerView.setAdapter(new CommentAdapter(
                    context, visibleItems, type, false));
            } else {
                recyclerView.setAdapter(new LikedAdapter(context));
            }
        } else {
            if (type.equals("liked_post")) {
                ((CommentAdapter) recyclerView.getAdapter()).filterComments();
            } else {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        // Reports the size of the filtered list, not of all liked files.
        setItemCount(visibleItems.size());
    }

    // Picks the entries matching the current type, newest first.
    private void filterLikedItems() throws JSONException {
        // Rebuilt from all of likedFiles on each call, so calling again after an append does not
        // duplicate entries.
        visibleItems.clear();
        for (int i=0; i < likedFiles.size(); i++) {
            JSONObject object = likedFiles.get(i);
            // Only one of the three type checks can hold, so each entry is added at most once.
            if (type.equals("liked_photo") &&
                object.has("photo_id")) {

                visibleItems.add(object);
            }
            if (type.equals("liked_video") &&
                object.has("video_id")) {

                visibleItems.add(object);
            }
            if (type.equals("liked_post") &&
                object.has("title")) {

                // A "liked_post" entry with a title but no "text" is left out.
                JSONObject titleObject = object.getJSONObject("title");
                if (titleObject.optString("text").contains(" post")) {
                    visibleItems.add(object);
                }
            }
        }
        // Sorted by "timestamp", descending; an entry with no usable timestamp counts as 0 and
        // goes last.
        Collections.sort(visibleItems, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                long o1Time = o1.optLong("timestamp");
                long o2Time = o2.optLong("timestamp");

                // Arguments are swapped to get descending order, and Long.compare avoids the
                // overflow a subtraction could hit.
                return Long.compare(o2Time, o1Time);
            }
        });
    }

    private void loadSavedState() {
        try {
            // The key is built from the starting intent's "type" extra and the user data.
            prefKey = CacheKeys.profileKey(
                getIntent().getStringExtra("type"),
                AppData.getInstance().userData);

            if (AppUtils.hasPref(this, prefKey)) {
                // A cached string that does not parse throws here and is only logged, so
                // savedState stays the empty object and the screen starts empty.
                savedState = new JSONObject(AppUtils.getPref(context, prefKey, null));

                if (savedState.has("all_liked_files")) {
                    likedFiles = AppUtils.toList(
                        savedState.getJSONArray("all_liked_files"));
                    // Filtered at once so the adapter created next in onCreate already holds the
                    // cached items.
                    filterLikedItems();
                }
                if (savedState.has("all_liked_friends")) {
                    likedFriends = AppUtils.toList(
                        savedState.getJSONArray("all_liked_friends"));
                }

                if (savedState.has("last_update"))
                    setLastUpdateTime(savedState.getLong("last_update"));
            }
        } catch (JSONException e) {
            AppUtils.logError("error with exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        // Stored in an inherited field; only broadcasts whose "request_id" equals the current
        // requestId are handled, so replies to an earlier or reset request are dropped.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("from_webview_to_activity")) {

                    String backRequestId = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");

                    if (requestId.equals(backRequestId)) {

                        String loadMsg = intent.getStringExtra("load_msg");
                        if (!loadMsg.equals("loading")) {
                            // Any message other than "loading" ends the request, and the new id
                            // makes later broadcasts for it be ignored. Example: loading, loading,
                            // complete all share one id, and the id changes only when complete
                            // arrives.
                            requestId = UUID.randomUUID().toString();
                        }
                        if (loadMsg.equals("error")) {
                            setLoadState("error");
                            // The toast shows only while the screen is resumed; the error state is
                            // set either way.
                            if (resumed) {
                                Toast.makeText(Post_Photo_Or_Video_You_Liked_Activity.this.context,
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

                        // A reply with a matching id but another method passes the checks above
                        // and is then ignored, with no change to the load state.
                        if (method.equals("get_activity_log")) {
                            try {
                                JSONObject loadDataObject = new JSONObject(loadData);
                                // Stored first so a later start can tell whether the last load
                                // finished.
                                savedState.put("load_msg", loadMsg);

                                if (loadDataObject.has("files")) {
                                    // Each batch is added after what is already held, cached items
                                    // included.
                                    likedFiles.addAll(AppUtils.toList(
                                            loadDataObject.getJSONArray("files")));
                                    // The filter runs before updateAdapter so the adapter reads
                                    // the rebuilt list; the full raw list is then cached, not only
                                    // the visible part.
                                    filterLikedItems();
                                    updateAdapter();
                                    savedState.put("all_liked_files",
                                        AppUtils.toJsonArray(likedFiles));
                                }
                                if (loadDataObject.has("friends")) {
                                    likedFriends.addAll(AppUtils.toList(
                                        loadDataObject.getJSONArray("friends")));
                                    savedState.put("all_liked_friends",
                                        AppUtils.toJsonArray(likedFriends));
                                }

                                // Only the latest "request" value is kept, and loadData sends it
                                // with the next request.
                                if (loadDataObject.has("request")) {
                                    savedState.put("request",
                                        loadDataObject.get("request"));
                                }
                                // Progress percent is shown only for in-progress messages.
                                if (loadMsg.equals("loading") && loadDataObject.has("percent")) {
                                    int percent = loadDataObject.getInt("percent");
                                    setPercent(percent);
                                }

                                setLastUpdateTime(System.currentTimeMillis());
                                // A finished load is written after 0.5 s and progress after 2 s;
                                // each new message restarts the wait.
                                scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
                                setLoadState(loadMsg);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                setLoadState("error");
                            }
                        }
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver, new IntentFilter("from_webview_to_activity"));
    }

    // Debounced write of the state to the cache.
    private void scheduleSave(int delay) {
        // Drops any save still waiting, so a burst of messages yields one write, made after the
        // last message's delay.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    savedState.put("last_update", System.currentTimeMillis());
                    // savedState and prefKey are read when this runs, not when it was scheduled.
                    AppUtils.putPref(context, prefKey, savedState.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }
    @Override
    public void reset() {
        // The lists are cleared first so updateAdapter shows an empty list.
        likedFiles.clear();
        likedFriends.clear();
        visibleItems.clear();

        // A fresh object has no "load_msg" and no "request", so the loadData call below always
        // sends a new request with no stored request value.
        savedState = new JSONObject();
        AppUtils.removePref(context, prefKey);

        updateAdapter();

        loadData();
    }

    @Override
    protected void loadData() {
        try {
            if (!savedState.has("load_msg") ||
                !savedState.getString("load_msg").equals("complete")) {

                setLoadState("loading");

                JSONObject data = new JSONObject();
                data.put("pref_key", prefKey);
                data.put("type", type);
                if (savedState.has("request")) {
                    data.put("request", savedState.get("request"));
                }
                // A new id for each request ties the replies that follow to this call.
                requestId = UUID.randomUUID().toString();
                // Results come back only through the broadcast receiver, matched by this id.
                AppData.getInstance().loadRequest(context, webContainer,
                    requestId,
                    "get_activity_log", data);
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

        // Registered before loadData so no reply is missed; loadSavedState must run before
        // loadData because it sets prefKey and restores "load_msg".
        registerReceiver();

        loadSavedState();
        updateAdapter();
        loadData();
    }

    /**
     * Shows one row for each visibleItems entry for the photo and video types, reading the outer
     * type and list directly.
     */
    private class LikedAdapter
        extends RecyclerView.Adapter<LikedAdapter.LikedViewHolder> {

        final Context context;
        final LayoutInflater inflater;

        private boolean receiverRegistered = false;
        // Listens once for a reload request, e.g. after an avatar has been loaded; the screen's
        // onDestroy unregisters it as secondReceiver.
        private void registerReloadReceiver() {
            // The flag keeps the listener to one registration per adapter even when many avatars
            // fail.
            if (receiverRegistered) return;

            receiverRegistered = true;

            secondReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("from_activity_to_activity")) {
                        String method = intent.getStringExtra("method");
                        if (method.equals("reload_adapter")) {

                            // Rebinds every row, which tries each avatar again.
                            notifyDataSetChanged();

                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(
                secondReceiver, new IntentFilter("from_activity_to_activity"));
        }

        LikedAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(LikedViewHolder holder, int position) {
            try {
                JSONObject object = visibleItems.get(position);
                String src;

                // Photos use "sd_src"; any other type here is treated as video, using "thumb" and
                // showing the video icon.
                if (type.equals("liked_photo")) {
                    src = object.getString("sd_src");
                    Picasso.get().load(src).into(holder.imageView);
                    holder.videoIcon.setVisibility(View.GONE);
                } else {
                    src = object.getString("thumb");
                    Picasso.get().load(src).into(holder.imageView);
                    holder.videoIcon.setVisibility(View.VISIBLE);
                }
                JSONObject userObject = object
                        .getJSONObject("user");

                holder.nameText.setText(
                    userObject.getString("name"));
                holder.timeText.setText(
                    AppUtils.formatTime(object));

                // A false result means the avatar was not shown, so the reload listener is set up
                // to redraw the list when a "reload_adapter" message arrives.
                boolean success = AvatarLoader.getInstance()
                    .showAvatar(userObject, holder.avatarIcon);

                if (success == false) {
                    registerReloadReceiver();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public LikedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_liked, parent, false);
            return new LikedViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        public class LikedViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

            final ImageView imageView, avatarIcon, videoIcon;
            final TextView nameText, timeText;
            final LinearLayout countContainer;

            LikedViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.img);
                avatarIcon = view.findViewById(R.id.icon_avatar);
                videoIcon = view.findViewById(R.id.icon_video);
                nameText = view.findViewById(R.id.name);
                timeText = view.findViewById(R.id.text_time);
                countContainer = view.findViewById(R.id.count_container);

                imageView.setOnClickListener(this);
                countContainer.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // A tap on the count area opens the menu for the item's user; a tap on the image
                // opens a viewer.
                if (v.getId() == R.id.count_container) {
                    JSONObject object = visibleItems.get(getAdapterPosition());
                    try {
                        JSONObject userObject = object.getJSONObject("user");

                        Intent intent = new Intent(context, MenuActivity.class);
                        intent.putExtra("user_data", userObject.toString());
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (type.equals("liked_photo")) {
                        // Hands the viewer this same visibleItems list, not a copy, with the
                        // tapped position as the start index.
                        AppData.getInstance().mediaItems = visibleItems;
                        Intent intent = new Intent(context, PhotoViewerActivity.class);
                        intent.putExtra("index", getAdapterPosition());
                        context.startActivity(intent);
                    } else {
                        AppData.getInstance().mediaItems = visibleItems;
                        Intent intent = new Intent(context, VideoViewerActivity.class);
                        intent.putExtra("index", getAdapterPosition());
                        context.startActivity(intent);
                    }
                }
            }
        }
    }
}
