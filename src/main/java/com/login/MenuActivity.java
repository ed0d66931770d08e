/*
 * Shows the menu list for one user, whose data arrives as a JSON string in the user_data extra,
 * and reports its lifecycle to the shared LifecycleManager. It uses the same fragment_menu layout
 * and MenuAdapter as MenuFragment, with the home flag set to false.
 */
package com.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adapter.MenuAdapter;
import com.like.analyzer.R;
import com.utils.LifecycleManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_menu);
        // If the extra is not valid JSON, the exception is only logged and the list is left
        // without an adapter.
        try {
            // Data
            JSONObject userData = new JSONObject(getIntent().getStringExtra("user_data"));

            // RecyclerView
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(new MenuAdapter(this, userData, false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Attached after the content view is set, whether or not parsing succeeded.
        LifecycleManager.getInstance().attach(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume is called before sync on every return to the foreground.
        LifecycleManager.getInstance().resume(this);
        LifecycleManager.getInstance().sync(this);
    }

    @Override
    public void onPause() {
        // pause runs before super.onPause, while the activity is still resumed.
        LifecycleManager.getInstance().pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Detaching the list lets MenuAdapter unregister its receivers.
        ((RecyclerView) findViewById(R.id.recycler_view)).setAdapter(null);
        super.onDestroy();
    }
}
