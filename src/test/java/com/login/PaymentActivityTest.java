package com.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.like.analyzer.R;
import com.obvetro.VideoViewerActivity;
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
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.payment_btn).performClick();
        idle();
        assertFalse(PremiumManager.getInstance().isPremium());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void paidUserClosesTheScreenAndLosesTheAds() {
        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class).setup().get();
        ViewGroup ads = viewer.findViewById(R.id.ad_container);
        assertEquals(1, ads.getChildCount());

        BillingClient.setPaid(true);
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        idle();
        assertTrue(PremiumManager.getInstance().isPremium());
        assertTrue(screen.isFinishing());
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void backEndsTheConnectionAndCloses() {
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        screen.findViewById(R.id.ibtn_back).performClick();
        assertTrue(screen.isFinishing());
        idle();
        // the store's pending answer is dropped with the connection
        assertNull(PremiumManager.getInstance().getToken());
    }
}
