/*
 * Robolectric test of the search tab. It types queries into the search box and taps search, then
 * checks three cases. A blank query adds no web view and shows no loading indicator. A matching
 * query fills the web container and the result list, and a tap on a result opens that person's
 * menu. A query with no matches empties the list and shows the empty view.
 */
package com.quarevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * "stone" matches Blair Stone (a friend) and Drew Stoner (not a friend) but not Alex Morgan,
     * so only two results are expected.
     */
    static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"},"
            + "{\"user_id\":\"101\",\"name\":\"Blair Stone\"},{\"user_id\":\"103\",\"name\":\"Drew Stoner\"}],"
            + "\"friends\":{\"100\":[\"101\"]},\"menu\":[]}";

    @Test
    public void searchShowsMatchesAndAnEmptyQuerySendsNothing() throws Exception {
        MainActivity main = TestApp.start(DATA);
        ((LinearLayout) main.findViewById(R.id.bottom_menu)).getChildAt(2).performClick();
        shadowOf(main.getMainLooper()).idle();
        EditText box = main.findViewById(R.id.search_box);
        RecyclerView list = main.findViewById(R.id.search_list);
        ViewGroup webContainer = main.findViewById(R.id.web_container_search);

        // Whitespace only: the query is treated as empty.
        box.setText("   ");
        main.findViewById(R.id.search_button).performClick();
        shadowOf(main.getMainLooper()).idle();
        // An empty query adds nothing to the web container and leaves the loading view hidden.
        assertEquals(0, webContainer.getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.search_loading).getVisibility());

        box.setText("stone");
        main.findViewById(R.id.search_button).performClick();
        shadowOf(main.getMainLooper()).idle();
        // A real query adds exactly one child to the web container.
        assertEquals(1, webContainer.getChildCount());
        assertEquals(2, list.getChildCount());
        // Drew Stoner is the second result, after Blair Stone.
        assertEquals("Drew Stoner", ((TextView) list.getChildAt(1).findViewById(R.id.user_name)).getText().toString());

        list.getChildAt(1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("103", new JSONObject(opened.getStringExtra("user_data")).getString("user_id"));

        box.setText("zzz");
        main.findViewById(R.id.search_button).performClick();
        shadowOf(main.getMainLooper()).idle();
        // The earlier results are cleared, not kept, when the new query finds nothing.
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_empty).getVisibility());
    }
}
