/*
 * Stateless helpers shared by the screens. The pref methods read and write string values in one
 * private preferences file through the application context. timeAgo and formatTime accept epoch
 * seconds or milliseconds. setQueryParameter and getQueryParameter tolerate a "loadUrl:" prefix.
 * openProfile and showChatHistory build links from domains stored in AppData and route them
 * through openIntent, which only logs failures.
 */
package com.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.DrawableCompat;

import com.app.AppData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's static helpers: the preference store (AppData serves its pref__ keys to the page
 * script), JSON list conversions, logging, time and count texts, url parameters and dialogs.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * Every pref helper uses this one file, so keys from different callers share a single
     * namespace.
     */
    private static final String PREFS = "app_prefs";

    private static SharedPreferences prefs(Context ctx) {
        // The application context makes any Context, including a short-lived activity, open the
        // same file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasPref(Context ctx, String key) {
        // A null key counts as absent instead of reaching the store.
        return key != null && prefs(ctx).contains(key);
    }

    public static String getPref(Context ctx, String key, String def) {
        // A null key falls back to def without touching the store.
        return key == null ? def : prefs(ctx).getString(key, def);
    }

    public static void putPref(Context ctx, String key, String value) {
        // apply writes to disk in the background; the new value is readable from the store right
        // away.
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static void removePref(Context ctx, String key) {
        if (key != null) prefs(ctx).edit().remove(key).apply();
    }

    public static ArrayList<JSONObject> toList(JSONArray array) throws JSONException {
        ArrayList<JSONObject> list = new ArrayList<>();
        // A null array gives an empty list; an element that is not an object throws JSONException
        // from getJSONObject.
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    public static JSONArray toJsonArray(List<?> list) {
        JSONArray array = new JSONArray();
        if (list != null) for (Object o : list) array.put(o);
        return array;
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logError(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    /** Seconds since the epoch; a millisecond value (as some screens stamp) is brought to seconds. */
    private static long seconds(long time) {
        // Values above 1e11 are taken as milliseconds: 1,500,000,000,000 becomes 1,500,000,000
        // seconds, while any plain seconds value is below the threshold.
        return time > 100000000000L ? time / 1000 : time;
    }

    /** Elapsed time since the given epoch time, without "ago": "5 minutes", "3 days". */
    public static String timeAgo(long epochSeconds) {
        // A time in the future would give a negative gap; it is clamped to 0, which reads "0
        // seconds".
        long s = Math.max(0, System.currentTimeMillis() / 1000 - seconds(epochSeconds));
        long[] sizes = {365 * 86400L, 30 * 86400L, 7 * 86400L, 86400, 3600, 60, 1};
        String[] names = {"year", "month", "week", "day", "hour", "minute", "second"};
        // The loop stops before the one-second unit, so small gaps fall to the return below. For
        // 7200 s every unit down to day is too big, hour fits, n=2, giving "2 hours". Months count
        // 30 days and years 365.
        for (int i = 0; i < sizes.length - 1; i++) {
            if (s >= sizes[i]) {
                long n = s / sizes[i];
                return n + " " + names[i] + (n > 1 ? "s" : "");
            }
        }
        // For example, 1 gives "1 second" and 45 gives "45 seconds".
        return s + " second" + (s == 1 ? "" : "s");
    }

    public static String formatTime(long epochSeconds) {
        // Uses the device's default time zone with US month names.
        return new SimpleDateFormat("MMM d, yyyy 'at' HH:mm", Locale.US).format(new Date(seconds(epochSeconds) * 1000));
    }

    public static String formatTime(JSONObject item) {
        // An item without "timestamp" gives an empty string rather than a time at the epoch.
        return item != null && item.has("timestamp") ? formatTime(item.optLong("timestamp")) : "";
    }

    public static String getTimeText(JSONObject item) {
        return item != null && item.has("timestamp") ? timeAgo(item.optLong("timestamp")) + " ago" : "";
    }

    public static String getName(JSONObject object) {
        return object == null ? "" : object.optString("name", "");
    }

    /**
     * Negative values and values below 1000 print as plain numbers. Larger ones are divided by
     * 1000 per unit, up to B, which covers every int.
     */
    public static String formatCount(int n) {
        if (n < 1000) return String.valueOf(n);
        String[] units = {"K", "M", "B"};
        double v = n;
        int u = -1;
        while (v >= 1000 && u < units.length - 1) {
            v /= 1000;
            u++;
        }
        // Flooring to one decimal truncates instead of rounding: 1999 gives "1.9K", and 999999
        // gives "999.9K" rather than "1000.0K". A trailing ".0" is dropped, so 2000000 gives "2M".
        String s = String.format(Locale.US, "%.1f", Math.floor(v * 10) / 10);
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return s + units[u];
    }

    public static int dpToPx(Context ctx, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    public static void tintDrawable(Drawable drawable, int color) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // made from the same resource.
        if (drawable != null) DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), color);
    }

    public static String getQueryParameter(String url, String name) {
        if (url == null) return null;
        // The prefix is removed before parsing; a missing parameter gives null.
        return Uri.parse(url.replace("loadUrl:", "")).getQueryParameter(name);
    }

    /** Adds or replaces name=value in the url's query; a leading "loadUrl:" stays in front. */
    public static String setQueryParameter(String url, String name, String value) {
        if (url == null) return null;
        String prefix = url.startsWith("loadUrl:") ? "loadUrl:" : "";
        Uri uri = Uri.parse(url.substring(prefix.length()));
        // The query is rebuilt without every existing value of name, and one value is appended at
        // the end. For example, "a?x=1&p=2" with p=3 gives "a?x=1&p=3".
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String param : uri.getQueryParameterNames()) {
            if (param.equals(name)) continue;
            for (String v : uri.getQueryParameters(param)) builder.appendQueryParameter(param, v);
        }
        builder.appendQueryParameter(name, value);
        return prefix + builder.build().toString();
    }

    public static Dialog showProgressDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        // The user cannot dismiss it, so the caller must keep the returned dialog and dismiss it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void showErrorDialog(final Context ctx, String title, String message, boolean showReport, final String detail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title == null ? "Error" : title);
        builder.setMessage(message);
        builder.setNegativeButton("Close", null);
        if (showReport) {
            // The Report button only appears when asked for; it shares detail as plain text
            // through a chooser.
            builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, detail);
                    openIntent(ctx, Intent.createChooser(intent, "Report"));
                }
            });
        }
        builder.show();
    }

    public static void openProfile(Activity activity, String userId) {
        // The user id is appended as a path segment of the stored desktop domain.
        openUrl(activity, "desktop_domain", userId);
    }

    public static void showChatHistory(Activity activity, String userId) {
        openUrl(activity, "mobile_domain", "messages/t/" + userId);
    }

    private static void openUrl(Activity activity, String domainKey, String path) {
        String domain = AppData.getInstance().getParamMap(domainKey);
        // If the domains have not been stored yet (LoginActivity stores them), nothing is opened.
        if (domain == null) return;
        // The domain's own query is dropped, and the path is appended as given, without being
        // encoded again.
        Uri uri = Uri.parse(domain.replace("loadUrl:", "")).buildUpon().clearQuery().appendEncodedPath(path).build();
        openIntent(activity, new Intent(Intent.ACTION_VIEW, uri));
    }

    private static void openIntent(Context ctx, Intent intent) {
        try {
            // Starting an activity from a non-activity context requires a new task.
            if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            logError(e);
        }
    }
}
