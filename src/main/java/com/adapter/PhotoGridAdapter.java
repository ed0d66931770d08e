/*
 * Fills square thumbnail cells from JSON items. Four package-private hooks (thumbKey, countKey,
 * countIcon, viewer) choose the image key, the count key, the count icon and the viewer activity.
 * VideoGridAdapter overrides all four to show videos instead of photos. Binding loads the
 * thumbnail with Picasso, shows the video badge only when the viewer is not PhotoViewerActivity,
 * and writes the compact count. A tap first publishes the whole list in AppData.mediaItems and
 * then starts the viewer with the tapped "index". The viewer finds the list through AppData, not
 * through the intent.
 */
package com.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.AppData;
import com.like.analyzer.R;
import com.obvetro.PhotoViewerActivity;
import com.squareup.picasso.Picasso;
import com.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Square thumbnails of a photo list (3-column grid of Most_Liked_Photos_Activity), each with its
 * like count. A tap hands the whole list to the photo viewer through AppData.mediaItems and
 * opens it at the tapped index.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.GridViewHolder> {

    /**
     * Package-private so the inner holder and subclasses can read them.
     */
    final Context context;
    final ArrayList<JSONObject> items;
    private final LayoutInflater inflater;

    public PhotoGridAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Hook for the thumbnail URL key; subclasses return their own key.
     */
    String thumbKey() {
        return "sd_src";
    }

    String countKey() {
        return "like_count";
    }

    int countIcon() {
        return R.drawable.base_like;
    }

    Class<?> viewer() {
        return PhotoViewerActivity.class;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GridViewHolder(inflater.inflate(R.layout.item_grid_media, parent, false));
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        JSONObject item = items.get(position);
        String src = item.optString(thumbKey());
        // Picasso rejects an empty path with an exception, so an item without a URL gets no load
        // call.
        if (src.length() > 0) {
            Picasso.get().load(src).into(holder.image);
        }
        // Comparing classes means the badge shows for every viewer other than the photo one, so
        // the video subclass gets it without overriding anything.
        holder.videoIcon.setVisibility(viewer() == PhotoViewerActivity.class ? View.GONE : View.VISIBLE);
        // A missing count reads as 0 through optInt; for example 1530 shows as "1.5K".
        holder.count.setText(AppUtils.formatCount(item.optInt(countKey())));
        holder.count.setCompoundDrawablesWithIntrinsicBounds(countIcon(), 0, 0, 0);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image, videoIcon;
        final TextView count;

        GridViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.img);
            videoIcon = view.findViewById(R.id.icon_video);
            count = view.findViewById(R.id.text_count);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = getAdapterPosition();
            // Covers NO_POSITION (-1), which the holder reports during layout changes or after
            // removal.
            if (index < 0) return;
            // Must happen before startActivity. The list is shared by reference, so later edits by
            // the host are also seen by the viewer.
            AppData.getInstance().mediaItems = items;
            Intent intent = new Intent(context, viewer());
            intent.putExtra("index", index);
            context.startActivity(intent);
        }
    }
}
