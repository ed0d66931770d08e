package com.talmetec;

import static com.talmetec.PostsScreens.laidOut;
import static com.talmetec.PostsScreens.list;
import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.started;
import static com.talmetec.PostsScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.SearchView;

import com.adapter.FriendAdapter;
import com.app.TestApp;
import com.like.analyzer.R;
import com.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The list adapters of com.adapter on their screens: taps, filtered and recycled rows, receivers. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    static final String ME = "{'user_id':'100','name':'Alex'}";

    /** Nobody has an avatar yet, so every list registers its reload receiver when it binds a row. */
    @Before
    public void setUp() {
        TestApp.login("{'me':'100','menu':[],'people':[{'user_id':'100','name':'Alex'},{'user_id':'101','name':'Bella'},"
                + "{'user_id':'102','name':'Carl'},{'user_id':'103','name':'Dana','status':'deleted'}],'friends':{'100':['101','102','103']},"
                + "'posts':[{'id':'a','owner':'100','ago':40,'body':'Alpha','reactions':['101'],'comments':[{'id':'c1','user_id':'101','text':'hi','ago':30}]}],"
                + "'chats':[{'user_id':'101','messages_count':4,'ago':90},{'user_id':'102','messages_count':2,'ago':50}]}");
    }

    static ArrayList<JSONObject> items(String json) throws Exception {
        return AppUtils.toList(new JSONArray(json));
    }

    @Test
    public void tapsWhileTheDataChangeIsNotLaidOutAreIgnored() {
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
        assertEquals("Carl", text(laidOut(screen, 0), R.id.name));
    }
}
