/*
 * Lists friends who are new or who are no longer on the friend list, taken from the lists held by
 * FriendListManager. onCreate restores the cached list and adds each new friend, stamped as
 * "new_friend" with the current time. If no friends were lost it saves at once; otherwise it sends
 * all lost friends in one get_friend_status request. Each status returned is stamped with its
 * arrival time and appended, and refreshList keeps the whole list newest first. The delayed save
 * writes the list to its own cache key and commits the manager's lists. If nothing changed and no
 * cache exists, a dialog explains the screen and closes it.
 */
package com.talmetec;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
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

public class FriendUpdateActivity extends BaseAnalyticsActivity {

	private JSONObject state = new JSONObject();
	/**
	 * Holds the cached entries followed by this session's new friends and lost-friend statuses;
	 * the adapter is built over this object.
	 */
	private ArrayList<JSONObject> changedFriends = new ArrayList<JSONObject>();
	private final Handler handler = new Handler();
	private FriendAdapter adapter;
	private String cacheFileName;

	private void refreshList() {
		// Sorts by timestamp, newest first, before every redraw; Long.compare gives the order
		// without subtracting two longs.
		Collections.sort(changedFriends, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject f1, JSONObject f2) {
				long t1 = 0, t2 = 0;
				try {
					t1 = f1.getLong("timestamp");
					t2 = f2.getLong("timestamp");
				} catch (JSONException e) {
					e.printStackTrace();
					return 0;
				}

				return Long.compare(t2, t1);
			}
		});

		if(recyclerView.getAdapter() == null) {
			adapter = new FriendAdapter(context, changedFriends, type);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter.applyQuery();
		}
		
		setItemCount(changedFriends.size());
	}

	private void loadCache() {
		try {
			// The key is built without the profile type or user data, unlike a per-profile key.
			cacheFileName = CacheKeys.friendsUpdateKey();
			if (AppUtils.hasPref(this, cacheFileName)) {
				state = new JSONObject(AppUtils.getPref(context, cacheFileName, null));
				if (state.has("friends")) {
					changedFriends = AppUtils.toList(state.getJSONArray("friends"));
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
						if (FriendUpdateActivity.this.requestId.equals(requestId)) {
							final String loadMsg = intent.getStringExtra("load_msg");

							// Keeping the id while replies say "loading" lets the one request
							// deliver several batches; any other reply retires the id.
							if (!loadMsg.equals("loading")) {
								FriendUpdateActivity.this.requestId = UUID.randomUUID().toString();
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

								if (method.equals("get_friend_status")) {
									// The reply's load_msg is passed straight to the screen;
									// statuses can arrive over several "loading" replies, and each
									// batch is appended.
									setLoadState(loadMsg);

									JSONObject jData = new JSONObject(strData);

									if (jData.has("friends")) {
										JSONArray jFriends = jData.getJSONArray("friends");
										for (int i = 0; i < jFriends.length(); i++) {
											JSONObject status = jFriends.getJSONObject(i);
											// The arrival time lets these statuses sort together
											// with the new friends stamped in onCreate.
											status.put("timestamp", System.currentTimeMillis());

											changedFriends.add(status);
										}
									}

									refreshList();
									// A "complete" reply saves after 500 ms; "loading" replies
									// keep pushing the save 2000 ms ahead.
									scheduleSave(loadMsg.equals("complete") ? 500 : 2000);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
	}

	private void scheduleSave(int delay) {
		handler.removeCallbacksAndMessages(null);
		// The save also commits the FriendListManager and empties its new and changed lists, then
		// broadcasts "change_friend_lists", so a later open of this screen starts from the cached
		// list rather than re-adding the same friends.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// The list is copied into state only when the save runs, so every batch
					// received before the delay ends is included.
					state.put("friends", AppUtils.toJsonArray(changedFriends));
					state.put("last_update", System.currentTimeMillis());
					AppUtils.putPref(context, cacheFileName, state.toString());
					
					FriendListManager.getInstance().saveFriends();
					FriendListManager.getInstance().getNewFriends().clear();
					FriendListManager.getInstance().getLostFriends().clear();
					Intent intent = new Intent("from_activity_to_activity");
					intent.putExtra("method", "change_friend_lists");
					LocalBroadcastManager.getInstance(AppData.getInstance().getApplicationContext()).sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, delay);
	}

	@Override
	protected void reset() {
		state = new JSONObject();
		changedFriends.clear();

		refreshList();
		loadData();
	}

	@Override
	protected void loadData() {

		try {
			// Only lost friends need a request; with none, the screen is complete from local data
			// alone.
			if (FriendListManager.getInstance().getLostFriends().size() == 0) {
				setLoadState("complete");
			} else {
				setLoadState("loading");

				JSONObject param = new JSONObject();
				param.put("user_data", AppData.getInstance().userData);
				// All lost friends are sent in a single request, together with the signed-in
				// user's data.
				param.put("friends", AppUtils.toJsonArray(FriendListManager.getInstance().getLostFriends()));

				requestId = UUID.randomUUID().toString();
				AppData.getInstance().loadRequest(context, webContainer, requestId, "get_friend_status", param);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerReceiver();
		loadCache();

		// New friends get friend_status "new_friend" and are stamped with the current time, then added
		// on top of the cached entries.
		for(int i=0; i < FriendListManager.getInstance().getNewFriends().size(); i++) {
			JSONObject friend = FriendListManager.getInstance().getNewFriends().get(i);
			try {
				friend.put("friend_status", "new_friend");
				friend.put("timestamp", System.currentTimeMillis());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			changedFriends.add(friend);
		}
		
		refreshList();

		// With no changes but an existing cache, the stored list is simply shown; without a cache,
		// the dialog can be left only through Close, which finishes the activity.
		if (FriendListManager.getInstance().getNewFriends().size() <= 0 && FriendListManager.getInstance().getLostFriends().size() <= 0) {
			if(!AppUtils.hasPref(context, cacheFileName)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.ThemeOverlay_Material_Light));
				dialog.setTitle("Nothing changes in friend lists");
				dialog.setMessage("This feature shows who is new friend, who is no longer friend on Facebook (example: unfriend, block...).\n\n"
									+"Please use this feature regularly to see changes in your friends list.");
	
				dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}
				});
	
				dialog.setCancelable(false);
				dialog.show();
			}
		} else {
			// With only new friends nothing needs fetching, so the save runs directly; this
			// commits the FriendListManager and clears its lists.
			if (FriendListManager.getInstance().getLostFriends().size() == 0) {
				scheduleSave(500);
			} else {
				loadData();
			}
		}
	}
}
