/*
 * Tests the per-user profile screen, which reads a "user_data" JSON extra and shows a header
 * followed by menu rows built from the network data. Before each test user 100 is signed in. The
 * open helper builds the activity, runs the looper and caches the list and its first child, the
 * header, which the tests then inspect and tap. The cases are a known non-friend, an unknown id,
 * the about sheet, unfriending, and the avatar, home and back buttons.
 */
package com.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.obvetro.PhotoViewerActivity;
import com.utils.FriendListManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MenuActivityTest {

    /**
     * User 101 is a mutual friend of 100 and has an avatar and HTML about text. User 103 is known
     * but is not a friend. Two menu entries carry "all", and the who_likes title holds a "%@"
     * placeholder for the viewed user's name.
     */
    static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"},"
            + "{\"user_id\":\"101\",\"name\":\"Blair Stone\",\"avatar\":\"https://localhost/a/101.jpg\",\"about\":\"<b>Loves hiking</b>\"},"
            + "{\"user_id\":\"103\",\"name\":\"Drew Park\"}],"
            + "\"friends\":{\"100\":[\"101\"],\"101\":[\"100\"]},\"menu\":["
            + "{\"type\":\"inactive_friends\",\"title\":\"Inactive friends\",\"icon\":\"inactive\"},"
            + "{\"type\":\"section\",\"title\":\"Interactions\",\"all\":true},"
            + "{\"type\":\"who_likes\",\"title\":\"Who likes %@ posts\",\"icon\":\"people\",\"all\":true}]}";

    private RecyclerView list;
    private View header;

    @Before
    public void setUp() {
        TestApp.login(DATA);
    }

    /**
     * For a known user the extra needs only the user id; the name and other fields are looked up
     * from the network data.
     */
    private MenuActivity open(String userData) {
        Intent intent = new Intent(AppData.getInstance(), MenuActivity.class).putExtra("user_data", userData);
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.recycler_view);
        // Child 0 of the list is the profile header, and later children are menu rows.
        header = list.getChildAt(0);
        return activity;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void userTheNetworkKnowsGetsTheirProfileAndSharedRows() {
        open("{\"user_id\":\"103\"}");
        assertEquals("Drew Park", text(header, R.id.name));
        // Three children means the header plus two menu rows, with the who_likes row third.
        assertEquals(3, list.getChildCount());
        // The "%@" placeholder becomes the first word of the viewed user's name followed by "'s".
        assertEquals("Who likes Drew's posts", text(list.getChildAt(2), R.id.title));
        // This row shows its lock icon.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.lock).getVisibility());
        // No unfriend button appears, because 103 is not in the signed-in user's friends list.
        assertEquals(View.GONE, header.findViewById(R.id.btn_unfriend).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.favorite).getVisibility());
    }

    @Test
    public void userTheNetworkDoesNotKnowCannotBeAnalyzed() {
        open("{\"user_id\":\"999\",\"name\":\"Nobody\"}");
        // An id missing from the people list raises this toast and leaves only the header in the
        // list.
        assertEquals("You cannot analyze this account", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());
        assertEquals(View.VISIBLE, header.findViewById(R.id.btn_profile).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.favorite).getVisibility());
    }

    @Test
    public void aboutShowsTheProfileText() {
        open("{\"user_id\":\"101\"}");
        header.findViewById(R.id.btn_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The about text is the first child of the material bottom sheet container. The bold tags
        // are rendered as formatting, so only the plain text is compared.
        TextView about = (TextView) ((ViewGroup) sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        assertEquals("Loves hiking", about.getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.btn_profile).getVisibility());
    }

    @Test
    public void unfriendTakesTheFriendOffTheList() {
        open("{\"user_id\":\"101\"}");
        header.findViewById(R.id.btn_unfriend).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the alert is what removes the friend, and the looper run lets the removal and
        // the header update finish.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FriendListManager.getInstance().getFriendIds().contains("101"));
        assertEquals(View.GONE, header.findViewById(R.id.btn_unfriend).getVisibility());
    }

    @Test
    public void headerButtonsGoBackHomeAndToTheAvatar() {
        MenuActivity activity = open("{\"user_id\":\"101\"}");
        header.findViewById(R.id.icon_avatar).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Tapping the avatar hands the image to the photo viewer through the shared mediaItems
        // list, with the avatar url stored as the first item's "sd_src".
        assertEquals("https://localhost/a/101.jpg", AppData.getInstance().mediaItems.get(0).optString("sd_src"));

        header.findViewById(R.id.home).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home returns to MainActivity with the clear-top flag, so the activities above it are
        // cleared instead of a new copy being stacked.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        header.findViewById(R.id.ibtn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
