package com.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.AppData;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * Shows users' avatars with Picasso. An avatar whose url is not known yet is asked for through
 * AppData.requestAvatar (get_avatar); when the reply comes, the adapters are told to redraw
 * (from_activity_to_activity, method reload_adapter).
 */
public class AvatarLoader {

    /**
     * One loader per running application; a new AppData gets a new, empty loader.
     */
    private static AvatarLoader instance;
    private final AppData app = AppData.getInstance();

    /**
     * user_id to avatar url, filled only from get_avatar replies.
     */
    private final HashMap<String, String> avatars = new HashMap<>();
    /**
     * Ids already asked for. An id is asked at most once per loader, even when its reply carries
     * no avatar.
     */
    private final HashSet<String> requested = new HashSet<>();
    private final JSONArray pending = new JSONArray();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized AvatarLoader getInstance() {
        // the manager belongs to the running application (a new one starts empty)
        if (instance == null || instance.app != AppData.getInstance()) instance = new AvatarLoader();
        return instance;
    }

    /**
     * The user's own avatar field wins. Returns null when neither it nor a learned url is known.
     */
    public String getAvatarUrl(JSONObject user) {
        String url = user.optString("avatar", "");
        if (!url.isEmpty()) return url;
        return avatars.get(user.optString("user_id"));
    }

    /**
     * True when Picasso was given a url. On false the view is left as it is, and it is redrawn
     * after reload_adapter.
     */
    public boolean showAvatar(JSONObject user, ImageView view) {
        String url = getAvatarUrl(user);
        if (url != null) {
            Picasso.get().load(url).into(view);
            return true;
        }
        String id = user.optString("user_id", "");
        if (!id.isEmpty() && requested.add(id)) {
            pending.put(user);
            // the users asked for while a list binds go out in one request
            if (pending.length() == 1) handler.post(new Runnable() {
                @Override
                public void run() {
                    JSONArray media = new JSONArray();
                    // Copy, then empty, so the next showAvatar sees length 1 and starts a new
                    // batch.
                    for (int i = 0; i < pending.length(); i++) media.put(pending.opt(i));
                    while (pending.length() > 0) pending.remove(0);
                    // A fresh request id for each batch.
                    AppData.getInstance().requestAvatar("get_avatar_" + UUID.randomUUID(), media);
                }
            });
        }
        return false;
    }

    /** The get_avatar reply: {"users":[{"user_id","avatar"}]}. */
    public void onUsersLoaded(String loadData) {
        try {
            JSONArray users = new JSONObject(loadData).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                // Users without an avatar are not stored, so getAvatarUrl keeps returning null for
                // them.
                if (!user.optString("avatar", "").isEmpty()) avatars.put(user.getString("user_id"), user.getString("avatar"));
            }
            // Sent even when no avatar was learned. A reply that fails to parse is logged and
            // sends nothing.
            Intent intent = new Intent("from_activity_to_activity");
            intent.putExtra("method", "reload_adapter");
            LocalBroadcastManager.getInstance(AppData.getInstance()).sendBroadcast(intent);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }
}
