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

import androidx.recyclerview.widget.RecyclerView;

import com.adapter.FriendAdapter;
import com.adapter.FriendFriendAdapter;
import com.adapter.PostAdapter;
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

    @Test
    public void recycledRowsShowTheRowWithoutAUserIdOrPhotos() throws Exception {
        Activity screen = open(TopChatActivity.class, "close_friends", ME);
        FriendFriendAdapter people = new FriendFriendAdapter(screen, new JSONObject(ME),
                items("[{'user_id':'101','name':'Bella','count':3},{'name':'Guest','count':1}]"), "who_views");
        RecyclerView.ViewHolder holder = people.createViewHolder(list(screen), 1);
        people.bindViewHolder(holder, 0);
        people.bindViewHolder(holder, 1);
        assertEquals("Guest", text(holder.itemView, R.id.name));
        assertEquals("1", text(holder.itemView, R.id.tv_count));

        PostAdapter posts = new PostAdapter(screen, items("[{'id':'v','owner':{'user_id':'101','name':'Bella'},"
                + "'videos':[{'video_id':'v1','thumb':'https://localhost/v1'}]},{'id':'e','owner':{'user_id':'102','name':'Carl'},'photos':[]}]"), "get_stories");
        holder = posts.createViewHolder(list(screen), 1);
        posts.bindViewHolder(holder, 0);
        posts.bindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rl_video_container).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rl_photo_container).getVisibility());
        assertEquals(1, holder.itemView.findViewById(R.id.icon_video).getTag());
    }
}
