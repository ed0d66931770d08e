/*
 * Runs the app's bridge to the social network's pages: three WebViews load network pages, a native
 * script runner (UtilsJNI.runEval) is injected into them, and the page script answers through the
 * @JavascriptInterface methods on this Application. A screen starts a main-view request with
 * loadRequest, or a detail or media request with the request* helpers. For loadRequest,
 * onPageFinished reads request_id back from the page URL and runs the script with the stored
 * params. The script then reports through callback, which moves to the main thread and either acts
 * itself or rebroadcasts the result locally as "from_webview_to_activity". currentMethod,
 * currentRequestId and currentParams describe the single main-view request in flight. initWebViews
 * must run before any request, and it reads the domain keys that the script stores through
 * setParamMap.
 */
package com.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.login.LoginActivity;
import com.utils.UtilsJNI;
import com.utils.AppUtils;
import com.utils.AvatarLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppData extends Application {

    /**
     * Set in onCreate; getInstance returns null before the Application has been created.
     */
    private static AppData instance;

    public ArrayList<JSONObject> mediaItems = new ArrayList<>();
    /**
     * Null until another screen assigns it; resetState empties it but leaves the list in place.
     */
    public ArrayList<JSONObject> commentsToShow = null;
    public JSONObject userData;

    /**
     * State of the one request running on mainWebView, written together at the end of loadRequest;
     * clearCurrentRequest nulls only the id.
     */
    private String currentMethod, currentRequestId;
    private JSONObject currentParams;
    /**
     * Context used to start activities and show dialogs from bridge calls; set by setContext and
     * by every loadRequest, and may be null.
     */
    private Context currentContext;
    /**
     * mainWebView serves loadRequest; detailWebView serves account-detail and full-size requests;
     * mediaWebView serves avatar and video-URL requests.
     */
    private WebView mainWebView, detailWebView, mediaWebView;

    /**
     * Bridge methods are invoked on a WebView background thread, so WebView, dialog and activity
     * work is posted through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean loaded = false;
    // The page script writes it on the bridge thread while requests read it on the main thread.
    private final Map<String, String> paramMap = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Tells listening activities that the active request failed, by broadcasting load_msg "error"
     * with its method and id. It does nothing when no id is set, and it leaves the current fields
     * unchanged.
     */
    private void cancelCurrentRequest() {
        if (currentRequestId != null) {
            AppUtils.log("thuc hien cancelPreRequest||mMethod===" + currentMethod + "||mREQUEST_ID===" + currentRequestId);
            Intent intent = new Intent("from_webview_to_activity");
            intent.putExtra("method", currentMethod);
            intent.putExtra("request_id", currentRequestId);
            intent.putExtra("load_msg", "error");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
    /**
     * Entries are appended by addDebugLog and removed only by resetState.
     */
    public final ArrayList<String> debugLogs = new ArrayList<>();
    /**
     * Null until filled elsewhere; resetState sets it back to null, while the other lists are only
     * emptied.
     */
    public ArrayList<JSONObject> inactiveFriends = null;
    public ArrayList<JSONObject> myFriends = new ArrayList<>();
    public ArrayList<String> pendingMessages = new ArrayList<>();
    public final ArrayList<JSONObject> responseCache = new ArrayList<>();
    public final ArrayList<JSONObject> historyCache = new ArrayList<>();
    public final HashMap<String, JSONObject> jsonCache = new HashMap<>();
    public final HashMap<String, String> stringCache = new HashMap<>();
    /**
     * Set by a "re-query" callback; the next onPageFinished on any of the three views consumes it
     * before any other handling.
     */
    private JSONObject reloadParams = null;
    /**
     * Matches a finished page to a request through the request_id read from its URL. Blank pages
     * and "no_title" are ignored, and the view must show an http URL. A stub loaded with
     * loadDataWithBaseURL reports its base URL, so it passes. Example: the page URL carries
     * request_id=abc and currentRequestId is "abc", so the script runs on mainWebView with
     * currentParams.
     */
    private void handlePageRequestId(WebView view, String requestId) {
        if (requestId != null && !requestId.contains("about:blank")) {
            if (requestId.equals("no_title")) return;
            if (view.getUrl() != null && view.getUrl().startsWith("http")) {
                // The init stub that initWebViews loads into the detail and media views gets a
                // minimal params object holding only method_input.
                if ((view == AppData.this.detailWebView || view == AppData.this.mediaWebView) && requestId.equals("init_photoGetHDWebView")) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("method_input", "init_photoGetHDWebView");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    runEvalScript(view, null, object);
                    return;
                }
                // With no active main request there are no params to run.
                if (this.currentMethod == null) return;
                if (requestId.equals(this.currentRequestId)) {
                    runEvalScript(this.mainWebView, null, this.currentParams);
                }
            }
        }
    }
    /** Whether url is on one of the social network's page domains, the only pages the bridge serves. */
    private boolean isAppPage(String url) {
        String host = Uri.parse(url).getHost();
        for (String key : new String[] {"desktop_domain", "mobile_domain", "mbasic_domain"}) {
            String domain = paramMap.get(key);
            if (host != null && domain != null && host.equals(Uri.parse(domain.replace("loadUrl:", "")).getHost())) return true;
        }
        return false;
    }

    /**
     * Cookie acceptance is switched on globally before each script run.
     */
    private void runEvalScript(WebView webView, ValueCallback callback, Object params) {
        AppData.this.setAcceptCookie(true);
        UtilsJNI.getInstance().runEval(webView, callback, params);
    }
    /**
     * Installs the navigation and console handlers and binds this object under both bridge names.
     * Removing each name first makes the call repeatable on the same view.
     */
    private void setupWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A pending re-query takes precedence over request_id handling. The main view's
                // current parent is passed as root, so the view stays where it is. If a key is
                // missing, JSONException leaves reloadParams set, and the next page finish tries
                // again.
                if (reloadParams != null) {
                    try {
                        loadRequest(currentContext, (ViewGroup) mainWebView.getParent(), reloadParams.getString("REQUEST_ID"), reloadParams.getString("method_input"), reloadParams);
                        reloadParams = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // A cheap substring test before the query parameter is parsed.
                if (url.contains("request_id")) {
                    String requestId = AppUtils.getQueryParameter(url, "request_id");
                    handlePageRequestId(view, requestId);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A page outside the network's domains would get the app_data bridge: it is not loaded.
                return !isAppPage(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Only a failed top-level page cancels the request; failed subresources are
                // ignored.
                if (req.isForMainFrame()) {
                    AppUtils.log("error method:" + currentMethod + " |error: " + rerr.getDescription().toString());
                    AppData.getInstance().addDebugLog("error method:" + currentMethod + " |error: " + rerr.getDescription().toString());
                    cancelCurrentRequest();

                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Each SSL error cancels the load and drops the active request id, and the main
                // view is blanked. No error broadcast is sent here, unlike in onReceivedError.
                AppData.getInstance().addDebugLog("Error SSL-2: " + error.getPrimaryError() + ", " + error.getUrl());
                handler.cancel();

                clearCurrentRequest();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only ERROR-level script messages are logged.
                if (consoleMessage.messageLevel().name().equals("ERROR")) {
                    AppUtils.log("onConsoleMessage==>>>" + consoleMessage.message() + ", " + consoleMessage.sourceId() + ", " + consoleMessage.lineNumber());
                    AppData.getInstance().addDebugLog(consoleMessage.message() + ", " + consoleMessage.sourceId());
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        webView.removeJavascriptInterface("android");
        webView.removeJavascriptInterface("app_data");
        webView.addJavascriptInterface(AppData.this, "android");
        webView.addJavascriptInterface(AppData.this, "app_data");
    }

    public static AppData getInstance() {
        return instance;
    }

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // One-shot PendingIntent that reopens LoginActivity once the alarm fires.
            PendingIntent restartIntent = PendingIntent.getActivity(getBaseContext(), 33423,
                    new Intent(getBaseContext(), LoginActivity.class),
                    PendingIntent.FLAG_ONE_SHOT);

            // schedule the login screen to be reopened, then kill the process
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Fires 15000 ms later on the elapsed-realtime clock, which keeps counting through
            // sleep but does not wake the device.
            mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15000L, restartIntent);
            System.exit(2);

            defaultExceptionHandler.uncaughtException(thread, ex);
        }
    };

    /**
     * Entry point for script results. All handling happens on the main thread, and branch order
     * matters. new_login and get_avatar are handled whatever load_msg says. An error counts only
     * for the active request id. Any exception, such as a null argument or load_data that is not
     * valid JSON, is caught and only logged.
     */
    @JavascriptInterface
    public void callback(final String method, final String requestId, final String loadMsg, final String loadData) {
        AppUtils.log("method==>>>" + method + " || load_data==>>>" + loadData + " || load_msg===>>>" + loadMsg + " || request_id===>>>" + requestId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (method.equals("new_login")) {
                        // The pending request is failed first so its screen stops waiting, then
                        // the login screen is opened from currentContext.
                        cancelCurrentRequest();

                        Intent intent = new Intent(currentContext, LoginActivity.class);
                        currentContext.startActivity(intent);

                    } else if (method.equals("get_avatar")) {
                        AvatarLoader.getInstance().onUsersLoaded(loadData);
                    } else if (loadMsg.equals("error") && requestId.equals(currentRequestId)) {
                        // Blanks the main view, broadcasts the failure, then optionally explains
                        // it. Example: load_data {"error_message":"m","enable_report":true} shows
                        // a dialog with message m, no title and reporting enabled.
                        mainWebView.loadUrl("about:blank");

                        Intent intent = new Intent("from_webview_to_activity");
                        intent.putExtra("method", currentMethod);
                        intent.putExtra("request_id", currentRequestId);
                        intent.putExtra("load_msg", "error");
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppData.this).sendBroadcast(intent);

                        // The error broadcast has already gone out, so a missing payload or
                        // context only skips the dialog.
                        if (loadData == null || currentContext == null) return;
                        JSONObject object = new JSONObject(loadData);
                        if (object.has("error_message")) {
                            String msg = object.getString("error_message");
                            String title = object.has("error_title") ? object.getString("error_title") : null;
                            String stack = object.has("error_detail") ? object.getString("error_detail") : null;
                            AppData.this.addDebugLog(stack);
                            boolean isShowReport = object.has("enable_report") && object.getBoolean("enable_report");
                            AppUtils.showErrorDialog(currentContext, title, msg, isShowReport, stack);
                        } else if (object.has("error_detail")) {
                            AppData.this.addDebugLog(object.getString("error_detail"));
                        }
                    } else if (method.equals("get_doc_id")) {
                        // Starts a new main request under the same id with load_data as its
                        // params; because the id matches, loadRequest does not cancel anything.
                        loadRequest(currentContext, (ViewGroup) mainWebView.getParent(), requestId, "get_doc_id", new JSONObject(loadData));
                    } else if (method.equals("re-query") && requestId.equals(currentRequestId)) {
                        // Loading about:blank triggers onPageFinished, which finds reloadParams
                        // and runs loadRequest with them.
                        reloadParams = new JSONObject(loadData);
                        mainWebView.loadUrl("about:blank");
                    } else {
                        // Any other result goes to activities unchanged; receivers tell requests
                        // apart by request_id.
                        Intent intent = new Intent("from_webview_to_activity");
                        intent.putExtra("method", method);
                        intent.putExtra("request_id", requestId);
                        intent.putExtra("load_msg", loadMsg);
                        intent.putExtra("load_data", loadData);
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppData.this).sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    AppData.this.addDebugLog("error exception 000:" + e.getMessage());
                }
            }
        });
    }

    @JavascriptInterface
    public void debug(final String log) {
        AppUtils.log("log==" + log);
    }

    /**
     * Removes the stored preference, then restarts the current screen with its own intent, but
     * only when currentContext is an Activity.
     */
    @JavascriptInterface
    public void deleteKey(final String key) {
        AppUtils.removePref(getBaseContext(), key);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (currentContext != null && currentContext instanceof Activity) {
                    Activity activity = (Activity) currentContext;
                    activity.finish();
                    activity.startActivity(activity.getIntent());
                }
            }
        });
    }

    /**
     * Keys starting with "pref__" are read from stored preferences, defaulting to null. Other keys
     * come from the in-memory map, which holds the domains among other values, and return null
     * when absent.
     */
    @JavascriptInterface
    public String getParamMap(final String key) {
        if (key.startsWith("pref__")) {
            return AppUtils.getPref(AppData.this, key, null);
        }
        return paramMap.get(key);
    }

    /**
     * Null entries are dropped. Example entry: "[14:03:07.512] error method:get_search |error: …",
     * using hour-of-day time only.
     */
    public void addDebugLog(String log) {
        if (log != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            String currentDateTime = sdf.format(new Date());
            debugLogs.add("[" + currentDateTime + "] " + log);
        }
    }

    /**
     * The answer arrives through callback as method get_avatar and goes to AvatarLoader. If a put
     * fails, the script gets the partial object.
     */
    public void requestAvatar(String request_id, JSONArray media) {
        JSONObject object = new JSONObject();
        try {
            object.put("REQUEST_ID", request_id);
            object.put("method_input", "get_avatar");
            object.put("media", media);
        } catch (JSONException e) {
            AppUtils.log("e:" + e.getMessage());
        }
        runEvalScript(mediaWebView, null, object);
    }

    @JavascriptInterface
    public void log(final String log) {
        AppUtils.log("log==" + log);
    }

    /**
     * Adds the request keys to the caller's object itself rather than to a copy, and runs the
     * script on detailWebView.
     */
    public void requestAccountDetail(String request_id, JSONObject object) {
        try {
            object.put("REQUEST_ID", request_id);
            object.put("method_input", "get_detail_account");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        runEvalScript(detailWebView, null, object);
    }

    /**
     * Same shape as requestAccountDetail, with method get_full_size on detailWebView.
     */
    public void requestFullSize(String request_id, JSONObject object) {
        try {
            object.put("REQUEST_ID", request_id);
            object.put("method_input", "get_full_size");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        runEvalScript(detailWebView, null, object);
    }

    /**
     * Same shape, with method get_video_url on mediaWebView.
     */
    public void requestVideoUrl(String request_id, JSONObject object) {
        try {
            object.put("REQUEST_ID", request_id);
            object.put("method_input", "get_video_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        runEvalScript(mediaWebView, null, object);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The previous default handler is saved before the crash handler replaces it for all
        // threads.
        instance = this;
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * Only pages on the configured domains are loaded in the main view; other URLs are dropped
     * without notice.
     */
    @JavascriptInterface
    public void openUrl(final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAppPage(url)) mainWebView.loadUrl(url);
            }
        });
    }

    /**
     * Starts a main-view request. The params gain version, id, method and user keys, then a domain
     * is chosen and a page tagged with the id is loaded. Example: get_search without a "domain"
     * key uses mbasic_domain, and the id is added as request_id. When that page finishes,
     * handlePageRequestId runs the script. A JSONException anywhere stops the call and leaves
     * nothing loaded for the new request.
     */
    public void loadRequest(Context context, ViewGroup root, String request_id, String method_input, JSONObject currentParams) {
        try {
            boolean enable_cookie = true;
            if (currentParams.has("enable_cookie")) {
                enable_cookie = currentParams.getBoolean("enable_cookie");
            }
            if (CookieManager.getInstance().acceptCookie() != enable_cookie) CookieManager.getInstance().setAcceptCookie(enable_cookie);
            currentParams.put("version_code", 35);
            currentParams.put("REQUEST_ID", request_id);
            currentParams.put("method_input", method_input);
            if (userData != null) currentParams.put("me_user_data", userData);
            // A different id fails the old request; the same id, as from get_doc_id, continues
            // without an error broadcast.
            if (currentRequestId != null && !request_id.equals(currentRequestId)) cancelCurrentRequest();
            setContext(context);
            // The single mainWebView moves into the caller's layout; it is detached first because
            // a view can have one parent. A null root leaves it detached.
            if (mainWebView.getParent() != null) {
                ((ViewGroup) mainWebView.getParent()).removeView(mainWebView);
            }
            if (root != null) root.addView(mainWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Domain choice: desktop by default, mobile for the first group, mbasic for the
            // second, and an explicit "domain" param overrides both. The choice is written back
            // into params so the script sees it.
            String defaultDomain = getParamMap("desktop_domain");

            // && binds tighter than ||, so isLiker is read only for get_feedback_post. There, a
            // missing isLiker throws JSONException and nothing loads.
            if (Objects.equals("get_most_liked_photos", method_input)
                    || Objects.equals("get_most_liked_photos", method_input)
                    || Objects.equals("get_most_story_viewers", method_input)
                    || Objects.equals("get_detail_post", method_input)
                    || Objects.equals("get_feedback_post", method_input) && currentParams.getBoolean("isLiker")) {
                defaultDomain = getParamMap("mobile_domain");
            }
            if (Objects.equals("get_search", method_input)
                    || Objects.equals("unfriend", method_input)
                    || Objects.equals("get_block", method_input)
                    || Objects.equals("get_most_liked_posts", method_input)
                    || Objects.equals("get_top_posts_today", method_input)
                    || Objects.equals("get_friend_lists", method_input)
                    || Objects.equals("get_lost_friends_status", method_input)
                    || Objects.equals("get_about", method_input)
                    || Objects.equals("get_new_friends_posts", method_input)
                    || Objects.equals("get_profile_photo", method_input)) {
                defaultDomain = getParamMap("mbasic_domain");
            }
            if (currentParams.has("domain")) {
                defaultDomain = currentParams.getString("domain");
            } else {
                currentParams.put("domain", defaultDomain);
            }

            String pageUrl = AppUtils.setQueryParameter(defaultDomain, "request_id", request_id);

            // Request state is written only after the URL is built, so an earlier failure keeps
            // the previous id and method.
            currentRequestId = request_id;
            currentMethod = method_input;
            this.currentParams = currentParams;

            // A "loadUrl:" domain is really navigated to. Otherwise a stub page whose title is the
            // request id is loaded with the domain as its base URL, which gives the page that
            // origin.
            if (pageUrl.startsWith("loadUrl:")) {
                mainWebView.loadUrl(pageUrl.replace("loadUrl:", ""));
            } else {
                mainWebView.loadDataWithBaseURL(pageUrl, String.format("<html><head><title>%s</title></head></html>", currentRequestId), "text/html", "UTF-8", pageUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns shared state to empty for a fresh session. paramMap loses the domains too, so
     * isAppPage fails until the script sets them again. Stored "pref__" preferences are kept.
     */
    public void resetState() {
        debugLogs.clear();
        paramMap.clear();
        loaded = false;
        if (commentsToShow != null) commentsToShow.clear();
        if (mediaItems != null) mediaItems.clear();
        if (inactiveFriends != null) {
            inactiveFriends.clear();
            inactiveFriends = null;
        }
        myFriends.clear();
        pendingMessages.clear();
        responseCache.clear();
        historyCache.clear();
        jsonCache.clear();
        stringCache.clear();
    }

    /**
     * Uses the same "pref__" split as getParamMap and setParamMap.
     */
    @JavascriptInterface
    public void removeParamMap(final String key) {
        if (key.startsWith("pref__")) {
            AppUtils.removePref(AppData.this, key);
        } else {
            paramMap.remove(key);
        }
    }

    /**
     * Changes the app-wide CookieManager, not a single view, and only when the value differs.
     */
    @JavascriptInterface
    public void setAcceptCookie(final boolean accept) {
        if (CookieManager.getInstance().acceptCookie() != accept) CookieManager.getInstance().setAcceptCookie(accept);
    }

    /**
     * "pref__" keys persist in preferences; others stay in memory until resetState.
     */
    @JavascriptInterface
    public void setParamMap(final String key, final String val) {
        if (key.startsWith("pref__")) {
            AppUtils.putPref(this, key, val);
        } else {
            paramMap.put(key, val);
        }
    }

    /**
     * Needs a non-null currentContext that can show a dialog, usually an Activity; the dialog is
     * built on the main thread.
     */
    @JavascriptInterface
    public void showAlert(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
                builder.setTitle(null);
                builder.setMessage(text);
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    public String title;

    /**
     * Once the id is nulled, later callbacks for the old request no longer match it; currentMethod
     * is kept.
     */
    public void clearCurrentRequest() {
        currentRequestId = null;
        if (mainWebView != null) {
            mainWebView.loadUrl("about:blank");
        }
    }

    /**
     * Stores the three views, then preloads detail and media with a stub page titled with the init
     * id, on the mbasic and desktop domains. Their onPageFinished then takes the init branch of
     * handlePageRequestId.
     */
    @SuppressLint("JavascriptInterface")
    public void initWebViews(WebView detailWebView, WebView mainWebView, WebView mediaWebView) {
        this.detailWebView = detailWebView;
        this.mediaWebView = mediaWebView;
        this.mainWebView = mainWebView;

        setupWebView(this.mainWebView);
        setupWebView(this.detailWebView);
        setupWebView(this.mediaWebView);

        String html = String.format("<html><head><title>%s</title></head></html>", "init_photoGetHDWebView");
        String mbasicUrl = getParamMap("mbasic_domain");
        String desktopUrl = getParamMap("desktop_domain");
        mbasicUrl = AppUtils.setQueryParameter(mbasicUrl, "request_id", "init_photoGetHDWebView");
        desktopUrl = AppUtils.setQueryParameter(desktopUrl, "request_id", "init_photoGetHDWebView");
        detailWebView.loadDataWithBaseURL(mbasicUrl, html, "text/html", "UTF-8", mbasicUrl);
        mediaWebView.loadDataWithBaseURL(desktopUrl, html, "text/html", "UTF-8", desktopUrl);
    }

    /**
     * Later dialogs and activity starts from bridge calls use this context.
     */
    public void setContext(Context context) {
        currentContext = context;
    }
    /**
     * Applies the page settings to a view and binds the given object as "android" and this object
     * as "app_data". setupWebView rebinds "android" to this object, so calling initWebViews
     * afterwards replaces that binding.
     */
    @SuppressLint("JavascriptInterface")
    public void configureWebView(WebView webview, Object javascriptInterfaceInstance) {
        WebSettings settings = webview.getSettings();

        settings.setJavaScriptEnabled(true);

        webview.removeJavascriptInterface("android");
        webview.removeJavascriptInterface("app_data");
        webview.addJavascriptInterface(javascriptInterfaceInstance, "android");
        webview.addJavascriptInterface(this, "app_data");

        // Disable file access
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Disable zoom controls
        settings.setBuiltInZoomControls(false);

        // Enable DOM storage and database
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // Allow accepting cookies
        CookieManager.getInstance().setAcceptCookie(true);

        // For Android Lollipop and above, allow third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie acceptance is set per view, unlike the global switch above.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        }

        // Cache settings
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSaveFormData(true);

        // Disable horizontal scrollbar
        webview.setHorizontalScrollBarEnabled(false);

        // Zoom out to fit the content width
        settings.setLoadWithOverviewMode(true);

        // Disable geolocation
        settings.setGeolocationEnabled(false);

        // Mixed Content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page may not load http subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }
}
