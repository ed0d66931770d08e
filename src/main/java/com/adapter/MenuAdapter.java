/*
 * Shows the analysis menu for one profile in a RecyclerView. Position 0 is a header with the
 * profile's name, avatar and action buttons, and each later position shows entry position-1 of a
 * JSON menu array, either as a section title or as a tappable feature row. The constructor gets
 * the profile from the signed-in user, the friend list or a JSON cache; failing all three, it asks
 * AppData for account details and counts only the header until the reply arrives. Replies come
 * back as local broadcasts tagged with requestId. The web receiver uses them to update the
 * profile, the flags and the header views. A second receiver rebinds rows when premium state or
 * friend lists change, and both receivers are unregistered when the adapter is detached.
 */
package com.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmetec.BlockActivity;
import com.talmetec.InactiveAccountsActivity;
import com.talmetec.Most_Liked_Photos_Activity;
import com.talmetec.Most_Viewed_Videos_Activity;
import com.talmetec.New_Lost_Friends_Activity;
import com.talmetec.Post_Photo_Or_Video_You_Liked_Activity;
import com.talmetec.ProfilePictureViewerActivity;
import com.talmetec.ShowPostListsActivity;
import com.talmetec.ShowStoriesListActivity;
import com.talmetec.TagActivity;
import com.talmetec.TopChatActivity;
import com.talmetec.Top_Liker_Commenter_Viewer;
import com.talmetec.UnfriendActivity;
import com.talmetec.Who_You_Liked_Or_Commented_Activity;
import com.app.AppData;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.like.analyzer.R;
import com.login.MainActivity;
import com.login.PaymentActivity;
import com.obvetro.PhotoViewerActivity;
import com.utils.AppUtils;
import com.utils.AvatarLoader;
import com.utils.UtilsJNI;
import com.utils.FavoriteManager;
import com.utils.FriendListManager;
import com.utils.PremiumManager;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every adapter position is offset by one from the menu index because the header takes position 0.
 * Binding and clicks read the shared fields below, which the broadcast receivers change at
 * runtime.
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    /**
     * Starts as the object passed in and is then swapped for the fuller object found for self, a
     * friend or the cache, or for a successful get_detail_account reply. Every bind and click
     * reads the current value.
     */
    private JSONObject profile;
    private final LayoutInflater inflater;
    /**
     * Built once by loadMenu and filtered for self or other profiles. Entry i is shown at adapter
     * position i + 1.
     */
    private JSONArray menu;
    /**
     * Holds the progress dialog shown after an unfriend is confirmed, so the web receiver can
     * dismiss it when the reply arrives.
     */
    private Dialog dialog;
    /**
     * Each outgoing request carries this token, and web replies with any other request_id are
     * ignored. It is replaced on every new request and after any reply whose load_msg is not
     * "loading", so late replies to a finished request are dropped.
     */
    private String requestId = UUID.randomUUID().toString();
    /**
     * Set only when the profile's user_id equals AppData.title; it hides favorite and unfriend and
     * changes how locking and menu filtering work.
     */
    private boolean isSelf = false;
    /**
     * Decides whether menu rows are counted at all. It becomes true in the constructor or when a
     * detail reply contains user_id.
     */
    private boolean isKnownUser = false;
    /**
     * True only while an account-detail lookup is pending; it suppresses avatar loading in the
     * header. Both this and isKnownUser can be false, after a detail reply without user_id, and
     * then the header offers the external-profile button.
     */
    private boolean isUnknownUser = false;
    /**
     * Read when each header holder is created to show or hide the back and home buttons.
     */
    private final boolean hideNavButtons;
    /**
     * Looked up in the host by id during construction and passed to loadRequest for get_about and
     * unfriend requests.
     */
    final ViewGroup webContainer;
    private final BroadcastReceiver receiver, webBroadcastReceiver;

    public MenuAdapter(Activity host, JSONObject data, boolean hideNavButtons) throws JSONException {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles app-internal events. A premium change rebinds everything because lock
                // icons depend on it. A friend-list change rebinds only adapter position 2, which
                // is menu entry 1.
                if (intent.getAction().equals("from_activity_to_activity")) {
                    String method = intent.getStringExtra("method");
                    if (method.equals("update_premium_version")) {
                        notifyDataSetChanged();
                    }
                    if (method.equals("change_friend_lists")) {
                        notifyItemChanged(2);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(host).registerReceiver(receiver,
                new IntentFilter("from_activity_to_activity"));

        webBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles replies to requests this adapter sent. A reply carries request_id,
                // method, load_msg and, when it succeeds, load_data.
                if (intent.getAction().equals("from_webview_to_activity")) {
                    String replyId = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");
                    // Other senders may use the same action, so only replies carrying the current
                    // token are processed.
                    if (requestId.equals(replyId)) {
                        String load_msg = intent.getStringExtra("load_msg");
                        // "loading" is an interim message that keeps the token. Any other message
                        // ends the request. For example, a get_about sent with id A keeps A
                        // through a "loading" reply, and the next reply swaps in a new id B, so
                        // further replies for A fail the check above.
                        if (!load_msg.equals("loading")) {
                            requestId = UUID.randomUUID().toString();
                        }
                        // The progress dialog is closed before the branching below, so it goes
                        // away on error replies as well.
                        if (method.equals("unfriend") && dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Any reply to the detail lookup, error or not, ends the pending state, so
                        // the next header bind loads the avatar.
                        if (method.equals("get_detail_account")) {
                            isUnknownUser = false;
                        }
                        // Restores the profile button that the click handler replaced with a
                        // spinner. If the header is off screen its holder is null, and the next
                        // bind resets both views anyway.
                        if (method.equals("get_about")) {
                            RecyclerView rv = activity.findViewById(R.id.recycler_view);
                            HeaderViewHolder viewHolder = (HeaderViewHolder) rv.findViewHolderForAdapterPosition(0);
                            if (viewHolder != null) {
                                viewHolder.spinner.setVisibility(View.GONE);
                                viewHolder.profileButton.setVisibility(View.VISIBLE);
                            }
                        }
                        // Errors stop processing here. A failed account lookup or unfriend closes
                        // the screen, while a failed get_about only gets the header restore done
                        // above.
                        if (load_msg.equals("error")) {
                            if (method.equals("get_detail_account") || method.equals("unfriend")) {
                                Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show();
                                activity.finish();
                            }
                            return;
                        }
                        String load_data = intent.getStringExtra("load_data");
                        // Non-error replies without a payload end here.
                        if (load_data == null) {
                            return;
                        }
                        // The about text arrives as HTML and is shown in a scrollable bottom
                        // sheet. API 24 and above uses the flags overload of fromHtml.
                        if (method.equals("get_about")) {
                            BottomSheetDialog dialog = new BottomSheetDialog(activity);
                            TextView textView = new TextView(activity);
                            textView.setPadding(16, 12, 16, 12);
                            textView.setMovementMethod(new ScrollingMovementMethod());
                            dialog.setContentView(textView);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                textView.setText(Html.fromHtml(load_data, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
                            } else //noinspection deprecation
                                textView.setText(Html.fromHtml(load_data));
                            dialog.show();
                        }
                        if (method.equals("get_detail_account")) {
                            try {
                                // The reply is cached under the user_id of the profile that was
                                // requested, read before profile is replaced, so reopening that
                                // profile takes the cache branch in the constructor. A whole-list
                                // rebind is needed because getItemCount jumps from 1 to
                                // menu.length() + 1. A payload that does not parse as JSON is
                                // ignored and leaves all state unchanged.
                                JSONObject data = new JSONObject(load_data);
                                if (data.has("user_id")) {
                                    AppData.getInstance().jsonCache.put(profile.getString("user_id"), data);
                                    isKnownUser = true;
                                    profile = data;
                                    notifyDataSetChanged();
                                } else {
                                    // Without user_id the account stays unusable: the count stays
                                    // at 1, and only the header is rebound so it can show the
                                    // external-profile button.
                                    isKnownUser = false;
                                    notifyItemChanged(0);
                                    Toast.makeText(activity, "You cannot analyze this account", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                        // After a successful unfriend, the header button is hidden, the profile is
                        // removed from FriendListManager, and a change_friend_lists broadcast
                        // tells listeners, including this adapter's own receiver, to refresh.
                        if (method.equals("unfriend")) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            RecyclerView rv = activity.findViewById(R.id.recycler_view);
                            HeaderViewHolder viewHolder = (HeaderViewHolder) rv.findViewHolderForAdapterPosition(0);
                            if (viewHolder != null) {
                                viewHolder.unfriendButton.setVisibility(View.GONE);
                            }
                            FriendListManager.getInstance().removeFriend(profile);
                            Intent i = new Intent("from_activity_to_activity");
                            i.putExtra("method", "change_friend_lists");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
                        }
                    }
                }
            }
        };
        // Both receivers are registered before activity and profile are assigned. Their callbacks read
        // activity and profile only when a broadcast arrives.
        LocalBroadcastManager.getInstance(host).registerReceiver(webBroadcastReceiver, new IntentFilter("from_webview_to_activity"));
        activity = host;
        webContainer = host.findViewById(R.id.web_container_menu);
        profile = data;
        this.hideNavButtons = hideNavButtons;
        inflater = LayoutInflater.from(host);
        // Profile lookup order is self, then friend list, then cache, then a network request. For
        // example, an id found at index 3 of getFriendIds() takes getFriendObjects().get(3), so
        // those two lists must stay index-aligned.
        String userId = profile.getString("user_id");
        if (userId.equals(AppData.getInstance().title)) {
            isKnownUser = true;
            isSelf = true;
            profile = AppData.getInstance().userData;
        } else if (FriendListManager.getInstance().getFriendIds().contains(userId)) {
            isKnownUser = true;
            int idx = FriendListManager.getInstance().getFriendIds().indexOf(userId);
            profile = FriendListManager.getInstance().getFriendObjects().get(idx);
        } else if (AppData.getInstance().jsonCache.containsKey(userId)) {
            isKnownUser = true;
            profile = AppData.getInstance().jsonCache.get(userId);
        } else {
            isUnknownUser = true;
            // Sent with the initial requestId. The reply is handled by webBroadcastReceiver, which
            // clears isUnknownUser and may set isKnownUser.
            AppData.getInstance().requestAccountDetail(requestId, profile);
        }
        // Must run after isSelf is settled, because menu filtering depends on it.
        loadMenu();
    }

    /**
     * The host detaches the list when its screen (or the tab's view) is destroyed; both receivers
     * go with it.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Without unregistering, the receivers would keep this adapter and its activity reachable
        // and would keep calling notify methods on a detached adapter.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(webBroadcastReceiver);
    }

    /**
     * Builds the possessive that replaces "%@" in titles: the first word of the name plus "'s", or
     * "your" when the user_id matches the signed-in user. For example, the name "Ana Lima" gives
     * "Ana's". It returns null when name or user_id is missing.
     */
    private String getOwnerLabel() {
        try {
            String label = profile.getString("name").split(" ")[0] + "'s";
            if (profile.getString("user_id").equals(
                    AppData.getInstance().userData.getString("user_id"))) {
                label = "your";
            }
            return label;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes an adapter position, not a menu index. Premium unlocks every row; who_likes and
     * who_comments are locked for anyone but self; any other entry uses its optional locked flag,
     * which defaults to unlocked. A JSON error counts as locked.
     */
    private boolean isLocked(int menuIdx) {
        try {
            if (PremiumManager.getInstance().isPremium()) {
                return false;
            }
            JSONObject item = menu.getJSONObject(menuIdx - 1);
            String type = item.getString("type");
            if (type.equals("who_likes") || type.equals("who_comments")) {
                return !isSelf;
            } else if (item.has("locked")) {
                return item.getBoolean("locked");
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The menu JSON comes from UtilsJNI. For self, the first who_views entry is dropped when the
     * mobile_domain parameter contains "mbasic", and scanning then stops. For other profiles, only
     * entries with all set to true are kept, and i-- re-checks the index that a removal shifted.
     * For example, [a(all), b, c(all)] removes b at i=1, steps back to 0, and then checks c at
     * i=1.
     */
    private void loadMenu() {
        String menuItems = UtilsJNI.getInstance().getMenu();
        try {
            menu = new JSONArray(menuItems);
            for (int i = 0; i < menu.length(); i++) {
                JSONObject item = menu.getJSONObject(i);
                if (isSelf) {
                    if (AppData.getInstance().getParamMap("mobile_domain").contains("mbasic") && item.getString("type").equals("who_views")) {
                        menu.remove(i);
                        break;
                    }
                } else if (!(item.has("all") && item.getBoolean("all"))) {
                    menu.remove(i);
                    i--;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Until the profile is known, only the header is shown.
        if (isKnownUser) {
            return menu.length() + 1;
        }
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        if (position == 0) {
            return 0;
        }
        try {
            JSONObject item = menu.getJSONObject(position - 1);
            String type = item.getString("type");
            if (type.equals("section")) return 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            switch (getItemViewType(position)) {
                case 0: {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                    // A profile passed in before the detail lookup may lack a name, so the text is
                    // cleared rather than left over from a recycled holder.
                    if (profile.has("name")) {
                        viewHolder.nameView.setText(profile.getString("name"));
                    } else {
                        viewHolder.nameView.setText("");
                    }
                    // While the lookup is pending the avatar is not touched; it is loaded on the
                    // rebind that follows the reply.
                    if (!isUnknownUser) {
                        if (profile.has("avatar")) {
                            AvatarLoader.getInstance().showAvatar(profile, viewHolder.avatarView);
                        } else {
                            viewHolder.avatarView.setImageResource(R.drawable.big_default_avatar_gray);
                        }
                    }
                    // Every bind first resets any loading state left by a get_about click, then
                    // adjusts the buttons for the user's state below.
                    viewHolder.spinner.setVisibility(View.GONE);
                    viewHolder.profileButton.setVisibility(View.VISIBLE);
                    viewHolder.profileButton.setImageResource(R.drawable.outline_info_black_36);
                    // Unfriend is offered only for a known profile that is in the friend list and
                    // is not self. Favorite is offered for any known profile other than self.
                    if (isKnownUser) {
                        if (isSelf ||
                                !FriendListManager.getInstance().getFriendIds().contains(profile.getString("user_id"))) {
                            viewHolder.unfriendButton.setVisibility(View.GONE);
                        } else {
                            viewHolder.unfriendButton.setVisibility(View.VISIBLE);
                        }
                        if (!isSelf) {
                            viewHolder.favoriteButton.setVisibility(View.VISIBLE);
                            boolean isFavorite = FavoriteManager.getInstance().isFavorite(profile);
                            viewHolder.favoriteButton.setImageResource(isFavorite ? R.drawable.baseline_favorite_black_36 : R.drawable.baseline_favorite_border_black_36);
                        } else {
                            viewHolder.favoriteButton.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.favoriteButton.setVisibility(View.GONE);
                        viewHolder.unfriendButton.setVisibility(View.GONE);
                        // For an account that resolved without user_id, the profile button
                        // switches to a chat icon. Its click takes the openProfile branch because
                        // isKnownUser is false.
                        if (!isUnknownUser) {
                            viewHolder.profileButton.setVisibility(View.VISIBLE);
                            viewHolder.profileButton.setImageResource(R.drawable.outline_chat_black_36);
                        } else {
                            viewHolder.profileButton.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case 1:
                    SectionViewHolder viewHolder = (SectionViewHolder) holder;
                    viewHolder.title.setText(menu.getJSONObject(position - 1).getString("title"));
                    break;
                case 2:
                    JSONObject item = menu.getJSONObject(position - 1);
                    MenuItemViewHolder menuItemViewHolder = (MenuItemViewHolder) holder;
                    menuItemViewHolder.titleView.setTextColor(Color.parseColor("#212121"));
                    // Fills the "%@" placeholder with the owner label. For example, "%@ top posts"
                    // becomes "Ana's top posts", or "your top posts" for self.
                    menuItemViewHolder.titleView.setText(item.getString("title").replace("%@", getOwnerLabel()));
                    if (item.has("explain")) {
                        String explain = item.getString("explain").replace("%@", getOwnerLabel());
                        menuItemViewHolder.explainView.setText(explain);
                        menuItemViewHolder.explainView.setVisibility(View.VISIBLE);
                    } else {
                        menuItemViewHolder.explainView.setVisibility(View.GONE);
                    }
                    // Sets the default grey tint first, then maps the icon key to a drawable; the
                    // friend-change row below may override both.
                    menuItemViewHolder.iconView.setColorFilter(Color.parseColor("#5f6368"));
                    switch (item.getString("icon")) {
                        case "hot":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_whatshot_black_24);
                            break;
                        case "post":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_article_black_24);
                            break;
                        case "video":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_play_circle_outline_black_24);
                            break;
                        case "photo":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_insert_photo_black_24);
                            break;
                        case "people":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_perm_identity_black_24);
                            break;
                        case "unfriend":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_person_unfriend_24);
                            break;
                        case "zoom":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.round_zoom_in_black_24);
                            break;
                        case "block":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_person_block_24);
                            break;
                        case "chat":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_message_black_24);
                            break;
                        case "tag":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_person_tag_24);
                            break;
                        case "inactive":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_person_inactive_24);
                            break;
                        case "no_avatar":
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_person_off_black_24);
                            break;
                    }
                    // This entry is tinted red when friends were lost and blue when only new friends
                    // exist. Losses take precedence over new friends.
                    if (item.getString("type").equals("new_friends_lost_friends")) {
                        if (FriendListManager.getInstance().getLostFriends().size() > 0) {
                            menuItemViewHolder.iconView.setColorFilter(Color.parseColor("#dc3545"));
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_person_minus_black_36);
                            menuItemViewHolder.titleView.setTextColor(Color.parseColor("#dc3545"));
                        } else if (FriendListManager.getInstance().getNewFriends().size() > 0) {
                            menuItemViewHolder.iconView.setColorFilter(Color.parseColor("#0075ff"));
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_person_add_black_36);
                            menuItemViewHolder.titleView.setTextColor(Color.parseColor("#0075ff"));
                        } else {
                            menuItemViewHolder.iconView.setImageResource(R.drawable.outline_person_add_disabled_black_24);
                        }
                    }
                    // isLocked takes the adapter position, not the menu index.
                    if (isLocked(position)) {
                        menuItemViewHolder.lockView.setVisibility(View.VISIBLE);
                    } else {
                        menuItemViewHolder.lockView.setVisibility(View.GONE);
                    }
                    break;
            }
        } catch (JSONException e) {
            AppUtils.log("error==>>>" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view types match getItemViewType: 0 is the header, 1 a section and anything else a
        // feature row.
        if (viewType == 0) {
            View itemView = inflater.inflate(R.layout.item_header_menu, parent, false);
            return new HeaderViewHolder(itemView);
        } else if (viewType == 1) {
            View itemView = inflater.inflate(R.layout.item_section_menu, parent, false);
            return new SectionViewHolder(itemView);
        } else {
            View itemView = inflater.inflate(R.layout.item_menu, parent, false);
            return new MenuItemViewHolder(itemView);
        }
    }

    /**
     * Sections only show a title and do not respond to clicks.
     */
    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        SectionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }

    /**
     * Feature rows open an analysis screen or, when locked, the payment screen.
     */
    private class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final ImageView iconView;
        final ImageView lockView;
        final TextView explainView;

        MenuItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            iconView = itemView.findViewById(R.id.icon);
            lockView = itemView.findViewById(R.id.lock);
            explainView = itemView.findViewById(R.id.explain);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                AppUtils.log("getAdapterPosition()===>>>" + getAdapterPosition());
                // Converts the adapter position into a menu index by subtracting one for the
                // header.
                JSONObject item = menu.getJSONObject(getAdapterPosition() - 1);
                String type = item.getString("type");
                // The lock check runs before the type is mapped, so any locked row sends the user
                // to PaymentActivity.
                if (isLocked(getAdapterPosition())) {
                    Intent i = new Intent(activity, PaymentActivity.class);
                    activity.startActivity(i);
                } else {
                    // Maps the row type to a screen. Several types share one screen and are told
                    // apart by the type extra added below.
                    Class<?> openActivity = null;
                    if (type.equals("stories")) {
                        openActivity = ShowStoriesListActivity.class;
                    }
                    if (type.equals("top_posts_today") || type.equals("new_friends_posts")) {
                        openActivity = ShowPostListsActivity.class;
                    }
                    if (type.equals("popular_photos")) {
                        openActivity = Most_Liked_Photos_Activity.class;
                    }
                    if (type.equals("popular_videos")) {
                        openActivity = Most_Viewed_Videos_Activity.class;
                    }
                    if (type.equals("who_likes") || type.equals("who_comments")) {
                        openActivity = Top_Liker_Commenter_Viewer.class;
                    }
                    if (type.equals("popular_posts")) {
                        openActivity = ShowPostListsActivity.class;
                    }
                    if (type.equals("liked_photo") || type.equals("liked_video") || type.equals("liked_post")) {
                        openActivity = Post_Photo_Or_Video_You_Liked_Activity.class;
                    }
                    if (type.equals("who_you_liked") || type.equals("who_you_commented")) {
                        openActivity = Who_You_Liked_Or_Commented_Activity.class;
                    }
                    if (type.equals("lost_friends") || type.equals("close_friends") || type.equals("not_friends")) {
                        openActivity = TopChatActivity.class;
                    }
                    if (type.equals("who_you_unfriended") || type.equals("who_unfriended_you")) {
                        openActivity = UnfriendActivity.class;
                    }
                    if (type.equals("who_tagged_you") || type.equals("who_you_tagged")) {
                        openActivity = TagActivity.class;
                    }
                    if (type.equals("who_views")) {
                        openActivity = Top_Liker_Commenter_Viewer.class;
                    }
                    if (type.equals("inactive_friends")) {
                        openActivity = InactiveAccountsActivity.class;
                    }
                    if (type.equals("who_you_blocked") || type.equals("who_blocked_you")) {
                        openActivity = BlockActivity.class;
                    }
                    if (type.equals("profile_picture_viewer")) {
                        openActivity = ProfilePictureViewerActivity.class;
                    }
                    if (type.equals("new_friends_lost_friends")) {
                        openActivity = New_Lost_Friends_Activity.class;
                    }

                    Intent intent = new Intent(activity, openActivity);
                    // The target screen receives the profile as a JSON string, the row type, and a
                    // title that uses the shortcut text when the entry has one, filled with the
                    // owner label.
                    intent.putExtra("user_data", profile.toString());
                    intent.putExtra("type", type);
                    try {
                        if (item.has("shortcut")) {
                            intent.putExtra("title", item.getString("shortcut").replace("%@", getOwnerLabel()));
                        } else {
                            intent.putExtra("title", item.getString("title").replace("%@", getOwnerLabel()));
                        }
                    } catch (Exception ignored) {

                    }
                    activity.startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the header row's views and handles its buttons. Several handlers look up the live
     * holder again, because the header may have been rebound in the meantime.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final ImageView avatarView;
        final ImageButton backButton;
        final ImageButton homeButton;
        final ImageButton profileButton;
        final ImageButton unfriendButton;
        final ImageButton favoriteButton;
        final ProgressBar spinner;

        HeaderViewHolder(View itemView) {
            super(itemView);
            backButton = itemView.findViewById(R.id.ibtn_back);
            homeButton = itemView.findViewById(R.id.home);
            avatarView = itemView.findViewById(R.id.icon_avatar);
            nameView = itemView.findViewById(R.id.name);
            favoriteButton = itemView.findViewById(R.id.favorite);
            profileButton = itemView.findViewById(R.id.btn_profile);
            spinner = itemView.findViewById(R.id.spinner_loading_about);
            unfriendButton = itemView.findViewById(R.id.btn_unfriend);

            // Looks up the same view as profileButton, so one listener serves it.
            itemView.findViewById(R.id.btn_profile).setOnClickListener(this);
            backButton.setOnClickListener(this);
            homeButton.setOnClickListener(this);
            avatarView.setOnClickListener(this);
            favoriteButton.setOnClickListener(this);
            unfriendButton.setOnClickListener(this);

            // Applied once per holder at creation, since hideNavButtons is final.
            if (hideNavButtons) {
                homeButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            } else {
                homeButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.ibtn_back:
                        activity.finish();
                        break;
                    case R.id.home:
                        Intent i = new Intent(activity, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);
                        break;
                    case R.id.btn_profile:
                        // For a known profile, about text is requested through the web container,
                        // and the spinner stays up until the get_about reply restores the button.
                        // Otherwise the profile is opened externally through AppUtils.
                        if (isKnownUser) {
                            spinner.setVisibility(View.VISIBLE);
                            profileButton.setVisibility(View.GONE);
                            final JSONObject data = new JSONObject();
                            data.put("user_data", profile);
                            // A fresh token makes any reply still pending from an earlier request
                            // fail the match.
                            requestId = UUID.randomUUID().toString();
                            AppData.getInstance().loadRequest(activity, webContainer, requestId, "get_about", data);
                        } else {
                            AppUtils.openProfile(activity, profile.getString("user_id"));
                        }
                        break;
                    case R.id.icon_avatar:
                        if (!isKnownUser) {
                            Toast.makeText(activity, "You cannot analyze this account", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The viewer reads its items from AppData.mediaItems, so a one-item list
                        // holding the avatar URL is placed there and the viewer is opened at index
                        // 0. The photo_id is built from the profile's JSON text.
                        String avatarUrl = AvatarLoader.getInstance().getAvatarUrl(profile);
                        if (avatarUrl == null) return;
                        final JSONObject item = new JSONObject();
                        item.put("sd_src", avatarUrl);
                        item.put("photo_id", "profile-photo-" + profile.toString());
                        ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                        jsonObjects.add(item);
                        AppData.getInstance().mediaItems = jsonObjects;
                        Intent intent = new Intent(activity, PhotoViewerActivity.class);
                        intent.putExtra("index", 0);
                        activity.startActivity(intent);
                        break;

                    case R.id.favorite:
                        // Toggles the stored state and saves it through saveDelayed. The icon is
                        // updated directly on the live header holder rather than through a rebind.
                        boolean isFavorite = !FavoriteManager.getInstance().isFavorite(profile);
                        FavoriteManager.getInstance().setFavorite(profile, isFavorite);
                        FavoriteManager.getInstance().saveDelayed();
                        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);
                        HeaderViewHolder viewHolder = (HeaderViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                        if (viewHolder != null) {
                            viewHolder.favoriteButton.setImageResource(
                                    isFavorite ? R.drawable.baseline_favorite_black_36 : R.drawable.baseline_favorite_border_black_36);
                        }
                        Toast.makeText(activity, isFavorite ? "Added to favorites" : "Deleted from favorites", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.btn_unfriend:
                        // The positive button sends an unfriend request under a new token and
                        // stores the progress dialog in the adapter field. The web receiver
                        // dismisses that dialog when the reply arrives and, on success, updates
                        // the friend list.
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.ThemeOverlay_Material_Light));
                        builder.setTitle("Confirmation");
                        builder.setMessage("Are you sure you want to unfriend " + profile.getString("name") + "?");
                        builder.setPositiveButton("Unfriend", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final JSONObject data = new JSONObject();
                                try {
                                    data.put("user_data", profile);
                                    requestId = UUID.randomUUID().toString();
                                    AppData.getInstance().loadRequest(activity, webContainer, requestId, "unfriend", data);
                                    MenuAdapter.this.dialog = AppUtils.showProgressDialog(activity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                        break;
                }
            } catch (Exception ignored) {

            }
        }
    }
}
