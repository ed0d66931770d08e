/*
 * Shows a paged list of comments for a post or, when opened with a root comment, for the replies
 * beneath it. The comments are fetched through AppData.loadRequest and come back as local
 * broadcasts. loadData sends a get_comments request tagged with a fresh requestId. The receiver
 * accepts only broadcasts with that id, appends each returned page to the comments list and keeps
 * page_info as the cursor for the next request. More pages are requested by scrolling near the end
 * or by tapping the load-more button. A list placed in AppData.commentsToShow replaces all of this
 * and is shown without any requests.
 */
package com.talmetec;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adapter.CommentAdapter;
import com.app.AppData;
import com.like.analyzer.R;
import com.view.TextViewCompatTint;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends BaseAnalyticsActivity {
    /**
     * Backing list handed to CommentAdapter. In root mode, index 0 holds rootComment once a page
     * has arrived.
     */
    private ArrayList<JSONObject> comments = new ArrayList<>();
    private CommentAdapter commentAdapter;
    /**
     * pageInfo is the cursor from the last response and is sent back by loadData; null means start
     * from the first page. rootComment is set only from the mRootComment extra.
     */
    private JSONObject rootComment, pageInfo;
    /**
     * loading stays true from a request until its response or error, and blocks scroll-triggered
     * requests meanwhile. loadedAll turns true on a complete message and stops them until reset
     * clears it.
     */
    private boolean loading;
    private boolean loadedAll;
    /**
     * Sort order sent with each request. It stays null until the first page_info supplies one,
     * except in root mode, where it starts as TOPLEVEL.
     */
    private String viewOption;
    private boolean rootMode;
    /**
     * Tracks search field focus so that scrolling while searching doesn't page in more comments.
     */
    private boolean searchFocused;
    private TextViewCompatTint sortButton;

    /**
     * The first call creates the adapter over comments; later calls only ask that adapter to
     * refilter. The shown item count always follows comments.size(), so it includes the pinned
     * root comment.
     */
    private void updateList() {
        if (recyclerView.getAdapter() == null) {
            commentAdapter = new CommentAdapter(this, comments, type, rootMode);
            recyclerView.setAdapter(commentAdapter);
        }else{
            commentAdapter.filterComments();
        }
        setItemCount(comments.size());
    }
    private void registerReceiver(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts for the current requestId pass, so a response to a request that
                // loadData has since replaced is dropped.
                if(!intent.getAction().equals("from_webview_to_activity")) return;
                String requestId = intent.getStringExtra("request_id");
                String method = intent.getStringExtra("method");
                if(!CommentsActivity.this.requestId.equals(requestId)) return;
                String loadMsg = intent.getStringExtra("load_msg");
                // Any message other than loading ends the request, so the id is replaced and later
                // broadcasts for it are ignored. Loading messages keep the id, so further chunks
                // of the same request still arrive.
                if(!loadMsg.equals("loading")){
                    CommentsActivity.this.requestId = UUID.randomUUID().toString();
                }
                // Clearing loading lets the next scroll or tap retry. The toast is shown only
                // while the activity is resumed.
                if(loadMsg.equals("error")){
                    setLoadState("error");
                    loading = false;
                    if (commentAdapter != null) {
                        commentAdapter.hideLoadingFooter();
                    }
                    if(resumed){
                        Toast.makeText(CommentsActivity.this.context,"Network error",Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                String data = intent.getStringExtra("load_data");
                if(data == null) {
                    setLoadState("error");
                    loading = false;
                    if (commentAdapter != null) {
                        commentAdapter.hideLoadingFooter();
                    }
                    return;
                }
                try{
                    // The footer is hidden and loading is cleared before parsing, so a malformed
                    // response still leaves paging usable.
                    if(method.equals("get_comments")) {
                        JSONObject jsonObject;
                        loading = false;
                        if (commentAdapter != null) {
                            commentAdapter.hideLoadingFooter();
                        }
                        jsonObject = new JSONObject(data);
                        if(jsonObject.has("page_info")){
                            pageInfo = jsonObject.getJSONObject("page_info");
                            // The sort button is set up at most once, the first time a response
                            // carries a viewOption while none is set. In root mode viewOption
                            // already holds TOPLEVEL, so the button is never shown there.
                            if(viewOption == null && pageInfo.has("viewOption")){
                                viewOption = pageInfo.getString("viewOption");
                                updateSortLabel();
                                // Only the two threaded orders can be switched between; any other
                                // reported option leaves the button hidden.
                                if(viewOption.equals("RECENT_ACTIVITY") || viewOption.equals("RANKED_THREADED")){
                                    sortButton.setVisibility(View.VISIBLE);
                                    sortButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            final CharSequence[] items = {"Most Relevant", "Newest"};
                                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CommentsActivity.this, android.R.style.ThemeOverlay_Material_Light));
                                            builder.setTitle("Sort By");
                                            builder.setItems(items, new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Item 0 maps to RANKED_THREADED and item 1 to
                                                    // RECENT_ACTIVITY, matching the labels that
                                                    // updateSortLabel sets.
                                                    viewOption = which == 0 ? "RANKED_THREADED" : "RECENT_ACTIVITY";
                                                    updateSortLabel();
                                                    // Reload silently with the new sort order
                                                    reloadButton.setSoundEffectsEnabled(false);
                                                    reloadButton.performClick();
                                                    // Sound effects are turned back on so that later
                                                    // taps on the reload button click as usual.
                                                    reloadButton.setSoundEffectsEnabled(true);
                                                }
                                            });
                                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog dialog = builder.create();
                                            dialog.setCanceledOnTouchOutside(true);
                                            dialog.show();
                                        }
                                    });
                                }
                            }
                        }
                        // Each page is appended to what is already shown, and then the adapter is
                        // refreshed.
                        if(jsonObject.has("comments")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("comments");
                            appendComments(jsonArray);
                            updateList();
                            setLoadState("error");
                        }
                        // A complete message ends scroll-triggered paging until reset clears
                        // loadedAll.
                        if(loadMsg.equals("complete")) {
                            loadedAll = true;
                            setLoadState("complete");
                        }
                    }
                }catch (JSONException e){
                    // A parse failure is only logged; loading was already cleared above, so paging
                    // can be retried.
                    e.printStackTrace();
                }
            }
        };
        // Registered on the app-local broadcast manager, so only broadcasts sent within this
        // process reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("from_webview_to_activity"));
    }
    /**
     * Example in root mode: the list [root, a, b] and a page [c] give [a, b] once the root is
     * removed, then [a, b, c], then [root, a, b, c]. An empty page returns before touching the
     * list, so the root is not added until a page with at least one comment arrives.
     */
    private void appendComments(JSONArray jsonArray) throws JSONException {
        if(jsonArray.length() == 0) return;
        // The root comment stays pinned at the top of the list
        if(comments.size() > 0 && rootComment != null){
            comments.remove(0);
        }
        for(int i=0; i<jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            comments.add(jsonObject);
        }
        if(comments.size() > 0 && rootComment != null){
            comments.add(0, rootComment);
        }
    }
    /**
     * Any option other than RANKED_THREADED, including TOPLEVEL, is labelled Newest. viewOption
     * must be non-null here.
     */
    private void updateSortLabel(){
        if(viewOption.equals("RANKED_THREADED")){
            sortButton.setText("Most\nRelevant");
        }else{
            sortButton.setText("Newest");
        }
    }
    @Override
    public void reset(){
        loading = true;
        loadedAll = false;
        comments.clear();
        pageInfo = null;
        updateList();
        loadData();
    }
    @Override
    protected void loadData() {
        try{
            setLoadState("loading");
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("type",type);
            if(pageInfo != null) {
                jsonRequest.put("page_info", pageInfo);
            }
            if(getIntent().getStringExtra("post_id") != null) {
                jsonRequest.put("post_id", getIntent().getStringExtra("post_id"));
            }
            if(getIntent().getStringExtra("comment_id") != null) {
                jsonRequest.put("comment_id", getIntent().getStringExtra("comment_id"));
            }
            if(viewOption != null) {
                jsonRequest.put("viewOption", viewOption);
            }
            requestId = UUID.randomUUID().toString();
            AppData.getInstance().loadRequest(context,webContainer,requestId,"get_comments",jsonRequest);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().hasExtra("mRootComment")){
            try{
                rootComment = new JSONObject(getIntent().getStringExtra("mRootComment"));
                rootMode = true;
                viewOption = "TOPLEVEL";
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        // The receiver is registered before any loadData call, so the first response is caught.
        registerReceiver();
        sortButton = findViewById(R.id.sort);
        SearchView searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                searchFocused = hasFocus;
            }
        });
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // A list handed over through commentsToShow is shown as-is. No paging is set up, so the
        // load-more button is hidden. The field is cleared so a later open won't reuse the list.
        if(AppData.getInstance().commentsToShow != null){
            findViewById(R.id.btn_loadmore).setVisibility(View.GONE);
            comments = AppData.getInstance().commentsToShow;
            AppData.getInstance().commentsToShow = null;
            commentAdapter = new CommentAdapter(this, comments, type, rootMode);
            recyclerView.setAdapter(commentAdapter);
            setItemCount(comments.size());
        }else{
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    // Loads the next page once the last visible row is within five of the end.
                    // Example: with 40 items and row 35 visible, 40 <= 40 holds and a request is
                    // sent; with row 34 visible, 40 <= 39 fails and nothing happens.
                    if(searchFocused) return;
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    if (loading) return;
                    if (totalItemCount <= (lastVisibleItem + 5)) {
                        if(loadedAll) return;
                        loading = true;
                        // Posted so that the adapter change runs after the scroll callback
                        // returns, since RecyclerView rejects some adapter updates made during
                        // one.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                commentAdapter.showLoadingFooter();
                            }
                        });
                        loadData();
                    }
                }
            });
            findViewById(R.id.btn_loadmore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike scrolling, the button checks neither loading nor loadedAll, so each
                    // tap sends a request.
                    loading = true;
                    if(commentAdapter != null) {
                        commentAdapter.showLoadingFooter();
                    }
                    loadData();
                }
            });
            // First page request on the normal path.
            loadData();
        }
    }
}
