package standin;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * STAND-IN for the WebView renderer: nothing renders pages here, so every WebView that gets a
 * client reports each later load as finished (onPageStarted/onPageFinished on the main looper).
 */
@Implements(WebView.class)
public class ShadowRenderer extends ShadowWebView {

    @Implementation
    @Override
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // Real WebView only stores the client.
        performSuccessfulPageLoadClientCallbacks();
    }
}
