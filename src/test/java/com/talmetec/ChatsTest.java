/*
 * Robolectric tests of the chat-ranking screens on generated chats. A single login helper makes n
 * people with predictable message counts and ages. The same chats are then opened as close
 * friends, non-friends and lost friends, each a different filter and order. Further tests cover a
 * cached finished load with a missing count, stopping and resuming a paged load, and a failed
 * reply. Rows are read through the PostsScreens helpers, and shown lays the list out so clicks
 * reach the row handlers.
 */
package com.talmetec;

import static com.talmetec.PostsScreens.idle;
import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.row;
import static com.talmetec.PostsScreens.rows;
import static com.talmetec.PostsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.utils.AppUtils;
import com.utils.CacheKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat screens (close friends, chats with non-friends, lost chats) on stand-in chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    static final String ME = "{'user_id':'100','name':'Alex'}";
    /**
     * Seconds in 365 days: 365 × 86400.
     */
    static final int YEAR = 31536000;

    /** People 101..100+n, friends 101..103, a chat with each: person i has i messages, i days ago (+ a year from 106 on). */
    static void login(int n) {
        // For n = 8, person 105 (P5) has 5 messages from 5 days ago, and person 106 (P6) has 6
        // messages from 6 days plus one year ago.
        StringBuilder people = new StringBuilder("{'user_id':'100','name':'Alex'}"), chats = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            people.append(",{'user_id':'").append(100 + i).append("','name':'P").append(i).append("'}");
            chats.append(i > 1 ? "," : "").append("{'user_id':'").append(100 + i).append("','messages_count':").append(i)
                    .append(",'ago':").append(i * 86400 + (i >= 6 ? YEAR : 0)).append("}");
        }
        // Only 101–103 are friends, so P4 and above count as non-friends.
        TestApp.login("{'me':'100','menu':[],'people':[" + people + "],'friends':{'100':['101','102','103']},'chats':[" + chats + "]}");
    }

    /**
     * Row names in list order, separated by spaces.
     */
    static String names(BaseAnalyticsActivity screen) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows(screen); i++) names.append(text(row(screen, i), R.id.name)).append(' ');
        return names.toString().trim();
    }

    /** Row i as the laid-out list shows it (a click on it reaches the adapter's handler). */
    static View shown(Activity screen, int i) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // An exact 600 × 900 measure and layout makes the RecyclerView bind and attach rows, so
        // the returned child is a real row whose click reaches the adapter.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 900);
        return list.getChildAt(i);
    }

    @Test
    public void closeNotAndLostFriendsFilterTheSameChats() {
        login(8);
        TopChatActivity close = open(TopChatActivity.class, "close_friends", ME);
        // All eight chats appear, friends or not, ordered by message count from 8 down to 1.
        assertEquals("P8 P7 P6 P5 P4 P3 P2 P1", names(close));
        assertEquals("8", text(row(close, 0), R.id.count_message));
        // a tap offers "Analyze the account" (checked) or the chat history; Ok opens P8's menu
        shown(close, 0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("View chat history", dialog.getListView().getAdapter().getItem(1).toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(close).getNextStartedActivity().getStringExtra("user_data").contains("P8"));
        // not friends with 5+ messages, newest first
        assertEquals("P5 P6 P7 P8", names(open(TopChatActivity.class, "not_friends", ME)));
        // 5+ messages, more than a year ago, newest first
        TopChatActivity lost = open(TopChatActivity.class, "lost_friends", ME);
        // Only P6–P8 have ago above YEAR; P5 at 5 days is too recent.
        assertEquals("P6 P7 P8", names(lost));
        // P6's ago is one year and six days, shown as "1 year ago", and 106 is not a friend.
        assertEquals("last message: 1 year ago \u00b7 not friend", text(row(lost, 0), R.id.ago));
    }

    @Test
    public void closeFriendsCountAMissingMessagesCountAsNone() {
        login(3);
        // A cached load marked complete is used instead of the login's chats. P2 has no
        // messages_count, so the order becomes P3 (3), P1 (1), P2 (0 for missing) rather than P3
        // P2 P1.
        AppUtils.putPref(AppData.getInstance(), CacheKeys.chatKey(), "{'load_msg':'complete','friends':["
                + "{'user_id':'101','name':'P1','messages_count':1,'timestamp':1},{'user_id':'102','name':'P2','timestamp':1},"
                + "{'user_id':'103','name':'P3','messages_count':3,'timestamp':1}]}");
        assertEquals("P3 P1 P2", names(open(TopChatActivity.class, "close_friends", ME)));
    }

    @Test
    public void stoppedLoadResumesWithLoadMore() {
        login(13);
        // Built without setup, so the receiver below is registered before the screen starts
        // loading.
        ActivityController<TopChatActivity> controller = Robolectric.buildActivity(TopChatActivity.class,
                new Intent().putExtra("user_data", ME).putExtra("type", "close_friends").putExtra("title", "Close"));
        final TopChatActivity screen = controller.get();
        // the user stops the load after the first page of two (this receiver hears each reply before the screen)
        LocalBroadcastManager.getInstance(AppData.getInstance()).registerReceiver(new BroadcastReceiver() {
            boolean stopped;

            public void onReceive(Context context, Intent intent) {
                // The stopped flag makes this act on the first completed get_chat_friends reply
                // only; other replies and methods are ignored.
                if (stopped || !"complete".equals(intent.getStringExtra("load_msg"))
                        || !"get_chat_friends".equals(intent.getStringExtra("method"))) return;
                screen.findViewById(R.id.btn_stopload).performClick();
                stopped = true;
            }
        }, new IntentFilter("from_webview_to_activity"));
        controller.setup();
        idle();
        // After the stop the screen shows no rows, the stop button is hidden and load-more is
        // offered.
        assertEquals(0, rows(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_stopload).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_loadmore).getVisibility());
        screen.findViewById(R.id.btn_loadmore).performClick();
        idle();
        // Load-more fetches the rest, so all thirteen chats appear with P13 (most messages) first,
        // and load-more is hidden again.
        assertEquals(13, rows(screen));
        assertEquals("P13", text(row(screen, 0), R.id.name));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_loadmore).getVisibility());
    }

    @Test
    public void failedReplyShowsTheErrorState() {
        // The only chat is with 555, who is not in people. The test expects this to end as a
        // failed reply.
        TestApp.login("{'me':'100','menu':[],'people':[{'user_id':'100','name':'Alex'}],'friends':{'100':[]},"
                + "'chats':[{'user_id':'555','messages_count':3,'ago':60}]}");
        TopChatActivity screen = open(TopChatActivity.class, "close_friends", ME);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_loadmore).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_stopload).getVisibility());
        // The failed reply shows an error toast, and load-more is left visible so the user can
        // retry.
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
    }
}
