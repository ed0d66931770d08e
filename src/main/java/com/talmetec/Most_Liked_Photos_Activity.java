/*
 * Shows a user's photos in a grid ranked by "sort_p", fetched through AppData requests that run in
 * a web container and answer with local broadcasts. onCreate restores cached JSON state under a
 * per-profile preference key and starts a new fetch only when no load message was cached or the
 * cached list is empty. Each matching broadcast merges new photos by "photo_id", adds to the like,
 * comment and photo totals, and schedules a delayed write of the whole state back to preferences.
 * The stored "request" value is sent back with the next loadData call.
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

import com.adapter.PhotoGridAdapter;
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

public class Most_Liked_Photos_Activity extends BaseAnalyticsActivity {
    // --- State ---
    private int likeCount = 0;
    private int commentCount = 0;
    private int photoCount = 0;
    /**
     * Built from the intent's "type" extra and userData in loadSavedState, before any save or
     * reset can use it.
     */
    private String prefKey;
    /**
     * Holds what gets persisted: photos, the three counts, load_msg, request and last_update.
     * reset replaces it with an empty object.
     */
    private JSONObject savedState = new JSONObject();
    private ArrayList<JSONObject> photos = new ArrayList<>();
    /**
     * Created on the thread that builds the activity. scheduleSave clears it before each post, so
     * at most one save is pending.
     */
    private final Handler saveHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before loadData can issue a request, so the answer always has a listener.
        registerReceiver();
        loadSavedState();
        // Shows the cached grid and totals before deciding whether to fetch.
        refreshAdapter();
        // Cached photos are shown without fetching. A cached "complete" stays complete, and any
        // other cached message, such as "loading" from an interrupted run, is shown as "error".
        if (savedState.has("load_msg") && !photos.isEmpty()) {
            try {
                setLoadState(savedState.getString("load_msg").equals("complete") ? "complete" : "error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadData();
        }
    }

    /**
     * Creates the adapter once over the photos list. Later calls only notify it. photos is changed
     * in place by mergePhotos and reset, and it is reassigned only in loadSavedState, which runs
     * before the adapter exists.
     */
    private void refreshAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PhotoGridAdapter(context, photos));
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        setLikeCount(likeCount);
        setCommentCount(commentCount);
        setItemCount(photoCount);
    }

    private void loadSavedState() {
        try {
            // prefKey is set before the hasPref check, so saves and reset have a key even when
            // nothing is cached.
            prefKey = CacheKeys.profileKey(getIntent().getStringExtra("type"), userData);
            if (AppUtils.hasPref(this, prefKey)) {
                savedState = new JSONObject(AppUtils.getPref(context, prefKey, null));
                // Every key is optional. A missing count stays 0 and a missing list stays empty.
                if (savedState.has("photos")) photos = AppUtils.toList(savedState.getJSONArray("photos"));
                if (savedState.has("count_comments")) commentCount = savedState.getInt("count_comments");
                if (savedState.has("count_likes")) likeCount = savedState.getInt("count_likes");
                if (savedState.has("count_photos")) photoCount = savedState.getInt("count_photos");
                if (savedState.has("last_update")) setLastUpdateTime(savedState.getLong("last_update"));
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
                    String requestId = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");
                    // Only answers to the current request are handled. Broadcasts carrying an
                    // older id, or another screen's id, are dropped.
                    if (Most_Liked_Photos_Activity.this.requestId.equals(requestId)) {
                        String loadMsg = intent.getStringExtra("load_msg");
                        // Any message other than "loading" ends the request, so later broadcasts
                        // for that id no longer match. "loading" keeps the id so further batches
                        // still arrive.
                        if (!loadMsg.equals("loading")) {
                            Most_Liked_Photos_Activity.this.requestId = UUID.randomUUID().toString();
                        }
                        if (loadMsg.equals("error")) {
                            setLoadState("error");
                            if (resumed) {
                                Toast.makeText(Most_Liked_Photos_Activity.this.context, "Network error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String loadData = intent.getStringExtra("load_data");
                            try {
                                // The id has already been replaced at this point unless the
                                // message was "loading".
                                if (loadData == null) {
                                    setLoadState("error");
                                    return;
                                }
                                if (method.equals("get_most_liked_photos")) {
                                    JSONObject object = new JSONObject(loadData);
                                    if (object.has("photos")) {
                                        mergePhotos(object.getJSONArray("photos"));
                                        // These values go only into the in-memory state;
                                        // preferences are written later by scheduleSave.
                                        savedState.put("photos", AppUtils.toJsonArray(photos));
                                        savedState.put("count_comments", commentCount);
                                        savedState.put("count_likes", likeCount);
                                        savedState.put("count_photos", photoCount);
                                        refreshAdapter();
                                    }
                                    // Many photos but no likes counted: treat loading as finished
                                    if (photoCount >= 100 && likeCount == 0) {
                                        // Replacing the id and clearing AppData's current request
                                        // ends the load. For example, 100 merged photos whose
                                        // like_count values are all 0 or absent give likeCount 0,
                                        // which forces "complete".
                                        Most_Liked_Photos_Activity.this.requestId = UUID.randomUUID().toString();
                                        AppData.getInstance().clearCurrentRequest();
                                        loadMsg = "complete";
                                    }
                                    // Stored so that onCreate and loadData can tell a finished
                                    // load from a partial one.
                                    savedState.put("load_msg", loadMsg);
                                    // Kept so that the next loadData sends it back with the
                                    // request.
                                    if (object.has("request")) savedState.put("request", object.get("request"));
                                    setLastUpdateTime(System.currentTimeMillis());
                                    // A finished load saves after 500 ms and partial batches after
                                    // 2000 ms. Each batch restarts the timer, so a steady stream
                                    // of batches writes only after it pauses.
                                    scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
                                    setLoadState(loadMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * Appends photos whose "photo_id" is not yet listed and adds their like and comment counts to
     * the totals, then re-sorts the whole list. A photo without "photo_id" throws, and photos
     * merged before it stay in the list with their counts.
     */
    private void mergePhotos(JSONArray photosArray) throws JSONException {
        if (photosArray.length() == 0) return;
        // Each new id is added as it is merged, so duplicates inside the same batch are skipped
        // too.
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            ids.add(photos.get(i).getString("photo_id"));
        }
        for (int i = 0; i < photosArray.length(); i++) {
            JSONObject photo = photosArray.getJSONObject(i);
            String id = photo.getString("photo_id");
            if (!ids.contains(id)) {
                ids.add(id);
                photos.add(photo);
                // photoCount grows only through merges. After a cache load it starts from the
                // stored count_photos, not from the list size.
                photoCount++;
                if (photo.has("like_count")) likeCount += photo.getInt("like_count");
                if (photo.has("comment_count")) commentCount += photo.getInt("comment_count");
            }
        }
        // Sorts in descending "sort_p" order. A photo missing "sort_p" counts as 0.
        Collections.sort(photos, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                // optInt gives 0 for a missing or non-numeric value. Collections.sort is stable,
                // so ties keep their merge order.
                int a = lhs.optInt("sort_p");
                int b = rhs.optInt("sort_p");
                return Integer.compare(b, a);
            }
        });
    }

    /**
     * Cancels any pending save and posts a new one, so only the last call within the delay writes.
     * The runnable stores savedState as it is when it runs, stamped with last_update.
     */
    private void scheduleSave(int delay) {
        saveHandler.removeCallbacksAndMessages(null);
        saveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    savedState.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context, prefKey, savedState.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    @Override
    public void reset() {
        savedState = new JSONObject();
        AppUtils.removePref(context, prefKey);
        likeCount = commentCount = photoCount = 0;
        photos.clear();
        refreshAdapter();
        loadData();
    }

    @Override
    protected void loadData() {
        try {
            if (savedState.has("load_msg") && savedState.getString("load_msg").equals("complete")) {
                setLoadState("complete");
            } else {
                setLoadState("loading");
                JSONObject data = new JSONObject();
                data.put("user_data", userData);
                data.put("pref_key", prefKey);
                if (savedState.has("request")) data.put("request", savedState.get("request"));
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_most_liked_photos", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
