/*
 * Shows FriendListManager's current friend objects through UserAdapter. The list is filled in
 * onCreateView and again in onResume and whenever a "change_friend_lists" broadcast arrives while
 * the view exists. reload only asks FriendListManager to load again; the new list appears through
 * that broadcast path. UserAdapter copies each list it is given, so changes to the source only
 * appear on the next setUsers call. SearchFragment uses the same adapter for its results.
 */
package com.quarevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.like.analyzer.R;
import com.login.MenuActivity;
import com.utils.AvatarLoader;
import com.utils.FriendListManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Tab 1: the signed-in user's friends as FriendListManager holds them; a row opens that friend's
 * menu (MenuActivity).
 */
public class FriendsFragment extends Fragment {

    // Views
    private UserAdapter adapter;
    /**
     * Shown only while the adapter holds no rows; updated on every showFriends call.
     */
    private TextView emptyView;

    /**
     * "tab_index" goes into the arguments; this class never reads it back.
     */
    public static FriendsFragment newInstance(int tabIndex) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab_index", tabIndex);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        emptyView = view.findViewById(R.id.friends_empty);
        RecyclerView recyclerView = view.findViewById(R.id.friend_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new UserAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        showFriends();
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the views that showFriends touches.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("from_activity_to_activity"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list may have changed (an unfriend) while another page or screen was in front.
        showFriends();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Loads the friend list again through the web layer; it shows when FriendListManager has it.
     */
    public void reload() {
        // adapter is null until onCreateView has run; before that nothing is loaded. A null
        // container is passed in place of a view.
        if (adapter != null) {
            FriendListManager.getInstance().load(getActivity(), null);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("change_friend_lists".equals(intent.getStringExtra("method"))) {
                showFriends();
            }
        }
    };

    /**
     * Needs adapter and emptyView, so it may only run after onCreateView. Each caller here
     * (onCreateView, onResume and the view-scoped receiver) meets that.
     */
    private void showFriends() {
        adapter.setUsers(FriendListManager.getInstance().getFriendObjects());
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rows of people (avatar and name); a tap opens the person's menu with user_data. The search
     * tab shows its results with it too.
     */
    static class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

        private final Context context;
        /**
         * The adapter's own copy; its contents change only through setUsers.
         */
        private final List<JSONObject> users = new ArrayList<>();

        UserAdapter(Context context) {
            this.context = context;
        }

        /**
         * Replaces the contents rather than keeping the caller's list. An empty list leaves zero
         * rows, and the whole list is redrawn.
         */
        void setUsers(List<JSONObject> list) {
            users.clear();
            users.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(LayoutInflater.from(context).inflate(R.layout.item_user, parent, false));
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            JSONObject user = users.get(position);
            holder.nameView.setText(user.optString("name"));
            // Reset first so that a recycled row does not keep the previous person's picture while
            // the avatar is not yet set.
            holder.avatarView.setImageResource(R.drawable.big_default_avatar_gray);
            AvatarLoader.getInstance().showAvatar(user, holder.avatarView);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView avatarView;
            final TextView nameView;

            UserViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.user_avatar);
                nameView = itemView.findViewById(R.id.user_name);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // The holder has no position during layout changes or after removal; reading the
                // list with -1 would throw.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent intent = new Intent(context, MenuActivity.class);
                intent.putExtra("user_data", users.get(position).toString());
                context.startActivity(intent);
            }
        }
    }
}
