/*
 * Shows one photo page: a zoomable image, size and quality labels, and favourite and comment
 * buttons, all driven by the photo's JSON page data. When only the small image URL is known, the
 * fragment shows that image at once. It then sends a tagged request through AppData for the
 * full-size image or the account's large avatar, and waits for a local broadcast whose request_id
 * matches. The receiver is registered while the view is bound and unregistered when the view is
 * destroyed. Image loads go through PhotoLoadCallback and BitmapTarget, which update the loading,
 * quality and dimension views.
 */
package com.obvetro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talmetec.CommentsActivity;
import com.app.AppData;
import com.like.analyzer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.utils.FavoriteManager;
import com.view.TouchImageView;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFragment extends Fragment {
    /**
     * Photo JSON, read for photo_id, hd_src, sd_src and info. It is changed in place when a
     * broadcast brings a larger image or a photo id, and this same object is what FavoriteManager
     * is given.
     */
    private JSONObject pageData;
    /**
     * These four views have package access, which lets PhotoLoadCallback and BitmapTarget update
     * them after a load.
     */
    ProgressBar loading;
    TouchImageView image;
    TextView dimension;
    TextView quality;
    private String title;
    private int index;
    private Context context;
    private ImageButton favoriteButton;
    private ImageButton commentButton;
    private boolean favorite;
    /**
     * Id of the pending full-size or avatar request. Broadcasts carrying any other request_id are
     * ignored, and the id stays empty until bindData sends a request.
     */
    private String requestId = "";
    /**
     * Fields are set directly, and kept in the arguments too, so that onCreate can set them again
     * when the system recreates the fragment.
     */
    public static PhotoFragment newInstance(Context context, int index, String name, JSONObject pageData) {
        PhotoFragment f = new PhotoFragment();
        f.pageData = pageData;
        f.context = context;
        f.title = name;
        f.index = index;
        Bundle args = new Bundle();
        args.putString("page_data", pageData.toString());
        args.putString("title", name);
        args.putInt("index", index);
        f.setArguments(args);
        return f;
    }

    /**
     * Also makes the button visible, so every place that shows the favourite state shows the
     * button as well.
     */
    private void updateFavoriteButton() {
        favoriteButton.setVisibility(View.VISIBLE);
        favoriteButton.setImageResource(favorite ? R.drawable.baseline_favorite_black_36 : R.drawable.baseline_favorite_border_black_36);
        favoriteButton.setTag(favorite);
    }

    /**
     * Each load gets its own callback. The callback carries the request so it can be run again for
     * the bitmap, plus the flag telling BitmapTarget whether to show the full-size label.
     */
    private void loadImage(String imageUrl, boolean isFullSize) {
        RequestCreator request = Picasso.get().load(imageUrl);
        request.into(image, new PhotoLoadCallback(PhotoFragment.this, request, isFullSize));
    }

    /**
     * Fills the views from the page data and asks for the full-size image
     * when only the small one is known.
     *
     * @throws JSONException when a required key is missing
     */
    private void bindData() throws JSONException {
        favoriteButton.setVisibility(View.GONE);
        commentButton.setVisibility(View.GONE);
        // Registered here each time the view is built and unregistered in onDestroyView, so the
        // receiver lives as long as the view.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
        String photoId = null;
        if (pageData.has("photo_id")) {
            photoId = pageData.getString("photo_id");
        }
        // A known hd_src needs no extra request: the large image loads straight away and no
        // broadcast is awaited.
        if (pageData.has("hd_src")) {
            // Full Size
            loading.setVisibility(View.GONE);
            quality.setVisibility(View.VISIBLE);
            quality.setText("Full Size");
            loadImage(pageData.getString("hd_src"), true);
            // Ids carrying the profile-photo- prefix get no favourite or comment buttons.
            if (photoId != null && !photoId.contains("profile-photo-")) {
                favoriteButton.setVisibility(View.VISIBLE);
                commentButton.setVisibility(View.VISIBLE);
                favorite = FavoriteManager.getInstance().isFavorite(pageData);
                updateFavoriteButton();
            }
        } else {
            // The small image shows at once. If sd_src is missing here, getString throws and the
            // rest of binding is skipped.
            loadImage(pageData.getString("sd_src"), false);

            if (photoId != null) {
                loading.setVisibility(View.VISIBLE);
                quality.setVisibility(View.GONE);
                requestId = UUID.randomUUID().toString();
                // For a profile photo, the id with its prefix removed is parsed as the account
                // query and get_hd_avatar is added. For example, profile-photo-{"id":"7"} becomes
                // a query holding id 7 and get_hd_avatar true.
                if (photoId.contains("profile-photo-")) {
                    JSONObject query = new JSONObject(photoId.replace("profile-photo-", ""));
                    query.put("get_hd_avatar", true);
                    requestId = UUID.randomUUID().toString();
                    AppData.getInstance().requestAccountDetail(requestId, query);
                } else {
                    favoriteButton.setVisibility(View.VISIBLE);
                    commentButton.setVisibility(View.VISIBLE);
                    favorite = FavoriteManager.getInstance().isFavorite(pageData);
                    updateFavoriteButton();
                    AppData.getInstance().requestFullSize(requestId, pageData);
                }
            } else {
                // With no photo id nothing more can be fetched, so the spinner hides and the
                // optional info text takes the place of the quality label.
                loading.setVisibility(View.GONE);
                if (pageData.has("info")) {
                    quality.setVisibility(View.VISIBLE);
                    quality.setText(pageData.getString("info"));
                } else {
                    quality.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageData is null only when the fragment was built without newInstance, as on system
        // recreation. In that case the fields are rebuilt from the arguments, and the context
        // becomes the hosting activity.
        if (pageData == null) {
            context = getActivity();
            title = getArguments().getString("title");
            index = getArguments().getInt("index");
            try {
                pageData = new JSONObject(getArguments().getString("page_data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.photo_page, container, false);
        ImageButton cancel = rootView.findViewById(R.id.cancel);
        TextView titleView = rootView.findViewById(R.id.title);
        titleView.setText(title);

        this.dimension = rootView.findViewById(R.id.dimension);
        this.image = rootView.findViewById(R.id.image);
        this.loading = rootView.findViewById(R.id.loading);
        this.quality = rootView.findViewById(R.id.quality);

        // Closing finishes the whole hosting activity, not just this page.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).finish();
            }
        });
        this.favoriteButton = rootView.findViewById(R.id.favorite);
        this.commentButton = rootView.findViewById(R.id.comment);
        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips first, so the icon, the stored favourite and the toast all use
                // the new value. A delayed save is requested on every tap.
                favorite = !favorite;
                updateFavoriteButton();
                FavoriteManager.getInstance().setFavorite(pageData, favorite);
                FavoriteManager.getInstance().saveDelayed();
                Toast.makeText(getActivity(), favorite ? "Added to favorites" : "Deleted from favorites", Toast.LENGTH_SHORT).show();
            }
        });
        this.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(context,CommentsActivity.class);
                    // photo_id is read at tap time, so an id added by the account-detail broadcast
                    // is used. If the id is missing, getString throws and the tap opens nothing.
                    intent.putExtra("post_id",pageData.getString("photo_id"));
                    intent.putExtra("type","comments-on-photo");
                    intent.putExtra("title","Comment");
                    context.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            bindData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rootView.setTag(index);
        return rootView;
    }


    /**
     * Handles replies to the request sent in bindData, using only intents whose request_id equals
     * requestId. The method extra picks the branch: get_full_size reads hd_src, while
     * get_detail_account reads avatar and may add a photo_id.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("from_webview_to_activity")) {
                String replyId = intent.getStringExtra("request_id");
                String method = intent.getStringExtra("method");
                if(requestId.equals(replyId)) {
                    if (method.equals("get_full_size")) {
                        try {
                            JSONObject data = new JSONObject(intent.getStringExtra("load_data"));
                            if (data.has("hd_src")) {
                                // The new URL is stored in pageData, so later favourite lookups
                                // and saves carry the full-size source.
                                pageData.put("hd_src", data.getString("hd_src"));
                                loadImage(pageData.getString("hd_src"), true);
                            } else {
                                // No larger image exists, so the spinner stops and the page is
                                // labelled SD.
                                loading.setVisibility(View.GONE);
                                quality.setVisibility(View.VISIBLE);
                                quality.setText("SD");
                            }
                        } catch (Exception ex) {
                            // Any failure, such as load_data that does not parse, only stops the
                            // spinner.
                            loading.setVisibility(View.GONE);
                        }
                    }
                    if (method.equals("get_detail_account")) {
                        try {
                            JSONObject data = new JSONObject(intent.getStringExtra("load_data"));
                            if (data.has("avatar")) {
                                pageData.put("hd_src", data.getString("avatar"));
                                loadImage(pageData.getString("hd_src"), true);
                            } else {
                                loading.setVisibility(View.GONE);
                                quality.setVisibility(View.VISIBLE);
                                quality.setText("SD");
                            }
                            // A photo id in the account reply turns the avatar into a photo that
                            // can be made a favourite or commented on.
                            if (data.has("photo_id")) {
                                pageData.put("photo_id", data.getString("photo_id"));
                                favoriteButton.setVisibility(View.VISIBLE);
                                commentButton.setVisibility(View.VISIBLE);
                                favorite = FavoriteManager.getInstance().isFavorite(pageData);
                                updateFavoriteButton();
                            }
                        } catch (Exception ex) {
                            loading.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getActivity is null once the fragment is detached, and then no unregister is attempted.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }
}
