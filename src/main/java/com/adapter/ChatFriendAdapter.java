/*
 * Binds a list of chat partners, each a JSON object, into rows showing name, avatar, time since
 * the last message, a "not friend" marker and a message count. Tapping a row opens a dialog that
 * either starts the account screen with the friend's JSON or shows the chat history. When an
 * avatar cannot be shown at bind time, the adapter listens for a local "reload_adapter" broadcast
 * and then rebinds every row. The attached RecyclerView is stored on attach and its nested
 * scrolling is switched on only while the list has items. The receiver lives from the first
 * missing avatar until the adapter is detached.
 */
package com.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.like.analyzer.R;
import com.login.MenuActivity;
import com.utils.AppUtils;
import com.utils.AvatarLoader;
import com.utils.FriendListManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFriendAdapter extends RecyclerView.Adapter<ChatFriendAdapter.ChatFriendViewHolder>
{
    /**
     * Rows are read by position straight from this list, so callers that change it must notify the
     * adapter.
     */
    final ArrayList<JSONObject> friends;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Set in onAttachedToRecyclerView; getItemCount writes to it, so it must be attached before
     * counts are asked for.
     */
    private RecyclerView recyclerView;
    /**
     * Keeps the broadcast receiver from being registered twice while attached; reset on detach so
     * a later attach can register again.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver reloadReceiver;

    public ChatFriendAdapter(Context mContext, ArrayList<JSONObject> mFriends)
    {
        this.context = mContext;
        this.friends = mFriends;
        this.inflater = LayoutInflater.from(mContext);
    }

    // Refreshes the list when a reload_adapter broadcast arrives.
    private void registerReloadReceiver()
    {
        // Many rows may lack an avatar in one pass; only the first one registers.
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
                        // Rebinds every row, which gives AvatarLoader another chance at each
                        // avatar.
                        notifyDataSetChanged();
                    }
                }
            }
        };

        // onDetachedFromRecyclerView unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver, new IntentFilter("from_activity_to_activity"));
    }

    @Override
    public void onBindViewHolder(ChatFriendAdapter.ChatFriendViewHolder holder, int position)
    {
        try
        {
            // Any missing key or wrong type throws here or below; the catch prints it and the
            // views not yet set keep whatever the recycled holder showed before.
            JSONObject friend = friends.get(position);
            String user_id = friend.getString("user_id");
            holder.nameView.setText(friend.getString("name"));

            boolean showAvatar = AvatarLoader.getInstance().showAvatar(friend, holder.avatarView);
            if (!showAvatar)
            {
                // Registered only once a row's avatar could not be shown right away.
                registerReloadReceiver();
            }

            // "timestamp" is read as an int and passed to AppUtils.timeAgo.
            String ago = "last message: " + AppUtils.timeAgo(friend.getInt("timestamp")) + " ago";
            // For example, a friend whose user_id is absent from the friend list gets "last
            // message: <ago> ago · not friend".
            if (!FriendListManager.getInstance().getFriendIds().contains(user_id))
                ago += " \u00b7 not friend";

            holder.agoView.setText(ago);
            // Concatenating with "" turns the int count into a string, so setText shows the number
            // rather than treating it as a resource ID.
            holder.messageCountView.setText("" + friend.getInt("messages_count"));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public ChatFriendAdapter.ChatFriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflater.inflate(R.layout.item_chat_friend, parent, false);
        return new ChatFriendViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        int size = friends.size();
        // Side effect on each count query: nested scrolling is on only when there are rows, e.g.
        // off for an empty list.
        recyclerView.setNestedScrollingEnabled(size > 0);
        return size;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Starts disabled until getItemCount first reports rows.
        this.recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The host detaches the list when its screen is destroyed; the reload receiver goes too.
        if (reloadReceiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadReceiver);
        receiverRegistered = false;
    }

    public class ChatFriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final ImageView avatarView;
        final TextView messageCountView;
        final TextView nameView;
        final TextView agoView;

        ChatFriendViewHolder(View itemView)
        {
            super(itemView);
            avatarView = itemView.findViewById(R.id.icon_avatar);
            messageCountView = itemView.findViewById(R.id.count_message);
            nameView = itemView.findViewById(R.id.name);
            agoView = itemView.findViewById(R.id.ago);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // If the row was removed or the data changed before the click is handled,
            // getAdapterPosition returns NO_POSITION (-1) and the click is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // The friend is captured now, so the dialog acts on this object even if the list
            // changes while it is open.
            JSONObject friend = friends.get(position);
            // Matches the index of "Analyze the account" in items; any other checked index shows
            // chat history.
            final int INFO = 0;

            final CharSequence[] items = {"Analyze the account", "View chat history"};
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.ThemeOverlay_Material_Light));
            builder.setTitle(null);
            // Item 0 is pre-checked, so pressing Ok without a change opens the account screen; the
            // choice itself is read from the list view when Ok is pressed, hence the empty
            // listener.
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    if (selectedPosition == INFO)
                    {
                        Intent intent = new Intent(context, MenuActivity.class);
                        intent.putExtra("user_data", friend.toString());
                        context.startActivity(intent);
                    }
                    else
                    {
                        try
                        {
                            String user_id = friend.getString("user_id");
                            // The cast needs the adapter's context to be an Activity.
                            AppUtils.showChatHistory((Activity) context, user_id);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            // Tapping outside the dialog closes it without acting, like Cancel.
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }
}
