/*
 * Base screen for the analytics lists. It reads "type", an optional "user_data" JSON string and
 * "title" from the launching intent, inflates one shared layout, wires the loader buttons and
 * header counters, and picks a RecyclerView layout from the concrete subclass and the type.
 * Subclasses supply reset() and loadData() and drive the UI as results arrive through
 * setLoadState, setLastUpdateTime and the counter setters. requestId is shared state: the stop and
 * back buttons replace it, so a subclass receiver that compares incoming ids (as BlockActivity
 * does) ignores results from the abandoned request. In onCreate, type must be non-null and the
 * listeners must exist before initViews runs.
 */
package com.talmetec;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.AppData;
import com.like.analyzer.R;
import com.utils.AppUtils;
import com.utils.LifecycleManager;
import com.view.CustomRecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public abstract class BaseAnalyticsActivity extends AppCompatActivity  {

     /**
      * Both context and activity are set to this in onCreate and are null before it.
      */
     Context context;
     Activity activity;
    /**
     * Subclasses create these receivers; onDestroy unregisters whichever of them is non-null.
     */
    BroadcastReceiver secondReceiver;
    BroadcastReceiver receiver;
    JSONObject userData;
    /**
     * Identifies the request whose results are currently wanted; replacing it makes later results
     * carrying the old id fail the subclass's equality check.
     */
    String requestId = UUID.randomUUID().toString();
    /**
     * Epoch millis of the last data update, with 0 meaning none; setLoadState compares it with the
     * current time to decide whether to offer the reload button.
     */
    long lastUpdateTime;
    /**
     * Never null after onCreate, which replaces a missing extra with ""; it chooses the item icon
     * and part of the layout choice.
     */
    String type;

    /**
     * Set from getLocalClassName() in onCreate and compared against subclass class names in
     * configureLayoutManager.
     */
    private String activityName;
    CustomRecyclerView recyclerView;
    ViewGroup webContainer;
    TextView percentText, lastUpdateText;
    /**
     * True only between onResume and onPause or onDestroy; subclasses use it to show toasts only
     * while the screen is in front.
     */
    boolean resumed;

    /**
     * Must run before initViews, because initViews passes these listener fields to
     * setOnClickListener and would otherwise attach nulls.
     */
    private void initListeners() {
        loadMoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseAnalyticsActivity.this.loadData();
            }
        };
        stopLoadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh id drops any late results of the stopped request; the "error" state then
                // offers load more, plus reload if the data is more than 60 s old.
                requestId = UUID.randomUUID().toString();
                setLoadState("error");
                AppData.getInstance().clearCurrentRequest();
            }
        };
        reloadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                percentText.setVisibility(View.GONE);
                commentCounterText.setVisibility(View.GONE);
                itemCounterText.setVisibility(View.GONE);
                likeCounterText.setVisibility(View.GONE);
                viewCounterText.setVisibility(View.GONE);
                // A zero update time makes the reload button appear on the next error or complete
                // state; reset() then lets the subclass discard its data and reload.
                setLastUpdateTime(0L);
                reset();
            }
        };
        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same id rotation as stop, so nothing from the pending request is applied while
                // the screen closes.
                requestId = UUID.randomUUID().toString();
                AppData.getInstance().clearCurrentRequest();
                finish();
            }
        };
    }

    ImageButton reloadButton, loadMoreButton, stopLoadButton;
    private View stopLoadView, loadMoreView, loaderContainer;
    private View.OnClickListener reloadClickListener;
    private View.OnClickListener loadMoreClickListener;
    private View.OnClickListener stopLoadClickListener;
    private View.OnClickListener backClickListener;
    /**
     * Starts as "" so the first setLoadState call always updates the views, because setLoadState
     * ignores a state equal to this one.
     */
    private String loadState="";

    /**
     * Called by the reload button after the counters are hidden and the update time is set to 0.
     */
    protected abstract void reset();

    /**
     * Called by the load-more button; subclasses also call it themselves to start or continue a
     * load.
     */
    protected abstract void loadData();

    private void initViews() {
        webContainer = findViewById(R.id.web_container);

        TextView title = findViewById(R.id.txt_title);
        title.setText(getIntent().getStringExtra("title"));

        loaderContainer = findViewById(R.id.view_loader_container);
        reloadButton = findViewById(R.id.btn_reload);
        stopLoadButton = findViewById(R.id.btn_stopload);
        loadMoreButton = findViewById(R.id.btn_loadmore);
        stopLoadView = findViewById(R.id.view_stopload);
        loadMoreView = findViewById(R.id.view_loadmore);
        reloadButton.setOnClickListener(reloadClickListener);
        loadMoreButton.setOnClickListener(loadMoreClickListener);
        stopLoadButton.setOnClickListener(stopLoadClickListener);

        View back = findViewById(R.id.ibtn_back);
        back.setOnClickListener(backClickListener);


        percentText = findViewById(R.id.txt_percent);
        lastUpdateText = findViewById(R.id.last_update_txt);
        // leave room on the left so the trailing "%" keeps the number centered
        int percentPadding = (int) percentText.getPaint().measureText("%");
        percentText.setPadding(percentPadding, percentText.getPaddingTop(), percentText.getPaddingRight(), percentText.getPaddingBottom());

        commentCounterText = findViewById(R.id.txt_comment_counter);
        likeCounterText = findViewById(R.id.text_like_counter);
        viewCounterText = findViewById(R.id.txt_view_counter);
        itemCounterText = findViewById(R.id.txt_item_counter);

        // Counters stay hidden until a setter receives a positive value.
        commentCounterText.setVisibility(View.GONE);
        likeCounterText.setVisibility(View.GONE);
        viewCounterText.setVisibility(View.GONE);
        itemCounterText.setVisibility(View.GONE);


        // The first matching branch wins, so order matters: "comments-photo" gets the comment
        // icon, and "who_you_blocked" reaches the person icon through its "who" check. The exact
        // "stories" type matches the person branch, so only other types containing "stories" get
        // the article icon.
        if (type.contains("comments-")) {
            itemCounterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outline_mode_comment_black_18, 0, 0, 0);
        } else if (type.contains("photo")) {
            itemCounterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outline_insert_photo_black_18, 0, 0, 0);
        } else if (type.contains("video")) {
            itemCounterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outline_play_circle_outline_black_18, 0, 0, 0);
        } else if (type.contains("new_friends_lost_friends") ||
                type.contains("_friends") ||
                type.contains("who") ||
                type.contains("inactive") ||
                type.contains("people") ||
                type.equals("stories") ||
                type.equals("profile_picture_viewer")) {
            itemCounterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outline_person_outline_black_18_2, 0, 0, 0);
        } else if (type.contains("post") || type.contains("stories")) {
            itemCounterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outline_article_black_18, 0, 0, 0);
        } else if (type.contains("tagged")) {
            itemCounterText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_insert_link_black_18, 0, 0, 0);
        }

        // Only on API level 23 and below, and only when a branch above set a left icon, is that
        // icon tinted with tint_drawable_text.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (itemCounterText.getCompoundDrawables()[0] != null)
                AppUtils.tintDrawable(itemCounterText.getCompoundDrawables()[0], ContextCompat.getColor(context, R.color.tint_drawable_text));
        }

        recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            configureLayoutManager(recyclerView);
        }

        // Gives the list the text view that belongs with the time passed in setLastUpdateTime.
        recyclerView.setLastUpdateTxt(lastUpdateText);
    }

    /**
     * Recognises "loading", "error" and "complete"; any other string is stored but changes no
     * view. Repeating the current state returns early, so reload visibility is not recomputed, for
     * example while staying in "error" as the 60 s threshold passes.
     */
    void setLoadState(String state) {
        if (state.equals(loadState)) {
            return;
        }
        loadState = state;
        switch (state) {
            case "loading":
                loaderContainer.setVisibility(View.VISIBLE);
                stopLoadButton.setVisibility(View.VISIBLE);
                stopLoadView.setVisibility(View.VISIBLE);
                loadMoreButton.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.GONE);
                break;
            case "error":
                loaderContainer.setVisibility(View.VISIBLE);
                stopLoadButton.setVisibility(View.GONE);
                stopLoadView.setVisibility(View.GONE);
                loadMoreButton.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.VISIBLE);
                // Reload is offered on error only when the data is over a minute old; with
                // lastUpdateTime 0 the difference is the full current time, so it always shows.
                if (System.currentTimeMillis() - lastUpdateTime > 60000) {
                    reloadButton.setVisibility(View.VISIBLE);
                } else {
                    reloadButton.setVisibility(View.GONE);
                }
                break;
            case "complete":
                loaderContainer.setVisibility(View.GONE);
                stopLoadButton.setVisibility(View.GONE);
                stopLoadView.setVisibility(View.GONE);
                loadMoreButton.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                percentText.setVisibility(View.GONE);
                // On completion the whole loader row and the percent are hidden, and reload is
                // offered once the data is more than 10 s old.
                if (System.currentTimeMillis() - lastUpdateTime > 10000) {
                    reloadButton.setVisibility(View.VISIBLE);
                } else {
                    reloadButton.setVisibility(View.GONE);
                }
                break;
        }
    }


    /**
     * Keeps this field and the list's own copy in step; setLoadState reads the field.
     */
    void setLastUpdateTime(long time) {
        lastUpdateTime = time;
        recyclerView.setLastUpdateTime(time);
    }

    /**
     * Chooses a three-column grid for the three media screens (unless type is "liked_post"), a
     * two-column grid for the stories and profile-picture screens, and otherwise a vertical list
     * that has dividers except on the story-list and post-list screens.
     */
    void configureLayoutManager(RecyclerView recyclerView) {
        List<String> list = Arrays.asList(new String[]{
                Most_Liked_Photos_Activity.class.getName(),
                Most_Viewed_Videos_Activity.class.getName(),
                Post_Photo_Or_Video_You_Liked_Activity.class.getName()
        });
        if (list.contains(activityName) && !type.equals("liked_post")) {
            // Converts 2 dp to pixels for an even inset around the grid cells.
            int margin = AppUtils.dpToPx(this, 2);
            recyclerView.setPadding(margin, margin, margin, margin);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        } else if (activityName.endsWith(ShowStoriesListActivity.class.getName()) || activityName.endsWith(ProfilePictureViewerActivity.class.getName())) {
            int margin2 = AppUtils.dpToPx(this, 3);
            recyclerView.setPadding(margin2, margin2, margin2, margin2);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        } else {
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            if (!activityName.equals(ShowStoriesListActivity.class.getName()) && !activityName.equals(ShowPostListsActivity.class.getName())) {
                recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            }
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(manager);
        }
    }

    private TextView commentCounterText;

    private TextView likeCounterText;
    private TextView viewCounterText;
    private TextView itemCounterText;

    /**
     * Zero or negative counts leave the comment counter as it was, so an earlier value stays
     * visible.
     */
    void setCommentCount(int commentCount) {
        if (commentCount > 0) {
            commentCounterText.setVisibility(View.VISIBLE);
            commentCounterText.setText(AppUtils.formatCount(commentCount));
        }
    }


    /**
     * Unlike the other counters, a negative count hides this one, while 0 leaves it unchanged.
     */
    void setItemCount(int itemCount) {
        if (itemCount > 0) {
            itemCounterText.setVisibility(View.VISIBLE);
            itemCounterText.setText(AppUtils.formatCount(itemCount));
        } else if (itemCount < 0) {
            itemCounterText.setVisibility(View.GONE);
        }
    }

    void setLikeCount(int likeCount) {
        if (likeCount > 0) {
            likeCounterText.setVisibility(View.VISIBLE);
            likeCounterText.setText(AppUtils.formatCount(likeCount));
        }
    }


    void setViewCount(int viewCount) {
        if (viewCount > 0) {
            viewCounterText.setVisibility(View.VISIBLE);
            viewCounterText.setText(AppUtils.formatCount(viewCount));
        }
    }

    void setPercent(int percent) {
        if (percent > 0) {
            percentText.setVisibility(View.VISIBLE);
            // For example, 42 becomes "42%"; 0 or less leaves the previous text and visibility.
            percentText.setText(String.format("%s%%", percent));
        }
    }

    @Override
    public void onBackPressed() {
        // Drops the current request in AppData before the default back handling closes the screen.
        AppData.getInstance().clearCurrentRequest();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = this.getLocalClassName();
        context = this;
        activity = this;
        try {
            if (getIntent().hasExtra("user_data")) {
                // A malformed JSON string is only printed, and userData stays null.
                userData = new JSONObject(getIntent().getStringExtra("user_data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The type is defaulted here because initViews calls contains() and equals() on it.
        type = getIntent().getStringExtra("type");
        if (type == null) {
            type = "";
        }
        this.setContentView(R.layout.activity_base_analytics);
        initListeners();
        initViews();
        // Attaches to LifecycleManager only after the views are built; onPause and onResume then
        // pause, resume and sync it.
        LifecycleManager.getInstance().attach(this);
    }

    /**
     * Both receivers are optional and are unregistered only if a subclass created them. The list
     * is detached, so its adapter unregisters the receivers it registered.
     */
    @Override
    public void onDestroy() {
        if (recyclerView != null) recyclerView.setAdapter(null);
        if (receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (secondReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(secondReceiver);
        // Cleared here as well so no subclass callback treats the destroyed screen as visible.
        resumed = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paused before resumed is cleared; onResume does the reverse, setting resumed and then
        // calling resume and sync after super.onResume.
        LifecycleManager.getInstance().pause();
        resumed = false;
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        LifecycleManager.getInstance().resume(this);
        LifecycleManager.getInstance().sync(this);
    }
}
