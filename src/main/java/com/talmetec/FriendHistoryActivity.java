/*
 * Builds a two-section friendship list from an activity log that is fetched in chunks. loadData
 * first obtains a doc id, which is kept in AppData, then sends get_log_activity with the last
 * stored "request" value. Replies with the matching request_id append their entries to activityLog
 * and cache them in state. On a "complete" reply the log is filtered to "became friends with"
 * entries, reduced to one entry per user, sorted newest first and split under "New Friends" and
 * "Old Friends" headers, and this replaces the shown list. State is saved through a delayed
 * handler write, and once a cached load_msg is "complete", loadData only reports completion.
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

public class FriendHistoryActivity extends BaseAnalyticsActivity {

	private JSONObject state = new JSONObject();
	/**
	 * Raw log entries collected across replies; they are stored in state under "activity_log"
	 * until completion, when the built list replaces them in state.
	 */
	private JSONArray activityLog = new JSONArray();
	private final Handler handler = new Handler();
	private ArrayList<JSONObject> friends = new ArrayList<JSONObject>();
	private FriendAdapter adapter;
	private String cacheFileName;

	/**
	 * Creates the adapter once over the friends list; later calls only re-apply its query, and no
	 * item count is set here.
	 */
	private void refreshList() {
		if(recyclerView.getAdapter() == null) {
			adapter = new FriendAdapter(context, friends, null);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter.applyQuery();
		}
	}

	private void loadCache() {
		try {
			cacheFileName = CacheKeys.profileKey(type, AppData.getInstance().userData);
			if (AppUtils.hasPref(this, cacheFileName)) {
				state = new JSONObject(AppUtils.getPref(context, cacheFileName, null));
				if (state.has("friends")) {
					friends = AppUtils.toList(state.getJSONArray("friends"));
				}

				if (state.has("activity_log")) {
					// Restores a partly fetched log, so a resumed load appends to it instead of
					// starting empty.
					activityLog = state.getJSONArray("activity_log");
				}
				
				if(state.has("last_update")) {
					setLastUpdateTime(state.getLong("last_update"));
				}
			}
		} catch (JSONException e) {
			AppUtils.logError("error with exception: " +e.getMessage());
			e.printStackTrace();
		}
	}

	private void registerReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				try {
					if (action.equals("from_webview_to_activity")) {
						String requestId = intent.getStringExtra("request_id");
						final String method = intent.getStringExtra("method");
						if (FriendHistoryActivity.this.requestId.equals(requestId)) {
							final String loadMsg = intent.getStringExtra("load_msg");

							// The id is kept while replies say "loading" and replaced on
							// "complete" or "error", so later replies to the same request are
							// ignored.
							if (!loadMsg.equals("loading")) {
								FriendHistoryActivity.this.requestId = UUID.randomUUID().toString();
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

								if (method.equals("get_log_activity_doc_id")) {
									JSONObject jData = new JSONObject(strData);
									AppData.getInstance().setParamMap("get_log_activity_doc_id", jData.getString("get_log_activity_doc_id"));

									loadData();
								}

								if (method.equals("get_log_activity")) {
									JSONObject jData = new JSONObject(strData);
									if (jData.has("request")) {
										// Stored so that loadData sends it back as the "request"
										// parameter of the next get_log_activity.
										state.put("request", jData.get("request"));
									}

									// load_msg is stored on every reply, so a cached "complete"
									// stops further requests the next time the screen opens.
									state.put("load_msg", loadMsg);
									setLoadState(loadMsg);

									if (loadMsg.equals("loading")) {
										if (jData.has("percent")) {
											setPercent(jData.getInt("percent"));
										}
									}

									if (jData.has("friends")) {
										JSONArray jFriends = jData.getJSONArray("friends");
										for (int i = 0; i < jFriends.length(); i++) {
											// Entries are appended as they arrive; duplicates are
											// dropped only when the list is built on completion.
											activityLog.put(jFriends.getJSONObject(i));
										}
										state.put("activity_log", activityLog);
									}

									if (loadMsg.equals("complete")) {
										ArrayList<String> userIds = new ArrayList<String>();
										ArrayList<JSONObject> tmpFriends = new ArrayList<JSONObject>();
										for (int i = 0; i < activityLog.length(); i++) {
											JSONObject friend = activityLog.getJSONObject(i);
											String label = friend.getString("label");
											String userId = friend.getString("user_id");
											// Only entries whose label contains "became friends
											// with" are kept, one per user_id with the first in
											// log order winning, and each gets an "info" line with
											// the name and how long ago the friendship began.
											if (label.contains("became friends with")) {
												if (userIds.contains(userId)) continue;
												userIds.add(userId);

												String message = AppUtils.getName(friend) + " - ";
												int timestamp = friend.getInt("timestamp");
												message += AppUtils.timeAgo(timestamp) + " ago";
												friend.put("info", message);

												tmpFriends.add(friend);
											}
										}

										Collections.sort(tmpFriends, new Comparator<JSONObject>() {
											@Override
											public int compare(JSONObject f1, JSONObject f2) {
												int t1 = 0, t2 = 0;
												try {
													t1 = f1.getInt("timestamp");
													t2 = f2.getInt("timestamp");
												} catch (JSONException e) {
													e.printStackTrace();
													return 0;
												}

												// Sorts by descending timestamp, so timestamps 300,
												// 100, 200 end up as 300, 200, 100.
												return t2 - t1;
											}
										});

										friends.clear();
										int newFriendsSize = tmpFriends.size();

										JSONObject newHeader = new JSONObject();
										newHeader.put("type", "section");
										newHeader.put("title", "New Friends");
										friends.add(newHeader);
										// New Friends takes up to the first 20 sorted entries,
										// which are the 20 newest.
										for (int i = 0; i < tmpFriends.size() && i < 20 && i < newFriendsSize; i++) {
											friends.add(tmpFriends.get(i));
										}

										JSONObject oldHeader = new JSONObject();
										oldHeader.put("type", "section");
										oldHeader.put("title", "Old Friends");
										friends.add(oldHeader);

										int currentSize = friends.size();
										// Walks backwards from the oldest entry and inserts each
										// one at the same index, so each lands before the previous
										// one. Old Friends therefore shows up to the 20 oldest,
										// newest first. Example: sorted A, B, C, D (D oldest)
										// inserts D, then C in front of it, giving C, D at the
										// end. With fewer than 40 entries, the same entries appear
										// in both sections.
										for (int i = tmpFriends.size() - 1, k = 0; i >= 0 && k < 20 && k < newFriendsSize; i--, k++) {
											friends.add(currentSize, tmpFriends.get(i));
										}

										// Once the list is built, the raw log is dropped from the
										// saved state and only the result is kept.
										state.remove("activity_log");
										state.put("friends", AppUtils.toJsonArray(friends));

										refreshList();
									}

									setLastUpdateTime(System.currentTimeMillis());
									// Each "loading" reply pushes the save 2000 ms ahead, so one
									// write follows a burst; "complete" writes after 500 ms.
									scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					setLoadState("error");
				}
			}

		};

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
	}

	private void scheduleSave(int delay) {
		// Clears any queued save so only the latest scheduled write runs.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					state.put("last_update", System.currentTimeMillis());
					AppUtils.putPref(context, cacheFileName, state.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, delay);
	}

	@Override
	protected void reset() {
		// Clears state, the log and the list, emptying the list in place, and removes the cached
		// pref, so loadData requests the log again; the doc id held in AppData stays.
		state = new JSONObject();
		activityLog = new JSONArray();
		friends.clear();

		AppUtils.removePref(context, cacheFileName);

		refreshList();
		loadData();
	}

	@Override
	protected void loadData() {

		try {
			// A completed load is never re-requested; only reset clears the state so it can
			// run again.
			if (state.has("load_msg") && state.getString("load_msg").equals("complete")) {
				setLoadState("complete");
			} else {
				setLoadState("loading");

				// The doc id must be fetched before the log itself; its reply calls loadData
				// again to send "get_log_activity".
				if (AppData.getInstance().getParamMap("get_log_activity_doc_id") == null) {
					JSONObject param = new JSONObject();
					param.put("me_user_data", AppData.getInstance().userData);
					requestId = UUID.randomUUID().toString();

					AppData.getInstance().loadRequest(context, webContainer, requestId, "get_log_activity_doc_id", param);
				} else {
					JSONObject param = new JSONObject();
					param.put("me_user_data", AppData.getInstance().userData);
					param.put("type", type);

					if (state.has("request")) {
						param.put("request", state.get("request"));
					}

					requestId = UUID.randomUUID().toString();
					AppData.getInstance().loadRequest(context, webContainer, requestId, "get_log_activity", param);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver();
		loadCache();
		refreshList();

		loadData();
	}

}
