/*
 * Shows the menu list for the user data passed to newInstance, reusing the fragment_menu layout
 * and MenuAdapter. The JSON is kept as a string in the fragment arguments and parsed again each
 * time the view is set up in onActivityCreated. The adapter is removed in onDestroyView, so a
 * returning view gets a fresh one.
 */
package com.quarevex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adapter.MenuAdapter;
import com.like.analyzer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends Fragment {

    // Variables
    private View rootView;

    /**
     * userData must be non-null, since toString is called on it; isHome is handed to MenuAdapter
     * unchanged.
     */
    public static MenuFragment newInstance(int tabIndex, JSONObject userData, boolean isHome) {
        MenuFragment menuFragment = new MenuFragment();
        Bundle args = new Bundle();
        args.putInt("tab_index", tabIndex);
        args.putString("user_data", userData.toString());
        args.putBoolean("isHome", isHome);
        menuFragment.setArguments(args);

        return menuFragment;
    }

    /**
     * Reads rootView, so it can only run after onCreateView. Bad JSON is logged and leaves the
     * list without an adapter.
     */
    private void loadMenu() {
        try {
            // Data
            JSONObject userData = new JSONObject(getArguments().getString("user_data"));

            // RecyclerView
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(new MenuAdapter(getActivity(), userData, getArguments().getBoolean("isHome")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty and without a super call; all view setup happens in onActivityCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here rather than in onCreateView so that getActivity() returns the host
        // activity.
        loadMenu();
    }

    @Override
    public void onDestroyView() {
        // Detaching the list lets MenuAdapter unregister its receivers; onActivityCreated makes a
        // new adapter when the view comes back.
        ((RecyclerView) rootView.findViewById(R.id.recycler_view)).setAdapter(null);
        super.onDestroyView();
    }

    /**
     * rootView is kept so loadMenu and onDestroyView can reach the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        return rootView;
    }
}
