/*
 * Shows a list of posts, each held as a JSON object, as item_post rows in a RecyclerView, and can
 * filter the list by a search query. The filteredPositions list maps each shown row to an index in
 * posts, and every read goes through getPost, so binding and clicks both follow the current
 * filter. Binding fills in counts, an HTML header, thumbnails of the first photo and first video,
 * and the owner avatar. Clicks open menu, detail, comment or media screens with data taken from
 * the post. The adapter must be attached to its RecyclerView before getItemCount runs, because
 * that method uses the stored recyclerView reference.
 */
package com.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmetec.CommentsActivity;
import com.talmetec.ShowPostListsActivity;
import com.app.AppData;
import com.like.analyzer.R;
import com.login.MenuActivity;
import com.obvetro.PhotoViewerActivity;
import com.obvetro.VideoViewerActivity;
import com.squareup.picasso.Picasso;
import com.utils.AppUtils;
import com.utils.AvatarLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;

    private final LayoutInflater inflater;
    /**
     * The caller's list is kept by reference, and the index mapping is built from posts.size()
     * only in the constructor and in filterPosts, so after the caller adds or removes posts,
     * filterPosts must run before the list is redrawn.
     */
    private final ArrayList<JSONObject> posts;

    /**
     * Decides whether search is enabled, whether the feedback bar is hidden ("get_stories"), and
     * whether the video viewer gets favorites disabled.
     */
    private final String listType;

    private boolean searchEnabled;
    private LinearLayout searchContainer;
    private SearchView searchView;
    /**
     * Entry k is the index in posts of the k-th shown row; for example, with five posts and a
     * query matching posts 1 and 3 this holds [1, 3], so row 1 shows posts.get(3).
     */
    private final ArrayList<Integer> filteredPositions = new ArrayList<>();
    /**
     * Always stored lowercased and trimmed; an empty query means every post is shown.
     */
    private String searchQuery = "";
    private RecyclerView recyclerView;

    public PostAdapter(Context context, ArrayList<JSONObject> posts, String listType) {

        this.context = context;
        this.listType = listType;
        this.posts = posts;
        this.inflater = LayoutInflater.from(context);

        // Only these three list types get search, and they require the context to be an Activity
        // whose current layout contains ll_search_container with a search_view inside it.
        if (listType.equals("popular_posts") ||
                listType.equals("top_posts_today") ||
                listType.equals("new_friends_posts")) {

            this.searchEnabled = true;

            searchContainer = ((Activity) context).findViewById(R.id.ll_search_container);
            searchView = searchContainer.findViewById(R.id.search_view);
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click anywhere on the collapsed search view expands it into an editable
                    // field.
                    searchView.setIconified(false);
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only clears focus to hide the keyboard, because filtering has
                    // already been done on each text change.
                    searchView.clearFocus();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // The list is filtered again on every keystroke; lowercasing and trimming make
                    // " Ann" match an owner named "anna".
                    searchQuery = newText.toLowerCase().trim();
                    filterPosts();
                    return false;
                }
            });

        }

        // The starting mapping is the identity [0, 1, ..., n-1], so every post is shown before any
        // search.
        for (int i = 0; i < posts.size(); i++) {
            filteredPositions.add(i);
        }
    }


    /**
     * Guards registerReloadReceiver so the broadcast receiver is added at most once per adapter, even
     * though every bind with a missing avatar calls it.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver reloadReceiver;

    /**
     * Registers a local receiver that redraws every row when it gets action
     * "from_activity_to_activity" with extra method "reload_adapter", so avatars that were missing
     * at bind time can appear later.
     */
    private void registerReloadReceiver() {
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;

        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("from_activity_to_activity") && intent.getStringExtra("method").equals("reload_adapter")) {
                    PostAdapter.this.notifyDataSetChanged();
                }
            }
        };

        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context).registerReceiver(reloadReceiver, new IntentFilter("from_activity_to_activity"));
    }

    /**
     * Caches the row's views; its click handling looks up the post with getAdapterPosition and
     * getPost, so it respects the current filter.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView htmlText, detailButton, likeCountText, commentCountText, photoCountText, videoCountText;
        final ImageView photoIcon, videoIcon, avatarIcon;
        final LinearLayout feedbackBar;
        final View videoCountDivider;
        final View photoContainer;
        final View videoContainer;

        PostViewHolder(View itemView) {
            super(itemView);

            htmlText = itemView.findViewById(R.id.html);
            detailButton = itemView.findViewById(R.id.show_detail);
            likeCountText = itemView.findViewById(R.id.text_like_count);
            commentCountText = itemView.findViewById(R.id.text_comment_count);
            photoCountText = itemView.findViewById(R.id.text_photo_count);
            videoCountText = itemView.findViewById(R.id.text_video_count);
            photoIcon = itemView.findViewById(R.id.icon_photo);
            videoIcon = itemView.findViewById(R.id.icon_video);
            photoContainer = itemView.findViewById(R.id.rl_photo_container);
            videoContainer = itemView.findViewById(R.id.rl_video_container);
            videoCountDivider = itemView.findViewById(R.id.view_below_video_count);
            avatarIcon = itemView.findViewById(R.id.icon_avatar);
            feedbackBar = itemView.findViewById(R.id.feedback_bar);

            // Story lists hide the feedback bar; this is decided once per holder, since listType
            // never changes.
            if (listType.equals("get_stories")) {
                feedbackBar.setVisibility(View.GONE);
            } else {
                feedbackBar.setVisibility(View.VISIBLE);
            }

            // The photo and video icons are not wired here: onBindViewHolder gives them the shared
            // itemClickListener, which reads the position from a view tag.
            commentCountText.setOnClickListener(this);
            avatarIcon.setOnClickListener(this);
            detailButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Every branch needs an "owner" object on the post; if it is missing, the
            // JSONException is caught and logged and no screen opens.
            int id = view.getId();
            if (id == R.id.icon_avatar) {

                //showing user menu
                try {

                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout
                    // is pending; getPost then throws, and the catch logs the error.
                    JSONObject postObj = getPost(this.getAdapterPosition());
                    Intent intent = new Intent(context, MenuActivity.class);
                    intent.putExtra("user_data", postObj.getJSONObject("owner").toString());
                    context.startActivity(intent);
                } catch (Exception error) {
                    AppUtils.logError(error);
                }
            } else if (id == R.id.show_detail) {
                try {

                    JSONObject postObj = getPost(this.getAdapterPosition());
                    Intent intent = new Intent(context, ShowPostListsActivity.class);
                    intent.putExtra("user_data", postObj.getJSONObject("owner").toString());
                    // Reached only on cropped posts, because the detail button is made visible
                    // only when is_cropped is true; the post id lets the next screen load the full
                    // post.
                    intent.putExtra("type", "show-detail-post");
                    intent.putExtra("post_id", postObj.getString("id"));
                    intent.putExtra("title", "Show post");
                    context.startActivity(intent);
                } catch (Exception error) {
                    AppUtils.logError(error);
                }
            } else if (id == R.id.text_comment_count) {

                //showing comments
                try {

                    JSONObject postObj = getPost(this.getAdapterPosition());
                    Intent intent = new Intent(context, CommentsActivity.class);
                    intent.putExtra("post_id", postObj.getString("id"));
                    intent.putExtra("user_data", postObj.getJSONObject("owner").toString());
                    intent.putExtra("type", "comments-from-article");
                    intent.putExtra("title", "Comment");
                    context.startActivity(intent);
                } catch (Exception error) {
                    AppUtils.logError(error);
                }
            }

        }
    }

    /**
     * Turns a shown row position into the matching post, so callers must pass a position that is
     * valid for the current filter.
     */
    private JSONObject getPost(int position) {

        int postPosition = filteredPositions.get(position);
        return posts.get(postPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = inflater.inflate(R.layout.item_post, parent, false);

        return new PostViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Besides counting rows, toggles the search bar based on the unfiltered posts, so the bar
        // stays visible when a query matches nothing, and allows nested scrolling only when there
        // is at least one row.
        int count = filteredPositions.size();
        if (searchEnabled) {
            if (posts.size() > 0) {
                searchContainer.setVisibility(View.VISIBLE);
            } else {
                searchContainer.setVisibility(View.GONE);
            }
        }

        this.recyclerView.setNestedScrollingEnabled(count > 0);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a constant view type is returned.
        super.getItemViewType(position);

        return 1;
    }

    public void filterPosts() {

        // The mapping is rebuilt from scratch and then announced with notifyDataSetChanged,
        // because filtering can shift rows anywhere.
        filteredPositions.clear();

        // With search off or an empty query, the identity mapping is restored.
        if (!searchEnabled || searchQuery.length() == 0) {
            for (int i = 0; i < posts.size(); i++) {
                filteredPositions.add(i);
            }
            notifyDataSetChanged();
            return;
        }

        try {
            for (int i = 0; i < posts.size(); i++) {

                JSONObject post = posts.get(i);

                // Checks owner name, then html, then body; the else-if chain adds each post at
                // most once. For example, query "cat" matches a post whose body is "My Cat" even
                // when its owner name does not match.
                if (post.has("owner") &&
                        post.getJSONObject("owner").has("name") &&
                        post.getJSONObject("owner").getString("name").toLowerCase().contains(searchQuery)) {

                    filteredPositions.add(i);
                } else if (post.has("html") && post.getString("html").toLowerCase().contains(searchQuery)) {

                    filteredPositions.add(i);
                } else if (post.has("body") && post.getString("body").toLowerCase().contains(searchQuery)) {

                    filteredPositions.add(i);
                }

            }
        } catch (JSONException e) {

            // A JSON error ends the loop early, so only the posts matched before it stay in the
            // list that is then shown.
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    /**
     * A single listener serves the photo and video icons of all rows; it tells them apart by view
     * id and finds the row through the view tag.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {
                // The tag holds the shown position from the last bind, so getPost maps it through
                // the filter to the right post.
                int position = (int) view.getTag();
                JSONObject postObj = getPost(position);

                if (view.getId() == R.id.icon_photo) {

                    JSONArray photos = postObj.getJSONArray("photos");

                    ArrayList<JSONObject> photoList = new ArrayList<>();
                    for (int i = 0; i < photos.length(); i++) {
                        JSONObject photo = photos.getJSONObject(i);
                        photoList.add(photo);
                    }

                    // The media list travels to the viewer through the AppData singleton rather
                    // than the intent, and the viewer always opens at the first item.
                    AppData.getInstance().mediaItems = photoList;
                    Intent intent = new Intent(context, PhotoViewerActivity.class);
                    intent.putExtra("index", 0);
                    context.startActivity(intent);
                }

                if (view.getId() == R.id.icon_video) {
                    JSONArray videos = postObj.getJSONArray("videos");
                    ArrayList<JSONObject> videoList = new ArrayList<>();
                    for (int i = 0; i < videos.length(); i++) {
                        JSONObject video = videos.getJSONObject(i);
                        videoList.add(video);
                    }
                    AppData.getInstance().mediaItems = videoList;
                    Intent intent = new Intent(context, VideoViewerActivity.class);
                    intent.putExtra("index", 0);
                    // Story lists open the video viewer with favorites disabled.
                    if (listType.equals("get_stories")) {
                        intent.putExtra("mDisableFavorite", true);
                    }
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The stored reference is used by getItemCount; nested scrolling starts off until the
        // count shows that there are rows.
        this.recyclerView = recyclerView;
        this.recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The host detaches the list when its screen is destroyed; the reload receiver goes too.
        if (reloadReceiver != null) androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context).unregisterReceiver(reloadReceiver);
        // Clearing the flag lets a later bind register the receiver again if the adapter is
        // attached again.
        receiverRegistered = false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder myholder, int position) {

        // Any error is logged, and the rest of the row is not updated, so views not yet set keep
        // the values from the previous post bound to this recycled holder.
        try {
            PostViewHolder holder = (PostViewHolder) myholder;
            JSONObject postObj = getPost(position);

            //Set like count
            if (postObj.has("reaction_count")) {
                // A missing reaction_count shows as "0".
                int reactionCount = postObj.getInt("reaction_count");
                holder.likeCountText.setText(AppUtils.formatCount(reactionCount));
            } else {
                holder.likeCountText.setText("0");
            }

            //Set comment count
            if (postObj.has("comment_count")) {
                int commentCount = postObj.getInt("comment_count");
                if (commentCount == 9999999) {
                    holder.commentCountText.setText("+1");
                } else {
                    holder.commentCountText.setText(AppUtils.formatCount(commentCount));
                }
            } else {
                holder.commentCountText.setText("0");
            }

            // show html if any
            String htmlText = null;
            // html from the post takes priority; otherwise a header is built from the owner name
            // in bold blue, plus the formatted timestamp in small grey when there is one; with
            // neither, the text view is hidden.
            if (postObj.has("html")) {
                htmlText = postObj.getString("html");
            } else if (postObj.has("owner") && postObj.getJSONObject("owner").has("name")) {
                htmlText = "<b><font color=#007AFF>" + postObj.getJSONObject("owner").getString("name") + "</font></b>";
                if (postObj.has("timestamp")) {
                    htmlText += "<br /><font color=#808080><small>" + AppUtils.formatTime(postObj.getInt("timestamp")) + "</small></font>";
                }
            }

            if (htmlText != null) {
                holder.htmlText.setVisibility(View.VISIBLE);
                // API 24 and later take an explicit mode; older versions use the single-argument
                // Html.fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.htmlText.setText(new SpannableString(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT)));
                } else {
                    holder.htmlText.setText(new SpannableString(Html.fromHtml(htmlText)));
                }
            } else {
                holder.htmlText.setVisibility(View.GONE);
            }

            //show detail button
            if (postObj.has("is_cropped") && postObj.getBoolean("is_cropped")) {
                holder.detailButton.setVisibility(View.VISIBLE);
            } else {
                holder.detailButton.setVisibility(View.GONE);
            }

            //show first photo
            if (postObj.has("photos") && postObj.getJSONArray("photos").length() > 0) {
                holder.photoContainer.setVisibility(View.VISIBLE);
                JSONArray photos = postObj.getJSONArray("photos");
                // Only the first photo is shown as a thumbnail; an empty "photos" array hides the
                // photo like a missing one.
                String src = photos.getJSONObject(0).getString("sd_src");

                // Picasso loads the sd_src image into the icon asynchronously.
                Picasso.get().load(src).into(holder.photoIcon);

                //show photo count
                if (photos.length() > 1) {
                    holder.photoCountText.setVisibility(View.VISIBLE);
                    holder.photoCountText.setText("+" + (photos.length() - 1));
                } else {
                    holder.photoCountText.setVisibility(View.GONE);
                }

            } else {
                holder.photoContainer.setVisibility(View.GONE);
            }

            //show first video
            if (postObj.has("videos") && postObj.getJSONArray("videos").length() > 0) {
                holder.videoContainer.setVisibility(View.VISIBLE);
                JSONArray videos = postObj.getJSONArray("videos");
                // The video container shows the first video's "thumb" image, not the video itself.
                String src = videos.getJSONObject(0).getString("thumb");

                Picasso.get().load(src).into(holder.videoIcon);

                //show video count
                if (videos.length() > 1) {
                    holder.videoCountDivider.setVisibility(View.VISIBLE);
                    holder.videoCountText.setVisibility(View.VISIBLE);
                    holder.videoCountText.setText("+" + (videos.length() - 1));
                } else {
                    holder.videoCountDivider.setVisibility(View.GONE);
                    holder.videoCountText.setVisibility(View.GONE);
                }
            } else {
                holder.videoContainer.setVisibility(View.GONE);
            }

            //Show avatar
            if (postObj.has("owner")) {
                // showAvatar returns false when it cannot show the avatar yet; the adapter then
                // registers its receiver so that a later "reload_adapter" broadcast redraws the
                // rows.
                boolean hasAvatar = AvatarLoader.getInstance().showAvatar(postObj.getJSONObject("owner"), holder.avatarIcon);
                if (!hasAvatar) {
                    registerReloadReceiver();
                }
            }

            // The tags are reset on every bind so that recycled icons point at their current row.
            holder.videoIcon.setTag(position);
            holder.photoIcon.setTag(position);

            holder.videoIcon.setOnClickListener(itemClickListener);
            holder.photoIcon.setOnClickListener(itemClickListener);

        } catch (Exception e) {
            AppUtils.logError("e===>>>" + e.getMessage());
        }
    }

}
