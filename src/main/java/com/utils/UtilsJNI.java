package com.utils;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Bridge to the app's native library, which holds the analysis menu and the page scripts. The
 * script run by runEval reads its parameters (method_input, REQUEST_ID, ...) and answers through
 * the WebView's "app_data" interface: AppData.callback(method, request_id, load_msg, load_data).
 */
public class UtilsJNI {

    static {
        // Loads libutils when the class is first used. Without the library, the first use throws
        // UnsatisfiedLinkError.
        System.loadLibrary("utils");
    }

    private static UtilsJNI instance;

    public static synchronized UtilsJNI getInstance() {
        if (instance == null) {
            instance = new UtilsJNI();
        }
        return instance;
    }

    /**
     * The analysis menu: a JSON array of rows (type, title, explain, icon, locked, all, shortcut).
     */
    public native String getMenu();

    public native void runEval(WebView webView, ValueCallback callback, Object params);
}
