/*
 * Runs sign-in as two chained web requests. onCreate registers the receiver, stores the three
 * domains, builds three configured WebViews and calls signIn. signIn sends the account-detail
 * request under a fresh id. Its completion stores userData and title and starts the friend-list
 * load, whose returned id is kept. That load's completion opens MainActivity and finishes this
 * screen. An error on either request, or a bad account reply, calls showRetry. showRetry clears
 * both ids, so replies that arrive after it are ignored until the retry button calls signIn again.
 */
package com.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.AppData;
import com.like.analyzer.R;
import com.utils.FriendListManager;

import org.json.JSONObject;

/**
 * The launcher: sets the page domains, creates AppData's web views, asks the web layer for the
 * signed-in user and the friend list, then opens the home screen. AppData also opens it when the
 * network answers new_login (nobody signed in); a failure leaves a retry button here.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Ids of the requests now awaited; null means that step is not pending.
     */
    private String detailRequestId, friendsRequestId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestId = intent.getStringExtra("request_id");
            String loadMsg = intent.getStringExtra("load_msg");
            // The action is shared with other screens' requests, such as search, so only the two
            // ids of this login are handled.
            if (requestId == null || !(requestId.equals(detailRequestId) || requestId.equals(friendsRequestId))) return;
            // An error on either step ends this attempt.
            if ("error".equals(loadMsg)) {
                showRetry(getString(R.string.login_failed));
            } else if ("complete".equals(loadMsg) && requestId.equals(detailRequestId)) {
                onAccountLoaded(intent.getStringExtra("load_data"));
            } else if ("complete".equals(loadMsg)) {
                friendsRequestId = null;
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        // Registered before signIn so that no reply to the first request can arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));

        AppData app = AppData.getInstance();
        app.setParamMap("desktop_domain", getString(R.string.desktop_domain));
        app.setParamMap("mobile_domain", getString(R.string.mobile_domain));
        app.setParamMap("mbasic_domain", getString(R.string.mbasic_domain));
        // Built on the application context, so the views are not tied to this activity, which
        // finishes once sign-in succeeds.
        WebView detail = new WebView(getApplicationContext());
        WebView main = new WebView(getApplicationContext());
        WebView media = new WebView(getApplicationContext());
        app.configureWebView(detail, app);
        app.configureWebView(main, app);
        app.configureWebView(media, app);
        app.initWebViews(detail, main, media);
        signIn();
    }

    /** AppData reopens this screen on new_login: nobody is signed in. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showRetry(getString(R.string.login_needed));
    }

    private void signIn() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.retry).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.status)).setText(R.string.login_loading);
        AppData.getInstance().setContext(this);
        // nanoTime gives each attempt a new id, so a late reply to an earlier attempt does not
        // match.
        detailRequestId = "login_" + System.nanoTime();
        AppData.getInstance().requestAccountDetail(detailRequestId, new JSONObject());
    }

    private void onAccountLoaded(String loadData) {
        try {
            JSONObject user = new JSONObject(loadData);
            AppData.getInstance().userData = user;
            AppData.getInstance().title = user.getString("user_id");
            // load returns the id under which the friend-list reply will come back; a null id
            // would leave that reply unmatched.
            friendsRequestId = FriendListManager.getInstance().load(this, findViewById(R.id.web_container_login));
        } catch (Exception e) {
            showRetry(getString(R.string.login_failed));
        }
    }

    private void showRetry(String message) {
        // Clearing both ids is what makes late replies from the failed attempt fall through the id
        // check.
        detailRequestId = friendsRequestId = null;
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.status)).setText(message);
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
