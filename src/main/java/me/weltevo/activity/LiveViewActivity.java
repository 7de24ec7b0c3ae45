/*
 * Runs a checker job inside a WebView on screen and lets the user browse freely once the run ends
 * or is stopped. onStart binds to CheckerService, and on the first connection loadJob reads the
 * job id from the launching intent and passes the WebView and a LiveViewCallback to the service.
 * The callback writes page addresses into the address field and progress into the bar. When the
 * finished fraction reaches 1, it sets playbackState to STOPPED and turns on live mode. Entering
 * live mode records the WebView history index, so Back only walks pages visited after that point.
 * playbackState drives the menu button and decides whether closing destroys the WebView or only
 * hides it.
 */
package me.weltevo.activity;

import app.jobs.DiffListener;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.weltevo.R;
import me.weltevo.android.AddressText;
import me.weltevo.android.SuggestionAdapter;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

import app.util.Logger2;

import app.ui.ToolbarActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shows the page of a job live in a WebView while it is being checked.
 */
public class LiveViewActivity extends ToolbarActivity {

    public ProgressBar progressBar;
    public View infoView;
    public WebView webView;
    public Job job;
    public AddressText addressText;
    public CheckerService checkerService;

    /**
     * Moves from RUNNING to STOPPING in stopPlayback, to STOPPED when the callback sees finished
     * >= 1, and back to RUNNING in restartPlayback; the menu and hideOrDestroyWebView both read
     * it.
     */
    public transient PlaybackState playbackState = PlaybackState.RUNNING;
    /**
     * Changed through setLiveMode, so that each switch from false to true captures a fresh history
     * index.
     */
    public boolean liveMode;
    /**
     * Set after the first service connection, so later reconnections only rebuild the suggestions
     * and do not start the job check again.
     */
    public boolean serviceBound;
    /**
     * History index of the WebView when live mode began; onBackPressed goes back only while the
     * current index is above it.
     */
    public int initialHistoryIndex;

    /**
     * The id travels as the "job" extra; loadJob reads it back with -1 meaning absent.
     */
    public static void start(Context context, int jobId) {
        Intent intent = new Intent(context, LiveViewActivity.class);
        intent.putExtra("job", jobId);
        context.startActivity(intent);
    }

    /**
     * Releases the WebView and closes the activity
     */
    public final void closeActivity() {
        hideOrDestroyWebView();
        finish();
    }

