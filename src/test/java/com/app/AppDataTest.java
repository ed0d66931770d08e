/*
 * Robolectric tests of AppData's request flow on a fixed network. Each test starts a fresh run,
 * opens the login screen and records every from_webview_to_activity broadcast. Requests go through
 * loadRequest into the login screen's web container, and answers arrive only once the main looper
 * runs, so tests call idle() between asking and checking.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.like.analyzer.R;
import com.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** AppData's request rules: page load → page script → broadcast, cancel, error dialog, re-query. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    /**
     * "me" is 100 and only 101 is listed as its friend, so 102 is a stranger; the empty menu keeps
     * the login start-up simple.
     */
    private static final String NETWORK = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"},"
            + "{\"user_id\":\"101\",\"name\":\"Bella Chen\"},{\"user_id\":\"102\",\"name\":\"Carlos Diaz\"}],"
            + "\"friends\":{\"100\":[\"101\"]},\"menu\":[]}";

    /**
     * Holds every reply of the test in arrival order; reply() filters it by request_id.
     */
    private final List<Intent> replies = new ArrayList<>();
    private AppData app;
    private LoginActivity screen;
    private ViewGroup root;

    @Before
    public void setUp() {
        TestApp.use(NETWORK);
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the screen's start-up work first; broadcasts sent then are not recorded, as the
        // receiver is registered afterwards.
        idle();
        app = AppData.getInstance();
        root = screen.findViewById(R.id.web_container_login);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("from_webview_to_activity"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String id, String query) throws Exception {
        app.loadRequest(screen, root, id, "get_search", new JSONObject().put("query", query));
    }

    private Intent reply(String id) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : replies) if (id.equals(intent.getStringExtra("request_id"))) found.add(intent);
        // Exactly one reply per id is required, so a missing or duplicated broadcast fails the
        // test.
        assertEquals("replies for " + id, 1, found.size());
        return found.get(0);
    }

    @Test
    public void requestIsAnsweredAfterThePageLoads() throws Exception {
        search("r1", "bel");
        // Nothing yet: the answer waits for the page load, which only happens when the looper
        // runs.
        assertTrue(replies.isEmpty());
        idle();
        // The request added a single web view to the container.
        assertEquals(1, root.getChildCount());
        Intent reply = reply("r1");
        assertEquals("complete", reply.getStringExtra("load_msg"));
        // "bel" matches only the name of user 101, which comes back first in users.
        assertEquals("Bella Chen", new JSONObject(reply.getStringExtra("load_data")).getJSONArray("users").getJSONObject(0).getString("name"));
    }

    @Test
    public void secondRequestCancelsTheFirst() throws Exception {
        search("r1", "bel");
        search("r2", "car");
        idle();
        // r2 replaced r1 before its page finished, so r1 ends with an error that still carries its
        // method.
        assertEquals("error", reply("r1").getStringExtra("load_msg"));
        assertEquals("get_search", reply("r1").getStringExtra("method"));
        assertTrue(reply("r2").getStringExtra("load_data").contains("Carlos Diaz"));
    }

    @Test
    public void errorMessageShowsTheErrorDialog() throws Exception {
        // 102 is not among 100's friends, so the unfriend request fails and its message is shown
        // in a dialog.
        app.loadRequest(screen, root, "r3", "unfriend", new JSONObject().put("user_data", new JSONObject().put("user_id", "102")));
        idle();
        assertEquals("error", reply("r3").getStringExtra("load_msg"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You are not friends.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void webViewsLoadOnlyTheNetworksPages() throws Exception {
        search("r5", "bel");
        idle();
        WebView web = (WebView) root.getChildAt(0);
        // True means the navigation is blocked: another host is refused, while a localhost /mobile
        // page is allowed.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.test/page"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/mobile/page"));
        // openUrl to another host loads nothing into the web view, while a localhost /basic page
        // is loaded.
        app.openUrl("https://elsewhere.test/page");
        idle();
        assertNull(shadowOf(web).getLastLoadedUrl());
        app.openUrl("https://localhost/basic/page");
        idle();
        assertEquals("https://localhost/basic/page", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void reQueryReloadsTheCurrentRequest() throws Exception {
        search("r4", "bel");
        idle();
        // Cleared so that reply("r4") sees only the answer to the re-query.
        replies.clear();
        // The re-query callback carries the same REQUEST_ID with a new query, "car"; the fresh
        // results come back under r4.
        app.callback("re-query", "r4", "complete", new JSONObject().put("REQUEST_ID", "r4").put("method_input", "get_search").put("query", "car").toString());
        idle();
        assertTrue(reply("r4").getStringExtra("load_data").contains("Carlos Diaz"));
    }
}
