package com.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.like.analyzer.R;
import com.login.PaymentActivity;
import com.obvetro.VideoViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.billing.BillingClient;

@RunWith(RobolectricTestRunner.class)
public class LifecycleManagerTest {

    /** A new run: unpaid store, no premium state, ads started as MainActivity does. */
    public static void resetPremium() throws Exception {
        BillingClient.setPaid(false);
        for (Class<?> c : new Class<?>[] {PremiumManager.class, LifecycleManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        LifecycleManager.getInstance().start();
    }

    @Before
    public void setUp() throws Exception {
        resetPremium();
    }

    @Test
    public void premiumUserGetsNoAd() {
        BillingClient.setPaid(true);
        Robolectric.buildActivity(PaymentActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) viewer.findViewById(R.id.ad_container)).getChildCount());
    }
}
