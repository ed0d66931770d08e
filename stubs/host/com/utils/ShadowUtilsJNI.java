package com.utils;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.Network;

/**
 * STAND-IN for the app's native library (libutils) and the social network behind its pages, which
 * are not available here. getMenu answers the stand-in network's menu rows; runEval hands the
 * page script's parameters to the stand-in network (standin.Network), which computes the reply
 * from its data file and answers through the WebView's "app_data" interface, as the script would.
 */
@Implements(UtilsJNI.class)
public class ShadowUtilsJNI {

    @Implementation
    protected String getMenu() {
        return Network.get().data.optJSONArray("menu").toString();
    }

    @Implementation
    protected void runEval(WebView webView, ValueCallback callback, Object params) {
        Network.get().serve(webView, (JSONObject) params);
    }
}
