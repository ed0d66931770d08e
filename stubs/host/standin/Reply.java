package standin;

import android.os.Handler;
import android.os.Looper;

/**
 * STAND-IN: how the page script answers one request: each call is posted to the main looper and
 * delivered through the WebView's "app_data" interface as callback(method, request_id, load_msg,
 * load_data), in the order the calls were made.
 */
public class Reply {

    final Object app;
    final String method, requestId;

    Reply(Object app, String method, String requestId) {
        this.app = app;
        this.method = method;
        this.requestId = requestId;
    }

    public void loading(Object data) {
        send(method, "loading", data);
    }

    public void complete(Object data) {
        send(method, "complete", data);
    }

    public void error(Object data) {
        send(method, "error", data);
    }

    public void send(final String method, final String loadMsg, Object data) {
        final String text = data == null ? null : data.toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    app.getClass().getMethod("callback", String.class, String.class, String.class, String.class)
                            .invoke(app, method, requestId, loadMsg, text);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
