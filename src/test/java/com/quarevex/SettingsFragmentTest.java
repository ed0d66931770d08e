/*
 * Robolectric test of the settings tab for the signed-in user. It checks the account name, waits
 * until the avatar from the person's URL is shown as a bitmap, and checks that no "Log out" text
 * appears anywhere in the view pager.
 */
package com.quarevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.TestApp;
import com.like.analyzer.R;
import com.login.MainActivity;
import com.obvetro.PhotoViewerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The avatar URL points at localhost, so the image is served by whatever localImages sets up.
     */
    static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\","
            + "\"avatar\":\"https://localhost/a.png\"}],\"friends\":{\"100\":[]},\"menu\":[]}";

    @Test
    public void settingsShowsTheSignedInAccountAndNoLogOut() throws Exception {
        // Called before the app starts, so its setup is in place when the avatar is requested.
        PhotoViewerActivityTest.localImages();
        MainActivity main = TestApp.start(DATA);
        ((LinearLayout) main.findViewById(R.id.bottom_menu)).getChildAt(4).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("Alex Morgan", ((TextView) main.findViewById(R.id.account_name)).getText().toString());
        ImageView avatar = main.findViewById(R.id.account_avatar);
        // The deadline uses the wall clock because image loading runs on real background threads;
        // ten seconds caps the wait.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !(avatar.getDrawable() instanceof BitmapDrawable)) {
            // The real sleep gives those threads time, and idling the looper then delivers their
            // results on the main thread.
            Thread.sleep(10);
            // Picasso hands finished loads on in batches, 200 ms apart on the test clock
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
        // The loaded avatar bitmap is expected to be 80 pixels wide.
        assertEquals(80, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        ArrayList<View> logOut = new ArrayList<>();
        main.findViewById(R.id.viewpager).findViewsWithText(logOut, "Log out", View.FIND_VIEWS_WITH_TEXT);
        // No view under the view pager may show the text "Log out".
        assertTrue(logOut.isEmpty());
    }
}
