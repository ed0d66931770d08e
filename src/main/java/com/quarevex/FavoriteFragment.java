/*
 * Shows the user's favorites from FavoriteManager as a three-column grid of thumbnails for users,
 * photos and videos. The adapter reads FavoriteManager's list directly on every count, bind and
 * click, so any change there appears after notifyDataSetChanged. The Select button toggles an edit
 * mode shared by the fragment and its adapter. In edit mode a tap removes the favorite; otherwise
 * it opens the user's menu or a photo or video viewer. The viewer gets its list through
 * AppData.mediaItems and its start index as an extra.
 */
package com.quarevex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.AppData;
import com.like.analyzer.R;
import com.login.MenuActivity;
import com.obvetro.PhotoViewerActivity;
import com.obvetro.VideoViewerActivity;
import com.squareup.picasso.Picasso;
import com.utils.AvatarLoader;
import com.utils.FavoriteManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteFragment extends Fragment {

    // Variable
    private boolean editMode;
    /**
     * Its label tracks editMode: "Cancel" while editing, "Select Delete" otherwise.
     */
    private Button selectButton;
    private RecyclerView recyclerView;

    /**
     * The tab index is stored only in the arguments.
     */
    public static FavoriteFragment newInstance(int tabIndex) {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab_index", tabIndex);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Runs from onActivityCreated, after onCreateView has found both views.
     */
    private void setupViews() {
        // RecyclerView
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setHasFixedSize(true);

        // Button Select
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebinding every cell shows or hides each select icon for the new mode.
                editMode = !editMode;
                selectButton.setText(editMode ? "Cancel" : "Select Delete");
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);

        // Views
        recyclerView = view.findViewById(R.id.recycler_view);
        selectButton = view.findViewById(R.id.select);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is made on the first resume. Later resumes only refresh it, which picks up
        // favorites changed on other screens.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new FavoriteAdapter(getActivity()));
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {

        // Variables
        final Context context;
        final LayoutInflater inflater;

        FavoriteAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(FavoriteViewHolder holder, int position) {
            try {
                // The key decides the kind, checked in the order user_id, photo_id, video_id. An
                // item with none of these keys keeps whatever thumbnail the recycled view last
                // showed.
                JSONObject object = FavoriteManager.getInstance().getItems().get(position);
                // Hidden first because holders are recycled; only a video turns it back on.
                holder.videoIcon.setVisibility(View.GONE);
                if (object.has("user_id")) {
                    AvatarLoader.getInstance().showAvatar(object, holder.thumbView);
                } else if (object.has("photo_id")) {
                    Picasso.get().load(object.getString("sd_src")).into(holder.thumbView);
                } else if (object.has("video_id")) {
                    holder.videoIcon.setVisibility(View.VISIBLE);
                    Picasso.get().load(object.getString("thumb")).into(holder.thumbView);
                }

                if (editMode) {
                    holder.selectIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.selectIcon.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // A missing sd_src or thumb stops the bind before the edit-mode step, so the
                // select icon stays as the recycled view had it.
                e.printStackTrace();
            }
        }

        @Override
        public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_favorite, parent, false);
            return new FavoriteViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return FavoriteManager.getInstance().getItems().size();
        }

        public class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            // Views
            final ImageView thumbView;
            final ImageView videoIcon;
            final ImageView selectIcon;

            FavoriteViewHolder(View itemView) {
                super(itemView);

                // Views
                thumbView = itemView.findViewById(R.id.thumb);
                videoIcon = itemView.findViewById(R.id.icon_video);
                selectIcon = itemView.findViewById(R.id.select);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // A tap before the list is laid out again after a change has no position.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                JSONObject item = FavoriteManager.getInstance().getItems().get(getAdapterPosition());
                if (editMode) {
                    // Unfavoriting removes the item from the list the adapter reads, and
                    // saveDelayed is called after each removal.
                    FavoriteManager.getInstance().setFavorite(item, false);
                    FavoriteManager.getInstance().saveDelayed();
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // Leaving edit mode when the grid becomes empty keeps the button label in step
                    // with editMode.
                    if (recyclerView.getAdapter().getItemCount() == 0) {
                        editMode = false;
                        selectButton.setText(editMode ? "Cancel" : "Select Delete");
                    }
                } else {
                    if (item.has("user_id")) {
                        Intent intent = new Intent(context, MenuActivity.class);
                        intent.putExtra("user_data", item.toString());
                        context.startActivity(intent);
                    } else {
                        // Any non-user item without photo_id is treated as a video.
                        String field = item.has("photo_id") ? "photo_id" : "video_id";

                        // media keeps only items of the tapped kind, in favorites order, and
                        // startPosition is the tapped item's index within it. For example, with
                        // favorites [user, photo A, video B, photo C], tapping photo C gives field
                        // photo_id, media [A, C] and startPosition 1. If two items share an id,
                        // the later one sets startPosition.
                        int startPosition = 0;

                        // Create a temp list of only photos/videos
                        ArrayList<JSONObject> media = new ArrayList<>();
                        for (int index = 0; index < FavoriteManager.getInstance().getItems().size(); index++) {
                            JSONObject currentItem = FavoriteManager.getInstance().getItems().get(index);
                            if (currentItem.has(field)) {
                                try {
                                    String id = currentItem.getString(field);
                                    String clickedId = item.getString(field);
                                    if (id.equals(clickedId)) {
                                        startPosition = media.size();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                media.add(currentItem);
                            }
                        }

                        // Shared through AppData before the activity starts, replacing any earlier
                        // list.
                        AppData.getInstance().mediaItems = media;
                        Intent intent = new Intent(context, field.equals("photo_id") ? PhotoViewerActivity.class : VideoViewerActivity.class);
                        intent.putExtra("index", startPosition);
                        context.startActivity(intent);
                    }
                }
            }
        }
    }
}
