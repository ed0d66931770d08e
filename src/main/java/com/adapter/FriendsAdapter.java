/*
 * Binds friend JSON objects to picture cells and takes the name from "name".
 * AvatarLoader.showAvatar fills each picture. When it returns false for any cell, the adapter
 * starts listening for local broadcasts on "from_activity_to_activity" and redraws the whole grid
 * when one of them carries method "reload_adapter". The list is held by reference, so a host that
 * changes it must call refresh. A tap turns the tapped item into its JSON text and starts
 * MenuActivity with it as "user_data".
 */
package com.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.like.analyzer.R;
import com.login.MenuActivity;
import com.utils.AvatarLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Grid of the friends' profile pictures (ProfilePictureViewerActivity, 2 columns from the base).
 * Each cell shows the picture and the name; a tap opens the friend's menu.
 */
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.PictureViewHolder> {
    private final Context context;
    private final ArrayList<JSONObject> items;
    private final LayoutInflater inflater;
    /**
     * Set once and never cleared, so however many cells miss their picture, at most one receiver
     * is registered per adapter.
     */
    private boolean receiverRegistered = false;

    public FriendsAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        // Not copied: getItemCount and onBindViewHolder read the host's list directly, so its size
        // must not change between a mutation and the refresh call.
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /** The host changed the list: redraw it. */
    public void refresh() {
        notifyDataSetChanged();
    }

    /** Pictures not known yet are redrawn when AvatarLoader broadcasts reload_adapter. */
    private void registerReloadReceiver() {
        if (receiverRegistered) return;
        receiverRegistered = true;
        // The receiver is anonymous and no reference to it is kept, so this class has no way to
        // unregister it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other messages on the same action are ignored; a match redraws every cell, not
                // just the ones that were missing.
                if ("reload_adapter".equals(intent.getStringExtra("method"))) notifyDataSetChanged();
            }
        }, new IntentFilter("from_activity_to_activity"));
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PictureViewHolder(inflater.inflate(R.layout.item_profile_picture, parent, false));
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        JSONObject friend = items.get(position);
        holder.nameView.setText(friend.optString("name"));
        // Registration is lazy: an adapter whose pictures are all ready never listens for
        // broadcasts.
        if (!AvatarLoader.getInstance().showAvatar(friend, holder.imageView)) registerReloadReceiver();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class PictureViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView nameView;

        PictureViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.img);
            nameView = view.findViewById(R.id.name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // During layout changes or removal the holder can have no position; returning
                    // here avoids indexing the list with -1.
                    if (position == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(context, MenuActivity.class);
                    // The item is passed as its JSON text, which the receiving screen has to parse
                    // back.
                    intent.putExtra("user_data", items.get(position).toString());
                    context.startActivity(intent);
                }
            });
        }
    }
}