    /**
     * Hides or destroys the WebView
     */
    public final void hideOrDestroyWebView() {
        // The field is nulled after destroy, so a second call, such as closeActivity followed by
        // onDestroy, does nothing.
        if (webView != null) {
            // Only a finished run may free the view; while RUNNING or STOPPING it is still in use
            // by checkJobWithView, so it is just hidden.
            if (playbackState == PlaybackState.STOPPED) {
                webView.destroy();
                webView = null;
            } else {
                webView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
    }

    /**
     * Changes between browse and basic view
     */
    public final void setLiveMode(boolean enabled) {
        // Returning early keeps an existing history index from being overwritten while live mode
        // is already on.
        if (liveMode == enabled)
            return;

        liveMode = enabled;
        if (enabled) {
            // The history index is read from the WebView, so the read is posted to the UI thread.
            runOnUiThread(this::updateHistoryIndex);
        }
    }

    /**
     * Restarts the playback
     */
    public final void restartPlayback() {
        // Without a bound service there is no job to rerun, and the state is left unchanged.
        if (checkerService != null) {
            playbackState = PlaybackState.RUNNING;
            loadJob();
        }
    }

    /**
     * Loads a job for live viewing
     */
    public final void loadJob() {
        // Requires checkerService and webView to be set; both callers run only after the service
        // has connected.
        if (getIntent() == null)
            throw new RuntimeException("intent == null");

        int jobId = getIntent().getIntExtra("job", -1);
        updateCounter(jobId);

        if (jobId == -1) {
            throw new RuntimeException("job == -1");
        }

        // job is kept for stopPlayback and for the progress bookkeeping in the callback.
        job = checkerService.findJobById(jobId);
        checkerService.checkJobWithView(webView, jobId, new LiveViewCallback());
        setSubtitle(job.getName());
        setToolbarIconRes(jobId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown again for the new run; a later unfinished progress update also resets its
                // alpha through fadeProgressBar(false).
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stops the playback
     */
    public final void stopPlayback() {
        if (checkerService != null) {
            // STOPPING disables the menu button until the callback reports the run finished and
            // switches to STOPPED.
            playbackState = PlaybackState.STOPPING;
            job.setPending(true); // stop the execution
        }

        // Live mode turns on at once, so the user can browse even before the stop takes effect.
        setLiveMode(true);
    }

    public final void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Back button pressed
     */
    @Override
    public void onBackPressed() {
        // Example: the index was 2 when live mode began and the user has since reached 4. Back
        // goes to 3, then to 2, and the third press closes the activity.
        if (liveMode) {
            WebBackForwardList list = null;
            // A failure here is logged and treated as no history, so Back falls through to
            // closing.
            try {
                list = webView.copyBackForwardList();
            } catch (Throwable e) {
                Logger2.logError(185329489L, "copyback", e);
            }

            if (list != null && list.getCurrentIndex() > initialHistoryIndex) {
                webView.goBack();
                return;
            }
        }

        closeActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMenuHelpEnabled(true);
        setContentView(R.layout.activity_liveview);
        setIntroduction(R.string.livewiew_introduction, "liveview", true);

        addressText = (AddressText) findViewById(R.id.navigate_addressTextField);
        addressText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Submitting an address during a run first stops playback, which also turns on
                // live mode, before loading the typed text as a URL.
                if (!liveMode)
                    stopPlayback();

                webView.requestFocus();
                webView.loadUrl(textView.getText().toString());
                return true;
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progress);
        infoView = findViewById(R.id.execute_info);
        webView = (WebView) findViewById(R.id.execute_webview);
        webView.requestFocus();

        /* enable built-in zoom */
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);

        // setForceDark is only called on API 29 and above.
        if (isNightMode() && Build.VERSION.SDK_INT >= 29)
            settings.setForceDark(WebSettings.FORCE_DARK_ON);

        liveMode = false;

        /* make the address field editable when it is clicked */
        addressText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap makes the field editable; in live mode the WebView touch listener removes
                // focusability again.
                if(!addressText.isFocusable()) {
                    addressText.setFocusable(true);
                    addressText.setFocusableInTouchMode(true);
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // In live mode, touches go to the page after the keyboard is hidden and focus
                // moves off the address field.
                if (liveMode) {
                    hideKeyboard();
                    addressText.setFocusable(false);
                    webView.requestFocus();
                    return false;
                } else {
                    // Outside live mode only ACTION_UP is consumed, so taps do not complete as
                    // clicks on the page the job is driving, while other events still reach the
                    // WebView.
                    return (event.getAction() == MotionEvent.ACTION_UP);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.liveview, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        hideOrDestroyWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.liveview_quit) {
            closeActivity();
            return true;
        }

        // In STOPPING neither branch runs; the menu is then invalidated so onPrepareOptionsMenu
        // can relabel the button.
        if (itemId == R.id.liveview_control) {
            if (playbackState == PlaybackState.RUNNING) {
                stopPlayback();
            } else if (playbackState == PlaybackState.STOPPED) {
                restartPlayback();
            }

            refreshOptionsMenu();
        }

        if (itemId == android.R.id.home) {
            // Finishes without hideOrDestroyWebView here; onDestroy calls it afterwards.
            finish();
            return true;
        }

        if (itemId == R.id.menu_help) {
            showIntroDialog(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem playbackControl = menu.findItem(R.id.liveview_control);
        if (playbackState == PlaybackState.RUNNING) {
            playbackControl.setTitle(R.string.activity_playback_stop).setIcon(null);//hide
            playbackControl.setEnabled(true);
        } else if (playbackState == PlaybackState.STOPPED) {
            playbackControl
                    .setTitle(R.string.activity_playback_restart)
                    .setIcon(R.drawable.ic_autorenew_white_24dp);
            playbackControl.setEnabled(true);
        } else if (playbackState == PlaybackState.STOPPING) {
            // The button stays disabled until the callback moves the state to STOPPED.
            playbackControl.setEnabled(false);
        }

        return true;
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CheckerService.LocalBinder binder = (CheckerService.LocalBinder) iBinder;
            checkerService = binder.getService();

            // onStart binds every time the activity becomes visible, so this guard limits loadJob
            // to the first connection, while suggestions are rebuilt from a copy of the job list
            // each time.
            if (!serviceBound) {
                loadJob();
                serviceBound = true;
            }

            /* load suggestions */
            List<Job> jobs = checkerService.getJobsCopy();
            SuggestionAdapter<Job> adapter = new SuggestionAdapter<Job>(LiveViewActivity.this,
                    R.layout.suggestion, jobs);
            adapter.setHighlightColor(R.color.layout_color);
            addressText.setAdapter(adapter);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unbindService in onStop.
        CheckerService.startAndBind(this, serviceConnection);
    }

    @Override
    public void onStop() {
        unbindService(serviceConnection);
        super.onStop();
    }

    /**
     * Receives progress from the service. onInserted and onDeleted both replace the address text
     * with the given string.
     */
    public class LiveViewCallback implements DiffListener {

        @Override
        public void onInserted(String s) {
            addressText.setText(s);
            addressText.refresh();
        }

        @Override
        public void onDeleted(String s) {
            addressText.setText(s);
            addressText.refresh();
        }

        @Override
        public void onRangeChanged(double percentage, final double finished) {
            // Rounding example: 0.995 becomes 100, which already counts as complete and fades the
            // bar, while 0.994 becomes 99.
            final int percentageInt = (int) Math.round(percentage * 100.0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(percentageInt);
                    boolean isComplete = (percentageInt == 100);
                    boolean showBrowseMode = (finished >= 1.0);

                    fadeProgressBar(isComplete);

                    if (showBrowseMode) {
                        playbackState = PlaybackState.STOPPED;

                        // Once the state is STOPPED, hideOrDestroyWebView destroys the view, so an
                        // activity that is already finishing releases it here.
                        if (isFinishing()) {
                            hideOrDestroyWebView();
                        } else {
                            refreshOptionsMenu();
                        }
                    }

                    // Every update sets live mode to match showBrowseMode, so an update with
                    // finished below 1 turns it back off.
                    setLiveMode(showBrowseMode);
                }
            });

            /* store the progress on the job and broadcast the update */
            int progress = (int) (finished * 100.0);
            // Here finished is truncated rather than rounded, so 0.999 stores 99. The value is
            // written into the job's error count, and the broadcast is sent only when it changes.
            if (job.getErrorCount() != progress) {
                job.setErrorCount(progress);
                Intent broadcastIntent = new Intent("me.weltevo.update");
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(broadcastIntent);
            }
        }

        public final void fadeProgressBar(boolean fade) {
            // A previous fade leaves alpha at 0, so an unfinished update restores both visibility
            // and alpha.
            if (!fade) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setAlpha(1.0f);
            } else {
                progressBar.animate().alpha(0f).setDuration(1000);
            }
        }

    }

    private void updateHistoryIndex() {
        // The WebView may already be destroyed and nulled by hideOrDestroyWebView.
        if (webView == null)
            return;

        WebBackForwardList backForwardList = webView.copyBackForwardList();
        int historyIndex = 0;
        // With no list available, the index stays 0.
        if (backForwardList != null)
            historyIndex = backForwardList.getCurrentIndex();

        /* hide the info view */
        infoView.setVisibility(View.INVISIBLE);
        initialHistoryIndex = historyIndex;
    }

    public enum PlaybackState {
        RUNNING,
        STOPPING,
        STOPPED
    }

}
