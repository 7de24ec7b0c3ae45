package app.ui;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * A toolbar screen that shows a WebView with a loading spinner and a progress bar; the
 * subclasses look the three views up in their layouts.
 */
@SuppressLint("Registered")
public class BaseActivity extends ToolbarActivity {
    public WebView webView;
    public ProgressBar progressBar;
    public ProgressBar progressSpinner;
    /** Set when the screen is left without its result, as a plugin editor that may not be used. */
    public boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setLoading(boolean loading) {
        int visibility = loading ? View.VISIBLE : View.GONE;
        if (progressSpinner != null) {
            progressSpinner.setVisibility(visibility);
        }
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    public void updateProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
            progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }
    }
}
