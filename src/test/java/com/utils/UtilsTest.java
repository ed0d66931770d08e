/*
 * Robolectric tests of the com.utils helpers: friend-list changes between logins, favourites saved
 * after a delay, prefs shared with the script's parameter map, query-string editing, and avatar
 * lookup for an unknown user. Tests that need a network build it from NET, putting a friends list
 * in place of FRIENDS, and log in with TestApp.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.AppData;
import com.app.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * FRIENDS is replaced with the quoted ids of user 100's friends, or with nothing for no
     * friends.
     */
    private static final String NET = "{\"me\":\"100\",\"menu\":[],\"friends\":{\"100\":[FRIENDS]},\"people\":["
            + "{\"user_id\":\"100\",\"name\":\"Me\"},{\"user_id\":\"101\",\"name\":\"Ann\",\"avatar\":\"https://localhost/101.png\"},"
            + "{\"user_id\":\"102\",\"name\":\"Bob\",\"avatar\":\"https://localhost/102.png\"},"
            + "{\"user_id\":\"103\",\"name\":\"Cy\",\"avatar\":\"https://localhost/103.png\"}]}";

    @Test
    public void friendListGivesLostAndNewFriendsSinceTheSave() throws Exception {
        // First login: friends 101 and 102.
        TestApp.login(NET.replace("FRIENDS", "\"101\",\"102\""));
        FriendListManager friends = FriendListManager.getInstance();
        assertEquals(Arrays.asList("101", "102"), friends.getFriendIds());
        assertEquals(friends.getFriendObjects(), AppData.getInstance().myFriends);
        // With no earlier save, nothing counts as lost or new.
        assertTrue(friends.getLostFriends().isEmpty() && friends.getNewFriends().isEmpty());

        // Second login: 101 is gone and 103 is new.
        TestApp.login(NET.replace("FRIENDS", "\"102\",\"103\""));
        friends = FriendListManager.getInstance();
        assertEquals("101", friends.getLostFriends().get(0).getString("user_id"));
        assertEquals("103", friends.getNewFriends().get(0).getString("user_id"));

        // Saving makes 102 and 103 the base that later changes are measured against.
        friends.saveFriends();
        friends.removeFriend(new JSONObject().put("user_id", "102"));
        // Removing 102 leaves only 103, both in the id list and in AppData.myFriends.
        assertEquals(Collections.singletonList("103"), friends.getFriendIds());
        assertEquals(1, AppData.getInstance().myFriends.size());
        // Measured against the save, 102 is now lost and 103 is no longer new.
        assertEquals("102", friends.getLostFriends().get(0).getString("user_id"));
        assertTrue(friends.getNewFriends().isEmpty());
    }

    @Test
    public void favouritesAreKeptForTheNextManager() throws Exception {
        FavoriteManager favorites = FavoriteManager.getInstance();
        JSONObject person = new JSONObject().put("user_id", "101");
        favorites.setFavorite(person, true);
        // A photo with the same id is a separate item, since items differ by kind of id.
        favorites.setFavorite(new JSONObject().put("photo_id", "101"), true);
        // Same user_id 101 as person, with a name added, so it does not make a second item.
        favorites.setFavorite(new JSONObject().put("user_id", "101").put("name", "Ann"), true);
        favorites.saveDelayed();
        // A manager built before the delay passes finds nothing saved.
        assertTrue(new FavoriteManager().getItems().isEmpty());

        // Advancing the clock by one second runs the delayed save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FavoriteManager restarted = new FavoriteManager();
        // Two items: user 101 and photo 101.
        assertEquals(2, restarted.getItems().size());
        assertTrue(restarted.isFavorite(new JSONObject().put("photo_id", "101")));
        // Video 101 is not a favourite, even though it shares the id.
        assertFalse(restarted.isFavorite(new JSONObject().put("video_id", "101")));
        restarted.setFavorite(person, false);
        assertFalse(restarted.isFavorite(person));
    }

    @Test
    public void prefKeysAreSharedWithTheScript() {
        AppData app = AppData.getInstance();
        AppUtils.putPref(app, CacheKeys.profileKey("tag", "100"), "[1]");
        // A pref written under a profile key reads back through the parameter map.
        assertEquals("[1]", app.getParamMap(CacheKeys.profileKey("tag", "100")));
        app.setParamMap("pref__x", "2");
        // A parameter set under the pref__ name reads back as a pref.
        assertEquals("2", AppUtils.getPref(app, "pref__x", null));
        app.removeParamMap("pref__x");
        // Removing the parameter removes the pref as well.
        assertFalse(AppUtils.hasPref(app, "pref__x"));
        app.setParamMap("desktop_domain", "https://localhost/");
        // desktop_domain stays in the parameter map only.
        assertFalse(AppUtils.hasPref(app, "desktop_domain"));

        String url = AppUtils.setQueryParameter("loadUrl:https://localhost/p?a=1&request_id=3", "request_id", "9");
        // The existing request_id 3 is replaced with 9; the loadUrl: prefix and a=1 stay as they
        // were.
        assertEquals("loadUrl:https://localhost/p?a=1&request_id=9", url);
        assertEquals("9", AppUtils.getQueryParameter(url, "request_id"));
    }

    @Test
    public void unknownAvatarIsAskedForAndTheAdaptersReloaded() throws Exception {
        // No friends, so user 103 is known only from the people list.
        TestApp.login(NET.replace("FRIENDS", ""));
        final int[] reloads = {0};
        LocalBroadcastManager.getInstance(AppData.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts only broadcasts whose method is reload_adapter.
                if ("reload_adapter".equals(intent.getStringExtra("method"))) reloads[0]++;
            }
        }, new IntentFilter("from_activity_to_activity"));
        JSONObject user = new JSONObject().put("user_id", "103");
        ImageView view = new ImageView(AppData.getInstance());
        // First call: no URL is known yet, so it returns false and a lookup starts.
        assertFalse(AvatarLoader.getInstance().showAvatar(user, view));

        // Runs the lookup, which ends with one reload broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reloads[0]);
        assertEquals("https://localhost/103.png", AvatarLoader.getInstance().getAvatarUrl(user));
        // With the URL now known, showAvatar returns true.
        assertTrue(AvatarLoader.getInstance().showAvatar(user, view));
    }
}
