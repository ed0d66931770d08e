/*
 * Tests the favourites tab on the home screen. A profile favourited from the profile screen must
 * appear as one grid cell that reopens that profile. In select mode a tap deletes the cell and the
 * button label returns to its first text. The second test checks that a tap arriving before the
 * looper has run an earlier delete is dropped, so only one of two favourites is removed.
 */
package com.quarevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.login.MainActivity;
import com.login.MenuActivity;
import com.utils.FavoriteManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {

    static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"},"
            + "{\"user_id\":\"101\",\"name\":\"Blair Stone\",\"avatar\":\"https://localhost/a/101.jpg\"}],"
            + "\"friends\":{\"100\":[\"101\"]},\"menu\":[]}";

    @Test
    public void profileAddedToFavoritesShowsAndSelectDeleteRemovesIt() throws Exception {
        Intent home = TestApp.login(DATA);
        Intent profile = new Intent(AppData.getInstance(), MenuActivity.class).putExtra("user_data", "{\"user_id\":\"101\"}");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, profile).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Here the favourite button is found from the activity root.
        menu.findViewById(R.id.favorite).performClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ((LinearLayout) main.findViewById(R.id.bottom_menu)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button select = main.findViewById(R.id.select);
        // The grid is looked up inside the select button's parent, so the search stays within the
        // favourites page rather than the whole activity.
        RecyclerView grid = ((View) select.getParent()).findViewById(R.id.recycler_view);
        assertEquals(1, grid.getChildCount());

        grid.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), opened.getComponent().getClassName());
        // The cell opens the profile screen with the favourited user's JSON, whose id must be 101.
        assertEquals("101", new JSONObject(opened.getStringExtra("user_data")).getString("user_id"));

        // Select switches the page into delete mode: its label changes to "Cancel" and each cell
        // shows its select mark.
        select.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancel", select.getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.select).getVisibility());
        // In delete mode a tap removes the cell instead of opening the profile.
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, grid.getChildCount());
        assertEquals("Select Delete", select.getText().toString());
    }

    @Test
    public void tapRightAfterADeleteIsIgnored() throws Exception {
        Intent home = TestApp.login(DATA);
        // Two photo favourites give the grid two cells.
        FavoriteManager.getInstance().setFavorite(new JSONObject().put("photo_id", "p1"), true);
        FavoriteManager.getInstance().setFavorite(new JSONObject().put("photo_id", "p2"), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ((LinearLayout) main.findViewById(R.id.bottom_menu)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button select = main.findViewById(R.id.select);
        RecyclerView grid = ((View) select.getParent()).findViewById(R.id.recycler_view);
        select.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).performClick();
        // This second tap comes before the looper has run the first deletion and is expected to be
        // ignored.
        grid.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Storage loses exactly one favourite, and one cell remains in the grid.
        assertEquals(1, FavoriteManager.getInstance().getItems().size());
        assertEquals(1, grid.getChildCount());
    }
}
