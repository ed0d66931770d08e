package com.utils;

import android.os.Handler;
import android.os.Looper;

import com.app.AppData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favourite people, photos and videos, kept in the preference store. An item is known
 * by its user_id, else its photo_id, else its video_id.
 */
public class FavoriteManager {

    private static final String KEY = "pref__favorites";
    private static FavoriteManager instance;
    private final AppData app = AppData.getInstance();

    /**
     * Insertion order, restored from KEY at construction and written back by saveTask.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            AppUtils.putPref(AppData.getInstance(), KEY, AppUtils.toJsonArray(items).toString());
        }
    };

    public static synchronized FavoriteManager getInstance() {
        // the manager belongs to the running application (a new one starts empty)
        if (instance == null || instance.app != AppData.getInstance()) instance = new FavoriteManager();
        return instance;
    }

    /**
     * A missing key reads as "[]" (empty). A stored value that is not a JSON array is logged and
     * the list starts empty.
     */
    FavoriteManager() {
        try {
            items.addAll(AppUtils.toList(new JSONArray(AppUtils.getPref(AppData.getInstance(), KEY, "[]"))));
        } catch (JSONException e) {
            AppUtils.logError(e);
        }
    }

    /**
     * The prefix keeps a user and a photo with the same number apart: "user:7" vs "photo:7". An
     * item with none of the three keys gets "video:", so all such items count as one.
     */
    private static String idOf(JSONObject item) {
        if (item.has("user_id")) return "user:" + item.optString("user_id");
        if (item.has("photo_id")) return "photo:" + item.optString("photo_id");
        return "video:" + item.optString("video_id");
    }

    private int indexOf(JSONObject item) {
        String id = idOf(item);
        for (int i = 0; i < items.size(); i++) {
            if (idOf(items.get(i)).equals(id)) return i;
        }
        return -1;
    }

    /**
     * The live list. Changes made through it are stored only after saveDelayed.
     */
    public List<JSONObject> getItems() {
        return items;
    }

    public boolean isFavorite(JSONObject item) {
        return indexOf(item) >= 0;
    }

    /**
     * Adding a present item or removing an absent one does nothing. Nothing is stored here.
     */
    public void setFavorite(JSONObject item, boolean favorite) {
        int index = indexOf(item);
        if (favorite && index < 0) items.add(item);
        if (!favorite && index >= 0) items.remove(index);
    }

    /** Persists the items shortly; several changes in a row are written once. */
    public void saveDelayed() {
        // Each call restarts the 500 ms wait. Three calls 100 ms apart give one write, 500 ms
        // after the last.
        handler.removeCallbacks(saveTask);
        handler.postDelayed(saveTask, 500);
    }
}
