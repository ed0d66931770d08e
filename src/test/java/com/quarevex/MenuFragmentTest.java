/*
 * Robolectric test of the home menu. It builds the menu list from a JSON "menu" array holding a
 * section, two open rows and one locked row, under a header with the user's name. It checks the
 * header, the row count, and that placeholder titles are filled in. It also checks that a row
 * click opens its screen with the row's type and shortcut, and that a locked row shows a lock and
 * leads to the payment screen instead.
 */
package com.quarevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.TestApp;
import com.like.analyzer.R;
import com.login.MainActivity;
import com.login.PaymentActivity;
import com.talmetec.InactiveAccountsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MenuFragmentTest {

    static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"}],"
            + "\"friends\":{\"100\":[]},\"menu\":["
            + "{\"type\":\"section\",\"title\":\"Friends\"},"
            + "{\"type\":\"new_friends_lost_friends\",\"title\":\"New and lost friends\",\"icon\":\"people\"},"
            + "{\"type\":\"inactive_friends\",\"title\":\"Inactive friends of %@ list\",\"shortcut\":\"Inactive\",\"icon\":\"inactive\"},"
            + "{\"type\":\"stories\",\"title\":\"Stories\",\"icon\":\"post\",\"locked\":true}]}";

    /** The menu row (or section) showing this text. */
    static View row(RecyclerView list, String text) {
        // Only laid-out children are scanned, so a row below the visible area is reported as
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Children without a title view are skipped, such as the header row.
            if (title != null && text.contentEquals(title.getText())) return list.getChildAt(i);
        }
        // Failing here makes the calling test fail when no row shows the text.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void homeMenuShowsRowsAndOpensTheirScreens() throws Exception {
        MainActivity main = TestApp.start(DATA);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertEquals("Alex Morgan", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // On the home menu the header's back button is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ibtn_back).getVisibility());
        // Five children: the header, the "Friends" section and the three item rows.
        assertEquals(5, list.getChildCount());
        row(list, "Friends");

        // The data title is "Inactive friends of %@ list", so the row text shows the placeholder
        // replaced by "your" for the signed-in user's own menu.
        row(list, "Inactive friends of your list").performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(InactiveAccountsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("inactive_friends", opened.getStringExtra("type"));
        // The title extra carries the short "shortcut" value, not the full row title.
        assertEquals("Inactive", opened.getStringExtra("title"));
        assertEquals("100", new JSONObject(opened.getStringExtra("user_data")).getString("user_id"));

        // The "Stories" row has locked set to true in the data.
        View locked = row(list, "Stories");
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
        locked.performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
