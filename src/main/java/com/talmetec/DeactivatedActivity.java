/*
 * Shows a cached list of friend records built by a chain of requests sent through
 * AppData.loadRequest, with replies arriving as local broadcasts. onCreate restores the saved
 * state JSON. loadData picks the next request from that state: first the message doc id, then
 * get_chat_friends until a reply says "complete", then get_inactive. The receiver handles only
 * replies whose request_id matches the current requestId. It merges the friends from each reply
 * into the list, records progress in state and calls loadData again to move to the next step. The
 * state object is written back to preferences by a delayed save that is restarted on each reply.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeactivatedActivity extends BaseAnalyticsActivity {

	/**
	 * Progress record saved as one JSON string: the merged "friends", the "request_msg" and
	 * "request_friend" values that are sent back on the next request, the "is_loaded_msg" flag,
	 * "load_msg" and "last_update".
	 */
	private JSONObject state = new JSONObject();
	/**
	 * The adapter is built over this exact object on the first refreshList, so later changes must
	 * be made to it in place rather than by replacing it.
	 */
	private ArrayList<JSONObject> friends = new ArrayList<JSONObject>();
	private final Handler handler = new Handler();
	private FriendAdapter adapter;
	private String cacheFileName;

	/**
	 * Creates the adapter only when the RecyclerView has none; after that it just asks the
	 * existing adapter to re-apply its query over the same list.
	 */
	private void refreshList() {
		if(recyclerView.getAdapter() == null) {
			adapter = new FriendAdapter(context, friends, null);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter.applyQuery();
		}
		
		setItemCount(friends.size());
	}

	private void loadCache() {
		try {
			// The key is built from type and the signed-in user's data, so each profile type and
			// user keeps its own saved progress; scheduleSave and reset reuse it.
			cacheFileName = CacheKeys.profileKey(type, AppData.getInstance().userData);
			if (AppUtils.hasPref(this, cacheFileName)) {
				// A stored string that fails to parse throws JSONException, which is caught below,
				// and state keeps its empty initial value.
				state = new JSONObject(AppUtils.getPref(context, cacheFileName, null));
				if (state.has("friends")) {
					friends = AppUtils.toList(state.getJSONArray("friends"));
				}
				
				if(state.has("last_update")) {
					setLastUpdateTime(state.getLong("last_update"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void registerReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("from_webview_to_activity")) {
					String requestId = intent.getStringExtra("request_id");
					final String method = intent.getStringExtra("method");
					// Replies carrying any other id, including those for a request already
					// replaced, are ignored.
					if (DeactivatedActivity.this.requestId.equals(requestId)) {
						final String loadMsg = intent.getStringExtra("load_msg");

						// One request may answer several times: the id is kept while replies say
						// "loading" and replaced on any other reply, so nothing that arrives after
						// "complete" or "error" is handled.
						if (!loadMsg.equals("loading")) {
							DeactivatedActivity.this.requestId = UUID.randomUUID().toString();
						}

						if (loadMsg.equals("error")) {
							setLoadState("error");
							if (resumed) Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
						} else {

							String strData = intent.getStringExtra("load_data");
							if (strData == null) {
								setLoadState("error");
								return;
							}

							try {

								if (method.equals("get_message_doc_id")) {

									JSONObject jData = new JSONObject(strData);
									// Storing the doc id app-wide makes loadData skip its doc id
									// branch on the next call.
									AppData.getInstance().setParamMap("get_message_doc_id", jData.getString("get_message_doc_id"));
									loadData();
									
								}

								if (method.equals("get_chat_friends")) {

									JSONObject jData = new JSONObject(strData);

									if (jData.has("friends")) {
										JSONArray jFriends = jData.getJSONArray("friends");
										mergeFriends(jFriends);
										refreshList();
										// The sorted list is copied back into state so the cache
										// matches what is shown.
										state.put("friends", AppUtils.toJsonArray(friends));
									}

									if (jData.has("request")) {
										state.put("request_msg", jData.get("request"));
									}
									
									setLastUpdateTime(System.currentTimeMillis());
									// Each "loading" reply pushes the save 2000 ms ahead, so a
									// burst of replies ends in one write; a "complete" reply
									// writes after 500 ms.
									scheduleSave(loadMsg.equals("complete") ? 500 : 2000);

									// Only when the message phase is complete does the flag flip,
									// which makes loadData move on to the "get_inactive"
									// request.
									if (loadMsg.equals("complete")) {
										state.put("is_loaded_msg", true);
										loadData();
									} else {
										state.put("is_loaded_msg", false);
									}
									
								}
								
								if (method.equals("get_inactive")) {

									JSONObject jData = new JSONObject(strData);

									if (jData.has("friends")) {
										JSONArray jFriends = jData.getJSONArray("friends");
										mergeFriends(jFriends);
										refreshList();
										state.put("friends", AppUtils.toJsonArray(friends));
									}

									if (jData.has("percent")) {
										setPercent(jData.getInt("percent"));
									}

									// Only this phase stores load_msg, so a "complete" reply here
									// is what makes loadData stop sending requests.
									state.put("load_msg", loadMsg);
									setLoadState(loadMsg);

									if (jData.has("request")) {
										state.put("request_friend", jData.get("request"));
									}

									// save cache
									setLastUpdateTime(System.currentTimeMillis());
									scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
								}

							} catch (Exception e) {
								e.printStackTrace();
								setLoadState("error");
							}
						}
					}
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
	}

	/**
	 * Appends each incoming record whose user_id is not already present, checking against the list
	 * and the batch so far, so the first copy of a user wins. It then sorts the whole list by
	 * "index" ascending, with a missing index counted as 0. Example: existing a (index 2) plus
	 * incoming a, b (index 1) gives b, a. An empty batch returns before sorting.
	 */
	private void mergeFriends(JSONArray jFriends) throws JSONException {
		if(jFriends.length() == 0) return;
		
		ArrayList<String> userIds = new ArrayList<String>();
		for (int i = 0; i < friends.size(); i++) {
			userIds.add(friends.get(i).getString("user_id"));
		}

		for (int i = 0; i < jFriends.length(); i++) {
			JSONObject friend = jFriends.getJSONObject(i);
			String userId = friend.getString("user_id");
			if (userIds.contains(userId)) continue;
			
			userIds.add(userId);
			friends.add(friend);
		}

		Collections.sort(friends, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject f1, JSONObject f2) {
				int index1 = 0, index2 = 0;
				try {
					if (f1.has("index")) index1 = f1.getInt("index");
					if (f2.has("index")) index2 = f2.getInt("index");
				} catch (JSONException e) {
					e.printStackTrace();
					return 0;
				}

				return index1 - index2;
			}
		});
	}

	private void scheduleSave(int delay) {
		// Cancels any queued save, so only the latest one runs.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					state.put("last_update", System.currentTimeMillis());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				AppUtils.putPref(context, cacheFileName, state.toString());
			}
		}, delay);
	}

	@Override
	protected void reset() {
		// The list is emptied in place so the adapter keeps its object; with the pref removed and
		// state empty, loadData starts over at get_chat_friends, or at the doc id if AppData has
		// none.
		state = new JSONObject();
		friends.clear();

		AppUtils.removePref(context, cacheFileName);

		refreshList();
		loadData();
	}

	@Override
	protected void loadData() {

		try {
			if (state.has("load_msg") && state.getString("load_msg").equals("complete")) {
				setLoadState("complete");
			} else if (AppData.getInstance().getParamMap("get_message_doc_id") == null) {
				JSONObject param = new JSONObject();
				param.put("me_user_data", AppData.getInstance().userData);
				requestId = UUID.randomUUID().toString();

				AppData.getInstance().loadRequest(context, webContainer, requestId, "get_message_doc_id", param);
				setLoadState("loading");
			} else if (state.has("is_loaded_msg") && state.getBoolean("is_loaded_msg")) {

				JSONObject param = new JSONObject();
				param.put("me_user_data", AppData.getInstance().userData);
				param.put("user_data", userData);
				if (state.has("request_friend")) {
					param.put("request", state.get("request_friend"));
				}
				param.put("type", type);

				requestId = UUID.randomUUID().toString();
				AppData.getInstance().loadRequest(context, webContainer, requestId, "get_inactive", param);
				setLoadState("loading");
			} else {
				JSONObject param = new JSONObject();
				param.put("me_user_data", AppData.getInstance().userData);
				param.put("type", type);
				if (state.has("request_msg")) {
					param.put("request", state.get("request_msg"));
				}

				requestId = UUID.randomUUID().toString();
				AppData.getInstance().loadRequest(context, webContainer, requestId, "get_chat_friends", param);
				setLoadState("loading");
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before the first request is sent so no reply can arrive
		// unheard; the cache is loaded before loadData because the stored state decides which
		// request goes out.
		registerReceiver();
		loadCache();
		refreshList();

		loadData();
	}

}
