/*
 * Robolectric test that a user the store reports as paid sees no ad in the video viewer.
 * resetPremium runs before each test and rebuilds the premium and lifecycle singletons from a
 * clean state.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

    /**
     * A new run: unpaid store, no premium state, ads started as MainActivity does, and no receivers
     * left from an earlier test (LocalBroadcastManager outlives Robolectric's reset).
     */
    public static void resetPremium() throws Exception {
        BillingClient.setPaid(false);
        // The field names are private statics reached by reflection. Clearing one makes the next
        // getInstance build a new object.
        clear(LocalBroadcastManager.class, "mInstance");
        for (Class<?> c : new Class<?>[] {PremiumManager.class, LifecycleManager.class}) {
            clear(c, "instance");
        }
        // Runs last, so start acts on the new LifecycleManager.
        LifecycleManager.getInstance().start();
    }

    private static void clear(Class<?> c, String name) throws Exception {
        // getDeclaredField throws when no field has that name, which fails the setup.
        Field instance = c.getDeclaredField(name);
        instance.setAccessible(true);
        // A null target object, as the field is static.
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetPremium();
    }

    @Test
    public void premiumUserGetsNoAd() {
        // Set before PaymentActivity asks the store, so its purchase query answers true.
        BillingClient.setPaid(true);
        Robolectric.buildActivity(PaymentActivity.class).setup();
        // BillingClient posts its answers to the main looper; idling runs them, so premium is
        // known before the viewer opens.
        shadowOf(Looper.getMainLooper()).idle();

        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) viewer.findViewById(R.id.ad_container)).getChildCount());
    }
}
