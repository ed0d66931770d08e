/*
 * Lists friends whose accounts are deactivated, deleted or disabled, built in two phases through
 * AppData.loadRequest and answered by local broadcasts. First get_chat_friends is requested, and
 * its chunks accumulate in chatData. When that finishes, loadData moves on: it either requests
 * get_inactive_friends with the user's friend list or, if AppData already holds an inactive
 * result, merges that result locally. mergeInactiveFriends combines the inactive result with the
 * chat friends into the displayed friends list. chatData and inactiveData are restored from
 * preferences at start and written back through debounced saves, so a finished run is shown from
 * cache without new requests.
 */
package com.talmetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adapter.FriendAdapter;
import com.app.AppData;
import com.utils.AppUtils;
import com.utils.CacheKeys;
import com.utils.FriendListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InactiveAccountsActivity extends BaseAnalyticsActivity {
    /**
     * Preference key for the inactive result, set in loadCachedData from the type and the user
     * data. The saves and both requests use it, so loadCachedData has to run before them.
     */
    private String prefKey;
    /**
     * Accumulated chat-friend result: its friends array, the load_msg of the last chunk and the
     * request value returned with it.
     */
    private JSONObject chatData = new JSONObject();
    /**
     * Cached inactive result. A load_msg of complete makes loadData skip all requests.
     */
    private JSONObject inactiveData = new JSONObject();
    private ArrayList<JSONObject> friends = new ArrayList<>();
    private FriendAdapter friendAdapter;
    private final Handler handler=new Handler();
    private final Handler chatHandler=new Handler();
    private final String chatCacheKey  = CacheKeys.chatKey();

    /**
     * The first call creates the adapter over friends; later calls reapply an empty filter through
     * that adapter. mergeInactiveFriends clears and refills this same list, and loadCachedData
     * replaces it only before onCreate builds the adapter.
     */
    private void updateFriendList() {
        if (recyclerView.getAdapter() == null) {
            friendAdapter = new FriendAdapter(context,friends,type);
            recyclerView.setAdapter(friendAdapter);
        }else{
            friendAdapter.filterItems("");
        }
        setItemCount(friends.size());
    }
    /**
     * Restores the inactive result with its friend list and update time, then the accumulated chat
     * data. A JSON error is only logged and stops at that point, leaving the remaining fields at
     * their defaults.
     */
    private void loadCachedData(){
        try {
            prefKey = CacheKeys.profileKey(type,AppData.getInstance().userData);
            if(AppUtils.hasPref(this,prefKey)){
                inactiveData = new JSONObject(AppUtils.getPref(context,prefKey,null));
                if(inactiveData.has("friends")) {
                    friends = AppUtils.toList(inactiveData.getJSONArray("friends"));
                }
                if(inactiveData.has("last_update")) {
                    setLastUpdateTime(inactiveData.getLong("last_update"));
                }
            }
            if(AppUtils.hasPref(this,chatCacheKey)) {
                chatData = new JSONObject(AppUtils.getPref(context, chatCacheKey, null));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    private void registerReceiver(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(!intent.getAction().equals("from_webview_to_activity")) return;
                String requestId = intent.getStringExtra("request_id");
                String method = intent.getStringExtra("method");
                // Broadcasts for any requestId other than the current one are ignored.
                if(!InactiveAccountsActivity.this.requestId.equals(requestId)) return;
                String loadMsg = intent.getStringExtra("load_msg");
                // Any message other than loading closes the request by replacing the id; loading
                // chunks keep it so that more chunks still arrive.
                if(!loadMsg.equals("loading")){
                    InactiveAccountsActivity.this.requestId = UUID.randomUUID().toString();
                }
                if(loadMsg.equals("error")){
                    setLoadState("error");
                    if(resumed){
                        Toast.makeText(InactiveAccountsActivity.this.context,"Network error",Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                String data = intent.getStringExtra("load_data");
                if(data == null) {
                    setLoadState("error");
                    return;
                }
                try{
                    if(method.equals("get_chat_friends")) {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONArray jsonArray, cachedFriends;
                        // The last chunk's load_msg is recorded so that loadData can tell whether
                        // the chat phase has finished.
                        chatData.put("load_msg",loadMsg);
                        if(jsonObject.has("friends")) {
                            jsonArray = jsonObject.getJSONArray("friends");
                            // Chunks are appended to the friends already in chatData, so a
                            // restored partial cache keeps growing until reset clears it.
                            if(chatData.has("friends")){
                                cachedFriends = chatData.getJSONArray("friends");
                            }else{
                                cachedFriends = new JSONArray();
                            }
                            for(int i=0; i<jsonArray.length(); i++){
                                cachedFriends.put(jsonArray.get(i));
                            }
                            chatData.put("friends",cachedFriends);
                        }
                        // The stored request value is sent back with the next get_chat_friends
                        // request by loadData.
                        if(jsonObject.has("request")){
                            chatData.put("request",jsonObject.get("request"));
                        }
                        // Saves are debounced: 2 s between chunks and 500 ms once complete. Each
                        // save method has its own handler, so a new schedule cancels only its own
                        // kind of pending save.
                        scheduleChatSave(loadMsg.equals("complete") ? 500 : 2000);
                        // Completion chains straight into the inactive phase, because chatData now
                        // reports complete.
                        if(loadMsg.equals("complete")){
                            loadData();
                        }
                    }
                    if(method.equals("get_inactive_friends")) {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONArray jsonArray;
                        inactiveData.put("load_msg",loadMsg);
                        if(jsonObject.has("friends")) {
                            jsonArray = jsonObject.getJSONArray("friends");
                            // The result is kept in AppData.inactiveFriends, so a later loadData can
                            // merge it without a new request.
                            AppData.getInstance().inactiveFriends = AppUtils.toList(jsonArray);
                            mergeInactiveFriends();
                            updateFriendList();
                        }
                        // The update time and the load state follow every chunk, and setLoadState
                        // receives the raw load_msg, for example complete on the last chunk.
                        setLastUpdateTime(System.currentTimeMillis());
                        scheduleInactiveSave(loadMsg.equals("complete") ? 500 : 2000);
                        setLoadState(loadMsg);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("from_webview_to_activity"));
    }
    /**
     * Rebuilds friends from the saved inactive result plus the cached chat friends. Chat data
     * without "friends" adds none.
     */
    private void mergeInactiveFriends() throws JSONException{
        friends.clear();
        ArrayList<String> friendIds = new ArrayList<>();
        ArrayList<JSONObject> all_friends = new ArrayList<>();
        AppUtils.log("all_friends.size() 0===" + all_friends.size());
        // AppData.inactiveFriends must be non-null here; both callers set or check it first. Its
        // entries come before the chat friends, so they take the first positions.
        all_friends.addAll(AppData.getInstance().inactiveFriends);
        AppUtils.log("all_friends.size() 1===" + all_friends.size());
        all_friends.addAll(AppUtils.toList(chatData.optJSONArray("friends")));
        AppUtils.log("all_friends.size() 2===" + all_friends.size());
        for(int i=0; i<all_friends.size(); i++){
            JSONObject friend = all_friends.get(i);
            String friendStatus = friend.has("friend_status") ? friend.getString("friend_status") : null;
            // An entry with a friend_status is kept only when the status is deactivated or
            // deleted, or contains disabled; entries without a status are kept. Example: active is
            // skipped, while account_disabled is kept.
            if(friend.has("friend_status") && !(friendStatus.equals("deactivated") ||
                friendStatus.equals("deleted") ||
                friendStatus.contains("disabled"))) continue;
            String id = friend.getString("user_id");

            // Anyone still among the current friend ids is dropped.
            if(FriendListManager.getInstance().getFriendIds().contains(id)) continue;
            // friendIds and friends grow together, so an index into one names the same entry in
            // the other. The first entry for an id is kept, and later ones are merged into it.
            int pos = friendIds.indexOf(id);
            if (pos == -1) {
                friendIds.add(id);
                friends.add(friend);
            }else{
                // Merge duplicates, preferring real names and avatars over placeholders
                if(friend.has("messages_count")){
                    // Counts and timestamps from a later entry overwrite those of the kept one.
                    friends.get(pos).put("messages_count", friend.get("messages_count"));
                }
                if(friend.has("timestamp")){
                    friends.get(pos).put("timestamp",friend.get("timestamp"));
                }
                if(!friend.getString("name").contains("Facebook")
                && friends.get(pos).getString("name").contains("Facebook")){
                    friends.get(pos).put("name",friend.getString("name"));
                }
                // The later entry's avatar must exist, because getString throws when it is
                // missing. The kept entry's avatar is read with optString and may be absent.
                if(!friend.getString("avatar").contains("t1.30497")
                        && friends.get(pos).optString("avatar").contains("t1.30497")){
                    friends.get(pos).put("avatar",friend.getString("avatar"));
                }
            }
        }
        // Sorts by where the marker substring sits in the name, largest index first; names without
        // it give -1 and go last. Example: indexes 0, 5 and -1 sort as 5, 0, -1. Collections.sort
        // is stable, so tied entries keep their merge order.
        Collections.sort(friends,new Comparator<JSONObject>(){
            @Override
            public int compare(JSONObject left, JSONObject right) {
                try {
                    int leftPos = left.getString("name").indexOf("Facebook");
                    int rightPos = right.getString("name").indexOf("Facebook");
                    return Integer.compare(rightPos,leftPos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A missing name makes the pair compare as equal.
                return 0;
            }
        });
    }
    private void scheduleInactiveSave(int delay){
        // Example: with chunks arriving one second apart and a 2000 ms delay, each chunk cancels
        // the pending save, so nothing is written until 2 s after the last chunk, or 500 ms after
        // the complete one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // friends is serialized when the save runs, not when it is scheduled, so the
                    // latest merged list is the one written.
                    inactiveData.put("friends", AppUtils.toJsonArray(friends));
                    inactiveData.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context,prefKey,inactiveData.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        },delay);
    }
    private void scheduleChatSave(int delay){
        chatHandler.removeCallbacksAndMessages(null);
        chatHandler.postDelayed(new Runnable()  {
            @Override
            public void run() {
                try {
                    // Stamps last_update and writes the whole accumulated chat data under the
                    // shared chat key.
                    chatData.put("last_update", System.currentTimeMillis());
                    AppUtils.putPref(context,chatCacheKey,chatData.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        },delay);
    }
    @Override
    public void reset(){
        // Both caches are cleared, so loading restarts from the chat-friends step. inactiveFriends
        // is not cleared, so a held inactive result is merged again without a new fetch.
        inactiveData = new JSONObject();
        chatData = new JSONObject();
        friends.clear();
        // Removing the stored copies stops a later start of the activity from restoring the old
        // state.
        AppUtils.removePref(context,prefKey);
        AppUtils.removePref(context,chatCacheKey);
        updateFriendList();
        loadData();
    }
    @Override
    protected void loadData() {
        // Works from the two caches: a complete inactive result just reports complete; a complete
        // chat phase leads to the inactive phase; otherwise the chat phase is requested or
        // continued.
        try {
            if(inactiveData.has("load_msg") && inactiveData.getString("load_msg").equals("complete")){
                setLoadState("complete");
            }else {
                setLoadState("loading");
                JSONObject json;
                // Chat friends are loaded first, then the inactive friends are resolved
                if(chatData.has("load_msg") && chatData.getString("load_msg").equals("complete")){
                    // If there is no held inactive result, the server resolves one against
                    // myFriends. Otherwise the held result is merged locally and the
                    // completed state is saved.
                    if (AppData.getInstance().inactiveFriends == null) {
                        json = new JSONObject();
                        json.put("pref_key", prefKey);
                        json.put("my_friends", AppUtils.toJsonArray(AppData.getInstance().myFriends));
                        json.put("type", type);
                        requestId = UUID.randomUUID().toString();
                        AppData.getInstance().loadRequest(context, webContainer, requestId, "get_inactive_friends", json);
                    } else {
                        mergeInactiveFriends();
                        updateFriendList();
                        // The held result is marked complete and saved soon, so the next start
                        // shows it from cache.
                        setLoadState("complete");
                        inactiveData.put("load_msg","complete");
                        scheduleInactiveSave(500);
                    }
                }else{
                    json = new JSONObject();
                    json.put("pref_key", prefKey);
                    json.put("type", type);
                    // A stored request value resumes the chat load where an earlier run stopped.
                    if(chatData.has("request")){
                        json.put("request",chatData.get("request"));
                    }
                    requestId = UUID.randomUUID().toString();
                    AppData.getInstance().loadRequest(context,webContainer,requestId,"get_chat_friends",json);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. The receiver is ready before any request, and the cache is
        // restored before the adapter is built over it. loadData then decides from the restored
        // state whether any request is needed.
        super.onCreate(savedInstanceState);
        registerReceiver();
        loadCachedData();
        updateFriendList();
        loadData();
    }
}
