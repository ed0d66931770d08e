/*
 * Robolectric test of the friends tab. The app starts with user 100 having one friend, and a
 * second friend is then added straight into the live network data. The test switches to the second
 * bottom-menu tab and checks that both friends are listed. It then checks that tapping a friend
 * opens the menu screen for that person.
 */
package com.quarevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.TestApp;
import com.like.analyzer.R;
import com.login.MainActivity;
import com.login.MenuActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Network;

@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {

    /**
     * Person 100 is the signed-in user, 101 and 102 are friends, and 103 is a non-friend who must
     * not appear in the list.
     */
    static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"},"
            + "{\"user_id\":\"101\",\"name\":\"Blair Stone\"},{\"user_id\":\"102\",\"name\":\"Casey Lee\"},"
            + "{\"user_id\":\"103\",\"name\":\"Drew Park\"}],"
            + "\"friends\":{\"100\":[\"101\",\"102\"]},\"menu\":[]}";

    @Test
    public void friendsTabLoadsFriendsAgainAndOpensTheirMenu() throws Exception {
        // Dropping "102" from the friends array means the app starts with only Blair Stone as a
        // friend.
        MainActivity main = TestApp.start(DATA.replace("\"101\",\"102\"", "\"101\""));
        // The list can show two rows only if opening the tab reads the friends data again, since
        // startup saw just one friend.
        Network.get().data.getJSONObject("friends").getJSONArray("100").put("102"); // a new friend meanwhile
        ((LinearLayout) main.findViewById(R.id.bottom_menu)).getChildAt(1).performClick();
        // Runs the work posted by the tab click, so the list is filled before it is read.
        shadowOf(main.getMainLooper()).idle();

        RecyclerView list = main.findViewById(R.id.friend_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Blair Stone", ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
        assertEquals("Casey Lee", ((TextView) list.getChildAt(1).findViewById(R.id.user_name)).getText().toString());

        // Row 1 is Casey Lee, so the user_data extra must carry user_id "102".
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("102", new JSONObject(opened.getStringExtra("user_data")).getString("user_id"));
    }
}
