/*
 * Robolectric tests of the friend-list analysis screens: new and lost friends, inactive accounts,
 * blocks and a profile-picture grid. Each test logs in by adding extra people and top-level keys
 * to a fixed people prefix, then opens a screen through PostsScreens. It then checks rows as a
 * name-to-label map or as single rows. The new/lost tests log in twice, so the screen compares an
 * earlier friend list with the current one.
 */
package com.talmetec;

import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.row;
import static com.talmetec.PostsScreens.rows;
import static com.talmetec.PostsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.login.MenuActivity;
import com.utils.AppUtils;
import com.utils.CacheKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.TreeMap;

/** New and lost friends, inactive accounts, blocks and profile pictures, on stand-in data. */
@RunWith(RobolectricTestRunner.class)
public class FriendListsTest {

    /**
     * The people array is left open here; login closes it after the extra people.
     */
    static final String PEOPLE = "'me':'100','menu':[],'people':[{'user_id':'100','name':'Alex'},{'user_id':'101','name':'Bella'},"
            + "{'user_id':'102','name':'Carl'},{'user_id':'103','name':'Dana'},{'user_id':'104','name':'Eli'},"
            + "{'user_id':'105','name':'Finn','hd_avatar':'https://localhost/105_hd.png'},{'user_id':'106','name':'Gia'}";
    static final String ME = "{'user_id':'100','name':'Alex'}";

    /**
     * A non-empty people argument must begin with a comma, and keys is spliced in as the remaining
     * top-level JSON members.
     */
    static void login(String people, String keys) {
        TestApp.login("{" + PEOPLE + people + "]," + keys + "}");
    }

    /** Name → status label of each row. */
    static Map<String, String> labels(BaseAnalyticsActivity screen) {
        // A TreeMap orders entries by name, so the map's string form is alphabetical whatever the
        // row order. A repeated name would keep only the last label.
        Map<String, String> labels = new TreeMap<>();
        for (int i = 0; i < rows(screen); i++) labels.put(text(row(screen, i), R.id.name), text(row(screen, i), R.id.label));
        return labels;
    }

    @Test
    public void newAndLostFriendsSinceTheSavedList() {
        // First login: friends 101, 107, 103 and 104.
        login(",{'user_id':'107','name':'Hugo'}", "'friends':{'100':['101','107','103','104']}");
        // Second login: friends 101 and 105. Hugo (107) is now deactivated and Dana (103) is
        // blocked by the user.
        login(",{'user_id':'107','name':'Hugo','status':'deactivated'}", "'friends':{'100':['101','105']},'blocks':[{'user_id':'103','by':'me','ago':60}]");
        New_Lost_Friends_Activity screen = open(New_Lost_Friends_Activity.class, "new_friends_lost_friends", ME);
        // Against the earlier list, 103, 104 and 107 are gone and 105 is new. Each gets its label:
        // Blocked, Unfriended, Deactivated or New Friend. Bella, a friend in both lists, is not
        // listed.
        assertEquals("{Dana=Blocked, Eli=Unfriended, Finn=New Friend, Hugo=Deactivated}", labels(screen).toString());
        // The counter is searched for under the activity's content view.
        assertEquals("4", text(screen.findViewById(android.R.id.content), R.id.txt_item_counter));
        // saved: the next visit shows the same history with nothing new to check
        assertEquals(4, rows(open(New_Lost_Friends_Activity.class, "new_friends_lost_friends", ME)));
    }

