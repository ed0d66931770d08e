/*
 * Tests the subscription screen against a billing client whose paid state the test sets. Premium
 * state is reset before each test. The first test checks the monthly price text for an unpaid user
 * and that Subscribe leaves them unpaid. The second follows a paid user from a who_likes row that
 * first opens PaymentActivity: the screen closes, the ads are removed, and the same row then opens
 * Top_Liker_Commenter_Viewer. The last checks that leaving the screen before the billing reply
 * arrives means the reply is dropped.
 */
package com.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.TestApp;
import com.like.analyzer.R;
import com.obvetro.VideoViewerActivity;
import com.talmetec.Top_Liker_Commenter_Viewer;
import com.utils.LifecycleManagerTest;
import com.utils.PremiumManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.billing.BillingClient;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    @Before
    public void setUp() throws Exception {
        // Premium state outlives each activity, so it is cleared here; otherwise a paid result
        // from one test would carry into the next.
        LifecycleManagerTest.resetPremium();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidUserSeesMonthlyPriceAndSubscribeKeepsThemUnpaid() {
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        idle();
        assertEquals("$2.99/month", text(screen, R.id.price));
        assertTrue(text(screen, R.id.des).contains("charged $2.99 each month"));
        // No dialog is still showing after setup and the looper run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.payment_btn).performClick();
        idle();
        // With the billing client left unpaid, the Subscribe tap must neither grant premium nor
        // close the screen.
        assertFalse(PremiumManager.getInstance().isPremium());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    /**
     * User 200 is a friend of the signed-in user, so the menu for 200 shows the section row and
     * the who_likes row, both flagged "all".
     */
    private static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"},"
            + "{\"user_id\":\"200\",\"name\":\"Sam Lee\"}],\"friends\":{\"100\":[\"200\"]},"
            + "\"menu\":[{\"type\":\"section\",\"title\":\"Interactions\",\"all\":true},"
            + "{\"type\":\"who_likes\",\"title\":\"Who likes %@ posts\",\"icon\":\"people\",\"all\":true}]}";

    /** Taps the friend's who_likes row (adapter position 2, after the header and the section). */
    private static String tapWhoLikes(MenuActivity menu) {
        RecyclerView list = menu.findViewById(R.id.recycler_view);
        // The row is looked up by adapter position, not child index. The method returns the class
        // this click started, so each call reports where the row leads at that moment.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void paidUserClosesTheScreenLosesTheAdsAndOpensLockedRows() {
        TestApp.start(DATA);
        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class).setup().get();
        ViewGroup ads = viewer.findViewById(R.id.ad_container);
        // The viewer holds one ad view before payment, so its later removal shows in the child
        // count.
        assertEquals(1, ads.getChildCount());
        Intent friend = new Intent().putExtra("user_data", "{\"user_id\":\"200\",\"name\":\"Sam Lee\"}");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, friend).setup().get();
        idle();
        assertEquals(PaymentActivity.class.getName(), tapWhoLikes(menu));

        // Paid is set before the screen starts, so the check made during setup finds an active
        // subscription.
        BillingClient.setPaid(true);
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        idle();
        assertTrue(PremiumManager.getInstance().isPremium());
        assertTrue(screen.isFinishing());
        // The ad container of the viewer that was already open empties, so the premium change
        // reaches existing screens and not only new ones.
        assertEquals(0, ads.getChildCount());
        assertEquals(Top_Liker_Commenter_Viewer.class.getName(), tapWhoLikes(menu));
    }

    @Test
    public void backEndsTheConnectionAndCloses() {
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // Paid is set only after setup, so only the answer to the Subscribe tap could grant
        // premium here.
        BillingClient.setPaid(true);
        screen.findViewById(R.id.payment_btn).performClick();
        screen.findViewById(R.id.ibtn_back).performClick();
        // The back button finishes the screen before the looper delivers any billing reply.
        assertTrue(screen.isFinishing());
        idle();
        // the store's answer to the Subscribe tap is dropped with the connection
        assertFalse(PremiumManager.getInstance().isPremium());
    }
}
