/*
 * Shows one person's list of other users, such as likers, commenters, viewers, blocked, unfriended
 * or tagged users. Each row has counts and time text and pairs the row user's avatar with that
 * person's avatar. Substrings of listType decide search, row direction (friendToMe), count icon,
 * hidden buttons, name decoration and the tap action. As in FriendAdapter, visibleIndices maps
 * displayed positions to items, and applyFilter rebuilds it from searchQuery. A tap opens
 * MenuActivity, a choice dialog, PaymentActivity, or openComments, which collects this user's
 * comments from the hosting activity and passes them to CommentsActivity through AppData.
 */
package com.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmetec.CommentsActivity;
import com.talmetec.TagActivity;
import com.talmetec.Top_Liker_Commenter_Viewer;
import com.talmetec.Who_Liked_Or_Commented_You_Activity;
import com.talmetec.Who_You_Liked_Or_Commented_Activity;
import com.app.AppData;
import com.like.analyzer.R;
import com.login.MenuActivity;
import com.login.PaymentActivity;
import com.utils.AppUtils;
import com.utils.AvatarLoader;
import com.utils.FriendListManager;
import com.utils.PremiumManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ArrayList<JSONObject> items;
    // Indices into items that match the current search query
    private final ArrayList<Integer> visibleIndices = new ArrayList<>();
    /**
     * The person whose list this is; their avatar is drawn once per holder, in the slot the row
     * user does not use.
     */
    private final JSONObject user;
    private final String listType;
    /**
     * True when that person's user_id equals the signed-in user's id in AppData; it stays false if
     * either id cannot be read.
     */
    private boolean isSelf;
    private final LayoutInflater inflater;
    /**
     * Chooses both the row layout and which avatar slot shows the row user.
     */
    private final boolean friendToMe;
    private RecyclerView recyclerView;

    private boolean hasSearch;
    private boolean receiverRegistered = false;
    private BroadcastReceiver reloadReceiver;
    private SearchView searchView;
    private String searchQuery = "";
    private LinearLayout searchContainer;

    public FriendFriendAdapter(Context context, JSONObject person, ArrayList<JSONObject> items, String listType) {
        this.context = context;
        this.items = items;

        // Matching is by substring, so "who_blocked_you" gets search through "who", and any type
        // containing "like", "comment" or "who" gets it too.
        if (listType.contains("like") || listType.contains("comment") || listType.contains("who")) {
            hasSearch = true;

            // As in FriendAdapter, the context must be an Activity whose layout holds
            // ll_search_container.
            searchContainer = ((Activity) context).findViewById(R.id.ll_search_container);
            searchView = searchContainer.findViewById(R.id.search_view);

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setIconified(false);
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    searchView.clearFocus();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Stores the query lowercased and trimmed, the form applyFilter compares names
                    // against.
                    searchQuery = s.toLowerCase().trim();
                    applyFilter();
                    return false;
                }
            });
        }

        // For example, "who_you_unfriended" gives false, while "who_unfriended_you" has no
        // "who_you" and gives true.
        friendToMe = !listType.contains("who_you");

        user = person;
        try {
            String userId = user.getString("user_id");
            String myId = AppData.getInstance().userData.getString("user_id");
            // isSelf later decides whether non-friends are marked "Not friend" in like and comment
            // lists.
            isSelf = userId.equals(myId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.listType = listType;
        inflater = LayoutInflater.from(context);

        // Every row starts visible.
        for (int i = 0; i < this.items.size(); i++) {
            visibleIndices.add(i);
        }
    }

    private void registerReloadReceiver() {
        // The who_you_blocked list never registers, so its missing avatars are not reloaded by
        // broadcast.
        if (listType.equals("who_you_blocked")) return;
        if (receiverRegistered) return;
        receiverRegistered = true;

        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Same broadcast contract as FriendAdapter: only the reload_adapter method rebinds
                // the rows.
                if (intent.getAction().equals("from_activity_to_activity") && intent.getStringExtra("method").equals("reload_adapter")) {
                    notifyDataSetChanged();
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver, new IntentFilter("from_activity_to_activity"));
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type; the layout depends only on friendToMe.
        super.getItemViewType(position);
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(friendToMe ? R.layout.item_friend_to_me : R.layout.item_me_to_friend, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            UserViewHolder viewHolder = (UserViewHolder) holder;

            JSONObject object = getItemAt(position);
            // A row may lack a user id (its tap then does nothing); it still binds, as no friend.
            String userId = object.optString("user_id");

            // The name is HTML-escaped before it goes into markup, so a name containing "<" shows
            // as typed, followed by a grey small line such as "12 messages".
            if (listType.equals("who_blocked_you") && object.has("messages_count")) {
                String html = TextUtils.htmlEncode(object.getString("name")) + "<br /><font color=#999999><small>" + object.getInt("messages_count") + " messages</small></font>";
                viewHolder.nameView.setText(Html.fromHtml(html));

            } else if (listType.contains("like") || listType.contains("comment")) {
                // Marks "Not friend" only on the signed-in user's own list, when the row's id is
                // missing from FriendListManager's friend ids and differs from AppData's title
                // value. A missing id reads as an empty string here.
                if (isSelf && !FriendListManager.getInstance().getFriendIds().contains(userId) && !userId.equals(AppData.getInstance().title)) {
                    String html = TextUtils.htmlEncode(object.getString("name")) + "<br /><font color=#808080><small> Not friend</small></font>";
                    viewHolder.nameView.setText(Html.fromHtml(html));

                } else
                    viewHolder.nameView.setText(object.getString("name"));

            } else
                viewHolder.nameView.setText(object.getString("name"));

            boolean hasAvatar;
            // In the friendToMe layout, the row user goes in avatar1 and the fixed person in
            // avatar2; otherwise the two swap.
            if (friendToMe) {
                hasAvatar = AvatarLoader.getInstance().showAvatar(object, viewHolder.avatar1View);
            } else {
                hasAvatar = AvatarLoader.getInstance().showAvatar(object, viewHolder.avatar2View);
            }
            if (!hasAvatar) registerReloadReceiver();

            // A ranking wins over a count; ranking 3 shows "#3", and a count of 12 shows "12".
            if (object.has("ranking")) {
                viewHolder.countView.setVisibility(View.VISIBLE);
                viewHolder.countView.setText("#" + object.getInt("ranking"));

            } else if (object.has("count")) {
                viewHolder.countView.setVisibility(View.VISIBLE);
                viewHolder.countView.setText("" + object.getInt("count"));

            } else {
                viewHolder.countView.setVisibility(View.GONE);
            }

            // Reset to visible on every bind, because a recycled holder may have been hidden by an
            // earlier row.
            viewHolder.timeView.setVisibility(View.VISIBLE);
            String timeString = AppUtils.getTimeText(object);

            if (!timeString.isEmpty()) {
                String message = timeString;
                // Three types prefix the time, for example "unfriended" and a line break before
                // it; every other type shows the time alone.
                switch (listType) {
                    case "who_you_unfriended":
                        message = "unfriended\n" + message;

                        break;

                    case "who_unfriended_you":
                        message = "became friends\n" + message;

                        break;

                    case "who_blocked_you":
                        message = "last chat\n" + message;

                        break;
                }

                viewHolder.timeView.setText(message);

            } else {
                viewHolder.timeView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure, JSON or otherwise, is only printed, leaving the row partly bound.
            e.printStackTrace();
        }
    }

    /**
     * Turns a displayed, filtered position into the row in items.
     */
    private JSONObject getItemAt(int position) {
        int actualIndex = visibleIndices.get(position);
        return items.get(actualIndex);
    }

    @Override
    public int getItemCount() {
        int size = visibleIndices.size();

        if (hasSearch) {
            // Follows the unfiltered list, so the search box stays visible when a query matches
            // nothing.
            if (items.size() > 0)
                searchContainer.setVisibility(View.VISIBLE);
            else
                searchContainer.setVisibility(View.GONE);
        }

        // recyclerView must already be stored by onAttachedToRecyclerView when the count is asked
        // for.
        recyclerView.setNestedScrollingEnabled(size > 0);

        return size;
    }

    public void applyFilter() {
        // Relies on searchQuery already being lowercased and trimmed by the listener. Without
        // search, or with an empty query, every row is shown.
        visibleIndices.clear();

        if (hasSearch && searchQuery.length() != 0) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject object = items.get(i);
                try {
                    // A row without a "name" throws, is skipped, and stays hidden while a query is
                    // active.
                    if (object.getString("name").toLowerCase().contains(searchQuery)) {
                        visibleIndices.add(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                visibleIndices.add(i);
            }
        }

        // Full refresh, since positions may shift anywhere.
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Starts off until getItemCount reports rows.
        this.recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The host detaches the list when its screen is destroyed; the reload receiver goes too.
        if (reloadReceiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadReceiver);
        // Lets a later attach register again if avatars are still missing.
        receiverRegistered = false;
    }

    /**
     * An inner class, so it can read listType, user, friendToMe and the adapter's item lookup.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar1View, avatar2View;
        final TextView countView, nameView, timeView;
        final ImageView blockView, unfriendView;

        UserViewHolder(View view) {
            super(view);

            avatar1View = view.findViewById(R.id.avatar1);
            avatar2View = view.findViewById(R.id.avatar2);
            countView = view.findViewById(R.id.tv_count);
            nameView = view.findViewById(R.id.name);
            blockView = view.findViewById(R.id.block);
            unfriendView = view.findViewById(R.id.unfriend);
            timeView = view.findViewById(R.id.text_time);

            // The fixed person's avatar is the same on every row, so it is drawn once when the
            // holder is built, not on each bind.
            if (friendToMe) {
                boolean hasAvatar = AvatarLoader.getInstance().showAvatar(user, avatar2View);
                if (!hasAvatar) registerReloadReceiver();
            } else {
                boolean hasAvatar = AvatarLoader.getInstance().showAvatar(user, avatar1View);
                if (!hasAvatar) registerReloadReceiver();
            }

            // The first matching substring wins, in order: views, like, comment, block, unfriend,
            // tagged. A type containing both "like" and "comment" gets the like icon, and
            // "who_blocked_you" falls to the block branch.
            if (listType.contains("views")) {
                countView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_remove_red_eye_black_18, 0, 0, 0);
                // The icon is tinted grey only on API level 23 and below.
                if (Build.VERSION.SDK_INT <= 23)
                    AppUtils.tintDrawable(countView.getCompoundDrawables()[0], Color.parseColor("#d0d2d6"));
                countView.setTextSize(24);

                blockView.setVisibility(View.GONE);
                unfriendView.setVisibility(View.GONE);

            } else if (listType.contains("like")) {
                countView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_thumb_up_black_18, 0, 0, 0);
                if (Build.VERSION.SDK_INT <= 23)
                    AppUtils.tintDrawable(countView.getCompoundDrawables()[0], Color.parseColor("#d0d2d6"));
                countView.setTextSize(24);

                blockView.setVisibility(View.GONE);
                unfriendView.setVisibility(View.GONE);

            } else if (listType.contains("comment")) {
                countView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_comment_black_18, 0, 0, 0);
                countView.setTextSize(24);
                if (Build.VERSION.SDK_INT <= 23)
                    AppUtils.tintDrawable(countView.getCompoundDrawables()[0], Color.parseColor("#d0d2d6"));

                blockView.setVisibility(View.GONE);
                unfriendView.setVisibility(View.GONE);

            } else if (listType.contains("block")) {
                countView.setVisibility(View.GONE);
                unfriendView.setVisibility(View.GONE);

            } else if (listType.contains("unfriend")) {
                countView.setVisibility(View.GONE);
                blockView.setVisibility(View.GONE);
            } else if (listType.contains("tagged")) {
                countView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outline_local_offer_black_18, 0, 0, 0);
                // Tagged lists tint the icon and count text the same dark grey at every API level.
                AppUtils.tintDrawable(countView.getCompoundDrawables()[0], Color.parseColor("#4E5254"));
                countView.setTextColor(Color.parseColor("#4E5254"));

                blockView.setVisibility(View.GONE);
                unfriendView.setVisibility(View.GONE);
            }


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    // A tap while the filter's reload is not laid out yet has no position.
                    if (position == RecyclerView.NO_POSITION) return;
                    final JSONObject object = getItemAt(position);

                    // Rows without a user_id ignore taps.
                    if (!object.has("user_id")) return;

                    if (listType.contains("tagged")) {
                        try {
                            // Comments on tagged rows require premium; everyone else is sent to
                            // PaymentActivity.
                            if (PremiumManager.getInstance().isPremium())
                                openComments(object);
                            else {
                                Intent intent = new Intent(context, PaymentActivity.class);
                                context.startActivity(intent);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (listType.contains("who_comments") || listType.contains("who_you_commented")) {

                        try {
                            // Index 0 opens the account in MenuActivity, and index 1 opens that
                            // user's comments behind the same premium check.
                            CharSequence options[] = new CharSequence[]{"Analyze the account", "View comments"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.ThemeOverlay_Material_Light));
                            builder.setTitle(null);
                            builder.setItems(options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        Intent intent = new Intent(context, MenuActivity.class);
                                        intent.putExtra("user_data", object.toString());
                                        context.startActivity(intent);

                                    } else {
                                        try {
                                            if (PremiumManager.getInstance().isPremium())
                                                openComments(object);
                                            else {
                                                Intent intent = new Intent(context, PaymentActivity.class);
                                                context.startActivity(intent);
                                            }

                                        } catch (Exception e) {
                                            AppUtils.logError(e);
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            final AlertDialog alert = builder.create();
                            // A touch outside the dialog dismisses it, as Cancel does.
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();

                        } catch (Exception e) {
                        }

                    } else if (listType.contains("block")) {
                        // Blocked lists and all remaining types open the tapped user in
                        // MenuActivity.
                        Intent intent = new Intent(context, MenuActivity.class);
                        intent.putExtra("user_data", object.toString());
                        context.startActivity(intent);

                    } else {
                        Intent intent = new Intent(context, MenuActivity.class);
                        intent.putExtra("user_data", object.toString());
                        context.startActivity(intent);
                    }

                }
            });
        }

    }

    /**
     * Collects the comments written by this user from the hosting activity, sorts them newest
     * first, and hands them to CommentsActivity through AppData.commentsToShow rather than the
     * intent. The host is one of the screens that hold the comments (getComments).
     */
    private void openComments(JSONObject object) throws JSONException {
        // The comments are matched against this id.
        final String personId = object.getString("user_id");
        final ArrayList<JSONObject> userComments = new ArrayList<>();
        JSONArray jsonData = null;

        // The source depends on the host class; the first instanceof match supplies the comments.
        if (context instanceof Who_You_Liked_Or_Commented_Activity)
            jsonData = ((Who_You_Liked_Or_Commented_Activity) context).getComments();

        else if (context instanceof Top_Liker_Commenter_Viewer)
            jsonData = ((Top_Liker_Commenter_Viewer) context).getComments();

        else if (context instanceof TagActivity)
            jsonData = ((TagActivity) context).getComments();

        else if (context instanceof Who_Liked_Or_Commented_You_Activity)
            jsonData = ((Who_Liked_Or_Commented_You_Activity) context).getComments();

        for (int i = 0; i < jsonData.length(); i++) {
            JSONObject comment = jsonData.getJSONObject(i);

            // Each comment must carry a user_id; one without it throws and aborts opening the
            // screen.
            if (comment.getString("user_id").equals(personId)) {
                userComments.add(comment);
            }
        }

        // Newest first
        Collections.sort(userComments, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    // A missing timestamp counts as 0, so it sorts last; for example, timestamps
                    // 5, 9 and none come out as 9, 5, none.
                    long d1 = o1.has("timestamp") ? o1.getLong("timestamp") : 0;
                    long d2 = o2.has("timestamp") ? o2.getLong("timestamp") : 0;

                    return Long.compare(d2, d1);

                } catch (JSONException e) {
                }

                // A pair whose timestamps cannot be read is treated as equal.
                return 0;
            }
        });

        Intent intent = new Intent(context, CommentsActivity.class);
        // The filtered list travels through the AppData singleton and is set before the activity
        // starts.
        AppData.getInstance().commentsToShow = userComments;
        // The default type is "comments-from-friends". Tagged lists overwrite it below with
        // "tagged", since a second putExtra replaces the same key.
        intent.putExtra("type", "comments-from-friends");

        if (listType.contains("tagged")) {
            intent.putExtra("title", "Tagging and Mention");
            intent.putExtra("type", "tagged");

        } else {
            intent.putExtra("title", "Comment");
        }

        context.startActivity(intent);
    }

}
