/*
 * Application subclass that keeps a static handle to itself and replaces the process-wide uncaught
 * exception handler with one that schedules a relaunch of the login screen and then exits. It also
 * offers helpers: one trims URLs to their scheme-and-host origin, one builds a device and session
 * report, and two open links or chats through implicit intents, showing a toast when no app can
 * handle them.
 */
package com.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import com.login.LoginActivity;

public class AppController extends Application {

    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static AppController instance;

    private final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // restart when crash
            Context context = AppController.this.getBaseContext();

            Intent intent = new Intent(context, LoginActivity.class);
            // One-shot pending intent for the login activity; the alarm set below fires it once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 33423, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) AppController.this.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP measures time since boot: the relaunch is 15 s from now.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000L, pendingIntent);

            // Ending the process here is what the restart relies on. The alarm is held by the
            // system service, so it still fires after this process is gone.
            System.exit(2);
            AppController.this.defaultHandler.uncaughtException(thread, ex);
        }
    };

    public synchronized static AppController getInstance() {
        return instance;
    }

    public String getOrigin(String url) {
        if (url != null) {
            int pathStart = url.indexOf("/", 8);
            if (pathStart > -1) {
                return url.substring(0, pathStart);
            }
            return url;
        }
        return "null";
    }

    /**
     * Builds a newline-separated report of device model, SDK level, WebView user agent, locale,
     * session types and the origins of the three session URLs. A non-null error is put in front as
     * its own first line.
     */
    public String buildDebugInfo(String error) {
        String debugInfo= "";
        debugInfo = "Model: "+ Build.MODEL;
        debugInfo+= "\nSDK: " + Build.VERSION.SDK_INT;
        // A throwaway WebView, created only to read its default user agent string.
        WebView wv = new WebView(this);
        debugInfo+= "\nUser Agent: "+wv.getSettings().getUserAgentString();
        debugInfo+= "\nVersion Code: 25";
        debugInfo+= "\nCountry-Lang: "+getResources().getConfiguration().locale.getCountry()+ "--" +getResources().getConfiguration().locale.getDisplayLanguage();
        debugInfo+= "\nType: "+ AppSession.getInstance().sessionType+","+AppSession.getInstance().clientType;
        debugInfo+= "\nDomains: "+getOrigin(AppSession.getInstance().baseUrl)+","+getOrigin(AppSession.getInstance().apiUrl)+","+getOrigin(AppSession.getInstance().cdnUrl);
        if(error!=null)
            debugInfo="Error: "+error+"\n"+debugInfo;
        return debugInfo;
    }

    public void openInBrowser(String url)
    {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Start in a new task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        try {
            // This starts from the Application context, which is why the new-task flag is set
            // above. If no app handles the URI, a toast is shown instead of the exception
            // escaping.
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Can't open the link.", Toast.LENGTH_SHORT).show();
        }
    }

    public void openMessenger(Activity context, String user_id){
        // Builds an fb-messenger: URI for the given id. It is started from the caller's activity,
        // so no new-task flag is needed here.
        String url = "fb-messenger://user/"+user_id;
        Uri messageUrl = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, messageUrl);
        try{
            context.startActivity(intent);
        }catch(ActivityNotFoundException ex){
            Toast.makeText(this, "Can't open Facebook messenger.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // Keeps the previously installed default handler before crashHandler replaces it on the
        // next line.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this.crashHandler);
    }

}
