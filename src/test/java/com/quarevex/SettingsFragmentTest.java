package com.quarevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.AppData;
import com.app.TestApp;
import com.like.analyzer.R;
import com.login.LoginActivity;
import com.login.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    static final String DATA = "{\"me\":\"100\",\"people\":[{\"user_id\":\"100\",\"name\":\"Alex Morgan\"}],"
            + "\"friends\":{\"100\":[]},\"menu\":[]}";

    @Test
    public void settingsShowsAccountAndLogOutReturnsToLogin() {
        MainActivity main = TestApp.start(DATA);
        ((LinearLayout) main.findViewById(R.id.bottom_menu)).getChildAt(4).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("Alex Morgan", ((TextView) main.findViewById(R.id.account_name)).getText().toString());

        main.findViewById(R.id.log_out).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(AppData.getInstance().getParamMap("desktop_domain"));
        assertTrue(main.isFinishing());
    }
}
