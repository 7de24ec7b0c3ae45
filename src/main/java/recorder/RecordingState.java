package recorder;

import android.webkit.WebResourceResponse;

/**
 * Asked for every request a WebView makes (the page and its subresources), with the URL of the page
 * that is showing and whether it is a recording. It serves nothing itself: null lets the WebView
 * load the request from the network.
 */
public class RecordingState {

    public WebResourceResponse intercept(String url, String pageUrl, boolean recording) {
        return null;
    }
}
