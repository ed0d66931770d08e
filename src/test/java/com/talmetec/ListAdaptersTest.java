/*
 * Tests, under Robolectric, how the com.adapter list adapters behave on the screens that host
 * them. setUp signs in as user 100 with three friends (103 marked deleted), one post with a
 * reaction and a comment, and two chats, and no avatars. Each test opens a screen through the
 * PostsScreens helpers and then drives its adapter directly, by binding rows into holders,
 * notifying data changes or laying the list out. It then checks dialogs, started screens and row
 * text. adapterReceivers reads the local broadcast manager's receiver map so the lifecycle test
 * can check that no com.adapter receiver outlives its destroyed screen.
 */
package com.talmetec;

import static com.talmetec.PostsScreens.idle;
import static com.talmetec.PostsScreens.laidOut;
import static com.talmetec.PostsScreens.list;
import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.row;
import static com.talmetec.PostsScreens.started;
import static com.talmetec.PostsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adapter.FriendAdapter;
import com.adapter.FriendFriendAdapter;
import com.adapter.PostAdapter;
import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.login.MainActivity;
import com.login.MenuActivity;
import com.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/** The list adapters of com.adapter on their screens: taps, filtered and recycled rows, receivers. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    /**
     * The user_data extra for every screen here; its user_id 100 matches the 'me' of the login
     * data.
     */
    static final String ME = "{'user_id':'100','name':'Alex'}";
    /**
     * Kept from setUp so the last test can start MainActivity with it.
     */
    private Intent home;

    /** Nobody has an avatar yet, so every list registers its reload receiver when it binds a row. */
    @Before
    public void setUp() {
        // org.json accepts single-quoted keys and strings, so the fixtures need no escaped double
        // quotes. Chat partners 101 and 102 carry message counts 4 and 2.
        home = TestApp.login("{'me':'100','menu':[],'people':[{'user_id':'100','name':'Alex'},{'user_id':'101','name':'Bella'},"
                + "{'user_id':'102','name':'Carl'},{'user_id':'103','name':'Dana','status':'deleted'}],'friends':{'100':['101','102','103']},"
                + "'posts':[{'id':'a','owner':'100','ago':40,'body':'Alpha','reactions':['101'],'comments':[{'id':'c1','user_id':'101','text':'hi','ago':30}]}],"
                + "'chats':[{'user_id':'101','messages_count':4,'ago':90},{'user_id':'102','messages_count':2,'ago':50}]}");
    }

    /**
     * Turns a JSON array text into the list of JSONObject rows that the adapter constructors take,
     * via AppUtils.toList.
     */
    static ArrayList<JSONObject> items(String json) throws Exception {
        return AppUtils.toList(new JSONArray(json));
    }

    /** Class names of the com.adapter receivers the local broadcast manager holds. */
    static String adapterReceivers() throws Exception {
        // mReceivers is a private field of LocalBroadcastManager, read by reflection because no
        // public call lists registered receivers; if the field were renamed this throws
        // NoSuchFieldException.
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        ArrayList<String> names = new ArrayList<>();
        // The map's keys are the registered receivers themselves, so keySet yields one entry per
        // receiver.
        for (Object receiver : ((Map<?, ?>) field.get(LocalBroadcastManager.getInstance(AppData.getInstance()))).keySet()) {
            // Matching by package prefix also catches inner and anonymous classes, whose names
            // look like com.adapter.Outer$1, and ignores receivers that screens or the app
            // register themselves.
            if (receiver.getClass().getName().startsWith("com.adapter.")) names.add(receiver.getClass().getName());
        }
        // An empty list prints as "[]", the string the tests compare against.
        return names.toString();
    }

    /**
     * After notifyDataSetChanged the holder has no adapter position until the list lays out again
     * (RecyclerView.NO_POSITION), so the test expects the tap to show no dialog and start no
     * screen.
     */
    @Test
    public void tapsWhileTheDataChangeIsNotLaidOutAreIgnored() {
        // Both screens show the same friend-style rows and get the same checks.
        for (Activity screen : new Activity[] {open(TopChatActivity.class, "close_friends", ME),
                open(InactiveAccountsActivity.class, "inactive_friends", ME)}) {
            View row = laidOut(screen, 0);
            list(screen).getAdapter().notifyDataSetChanged();
            row.performClick();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(started(screen));
        }
    }

    @Test
    public void sectionRowsKeepTheirTypeWhileASearchFilters() throws Exception {
        Activity screen = open(InactiveAccountsActivity.class, "inactive_friends", ME);
        list(screen).setAdapter(new FriendAdapter(screen, items("[{'type':'section','title':'Old Friends'},{'user_id':'101','name':'Bella'},"
                + "{'type':'section','title':'New Friends'},{'user_id':'102','name':'Carl'}]"), "inactive_friends"));
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("carl", false);
        // laidOut measures and lays out the list so position 0 is bound from the filtered data; a
        // lowercase "carl" must match "Carl".
        assertEquals("Carl", text(laidOut(screen, 0), R.id.name));
    }

    /**
     * One holder is bound to row 0 and then row 1, as a recycled row would be, so anything only
     * row 0 sets must be undone by the second bind.
     */
    @Test
    public void recycledRowsShowTheRowWithoutAUserIdOrPhotos() throws Exception {
        Activity screen = open(TopChatActivity.class, "close_friends", ME);
        FriendFriendAdapter people = new FriendFriendAdapter(screen, new JSONObject(ME),
                items("[{'user_id':'101','name':'Bella','count':3},{'name':'Guest','count':1}]"), "who_views");
        // View type 1 is passed directly, so both positions are bound into the same layout.
        RecyclerView.ViewHolder holder = people.createViewHolder(list(screen), 1);
        people.bindViewHolder(holder, 0);
        people.bindViewHolder(holder, 1);
        assertEquals("Guest", text(holder.itemView, R.id.name));
        // The shown count comes from row 1's count field, 1, not from row 0's 3.
        assertEquals("1", text(holder.itemView, R.id.tv_count));

        // Post v has one video and post e an empty photos array, so binding e after v must reset
        // what v made visible.
        PostAdapter posts = new PostAdapter(screen, items("[{'id':'v','owner':{'user_id':'101','name':'Bella'},"
                + "'videos':[{'video_id':'v1','thumb':'https://localhost/v1'}]},{'id':'e','owner':{'user_id':'102','name':'Carl'},'photos':[]}]"), "get_stories");
        holder = posts.createViewHolder(list(screen), 1);
        posts.bindViewHolder(holder, 0);
        posts.bindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rl_video_container).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rl_photo_container).getVisibility());
        // getTag returns Object, so this compares with Integer 1 through assertEquals(Object,
        // Object); a Long tag would fail.
        assertEquals(1, holder.itemView.findViewById(R.id.icon_video).getTag());
    }

    /** Opens the screen, binds its first row, closes it: its adapter's receivers go with it. */
    static void openAndClose(Class<? extends Activity> screen, String type, String postId) throws Exception {
        // setup drives create, start and resume; post_id is null except for the comments screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent().putExtra("user_data", ME)
                .putExtra("type", type).putExtra("title", "T").putExtra("post_id", postId)).setup();
        // Lets posted work run so the adapter holds its rows before one is bound.
        idle();
        // Binding a row is what registers the adapter's reload receiver, as the setUp note says.
        row(controller.get(), 0);
        // Without at least one receiver before closing, the check after destroy would prove
        // nothing.
        assertFalse(adapterReceivers().equals("[]"));
        controller.pause().stop().destroy();
        // The screen's simple name is the failure message, naming which screen left a receiver
        // behind.
        assertEquals(screen.getSimpleName(), "[]", adapterReceivers());
    }

    @Test
    public void adapterReceiversGoWithTheirScreen() throws Exception {
        openAndClose(TopChatActivity.class, "close_friends", null);
        // Post id "a" is the one post in the setUp data.
        openAndClose(CommentsActivity.class, "comments-from-article", "a");
        openAndClose(InactiveAccountsActivity.class, "inactive_friends", null);
        openAndClose(Top_Liker_Commenter_Viewer.class, "who_likes", null);
        openAndClose(ShowPostListsActivity.class, "popular_posts", null);
        openAndClose(MenuActivity.class, null, null);
        // the home tab's menu goes with the home screen
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        idle();
        // Here no row is bound by hand: setup and idle alone must leave a com.adapter receiver
        // registered.
        assertFalse(adapterReceivers().equals("[]"));
        main.pause().stop().destroy();
        assertEquals("[]", adapterReceivers());
    }
}
