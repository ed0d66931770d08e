/*
 * Shows a list of comment JSON objects, with a search box that filters them and an optional
 * loading row at the end. visiblePositions maps each adapter position to an index in comments;
 * filterComments rebuilds it from the lowercase query, and every bind and click goes through
 * getComment to resolve that mapping. Four shared click listeners read the row position from the
 * tapped view's tag, which onBindViewHolder sets, and open user, post, reply or media screens.
 * When hasHeader is true the first comment is a root shown in grey, always kept by the filter, and
 * reply counts are hidden. A local "reload_adapter" broadcast, registered after an avatar fails to
 * show, rebinds all rows until the adapter is detached.
 */
package com.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The full, unfiltered data; rows are never read from it directly by position, only through
     * visiblePositions.
     */
    private final ArrayList<JSONObject> comments;
    private final Context context;
    private final String source;
    private final boolean hasHeader;
    private final boolean searchEnabled;
    private final LinearLayout searchContainer;
    private final SearchView searchView;
    private final LayoutInflater inflater;
    /**
     * Adapter position to comment index, e.g. after filtering [0, 3, 7] shows comments 0, 3 and 7
     * as rows 0 to 2.
     */
    private final ArrayList<Integer> visiblePositions = new ArrayList<>();
    /**
     * The two view types; getItemViewType only ever returns these, so onCreateViewHolder handles
     * both.
     */
    private final int viewTypeItem = 0;
    private final int viewTypeProgress = 1;
    /**
     * One instance of each is shared by all rows; each finds its comment through the position
     * stored in the clicked view's tag.
     */
    private final View.OnClickListener avatarClickListener, detailClickListener, replyClickListener, 
            attachmentClickListener;
    /**
     * Kept lowercase and trimmed so matching in filterComments is case-insensitive.
     */
    private String query = "";
    private RecyclerView recyclerView;
    /**
     * While loadingMore is true one extra progress row follows the comments.
     */
    private boolean loadingMore = false, receiverRegistered = false;
    private BroadcastReceiver reloadReceiver;

    public CommentAdapter(Context context, ArrayList<JSONObject> comments, String source, boolean hasHeader)
    {

        this.context = context;
        this.source = source;
        this.hasHeader = hasHeader;
        this.comments = comments;
        this.inflater = LayoutInflater.from(context);

        // Always true here, so the search box and filter are always active.
        searchEnabled = true;

        // The context must be an Activity whose layout has this container holding a SearchView;
        // otherwise construction fails.
        searchContainer = ((Activity)context).findViewById(R.id.ll_search_container);
        searchView = searchContainer.findViewById(R.id.search_view);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the collapsed search icon expands it for typing.
                searchView.setIconified(false);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only hides the keyboard focus; filtering already happens on each text
                // change.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke refilters and rebinds the whole list.
                query = s.toLowerCase().trim();
                filterComments();
                return false;
            }
        });

        // Initially every comment is visible, in order.
        for (int i = 0; i < comments.size(); i++)
            visiblePositions.add(i);

        avatarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int position = (int) view.getTag();
                    // The tag is the adapter position set during binding, mapped to the comment
                    // through visiblePositions.
                    JSONObject comment = getComment(position);
                    JSONObject user = comment.getJSONObject("user");

                    Intent intent = new Intent(CommentAdapter.this.context, MenuActivity.class);
                    intent.putExtra("user_data", user.toString());
                    CommentAdapter.this.context.startActivity(intent);
                }
                catch (Exception ex){ AppUtils.logError(ex); }
            }
        };

        detailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int position = (int) view.getTag();
                    JSONObject comment = getComment(position);
                    // Both post_id and owner are needed to open a post; without either the tap is
                    // logged and ignored.
                    if (!comment.has("post_id"))
                    {
                        AppUtils.log("xuat hien loi 000===>>>"+comment.toString());
                        return;
                    }

                    if (!comment.has("owner"))
                    {
                        AppUtils.log("xuat hien loi 111===>>>"+comment.toString());
                        return;
                    }

                    JSONObject owner = comment.getJSONObject("owner");
                    Intent intent = new Intent(CommentAdapter.this.context, ShowPostListsActivity.class);
                    intent.putExtra("user_data", owner.toString());
                    intent.putExtra("type", "show-detail-post");
                    intent.putExtra("post_id", comment.getString("post_id"));
                    intent.putExtra("title", "Show post");
                    CommentAdapter.this.context.startActivity(intent);

                }
                catch (Exception ex){ AppUtils.logError(ex); }
            }
        };

        replyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int position = (int) view.getTag();
                    JSONObject comment = getComment(position);
                    // The reply screen receives the comment ID, its author's JSON and the full
                    // comment as the root to show.
                    Intent i = new Intent(context, CommentsActivity.class);
                    i.putExtra("comment_id", comment.getString("id"));
                    i.putExtra("user_data", comment.getJSONObject("user").toString());
                    i.putExtra("type", "comments-from-reply");
                    i.putExtra("title", "Reply");
                    i.putExtra("mRootComment", comment.toString());
                    context.startActivity(i);
                }
                catch (Exception ex){ AppUtils.logError(ex); }
            }
        };

        attachmentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int position = (int) view.getTag();
                    JSONObject comment = getComment(position);
                    // A single "attachment" wins over the "attachments" array; otherwise the first
                    // array entry decides video versus photo.
                    JSONObject attachment = comment.has("attachment") ? comment.getJSONObject("attachment") : comment.getJSONArray("attachments").getJSONObject(0);

                    ArrayList<JSONObject> mAttachmentList = new ArrayList<JSONObject>();
                    if (comment.has("attachment"))
                    {
                        mAttachmentList.add(comment.getJSONObject("attachment"));
                    }
                    else
                    {
                        mAttachmentList = AppUtils.toList(comment.getJSONArray("attachments"));
                    }

                    if (attachment.has("video_id"))
                    {
                        // The media list travels through the shared AppData singleton rather than
                        // the intent, so it must be set before the viewer starts.
                        AppData.getInstance().mediaItems = mAttachmentList;
                        Intent intent = new Intent(CommentAdapter.this.context, VideoViewerActivity.class);
                        // The viewer opens at the first item.
                        intent.putExtra("index", 0);
                        CommentAdapter.this.context.startActivity(intent);
                    }
                    else
                    {
                        AppData.getInstance().mediaItems = mAttachmentList;
                        Intent intent = new Intent(CommentAdapter.this.context, PhotoViewerActivity.class);
                        intent.putExtra("index", 0);
                        CommentAdapter.this.context.startActivity(intent);
                    }
                }
                catch (Exception ex){ AppUtils.logError(ex); }
            }
        } ;
    }

    // Refreshes the list when a reload_adapter broadcast arrives.
    private void registerReloadReceiver()
    {
        // Registers at most once per attachment, however many avatars fail.
        if (receiverRegistered) return;
        receiverRegistered = true;
        reloadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("from_activity_to_activity"))
                {
                    if (intent.getStringExtra("method").equals("reload_adapter"))
                    {
                        notifyDataSetChanged();
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver, new IntentFilter("from_activity_to_activity"));
    }

    private JSONObject getComment(int position) {
        // Throws IndexOutOfBoundsException if position is past the visible rows, such as the
        // loading row's position.
        int commentIndex = visiblePositions.get(position);
        return comments.get(commentIndex);
    }

    private void setFormattedText(TextView textView, JSONObject text, boolean isTitle) throws  JSONException
    {
        // Same blue used for plain author names in onBindViewHolder.
        final int mColorTitleName = Color.parseColor("#385898");
        if (text.has("ranges")) {

            JSONArray mRanges = text.getJSONArray("ranges");

            Spannable spannable = new SpannableString(text.getString("text"));
            // Each range colours (title) or bolds (body) text from offset to offset + length, e.g.
            // offset 4 and length 5 covers characters 4 to 8; a range past the text end makes
            // setSpan throw.
            for (int i = 0; i < mRanges.length(); i++)
            {
                JSONObject range = mRanges.getJSONObject(i);
                if (isTitle)
                {
                    spannable.setSpan(new ForegroundColorSpan(mColorTitleName), range.getInt("offset"), range.getInt("offset") + range.getInt("length"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else
                {
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), range.getInt("offset"), range.getInt("offset") + range.getInt("length"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }
            textView.setText(spannable);
        }
        else
        {
            // Without ranges the text is shown plain.
            textView.setText(text.getString("text"));
        }
    }

    @Override
    public int getItemCount()
    {
        int size = visiblePositions.size();
        if (searchEnabled)
        {
            // Visibility follows the unfiltered list, so the search box stays shown even when a
            // query matches nothing.
            if (comments.size() > 0)
                searchContainer.setVisibility(View.VISIBLE);
            else
                searchContainer.setVisibility(View.GONE);
        }

        recyclerView.setNestedScrollingEnabled(size > 0);
        // For example, 5 visible comments with the footer on give 6 rows, the footer at position
        // 5.
        if (loadingMore) return size + 1;
        else return size;
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row is always the last position.
        if (loadingMore && position == getItemCount() - 1) return viewTypeProgress;
        return viewTypeItem;
    }

    public void hideLoadingFooter() {
        // The flag changes before the notify call so the adapter's count already matches what the
        // notification says.
        loadingMore = false;
        // The loading row sits at visiblePositions.size().
        notifyItemRemoved(visiblePositions.size());
    }

    public void showLoadingFooter() {
        loadingMore = true;
        // The new row goes right after the last visible comment, the position equal to
        // visiblePositions.size().
        notifyItemInserted(visiblePositions.size());
    }

    public void filterComments()
    {
        visiblePositions.clear();
        // An empty query restores every comment in order.
        if (!searchEnabled || query.length() == 0)
        {
            for (int i = 0; i < comments.size(); i++)
                visiblePositions.add(i);
        }
        else
        {
            // The header stays as row 0 whatever the query, so onBindViewHolder can still style
            // position 0 as the header.
            if (hasHeader) visiblePositions.add(0);
            int index = hasHeader ? 1 : 0;
            for (int i = index; i < comments.size(); i++)
            {
                JSONObject comment = comments.get(i);
                try
                {
                    // Missing user, body or title count as empty text, so they never match a
                    // non-empty query.
                    String name = "";
                    if (comment.has("user"))
                    {
                        JSONObject user = comment.getJSONObject("user");
                        name = user.getString("name").toLowerCase();
                    }

                    String body = "";
                    if (comment.has("body"))
                    {
                        JSONObject text = comment.getJSONObject("body");
                        body = text.getString("text").toLowerCase();
                    }

                    String title = "";
                    if (comment.has("title"))
                    {
                        JSONObject text = comment.getJSONObject("title");
                        title = text.getString("text").toLowerCase();
                    }

                    // Substring match on any field: query "ann" matches a user named "Anna" or a
                    // body containing "planned".
                    if (name.contains(query) || body.contains(query) || title.contains(query))
                    {
                        visiblePositions.add(i);
                    }
                }
                catch (JSONException e) {
                    // A comment with a malformed field is left out of the results.
                    e.printStackTrace();
                }
            }

        }
        // Positions shift arbitrarily after filtering, so a full rebind is used instead of
        // item-level notifications.
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Starts disabled; getItemCount turns it on once rows exist.
        this.recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The host detaches the list when its screen is destroyed; the reload receiver goes too.
        if (reloadReceiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadReceiver);
        receiverRegistered = false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        try
        {

            // The footer has no comment behind it, so it returns before getComment is called.
            if (getItemViewType(position) == viewTypeProgress)
            {
                ProgressViewHolder vh = (ProgressViewHolder) holder;
                vh.progressBar.setIndeterminate(true);
                return;
            }

            CommentViewHolder vh = (CommentViewHolder) holder;

            JSONObject mComment = getComment(position);

            // Every comment needs a user object; without it the catch below skips the rest of the
            // binding.
            JSONObject mUser = mComment.getJSONObject("user");

            // Comments with a title show it in grey with blue name ranges; others show the
            // author's name in blue.
            if (mComment.has("title"))
            {
                vh.nameView.setTextColor(Color.parseColor("#4B4F56"));
                setFormattedText(vh.nameView, mComment.getJSONObject("title"), true);
            }
            else
            {
                vh.nameView.setTextColor(Color.parseColor("#385898"));
                vh.nameView.setText(mUser.getString("name"));
            }

            // The tag is what avatarClickListener reads to find this row's comment.
            vh.avatarView.setTag(position);
            boolean showAvatar = AvatarLoader.getInstance().showAvatar(mUser, vh.avatarView);
            if (!showAvatar)
            {
                registerReloadReceiver();
            }

            vh.timeView.setText(AppUtils.formatTime(mComment));

            if (mComment.has("body"))
            {
                vh.bodyView.setVisibility(View.VISIBLE);
                setFormattedText(vh.bodyView, mComment.getJSONObject("body"), false);
            }
            else
            {
                vh.bodyView.setVisibility(View.GONE);
            }


            // Either a single attachment or an attachments array makes the thumbnail area visible.
            if (!mComment.has("attachment") && !mComment.has("attachments"))
            {
                vh.attachmentContainer.setVisibility(View.GONE);
            }
            else
            {
                vh.attachmentContainer.setTag(position);
                vh.attachmentContainer.setVisibility(View.VISIBLE);

                JSONObject attachment = mComment.has("attachment") ? mComment.getJSONObject("attachment") : mComment.getJSONArray("attachments").getJSONObject(0);

                // Videos show their thumb image with a play icon; photos show their sd_src image.
                if (attachment.has("video_id"))
                {
                    vh.playIconView.setVisibility(View.VISIBLE);
                    Picasso.get()
                            .load(attachment.getString("thumb"))
                            .into(vh.attachmentView);
                }
                else
                {
                    vh.playIconView.setVisibility(View.GONE);
                    Picasso.get()
                            .load(attachment.getString("sd_src"))
                            .into(vh.attachmentView);
                }

                if (mComment.has("attachments") && mComment.getJSONArray("attachments").length() > 1)
                {
                    vh.photoCountView.setVisibility(View.VISIBLE);
                    // Counts the attachments beyond the one shown, e.g. 4 attachments give "+3".
                    vh.photoCountView.setText("+" + (mComment.getJSONArray("attachments").length() - 1));
                }
                else
                {
                    vh.photoCountView.setVisibility(View.GONE);
                }
            }

            if (mComment.has("reactors"))
            {
                vh.likeCountView.setVisibility(View.VISIBLE);
                vh.likeCountView.setText(mComment.getString("reactors"));
            }
            else
            {
                vh.likeCountView.setVisibility(View.GONE);
            }

            // Reply counts are hidden in header mode, e.g. 1 gives "1 Reply" and 3 gives "3
            // Replies".
            if (mComment.has("reply_count") && !hasHeader)
            {
                vh.replyView.setTag(position);
                vh.replyView.setVisibility(View.VISIBLE);
                int replyCount = mComment.getInt("reply_count");
                vh.replyView.setText(replyCount + (replyCount == 1 ? " Reply" : " Replies"));
            }
            else
            {
                vh.replyView.setVisibility(View.GONE);
            }

            if (hasHeader)
            {
                // Row 0 is the root comment: grey background and no left indent view; the rest
                // reset to white because holders are recycled.
                if (position == 0)
                {
                    vh.itemView.setBackgroundColor(Color.parseColor("#f5f5f5"));
                    vh.leftView.setVisibility(View.GONE);
                }
                else
                {
                    vh.itemView.setBackgroundColor(Color.WHITE);
                    vh.leftView.setVisibility(View.VISIBLE);
                }
            }

            // The detail icon appears only for these three sources, which lead to comments on
            // other posts.
            if (source.equals("comments-from-friends") || source.equals("tagged") || source.equals("liked_post"))
            {
                vh.detailView.setTag(position);
                vh.detailView.setVisibility(View.VISIBLE);
            }
            else
            {
                vh.detailView.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == viewTypeItem)
        {
            View view = inflater.inflate(R.layout.item_comment, parent, false);
            return new CommentViewHolder(view);
        }
        else if (viewType == viewTypeProgress)
        {
            View view = inflater.inflate(R.layout.item_progressbar, parent, false);
            return new ProgressViewHolder(view);
        }
        // Reached only for an unknown view type, which getItemViewType never produces.
        return null;
    }

    /**
     * Static because it needs nothing from the adapter.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder
    {
        public final ProgressBar progressBar;
        public ProgressViewHolder(View v)
        {
            super(v);
            progressBar = v.findViewById(R.id.itemProgressbar);
        }
    }

    /**
     * Inner rather than static so its constructor can attach the adapter's shared click listeners.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder
    {
        final View leftView;
        final TextView nameView;
        final TextView timeView;
        final TextView bodyView;
        final TextView likeCountView;
        final TextView photoCountView;
        final ImageView attachmentView;
        final ImageView avatarView;
        final ImageView playIconView;
        final ImageView detailView;
        final View attachmentContainer;
        final TextView replyView;

        CommentViewHolder(View itemView)
        {
            super(itemView);
            leftView = itemView.findViewById(R.id.left_view);
            nameView = itemView.findViewById(R.id.text_name);
            timeView = itemView.findViewById(R.id.text_time);
            bodyView = itemView.findViewById(R.id.text_body_comment);
            likeCountView = itemView.findViewById(R.id.text_like_count);
            photoCountView = itemView.findViewById(R.id.text_photo_count);
            attachmentView = itemView.findViewById(R.id.icon_attachment);
            avatarView = itemView.findViewById(R.id.icon_avatar);
            playIconView = itemView.findViewById(R.id.icon_play_video);
            detailView = itemView.findViewById(R.id.icon_detail);
            attachmentContainer = itemView.findViewById(R.id.rl_attachment_container);
            replyView = itemView.findViewById(R.id.text_reply);

            avatarView.setOnClickListener(avatarClickListener);
            attachmentContainer.setOnClickListener(attachmentClickListener);
            replyView.setOnClickListener(replyClickListener);
            detailView.setOnClickListener(detailClickListener);

        }
    }
}
