/*
 * Sends a trimmed, non-empty query to the web layer as "get_search" under a fresh random request
 * id and shows the spinner. webReceiver listens on the action shared with other screens. It skips
 * replies with another id and "loading" progress messages. The first other message for the current
 * id ends the search: the id is cleared, the spinner hidden, and on "complete" with data the
 * "users" array replaces the adapter rows. After any reply, the empty label follows the row count.
 * Starting a new search replaces the id, so replies to an older query are dropped.
 */
package com.quarevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.AppData;
import com.like.analyzer.R;
import com.utils.AppUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab 2: searches people by name through the web layer (get_search); a result opens that person's
 * menu. An empty query sends nothing.
 */
public class SearchFragment extends Fragment {

    // Variables
    private String requestId;
    /**
     * Views are looked up in onCreateView; the receiver and search() use them, and both only run
     * while the view exists.
     */
    private EditText searchBox;
    private ProgressBar loadingView;
    private TextView emptyView;
    private ViewGroup webContainer;
    private FriendsFragment.UserAdapter adapter;

    private final BroadcastReceiver webReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops replies from other screens, replies to a superseded query, and intermediate
            // "loading" updates.
            if (requestId == null || !requestId.equals(intent.getStringExtra("request_id"))
                    || "loading".equals(intent.getStringExtra("load_msg"))) {
                return;
            }
            // Cleared before parsing, so a repeated final message for the same id is ignored.
            requestId = null;
            loadingView.setVisibility(View.GONE);
            try {
                String loadData = intent.getStringExtra("load_data");
                // On an error or missing data the previous results stay in the list, and the empty
                // label is judged against them.
                if ("complete".equals(intent.getStringExtra("load_msg")) && loadData != null) {
                    adapter.setUsers(AppUtils.toList(new JSONObject(loadData).getJSONArray("users")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For example, a "complete" reply whose "users" array is empty clears the rows and
            // shows the label.
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    };

    public static SearchFragment newInstance(int tabIndex) {
        SearchFragment fragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab_index", tabIndex);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        searchBox = view.findViewById(R.id.search_box);
        loadingView = view.findViewById(R.id.search_loading);
        emptyView = view.findViewById(R.id.search_empty);
        webContainer = view.findViewById(R.id.web_container_search);
        RecyclerView recyclerView = view.findViewById(R.id.search_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FriendsFragment.UserAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the keyboard's search key; other actions keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        // Registered with the view and unregistered in onDestroyView, so replies never reach
        // detached views.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webReceiver,
                new IntentFilter("from_webview_to_activity"));
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webReceiver);
        super.onDestroyView();
    }

    private void search() {
        String query = searchBox.getText().toString().trim();
        // Whitespace-only input sends nothing and leaves the spinner and the current rows
        // unchanged.
        if (query.isEmpty()) {
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("query", query);
            // A new id is set before sending, so the reply to this query matches and any older one
            // no longer does.
            requestId = UUID.randomUUID().toString();
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // The hidden web page needs a host view, so the fragment's own container is passed.
            AppData.getInstance().loadRequest(getActivity(), webContainer, requestId, "get_search", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
