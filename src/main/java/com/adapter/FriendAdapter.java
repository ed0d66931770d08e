/*
 * Shows a list of friend rows and section headers built from JSON objects, with an optional name
 * search. The adapter keeps the caller's list as given and does not reorder it. visibleIndices
 * maps each displayed position to an index in items, and getItemViewType, onBindViewHolder and the
 * row click all go through it. For three list types, the constructor wires a SearchView from the
 * hosting Activity, and each text change refilters visibleIndices through applyQuery and
 * filterItems. A row whose avatar is not ready makes the adapter listen for a local reload
 * broadcast until it is detached, and tapping a friend row opens MenuActivity with that row's
 * JSON.
 */
package com.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.like.analyzer.R;
import com.login.MenuActivity;
import com.utils.AppUtils;
import com.utils.AvatarLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * The caller's list, held by reference. visibleIndices is rebuilt from its size only in the
     * constructor and filterItems, so after the list changes, filterItems or applyQuery must run
     * before positions line up with it again.
     */
    private final ArrayList<JSONObject> items;
    // Indices into items that match the current search query
    private final ArrayList<Integer> visibleIndices = new ArrayList<>();
    /**
     * Selects whether search and status labels are used. It is never null after the constructor,
     * so the equals calls in binding cannot throw.
     */
    private String listType;
    private final LayoutInflater inflater;
    /**
     * Guards registerReloadReceiver so one adapter holds at most one receiver at a time.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver reloadReceiver;
    private RecyclerView recyclerView;

    private boolean hasSearch;
    private SearchView searchView;
    /**
     * Always stored lowercased and trimmed; the empty string means every row is shown.
     */
    private String searchQuery = "";
    private LinearLayout searchContainer;

    public FriendAdapter(Context context, ArrayList<JSONObject> items, String listType) {
        this.context = context;
        this.items = items;
        this.listType = listType;
        // A null type becomes empty, which matches none of the known types, so the list gets no
        // search and no labels.
        if (this.listType == null) this.listType = "";

        if (this.listType != null && (this.listType.equals("never_like") || this.listType.equals("inactive_friends")
                || this.listType.equals("new_friends_lost_friends"))) {
            hasSearch = true;

            // The context must be an Activity whose layout contains ll_search_container; any other
            // context fails on this cast.
            searchContainer = ((Activity) context).findViewById(R.id.ll_search_container);
            searchView = searchContainer.findViewById(R.id.search_view);

            // A tap anywhere on the collapsed search view expands it for typing.
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setIconified(false);
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Filtering has already happened keystroke by keystroke, so submitting only
                    // drops focus to hide the keyboard; returning false leaves the default
                    // handling in place.
                    searchView.clearFocus();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // The normalized text is stored before filtering so applyQuery can reapply the
                    // same query later.
                    searchQuery = s.toLowerCase().trim();
                    applyQuery();
                    return false;
                }
            });

        }

        inflater = LayoutInflater.from(context);
        // Starts with every row visible; for example, three items give the indices 0, 1 and 2.
        for (int i = 0; i < this.items.size(); i++) {
            visibleIndices.add(i);
        }
    }

    /**
     * Registers at most once per adapter instance, and only after some avatar was not yet
     * available. onDetachedFromRecyclerView unregisters it.
     */
    private void registerReloadReceiver() {
        if (receiverRegistered) return;
        // The flag is set before registering, so rows bound later with missing avatars return at
        // the first check.
        receiverRegistered = true;

        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the reload_adapter method on this action triggers a rebind; the full rebind
                // lets AvatarLoader show avatars that have arrived since the first bind.
                if (intent.getAction().equals("from_activity_to_activity") && intent.getStringExtra("method").equals("reload_adapter")) {
                    notifyDataSetChanged();
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver, new IntentFilter("from_activity_to_activity"));
    }

    /**
     * The position passed in is a filtered position, as RecyclerView passes it, so it goes
     * through visibleIndices to the row whose holder type it picks.
     */
    @Override
    public int getItemViewType(int position) {
        // The base result is ignored; the type comes only from the row's JSON below.
        super.getItemViewType(position);

        try {
            JSONObject object = items.get(visibleIndices.get(position));
            // A row whose "type" is "section" gets type 1. Any other row, or one whose type cannot
            // be read, falls through to type 2, a friend row.
            if (object.has("type") && object.getString("type").equals("section")) return 1;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the section layout, and every other value gets the friend layout.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_section_friend, parent, false);
            return new SectionViewHolder(view);
        }

        View view = inflater.inflate(R.layout.item_friend, parent, false);
        return new FriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int actualIndex = visibleIndices.get(position);
        JSONObject object = items.get(actualIndex);
        // The type is worked out again from the same position, so the cast below matches the
        // holder that onCreateViewHolder built for it.
        int viewType = getItemViewType(position);

        try {
            if (viewType == 1) {
                SectionViewHolder viewHolder = (SectionViewHolder) holder;
                viewHolder.titleView.setText(object.getString("title"));

                // The position is after filtering, so whichever section is first on screen hides
                // its divider, even when a search has hidden rows above it.
                if (position == 0) {
                    viewHolder.dividerView.setVisibility(View.GONE);
                } else {
                    viewHolder.dividerView.setVisibility(View.VISIBLE);
                }
            } else {
                FriendViewHolder viewHolder = (FriendViewHolder) holder;
                viewHolder.nameView.setText(object.getString("name"));

                // showAvatar reports false when the image is not available yet; the adapter then
                // waits for the reload broadcast to bind again.
                boolean hasAvatar = AvatarLoader.getInstance().showAvatar(object, viewHolder.avatarView);
                if (!hasAvatar) registerReloadReceiver();

                // An explicit "info" text takes precedence over the time text.
                if (object.has("info")) {
                    viewHolder.infoView.setVisibility(View.VISIBLE);
                    viewHolder.infoView.setText(object.getString("info"));
                } else {
                    // An empty time text hides the info line. With a messages_count of 4, the line
                    // reads "last message: <time> - 4 messages".
                    String timeString = AppUtils.getTimeText(object);
                    if (!timeString.isEmpty()) {
                        viewHolder.infoView.setVisibility(View.VISIBLE);

                        if (object.has("messages_count"))
                            viewHolder.infoView.setText("last message: " + timeString + " - " + object.getInt("messages_count") + " messages");

                        else viewHolder.infoView.setText(timeString);
                    } else
                        viewHolder.infoView.setVisibility(View.GONE);
                }

                // Status labels apply only to the two list types that show the label by default. A
                // missing status or one outside the known values hides the label, and any status
                // containing "blocked" counts as Blocked.
                if ((listType.equals("new_friends_lost_friends") || listType.equals("inactive_friends")) && object.has("friend_status")) {
                    String status = object.getString("friend_status");
                    viewHolder.labelView.setVisibility(View.VISIBLE);

                    if (status.equals("new_friend")) {
                        viewHolder.labelView.setText("New Friend");
                        viewHolder.labelView.setBackgroundResource(R.drawable.background_friend_status_new_friend);

                    } else if (status.equals("unfriended")) {
                        viewHolder.labelView.setText("Unfriended");
                        viewHolder.labelView.setBackgroundResource(R.drawable.background_friend_status_unfriended);

                    } else if (status.equals("disabled")) {
                        viewHolder.labelView.setText("Disabled");
                        viewHolder.labelView.setBackgroundResource(R.drawable.background_friend_status_disabled);

                    } else if (status.equals("deactivated")) {
                        viewHolder.labelView.setText("Deactivated");
                        viewHolder.labelView.setBackgroundResource(R.drawable.background_friend_status_deactivated);

                    } else if (status.equals("deleted")) {
                        viewHolder.labelView.setText("Deleted");
                        viewHolder.labelView.setBackgroundResource(R.drawable.background_friend_status_deleted);
                    } else if (status.contains("blocked")) {
                        viewHolder.labelView.setText("Blocked");
                        viewHolder.labelView.setBackgroundResource(R.drawable.background_friend_status_blocked);

                    } else viewHolder.labelView.setVisibility(View.GONE);
                } else viewHolder.labelView.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // A JSON failure is logged and leaves this row only partly bound.
            AppUtils.logError(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        int size = visibleIndices.size();
        if (hasSearch) {
            // Visibility follows the unfiltered list, so a query that matches nothing still leaves
            // the search box on screen to be edited.
            if (items.size() > 0)
                searchContainer.setVisibility(View.VISIBLE);
            else
                searchContainer.setVisibility(View.GONE);
        }

        // Nested scrolling stays on only while rows are shown. recyclerView is the one stored in
        // onAttachedToRecyclerView.
        recyclerView.setNestedScrollingEnabled(size > 0);

        return size;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Starts off until getItemCount reports at least one row.
        this.recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The host detaches the list when its screen is destroyed; the reload receiver goes too.
        if (reloadReceiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadReceiver);
        // Clearing the flag lets a later attach register a fresh receiver when an avatar is
        // missing again.
        receiverRegistered = false;
    }

    /**
     * Reapplies the stored query, for example after the items list has been changed.
     */
    public void applyQuery() {
        filterItems(searchQuery);
    }

    public void filterItems(String query) {
        // The input is normalized here as well, so callers may pass raw text. For example, "  ANN
        // " becomes "ann", which matches "Joanna".
        query = query.trim().toLowerCase();
        visibleIndices.clear();

        // An empty query restores every row in its original order.
        if (query.length() == 0) {
            for (int i = 0; i < items.size(); i++) {
                visibleIndices.add(i);
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                JSONObject object = items.get(i);
                try {
                    // Case-insensitive substring match on the name. A row with no "name" throws,
                    // is skipped, and stays hidden while any query is active.
                    if (object.getString("name").toLowerCase().contains(query)) {
                        visibleIndices.add(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Positions can shift anywhere after filtering, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * An inner class, so the click can read the adapter's listType, visibleIndices, items and
     * context.
     */
    private class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView avatarView;
        final TextView nameView, infoView, labelView;

        FriendViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.name);
            infoView = view.findViewById(R.id.info);
            avatarView = view.findViewById(R.id.icon_avatar);
            labelView = view.findViewById(R.id.label);

            // The label starts visible for the two status list types, and binding then hides it on
            // rows without a known status.
            if (listType.equals("new_friends_lost_friends") || listType.equals("inactive_friends"))
                labelView.setVisibility(View.VISIBLE);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is a filtered position, so it goes through visibleIndices; it can
            // be NO_POSITION during a layout change, and such a click is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            int actualIndex = visibleIndices.get(position);
            JSONObject object = items.get(actualIndex);

            // The row's full JSON is passed as a string under "user_data".
            Intent intent = new Intent(context, MenuActivity.class);
            intent.putExtra("user_data", object.toString());
            context.startActivity(intent);
        }
    }

    /**
     * A static class, since it uses no adapter state.
     */
    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final View dividerView;

        SectionViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            dividerView = v.findViewById(R.id.divider);
        }
    }

}
