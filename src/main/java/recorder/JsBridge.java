package recorder;

import android.webkit.JavascriptInterface;

/**
 * The object a page script calls as wa203cb / wa204cb: message(text) hands the text to the one
 * listener set last (the recorder, or the selector screen while it shows the page). Messages come
 * on the WebView's JavaScript thread; the listener moves them to the main thread itself.
 */
public class JsBridge {

    public interface JsMessageListener {
        void message(String message);
    }

    private volatile JsMessageListener listener;

    public void setMessageListener(JsMessageListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void message(String message) {
        JsMessageListener current = listener;
        if (current != null && message != null) {
            current.message(message);
        }
    }
}