    @Test
    public void lostFriendsCheckedWhenTheInactivePageListsNoFriends() {
        // Eli (104) is a friend at first and gone at the second login.
        login("", "'friends':{'100':['101','104']}");
        login("", "'friends':{'100':['101']}");
        // the inactive-friends page answers with no "friends" (this receiver hears each reply before
        // the screen), up to three times; later answers pass as the stand-in gives them
        final int[] inactivePages = {0};
        LocalBroadcastManager.getInstance(AppData.getInstance()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // For each of the first three completed get_inactive_friends replies, load_data is
                // replaced with an empty object before the screen sees the reply.
                if ("get_inactive_friends".equals(intent.getStringExtra("method")) && "complete".equals(intent.getStringExtra("load_msg"))
                        && inactivePages[0]++ < 3) intent.putExtra("load_data", "{}");
            }
        }, new IntentFilter("from_webview_to_activity"));
        New_Lost_Friends_Activity screen = open(New_Lost_Friends_Activity.class, "new_friends_lost_friends", ME);
        // The screen requests the inactive page exactly once.
        assertEquals(1, inactivePages[0]);
        // Even with an empty inactive page, Eli is still found as unfriended.
        assertEquals("{Eli=Unfriended}", labels(screen).toString());
    }

    @Test
    public void noHistoryShowsTheExplanationAndClosing() {
        // A single login gives no earlier list to compare against.
        login("", "'friends':{'100':['101']}");
        New_Lost_Friends_Activity screen = open(New_Lost_Friends_Activity.class, "new_friends_lost_friends", ME);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nothing changes in friend lists", shadowOf(dialog).getTitle().toString());
        // The negative button closes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PostsScreens.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inactiveAccountsFromFriendsAndChats() {
        // Hugo and Ivy are inactive chat partners, Jo is an inactive friend, and Bella is an
        // active friend who must not appear.
        login(",{'user_id':'107','name':'Hugo','status':'deleted'},{'user_id':'108','name':'Ivy','status':'disabled'},"
                        + "{'user_id':'109','name':'Jo','status':'deactivated'}",
                "'friends':{'100':['101','109']},'chats':[{'user_id':'107','messages_count':4,'ago':90},"
                        + "{'user_id':'108','messages_count':2,'ago':50},{'user_id':'101','messages_count':9,'ago':10}]");
        InactiveAccountsActivity screen = open(InactiveAccountsActivity.class, "inactive_friends", ME);
        assertEquals("{Hugo=Deleted, Ivy=Disabled, Jo=Deactivated}", labels(screen).toString());
    }

    @Test
    public void inactiveFriendsWhenTheFinishedChatLoadListedNone() {
        login(",{'user_id':'109','name':'Jo','status':'deactivated'}", "'friends':{'100':['101','109']}");
        // A cached chat load marked complete but holding no chats.
        AppUtils.putPref(AppData.getInstance(), CacheKeys.chatKey(), "{'load_msg':'complete'}");
        InactiveAccountsActivity screen = open(InactiveAccountsActivity.class, "inactive_friends", ME);
        assertEquals("{Jo=Deactivated}", labels(screen).toString());
        // With the cached load complete, the stop button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_stopload).getVisibility());
    }

    @Test
    public void blocksByMeAndChatPartnersWhoBlockedMe() {
        login("", "'friends':{'100':['101']},'blocks':[{'user_id':'102','by':'me','ago':500},{'user_id':'103','by':'me','ago':50},"
                + "{'user_id':'104','by':'other','ago':70}],'chats':[{'user_id':'104','messages_count':7,'ago':3000},"
                + "{'user_id':'101','messages_count':9,'ago':10}]");
        BlockActivity mine = open(BlockActivity.class, "who_you_blocked", ME);
        assertEquals(2, rows(mine));
        // Among the user's own blocks, Dana (ago 50) comes before Carl (ago 500).
        assertEquals("Dana", text(row(mine, 0), R.id.name));
        assertEquals("Carl", text(row(mine, 1), R.id.name));
        BlockActivity theirs = open(BlockActivity.class, "who_blocked_you", ME);
        assertEquals(1, rows(theirs));
        // Eli blocked the user and has a 7-message chat, so the count is added under the name.
        assertEquals("Eli\n7 messages", text(row(theirs, 0), R.id.name));
    }

    @Test
    public void profilePicturesOfFriendsInAGrid() {
        // Finn (105), listed first among the friends and the only one with hd_avatar, is expected
        // at row 0.
        login("", "'friends':{'100':['105','101']}");
        ProfilePictureViewerActivity screen = open(ProfilePictureViewerActivity.class, "profile_picture_viewer", ME);
        assertEquals(2, rows(screen));
        assertEquals("Finn", text(row(screen, 0), R.id.name));
        // shown lays the grid out, so the click reaches the cell's handler and opens the menu
        // screen.
        ChatsTest.shown(screen, 1).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
