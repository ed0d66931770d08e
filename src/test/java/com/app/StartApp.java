/*
 * Prints the home screen as text instead of asserting on it. It serves the network file named by
 * the network.file property, or the default path, and starts login through TestApp.launch. If home
 * never opens, it prints the login status and ends without failing; otherwise it builds
 * MainActivity from the returned intent, lets the looper settle, and writes out the tab labels,
 * the profile name and the menu rows.
 */
package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.like.analyzer.R;
import com.login.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.Network;

/**
 * The start command (README), not a test (surefire's default includes skip this name): launches
 * LoginActivity with the stand-ins on stubs/network.json (surefire's network.file), runs the main
 * looper until the home screen shows, and prints what it holds.
 *   mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        Network.use(new File(System.getProperty("network.file", "stubs/network.json")));
        Intent next;
        // launch throws an AssertionError carrying the login screen's status text; catching it
        // turns a failed start into a printed message.
        try {
            next = TestApp.launch();
        } catch (AssertionError e) {
            System.out.println(e.getMessage());
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling lets the tabs and the menu adapter fill before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder("Home screen\nTabs:");
        ViewGroup tabs = main.findViewById(R.id.bottom_menu);
        for (int i = 0; i < tabs.getChildCount(); i++) out.append(" [").append(((TextView) tabs.getChildAt(i)).getText()).append("]");
        RecyclerView menu = main.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are created and bound by hand through the adapter, so rows outside the visible
            // area are printed too.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(menu, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            View row = holder.itemView;
            // Row 0 is the profile header, so only its name is printed.
            if (i == 0) {
                out.append("\nProfile: ").append(((TextView) row.findViewById(R.id.name)).getText()).append("\nMenu:");
                continue;
            }
            TextView explain = row.findViewById(R.id.explain);
            // A row without an explain view is printed as a "==" heading and any other row as a
            // "-" item, e.g. "  - Title (explanation)"; the explanation is added only when it is
            // visible.
            out.append(explain == null ? "\n  == " : "\n  - ").append(((TextView) row.findViewById(R.id.title)).getText());
            if (explain != null && explain.getVisibility() == View.VISIBLE) out.append(" (").append(explain.getText()).append(")");
        }
        System.out.println(out);
    }
}
