package com.talmetec;

import static com.talmetec.PostsScreens.laidOut;
import static com.talmetec.PostsScreens.list;
import static com.talmetec.PostsScreens.open;
import static com.talmetec.PostsScreens.started;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.app.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
}
