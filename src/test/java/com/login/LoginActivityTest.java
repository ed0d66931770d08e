/*
 * Drives the login screen under Robolectric against canned network data made of a "me" user id, a
 * people list and a friends map. Each test seeds that data through TestApp and runs the main
 * looper so queued work finishes. It then checks which activity was started next and what the
 * login screen shows. The cases are a known user reaching the home screen, an unknown id leaving a
 * retry button, and a null id restarting the login screen with a status message.
 */
package com.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.utils.FriendListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.Network;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * This JSON fragment has no enclosing braces, so each test adds its own "me" value and closes
     * the object, giving every case the same three people and the friends of user 100.
     */
    private static final String PEOPLE = "\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"},"
            + "{\"user_id\":\"101\",\"name\":\"Bella Chen\"},{\"user_id\":\"102\",\"name\":\"Carlos Diaz\"}],"
            + "\"friends\":{\"100\":[\"101\",\"102\"]},\"menu\":[]";

    @Test
    public void startOpensHomeWithTheSignedInUser() throws Exception {
        // TestApp.login returns the intent the login flow started, and that intent is checked to
        // target MainActivity.
        Intent home = TestApp.login("{\"me\":\"100\"," + PEOPLE + "}");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Alex Morgan", AppData.getInstance().userData.getString("name"));
        assertEquals("100", AppData.getInstance().title);
        // The friend ids come from the friends map entry for user 100, in the order listed there.
        assertEquals(Arrays.asList("101", "102"), FriendListManager.getInstance().getFriendIds());
    }

    @Test
    public void unknownAccountStaysHereUntilRetried() throws Exception {
        TestApp.use("{\"me\":\"999\"," + PEOPLE + "}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the posted main-thread work so the login attempt has finished before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.retry).getVisibility());

        // Changing "me" in the live network data before the retry makes the second attempt resolve
        // to a known user.
        Network.get().data.put("me", "100");
        login.findViewById(R.id.retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nobodySignedInComesBackToLogin() {
        TestApp.use("{\"me\":null," + PEOPLE + "}");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A null "me" makes LoginActivity start itself again rather than MainActivity.
        Intent again = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        // Delivering that intent back to the same activity is what brings up the status text and
        // the retry button checked below.
        controller.newIntent(again);
        assertEquals("Nobody is signed in.", ((TextView) controller.get().findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.retry).getVisibility());
    }
}
