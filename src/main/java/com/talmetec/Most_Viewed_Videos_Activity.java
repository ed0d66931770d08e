/*
 * Shows a user's videos in a grid sorted by "viewCount", fetched through AppData requests that
 * answer with local broadcasts and cached under a per-profile preference key. onCreate parses
 * userData from the intent, restores the cached list and totals, and fetches only when no load
 * message was cached or the list is empty. Each matching broadcast records the load message,
 * merges new videos by "video_id" and schedules a delayed save. The list and totals are copied
 * into the saved state only when that save runs.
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

import com.adapter.VideoGridAdapter;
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

public class Most_Viewed_Videos_Activity extends BaseAnalyticsActivity {
    // --- State ---
    private int viewCount = 0;
    private int videoCount = 0;
    /**
     * Built from the intent's "type" extra and the parsed userData in loadSavedState.
     */
    private String prefKey;
    /**
     * Holds load_msg and request as they arrive. videos, count_views, count_videos and last_update
     * are added only when a save runs.
     */
    private JSONObject savedState = new JSONObject();
    private ArrayList<JSONObject> videos = new ArrayList<>();
    /**
     * scheduleSave clears this handler before each post, so at most one save is pending.
     */
    private final Handler saveHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before loadData can issue a request.
        registerReceiver();
        loadSavedState();
        refreshAdapter();
        // Cached videos are shown without fetching. Any cached message other than "complete" is
        // shown as "error".
        if (savedState.has("load_msg") && !videos.isEmpty()) {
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
     * Creates the adapter once over the videos list and only notifies it afterwards. videos is
     * reassigned only in loadSavedState, which runs before the adapter is created.
     */
    private void refreshAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new VideoGridAdapter(context, videos));
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        setViewCount(viewCount);
        setItemCount(videoCount);
    }

    private void loadSavedState() {
        try {
            // A malformed "user_data" string throws here, which skips the cache read and leaves
            // prefKey unset.
            userData = new JSONObject(getIntent().getStringExtra("user_data"));
            prefKey = CacheKeys.profileKey(getIntent().getStringExtra("type"), userData);
            if (AppUtils.hasPref(this, prefKey)) {
                savedState = new JSONObject(AppUtils.getPref(context, prefKey, null));
                // Every key is optional. Missing counts stay 0.
                if (savedState.has("videos")) videos = AppUtils.toList(savedState.getJSONArray("videos"));
                if (savedState.has("count_views")) viewCount = savedState.getInt("count_views");
                if (savedState.has("count_videos")) videoCount = savedState.getInt("count_videos");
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
                    // Only the current request id is handled. Any message other than "loading"
                    // replaces the id, so later broadcasts for that request are ignored.
                    if (Most_Viewed_Videos_Activity.this.requestId.equals(requestId)) {
                        String loadMsg = intent.getStringExtra("load_msg");
                        if (!loadMsg.equals("loading")) {
                            Most_Viewed_Videos_Activity.this.requestId = UUID.randomUUID().toString();
                        }
                        if (loadMsg.equals("error")) {
                            setLoadState("error");
                            if (resumed) {
                                Toast.makeText(Most_Viewed_Videos_Activity.this.context, "Network error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String loadData = intent.getStringExtra("load_data");
                            if (loadData == null) {
                                setLoadState("error");
                                return;
                            }
                            try {
                                // Parsed before the method check, so a malformed payload is caught
                                // and printed whatever the method.
                                JSONObject object = new JSONObject(loadData);
                                if (method.equals("get_most_viewed_videos")) {
                                    // Stored first, so even a batch without "videos" records its
                                    // message.
                                    savedState.put("load_msg", loadMsg);
                                    if (object.has("videos")) {
                                        mergeVideos(object.getJSONArray("videos"));
                                        refreshAdapter();
                                        // The update time moves only when the answer carried a
                                        // "videos" array.
                                        setLastUpdateTime(System.currentTimeMillis());
                                    }
                                    if (object.has("request")) savedState.put("request", object.get("request"));
                                    // Finished loads save after 500 ms and partial ones after 2000
                                    // ms. Every batch restarts the timer.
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
     * Appends videos whose "video_id" is not already listed, adds their "viewCount" to the total
     * and re-sorts by views. A video without "video_id" throws after the earlier ones have been
     * merged.
     */
    private void mergeVideos(JSONArray videosArray) throws JSONException {
        if (videosArray.length() == 0) return;
        // Each new id is added as it is merged, which also skips repeats within one batch.
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < videos.size(); i++) {
            ids.add(videos.get(i).getString("video_id"));
        }
        for (int i = 0; i < videosArray.length(); i++) {
            JSONObject video = videosArray.getJSONObject(i);
            String id = video.getString("video_id");
            if (!ids.contains(id)) {
                ids.add(id);
                videos.add(video);
                videoCount++;
                if (video.has("viewCount")) viewCount += video.getInt("viewCount");
            }
        }
        // Orders by "viewCount", highest first. A video without "viewCount" counts as 0.
        Collections.sort(videos, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                // optInt treats a missing value as 0. For example, views 5, none and 12 sort as
                // 12, 5, none.
                int a = lhs.optInt("viewCount");
                int b = rhs.optInt("viewCount");
                return Integer.compare(b, a);
            }
        });
    }

    /**
     * Cancels any pending save and posts a new one, so only the latest call within the delay
     * writes.
     */
    private void scheduleSave(int delay) {
        saveHandler.removeCallbacksAndMessages(null);
        saveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Copies the list when the save runs, so videos merged during the delay are
                // included.
                JSONArray videosArr = new JSONArray();
                for (int j = 0; j < videos.size(); j++) {
                    videosArr.put(videos.get(j));
                }
                try {
                    savedState.put("videos", videosArr);
                    savedState.put("count_views", viewCount);
                    savedState.put("count_videos", videoCount);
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
        // Clears the cache and memory, then fetches again. Without load_msg, loadData always sends
        // a new request.
        savedState = new JSONObject();
        AppUtils.removePref(context, prefKey);
        viewCount = 0;
        videoCount = 0;
        videos.clear();
        refreshAdapter();
        loadData();
    }

    @Override
    protected void loadData() {
        try {
            // A cached "complete" ends the load. Otherwise a fresh id is made before loadRequest,
            // so older answers stop matching.
            if (savedState.has("load_msg") && savedState.getString("load_msg").equals("complete")) {
                setLoadState("complete");
            } else {
                JSONObject data = new JSONObject();
                data.put("user_data", userData);
                data.put("pref_key", prefKey);
                if (savedState.has("request")) data.put("request", savedState.get("request"));
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().loadRequest(context, webContainer, requestId, "get_most_viewed_videos", data);
                setLoadState("loading");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
