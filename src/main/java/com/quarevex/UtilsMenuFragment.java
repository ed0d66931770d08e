/*
 * Shows a per-user analysis menu in a RecyclerView: one header row with avatar, name and action
 * buttons, then section titles and clickable items parsed from a JSON menu. `register()` must run
 * first. It hooks two local-broadcast receivers, decides whether the shown user is the signed-in
 * user, and loads the menu as interactive or not from cached friend and interactivity data. When
 * that is unknown, the header asks the session for account details, and `webReceiver` handles the
 * reply carrying the current `requestId` by updating `userData`, the shared interactivity cache,
 * the header and the menu. `unregister()` detaches both receivers.
 */
package com.quarevex;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmetec.BlockActivity;
import com.talmetec.DeactivatedActivity;
import com.talmetec.FriendHistoryActivity;
import com.talmetec.FriendUpdateActivity;
import com.talmetec.InactiveActivity;
import com.talmetec.Most_Liked_Photos_Activity;
import com.talmetec.Most_Viewed_Videos_Activity;
import com.talmetec.NewFriendPostsActivity;
import com.talmetec.Popular_Post__Top_Post__Detail_Post_Story_Activity;
import com.talmetec.Post_Photo_Or_Video_You_Liked_Activity;
import com.talmetec.TagActivity;
import com.talmetec.TopChatActivity;
import com.talmetec.UnfriendActivity;
import com.talmetec.Who_Liked_Or_Commented_You_Activity;
import com.talmetec.Who_Never_Like_Activity;
import com.talmetec.Who_You_Liked_Or_Commented_Activity;
import com.app.AppController;
import com.app.AppSession;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.like.analyzer.R;
import com.login.MainActivity;
import com.login.PaymentActivity;
import com.obvetro.PhotoViewerActivity;
import com.utils.AppUtils;
import com.utils.FavoritesManager;
import com.utils.FriendManager;
import com.utils.PremiumManager;
import com.utils.UtilsJNI;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilsMenuFragment {
    private final Activity activity;
    private final RecyclerView recyclerView;
    private final AppSession session = AppSession.getInstance();

    /**
     * These view fields stay null until `HeaderViewHolder` is built, which copies its own views
     * here so `updateFavoriteIcon` and the broadcast receivers can reach the header.
     */
    private ImageView avatarView;
    private TextView nameView;
    private ImageButton favoriteButton, profileButton, unfriendButton;
    private ProgressBar loadingSpinner;

    /**
     * `isSelf` is only ever set to true, in `register()`. `isFavorite` is read from
     * `FavoritesManager` when the header is built and flipped by the favorite button.
     */
    private boolean isSelf, isFavorite;
    /**
     * Set to true in `register()` when interactivity is already known. While it is false, the
     * header hides the profile button and requests account details instead.
     */
    private boolean aboutLoaded; 

    /**
     * Shown while an unfriend call runs. `webReceiver` dismisses it when the unfriend reply or
     * error arrives.
     */
    private Dialog progressDialog;


    /**
     * The reference is final but the object is not: `webReceiver` writes `user_id`, `avatar` and
     * `name` into it from the account-detail reply.
     */
    private final JSONObject userData;
    /**
     * Stays null until `loadMenuItems` runs. The adapter reads this field directly, so replacing
     * it and notifying the adapter is enough to redraw.
     */
    private JSONArray menuItems;
    private final boolean isEmbedded;

    /**
     * Correlation id for web calls. `webReceiver` drops any reply whose `request_id` differs. A
     * fresh id is made before each new call and after each final reply, so stale or repeated
     * replies are ignored.
     */
    private String requestId = UUID.randomUUID().toString();
    ViewGroup webContainer;

    /**
     * Only looks up views here. The list gets its layout manager and adapter later, in
     * `register()`.
     */
    public UtilsMenuFragment(Activity activity, boolean isEmbedded, View rootView, JSONObject userData) {
        this.activity = activity;
        this.userData = userData;
        this.isEmbedded = isEmbedded;
        recyclerView = rootView.findViewById(R.id.recycler_view);
        webContainer =  rootView.findViewById(R.id.web_container_menu);

        // In embedded mode, the host activity's ad container is hidden, so the host layout must
        // contain that id.
        if(isEmbedded) activity.findViewById(R.id.ad_container).setVisibility(View.GONE);
    }
    
    /**
     * For the user's own profile in embedded mode, the favorite button becomes a friend-changes
     * shortcut: red minus icon when lost friends exist, otherwise blue plus icon when new friends
     * exist, otherwise an untinted people icon. Outside embedded mode it is hidden for self. For
     * other users it shows a filled or outlined heart from `isFavorite`. This must not run before
     * the header holder exists, since `favoriteButton` is null until then.
     */
    private void updateFavoriteIcon(){
        
        
        if(isSelf){
            if(isEmbedded){
                    favoriteButton.setVisibility(View.VISIBLE);
                    favoriteButton.setImageResource(R.drawable.outline_people_alt_black_36);
                    // Lost friends are checked first, so they win when both lists are non-empty.
                    if (FriendManager.getInstance().getLostFriends().size() > 0){
                        favoriteButton.setColorFilter(Color.parseColor("#dc3545"));
                        favoriteButton.setImageResource(R.drawable.outline_person_minus_black_36);
                } else if (FriendManager.getInstance().getNewFriends().size() > 0){
                        favoriteButton.setColorFilter(Color.parseColor("#0075ff"));
                        favoriteButton.setImageResource(R.drawable.outline_person_add_black_36);
                    } else {
                        // Clears any tint left from an earlier call, since the same button is
                        // redrawn on each `change_friend_lists` broadcast.
                        favoriteButton.setColorFilter(null);
                    
                }   
            }else {
                 favoriteButton.setVisibility(View.GONE);
            }
        }else{
            
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.setImageResource(isFavorite ? R.drawable.baseline_favorite_black_36 : R.drawable.baseline_favorite_border_black_36);
        }
        
    }
    
    /**
     * With `interactive` false the menu is emptied, so only the header row shows. Otherwise the
     * menu JSON comes from the bundled asset when `useLocalApi` is set, or from the native getter,
     * and is then filtered. The adapter is created on the first call and only refreshed after
     * that. A toast is shown only for a non-interactive load that asks for one.
     */
    private void loadMenuItems(boolean interactive, boolean showToast) {
        if (interactive) {
            String menuJson = session.useLocalApi
                ? AppUtils.readAsset(this.activity, "API/menu.json")
                : UtilsJNI.getInstance().getMenu();

            try {
                menuItems = new JSONArray(menuJson);
                
                // For other users, only items whose `all` flag is true are kept. A missing flag
                // counts as false.
                if (!isSelf) {
                    for (int i = 0; i < menuItems.length(); i++) {
                        JSONObject item = menuItems.getJSONObject(i);
                        
                        boolean allValue = item.has("all") && item.getBoolean("all");

                        if (!allValue) {
                            // Removing shifts the next element into index `i`, so `i--` makes the
                            // loop look at it next. For example, with [A(all), B, C(all)], B is
                            // removed at `i`=1, `i` drops to 0, then rises back to 1, which now
                            // holds C.
                            menuItems.remove(i);
                            i--;
                        }
                    }
                }
                
                for (int i = 0; i < menuItems.length(); i++) {
                    JSONObject item = menuItems.getJSONObject(i);
                    // The `popular_photos` item is kept only when `popularPhotosMode` is 1. Every
                    // item needs a `type` string here, or the `JSONException` ends filtering
                    // early.
                    if (session.popularPhotosMode != 1 && item.getString("type").equals("popular_photos")) {
                        menuItems.remove(i);
                        i--;
                    }
                }
            } catch (JSONException e) {
                // If parsing fails, `menuItems` is not replaced. If filtering fails, the array
                // stays as filtered so far.
                e.printStackTrace();
            }
        } else {
            menuItems = new JSONArray();
        }

        // The adapter reads `menuItems` live, so later calls, such as the one after an
        // account-detail reply, only need `notifyDataSetChanged`.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new MenuAdapter(activity));
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        // This fires for a cached non-interactive user in `register()`, or when an account-detail
        // reply says the user is not interactive.
        if (showToast && !interactive) {
            Toast toast = Toast.makeText(activity, "You cannot analyze this account", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Position 0 is always the header. Position p > 0 maps to `menuItems[p-1]`. View types are 0
     * for the header, 1 for a section title and 2 for a clickable item.
     */
    class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final LayoutInflater inflater;
        final Context context;

        MenuAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            
        }

        @Override 
        public int getItemCount() {
            // The extra row is the header, so an empty menu still gives a count of 1.
            return menuItems.length() + 1;  
        }

        /**
         * Gives the word that replaces `"%@"` in titles: `"your"` when `userData` is the signed-in
         * user, otherwise the first space-separated word of the name plus `"'s"`. For example,
         * `"Anna Lee"` becomes `"Anna's"`. Returns null if either JSON lacks a needed field.
         */
        private String ownerLabel() {
            try {
                String name = userData.getString("name").split(" ")[0] + "'s";
                return userData.getString("user_id").equals(session.meUserData.getString("user_id"))
                        ? "your"
                        : name;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            super.getItemViewType(position);
            if (position == 0) return 0;

            try {
                String type = menuItems.getJSONObject(position - 1).getString("type");
                // Any type other than `"section"` is drawn as a clickable item. A row whose JSON
                // cannot be read also falls back to type 2.
                return type.equals("section") ? 1 : 2;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            try {
                // The type is recomputed from the position with the same method that chose the
                // holder, so the casts below match the holder the adapter created.
                int viewType = getItemViewType(position);

                if (viewType == 0) {
                    // The header sets itself up in HeaderViewHolder.

                } else if (viewType == 1) {
                    SectionViewHolder vh = (SectionViewHolder) holder;
                    vh.titleView.setText(menuItems.getJSONObject(position - 1).getString("title"));
                } else {
                    
                    
                    JSONObject item = menuItems.getJSONObject(position - 1);
                    ItemViewHolder vh = (ItemViewHolder) holder;

                    // For example, a title `"%@ top posts"` shown for the signed-in user becomes
                    // `"your top posts"`.
                    vh.titleView.setText(item.getString("title").replace("%@", ownerLabel()));
                    // `explain` is optional. It is hidden when absent so a recycled holder does
                    // not keep the previous row's text.
                    if (item.has("explain")) {
                        String explain = item.getString("explain").replace("%@", ownerLabel());
                        vh.explainView.setText(explain);
                        vh.explainView.setVisibility(View.VISIBLE);
                    } else {
                        vh.explainView.setVisibility(View.GONE);
                    }
                    // An icon name not listed here leaves the image the recycled holder or layout
                    // already had.
                    switch (item.getString("icon")) {
                        case "hot":
                            vh.iconView.setImageResource(R.drawable.outline_whatshot_black_24);
                            break;
                        case "post":
                            vh.iconView.setImageResource(R.drawable.outline_article_black_24);
                            break;
                        case "photo":
                            vh.iconView.setImageResource(R.drawable.outline_insert_photo_black_24);
                            break;
                        case "video":
                            vh.iconView.setImageResource(R.drawable.outline_play_circle_outline_black_24);
                            break;
                        case "people":
                            vh.iconView.setImageResource(R.drawable.outline_perm_identity_black_24);
                            break;
                        case "chat":
                            vh.iconView.setImageResource(R.drawable.outline_message_black_24);
                            break;
                        case "block":
                             vh.iconView.setImageResource(R.drawable.outline_person_block_24);
                             break;
                        case "tag":
                            vh.iconView.setImageResource(R.drawable.outline_person_tag_24);
                            break;
                        case "unfriend":
                            vh.iconView.setImageResource(R.drawable.outline_person_unfriend_24);
                            break;
                        case "inactive":
                            vh.iconView.setImageResource(R.drawable.outline_person_inactive_24);
                            break;
                        case "history_friend":
                            vh.iconView.setImageResource(R.drawable.outline_person_add_black_24);
                            break;
                    }
                    
                    
                    
                    String type = item.getString("type");
                                    // True only on the user's own profile for the `who_likes` and
                                    // `who_comments` items.
                                    boolean isDatabaseRestricted = 
        isSelf && (type.equals("who_likes") || type.equals("who_comments"));

                    // The "locked" flag is read, but no item ends up locked.
                    boolean locked = !PremiumManager.getInstance().isPremium();
                    if (locked) {
                        item.getBoolean("locked");
                        if (0 == 0 || isDatabaseRestricted)
                            locked = false;
                    }
                    // Copied into an effectively final local so the anonymous click listener can
                    // capture it.
                    boolean lock = locked;
                    if (lock)
                        vh.lockView.setVisibility(View.VISIBLE);
                    else 
                        vh.lockView.setVisibility(View.GONE);
                        
                    vh.itemView.setOnClickListener(new View.OnClickListener() {

                            
                            
                            public void onClick(View v) {
                                // A locked row opens the payment screen instead of its analysis
                                // screen.
                                if (lock) {
                                    Intent intent = new Intent(activity, PaymentActivity.class);
                                    activity.startActivity(intent);
                                    
                                    return;
                                }

                                // A chain of plain ifs maps each menu type to its screen. Several
                                // types share a screen and are told apart by the `type` extra sent
                                // with the intent.
                                Class<?> targetClass = null;
                                if (type.equals("new_posts") || type.equals("stories"))
                                    targetClass = NewFriendPostsActivity.class;
                                if (type.equals("top_posts"))
                                    targetClass = Popular_Post__Top_Post__Detail_Post_Story_Activity.class;
                                if (type.equals("popular_photos"))
                                    targetClass = Most_Liked_Photos_Activity.class;
                                if (type.equals("popular_videos"))
                                    targetClass = Most_Viewed_Videos_Activity.class;
                                if (type.equals("who_likes") || type.equals("who_comments"))
                                    targetClass = Who_Liked_Or_Commented_You_Activity.class;
                                if (type.equals("popular_posts"))
                                    targetClass = Popular_Post__Top_Post__Detail_Post_Story_Activity.class;
                                if (type.equals("liked_photo") || type.equals("liked_video") || type.equals("liked_post"))
                                    targetClass = Post_Photo_Or_Video_You_Liked_Activity.class;
                                if (type.equals("who_you_liked") || type.equals("who_you_commented"))
                                    targetClass = Who_You_Liked_Or_Commented_Activity.class;
                                if (type.equals("lost_friends") || type.equals("close_friends") || type.equals("not_friends"))
                                    targetClass = TopChatActivity.class;
                                if (type.equals("who_you_unfriended") || type.equals("who_unfriended_you"))
                                    targetClass = UnfriendActivity.class;
                                if (type.equals("who_you_never_like") || type.equals("who_never_like_you"))
                                    targetClass = Who_Never_Like_Activity.class;
                                if (type.equals("who_tagged_you") || type.equals("who_you_tagged"))
                                    targetClass = TagActivity.class;
                                if (type.equals("inactive"))
                                    targetClass = DeactivatedActivity.class;
                                if (type.equals("who_you_blocked") || type.equals("who_blocked_you")) 
                                    targetClass = BlockActivity.class;
                                if (type.equals("history_friend"))    
                                    targetClass = FriendHistoryActivity.class;
                                if (type.equals("who_no_use"))
                                    targetClass = InactiveActivity.class;
                                 
                                Intent i = new Intent(activity, targetClass);
                                // The target screen receives the user as a JSON string, the menu
                                // type and a display title.
                                i.putExtra("user_data", userData.toString());
                                i.putExtra("type", type);
                                try {
                                // `shortcut` is preferred over `title` for the opened screen's
                                // title. Any exception is swallowed, so the screen still opens,
                                // just without a title extra.
                                if(item.has("shortcut")){
                                    i.putExtra("title", item.getString("shortcut").replace("%@", ownerLabel()));
                                }else{
                                    i.putExtra("title", item.getString("title").replace("%@", ownerLabel()));
                                }} catch (Exception e) {}
                                activity.startActivity(i);
                            }
                        });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;

            // Inflates a layout per view type. Type 2 is also the fallback for any unexpected
            // value.
            if (viewType == 0) {
                view = inflater.inflate(R.layout.item_header_menu, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == 1) {
                view = inflater.inflate(R.layout.item_section_menu, parent, false);
                return new SectionViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.item_menu, parent, false);
                return new ItemViewHolder(view);
            }
        }

        /**
         * Builds the header row. Its constructor publishes its views to the outer fields, sets up
         * navigation and action buttons, and either shows the profile button or starts an
         * account-detail request. A later header holder would overwrite those outer references.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageButton backBtn, homeBtn;
            final TextView nameText;
            final ImageView avatarView;
            final ImageButton favoriteButton, profileButton, unfriendButton;
            final ProgressBar loadingSpinner;

            HeaderViewHolder(@NonNull View view) {
                super(view);

                backBtn = view.findViewById(R.id.ibtn_back);
                homeBtn = view.findViewById(R.id.home);
                avatarView = view.findViewById(R.id.icon_avatar);
                UtilsMenuFragment.this.avatarView = avatarView;
                nameText = view.findViewById(R.id.name);
                favoriteButton = view.findViewById(R.id.favorite);
                profileButton = view.findViewById(R.id.btn_profile);
                loadingSpinner = view.findViewById(R.id.spinner_loading_about);
                unfriendButton = view.findViewById(R.id.btn_unfriend);
                
                // These must be assigned before `updateFavoriteIcon` runs below, since it reads
                // the outer `favoriteButton`, and before any web reply reaches `webReceiver`.
                UtilsMenuFragment.this.loadingSpinner  = loadingSpinner;
                UtilsMenuFragment.this.profileButton = profileButton;
                UtilsMenuFragment.this.unfriendButton = unfriendButton;
                UtilsMenuFragment.this.favoriteButton = favoriteButton;
                UtilsMenuFragment.this.nameView = nameText;

                // Looks up the same view as `profileButton`, so all six buttons route to `onClick`
                // below.
                view.findViewById(R.id.btn_profile).setOnClickListener(this);
                backBtn.setOnClickListener(this);
                homeBtn.setOnClickListener(this);
                avatarView.setOnClickListener(this);
                favoriteButton.setOnClickListener(this);
                unfriendButton.setOnClickListener(this);

                // Embedded in another screen, the header drops its back and home buttons.
                if (isEmbedded) {
                    homeBtn.setVisibility(View.GONE);
                    backBtn.setVisibility(View.GONE);
                } else {
                    homeBtn.setVisibility(View.VISIBLE);
                    backBtn.setVisibility(View.VISIBLE);
                }

                isFavorite = FavoritesManager.getInstance().isFavorite(userData);
                updateFavoriteIcon();
                FriendManager.getInstance().loadAvatar(userData, avatarView);

                try {
                    nameText.setText(userData.getString("name"));

                    // The unfriend button appears only for other users whose id is in the friend
                    // list.
                    if (!isSelf && FriendManager.getInstance().getFriendIds().contains(userData.getString("user_id"))) {
                        unfriendButton.setVisibility(View.VISIBLE);
                    } else {
                        unfriendButton.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs last, after the outer view fields are set, because a reply to the request
                // it may send updates those fields.
                updateProfileButton();
            }

            /**
             * When `aboutLoaded` is true, shows an info icon for interactive users (self, friends,
             * or a true entry in `interactiveMap`) and a chat icon otherwise. When it is false,
             * hides the button and asks the session for account details under the current
             * `requestId`. The answer comes back to `webReceiver` as `get_detail_account`.
             */
            private void updateProfileButton() {
                try {
                    if (aboutLoaded) {
                        String userId = userData.getString("user_id");
                        boolean isFriend = isSelf || FriendManager.getInstance().getFriendIds().contains(userId);
                        boolean interactive = isFriend
                                || FriendManager.getInstance().interactiveMap.containsKey(userId) && FriendManager.getInstance().interactiveMap.get(userId);
                        profileButton.setVisibility(View.VISIBLE);
                        profileButton.setImageResource(interactive
                                ? R.drawable.outline_info_black_36
                                : R.drawable.outline_chat_black_36);
                    } else {
                        profileButton.setVisibility(View.GONE);
                        session.requestDetailAccount(requestId, userData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Dispatches by view id. Every exception in any branch is swallowed, so a failing
             * action simply does nothing.
             */
            @Override
            public void onClick(View v) {
                try {
                    switch (v.getId()) {
                        case R.id.btn_profile: {
                            String userId = userData.getString("user_id");
                            // For a user known to be non-interactive, the profile button hands off
                            // to `AppController.openMessenger` instead of fetching about info.
                            if (FriendManager.getInstance().interactiveMap.containsKey(userId) && !FriendManager.getInstance().interactiveMap.get(userId)) {
                                AppController.getInstance().openMessenger(activity, userId);
                                return;
                            }

                            // The spinner stays until `webReceiver` gets a reply with this
                            // `requestId`, which restores the button and hides the spinner.
                            loadingSpinner.setVisibility(View.VISIBLE);
                            profileButton.setVisibility(View.GONE);

                            JSONObject data = new JSONObject();
                            data.put("user_data", userData);
                            data.put("me_user_data", session.meUserData);
                            // A fresh id means a late reply from an earlier request no longer
                            // matches and is ignored.
                            requestId = UUID.randomUUID().toString();

                            session.runWebMethod(webContainer,requestId, "get_about", data);
                            break;
                        }

                        case R.id.favorite: {
                            // On the user's own profile, the favorite button opens the
                            // friend-update screen instead of toggling a favorite.
                            if (isSelf) {
                                Intent intent = new Intent(activity, FriendUpdateActivity.class);
                                intent.putExtra("user_data", userData.toString());
                                intent.putExtra("type", "friend_update");
                                intent.putExtra("title", "Friends History");
                                activity.startActivity(intent);
                                break;
                            }

                            // The order is toggle, redraw the icon, then persist, so the icon
                            // reflects the new state before saving.
                            isFavorite = !isFavorite;
                            updateFavoriteIcon();
                            FavoritesManager.getInstance().setFavorite(userData, isFavorite);
                            FavoritesManager.getInstance().save();

                            Toast toast = Toast.makeText(activity,
                                    isFavorite ? "Added to favorites" : "Deleted from favorites",
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            break;
                        }

                        case R.id.ibtn_back:
                            activity.finish();
                            break;

                        case R.id.home: {
                            Intent intent = new Intent(activity, MainActivity.class);
                            // `CLEAR_TOP` returns to an existing `MainActivity` in the task and
                            // finishes the activities above it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            break;
                        }

                        case R.id.icon_avatar: {
                            String userId = userData.getString("user_id");
                            boolean isFriend = isSelf || FriendManager.getInstance().getFriendIds().contains(userId);
                            // This rule differs from the profile button's: a user with no
                            // `interactiveMap` entry counts as interactive here, and only an
                            // explicit false blocks. For example, a non-friend with no entry still
                            // opens the photo viewer.
                            boolean interactive = isFriend
                                    || !FriendManager.getInstance().interactiveMap.containsKey(userId) || FriendManager.getInstance().interactiveMap.get(userId);

                            if (!interactive) {
                                Toast toast = Toast.makeText(activity, "You cannot analyze this account", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                return;
                            }

                            String sdSrc = FriendManager.getInstance().getAvatarUrl(userData);
                            // Without an avatar URL, tapping the avatar does nothing.
                            if (sdSrc == null) break;

                            JSONObject content = new JSONObject();
                            int gender = userData.has("typeUser") ? userData.getInt("typeUser") : 0;
                            content.put("sd_src", sdSrc);
                            // The photo id is the prefix followed by the whole `userData` JSON
                            // text.
                            content.put("photo_id", "profile-photo-" + userData.toString());

                            ArrayList<JSONObject> list = new ArrayList<>();
                            list.add(content);
                            // The photo list goes through the session singleton rather than the
                            // intent. The viewer only gets the index to start from.
                            AppSession.getInstance().photoList = list;

                            Intent intent = new Intent(activity, PhotoViewerActivity.class);
                            intent.putExtra("index", 0);
                            activity.startActivity(intent);
                            break;
                        }

                        case R.id.btn_unfriend: {
                            // The theme wrapper gives the dialog a light Material look whatever
                            // the activity theme is.
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(activity, android.R.style.ThemeOverlay_Material_Light)
                            );
                            builder.setTitle("Confirmation");
                            builder.setMessage("Are you sure you want to unfriend " + userData.getString("name") + "?");

                            builder.setPositiveButton("Unfriend", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JSONObject data = new JSONObject();
                                    try {
                                        data.put("user_data", userData);
                                        data.put("me_user_data", session.meUserData);
                                        // A new id ties the `unfriend` reply to this request.
                                        // `webReceiver` handles success and error for it.
                                        requestId = UUID.randomUUID().toString();

                                        session.runWebMethod(webContainer,requestId, "unfriend", data);
                                        // The progress dialog is shown after the call starts and
                                        // is dismissed by `webReceiver`.
                                        progressDialog = AppUtils.showProgressDialog(activity);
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
                    }
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Holds the title view of a section row. Section rows have no click handling.
         */
        private class SectionViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;

            SectionViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.title);
            }
        }

        /**
         * Holds the views of a clickable menu row. `lockView` is toggled per bind from the premium
         * state.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView, explainView;
            final ImageView iconView, lockView;

            ItemViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.title);
                iconView = view.findViewById(R.id.icon);
                lockView = view.findViewById(R.id.lock);
                explainView = view.findViewById(R.id.explain);
            }
        }
    }


    /**
     * Must be called before the list is used. It sets `isSelf` before `loadMenuItems` creates the
     * adapter, which later builds the header that reads `isSelf`. Throws `JSONException` if either
     * user JSON lacks `user_id`, in which case the receivers are already registered but no layout
     * manager or adapter is set.
     */
    public void register() throws JSONException {
        LocalBroadcastManager.getInstance(activity).registerReceiver(friendListReceiver,
                new IntentFilter("from_activity_to_activity"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(webReceiver,
                new IntentFilter("from_webview_to_activity"));
        
        String userId = userData.getString("user_id");

        
        if (userId.equals(session.meUserData.getString("user_id")))  isSelf = true;

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Three cases: self or friend gets the full menu; cached interactivity loads the menu with
        // that value and a toast if false; unknown gets an empty menu and leaves `aboutLoaded`
        // false so the header requests details.
        if (isSelf || FriendManager.getInstance().getFriendIds().contains(userId)) {
            aboutLoaded = true;
            loadMenuItems(true, false);  // Danh bạ, bật menu & interactive
        } else if (FriendManager.getInstance().interactiveMap.containsKey(userId)) {
            aboutLoaded = true;
            // Unboxes the cached Boolean, which is safe here because `containsKey` was checked
            // first.
            loadMenuItems(FriendManager.getInstance().interactiveMap.get(userId), true);
        } else {
            loadMenuItems(false, false);  // Lần đầu vào, chưa biết
        }
    }


    /**
     * Reacts to app-wide broadcasts. A premium change redraws all rows, so the lock state is
     * recomputed on bind. A friend-list change redraws the favorite button, including the
     * broadcast this class sends after an unfriend.
     */
    private final BroadcastReceiver friendListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("from_activity_to_activity")) {
                String method = intent.getStringExtra("method");

                if (method.equals("update_premium_version")) 
                    recyclerView.getAdapter().notifyDataSetChanged();

                if (method.equals("change_friend_lists")) 
                    updateFavoriteIcon();

            }
        }
    };

   
    /**
     * Handles replies from web calls. Only a reply carrying the current `requestId` is processed.
     * It first restores the profile button and hides the spinner, then branches on `load_msg` and
     * `method`.
     */
    private final BroadcastReceiver webReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("from_webview_to_activity")) {
                String requestId = intent.getStringExtra("request_id");
                String method = intent.getStringExtra("method");

                if (UtilsMenuFragment.this.requestId.equals(requestId)) {
                    profileButton.setVisibility(View.VISIBLE);
                    loadingSpinner.setVisibility(View.GONE);

                    String loadMsg = intent.getStringExtra("load_msg");
                  
                    
                    // `"loading"` progress messages keep the id so the final reply still matches.
                    // Any other message rotates it, so only the first final reply is acted on.
                    if (!loadMsg.equals("loading"))  UtilsMenuFragment.this.requestId = UUID.randomUUID().toString();
                    

                    // On error, an unfriend call dismisses its progress dialog. Account-detail and
                    // unfriend errors show a toast and close the activity. A `get_about` error
                    // only restores the button.
                    if (loadMsg.equals("error")) {
                        if (method.equals("unfriend"))
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                        if (method.equals("get_detail_account") || method.equals("unfriend")) {
                            Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                        return;
                    }

                    String loadData = intent.getStringExtra("load_data");
                    // A reply without data stops here for every method.
                    if (loadData == null) return;

                    
                    // The about text arrives as HTML and is shown in a bottom sheet holding a
                    // single scrollable `TextView`.
                    if (method.equals("get_about")) {
                        
                    BottomSheetDialog dialog = new BottomSheetDialog(UtilsMenuFragment.this.activity);
                    TextView textView = new TextView(UtilsMenuFragment.this.activity);
                        
                        textView.setPadding(16, 12, 16, 12);
                        textView.setMovementMethod(new ScrollingMovementMethod());
                        dialog.setContentView(textView);
                        
                        // The flagged `fromHtml` overload exists from API 24 (`N`). Older versions
                        // use the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            textView.setText(Html.fromHtml(loadData, Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            textView.setText(Html.fromHtml(loadData));
                        }
                        dialog.show();
                    
                        
                    }

                    // Merges the account-detail reply into `userData` and the shared caches, then
                    // rebuilds the header state and the menu from `is_interactive`. A missing
                    // `is_interactive` throws and skips everything after the `user_id` update.
                    if (method.equals("get_detail_account")) {
                        try {
                            JSONObject json = new JSONObject(loadData);
                         
                            if (json.has("user_id")) {
                                // The reply's id replaces the local one, and the unfriend button
                                // is re-evaluated against the friend list using that id.
                                userData.put("user_id", json.getString("user_id"));
                                        
                                try {
                                       if(!isSelf && FriendManager.getInstance().getFriendIds().contains(userData.getString("user_id"))) {
                                           unfriendButton.setVisibility(View.VISIBLE);
                                        } else {
                                           unfriendButton.setVisibility(View.GONE);
                                  } } catch (JSONException e) { e.printStackTrace();}
                            }
                            boolean isInteractive = json.getBoolean("is_interactive");
                            

                            // The interactivity is cached only when the user has a non-empty name.
                            if (!userData.getString("name").isEmpty()) 
                                FriendManager.getInstance().interactiveMap.put(userData.getString("user_id"), isInteractive);

                            // The avatar is taken only when `userData` had none, and it is cached
                            // and reloaded only when `avatarMap` has no entry for this id yet.
                            if (!userData.has("avatar") && json.has("avatar")) {
                                userData.put("avatar", json.getString("avatar"));
                                if (!FriendManager.getInstance().avatarMap.containsKey(userData.getString("user_id"))) {
                                    FriendManager.getInstance().avatarMap.put(userData.getString("user_id"), json.getString("avatar"));
                                    FriendManager.getInstance().loadAvatar(userData, avatarView);
                                }
                            }

                            // The name is filled in only when the local one is empty, and the
                            // header text is updated to match.
                            if (json.has("name") && userData.getString("name").isEmpty()) {
                                userData.put("name", json.getString("name"));
                                nameView.setText(json.getString("name"));
                            }
                            profileButton.setVisibility(View.VISIBLE);
                            profileButton.setImageResource(isInteractive
                                    ? R.drawable.outline_info_black_36
                                    : R.drawable.outline_chat_black_36);
                            // Rebuilding the menu with `showToast` set tells the user when this
                            // account cannot be analyzed.
                            loadMenuItems(isInteractive, true);
                        } catch (JSONException ignored) {
                        }
                    }

                    // After a successful unfriend, the button is hidden, the friend is removed
                    // locally, and `change_friend_lists` is broadcast, which this class's own
                    // `friendListReceiver` also receives.
                    if (method.equals("unfriend")) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        unfriendButton.setVisibility(View.GONE);
                        FriendManager.getInstance().removeFriend(userData);

                        Intent i = new Intent("from_activity_to_activity");
                        i.putExtra("method", "change_friend_lists");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
                    }
                }
            }
        }
    };

    /**
     * Pairs with `register()`. It detaches both receivers so broadcasts no longer reach this
     * object's views after the host is gone.
     */
    public void unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(friendListReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(webReceiver);
    }
}
