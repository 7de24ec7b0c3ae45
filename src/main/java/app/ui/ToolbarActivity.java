/*
 * Base activity that applies the saved language and theme before super.onCreate. Its
 * setContentView is replaced so every layout sits in a vertical LinearLayout under an inflated
 * toolbar, which becomes the support action bar. Title, subtitle and icon setters write to the
 * toolbar's own views when they exist and fall back to the action bar. Subclasses set options
 * through setters that must run before the step that reads them: setToolbarLayout and
 * setNavigateUpEnabled before setContentView, and setIntroduction before onStart. Each resume also
 * consumes a link left pending in XpAvailableReceiver.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.db.IconCache;
import app.support.AppSettings;
import app.support.AnalyticsLogger;
import app.support.UsageTracker;
import app.util.Logger2;

import java.util.Calendar;

import me.weltevo.R;
import me.weltevo.activity.MainApplication;
import me.weltevo.android.AndroidUtils;
import me.weltevo.android.PendingHighlight;
import me.weltevo.android.PersistedDialog;
import me.weltevo.service.XpAvailableReceiver;

@SuppressLint("Registered")
public class ToolbarActivity extends AppCompatActivity {
    /**
     * Read in setContentView to show the up button and in onKeyUp to map Escape to up navigation.
     */
    public boolean navigateUpEnabled = true;
    public boolean showMenuHelp;
    public boolean slideAnimation;
    /**
     * Set through setIntroduction and read in onStart to decide whether to offer the intro dialog.
     */
    public boolean showIntro;
    public String introMessage;
    public int introTitleRes;
    public int introImageRes;
    public int neutralTextRes;
    /**
     * The currently shown intro dialog, kept so it can be dismissed in onStop or replaced by a
     * newer one.
     */
    public AlertDialog introDialog;

    /**
     * Read only when setContentView runs.
     */
    public int toolbarLayout = R.layout.toolbar_general;
    public String themeName;
    public boolean nightMode;
    public Toolbar toolbar;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;
    public AppSettings preferences;
    public DialogInterface.OnClickListener neutralListener;

    public void setNavigateUpEnabled(boolean enabled) {
        this.navigateUpEnabled = enabled;
    }

    /**
     * Content is inflated without a parent, and the toolbar is stacked above it in a full-size
     * vertical LinearLayout that becomes the activity content. If the toolbar layout fails to
     * inflate, the simple fallback layout is used instead. The returned cast needs the root of
     * whichever toolbar layout was inflated to be a Toolbar.
     */
    public static Toolbar inflateToolbar(Activity activity, int contentLayout, int toolbarLayout) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View target;
        target = inflater.inflate(contentLayout, null);
        View toolbarView;
        try {
            toolbarView = inflater.inflate(toolbarLayout, null);
        } catch (Exception e) {
            Logger2.logError(20221009162000L, "toolbar", e);
            toolbarView = inflater.inflate(R.layout.toolbar_fallback_simple, null);
        }

        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(toolbarView);
        wrapper.addView(target);
        activity.setContentView(wrapper);
        return (Toolbar)toolbarView;
    }

    /**
     * True before 08:00 or from 22:00 on: 07:59 and 22:00 count as night, 08:00 and 21:59 do not.
     */
    public static boolean isNightHours() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour < 8 || hour >= 22;
    }

    public static boolean isSystemNight(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Masks out the night bits of uiMode, so only an explicit night-yes setting counts.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public MainApplication getMainApp() {
        return (MainApplication) super.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Language and theme are applied before super.onCreate, and so before any setContentView
        // inflates views with them.
        preferences = AppSettings.getInstance(getApplicationContext());
        preferences.applySavedLanguage(this);
        themeName = applyTheme(this, preferences);
        // True only when applyTheme returned "night", either through the night-time rule or a
        // saved "night" theme mode.
        nightMode = "night".equals(themeName);

        Logger2 logger = Logger2.getInstance();
        logger.putString("activity", getClass().getSimpleName());

        super.onCreate(savedInstanceState);
    }

    public String getThemeName() {
        return themeName;
    }

    public boolean hasNoLicense() {
        return !UsageTracker.getInstance(this).hasEnoughUsage();
    }

    public boolean isNightMode() {
        return nightMode;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Escape acts like up navigation only when it is enabled; otherwise the key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (navigateUpEnabled) {
                onNavigateUp();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Logs the action with its message, then runs it on the caller's thread.
     */
    public static void onSubtitleClicked(String message, Runnable action, View v) {
        AnalyticsLogger.logAction("subtitle_clicked", message);
        action.run();
    }

    /**
     * Does nothing before setContentView has found a subtitle view. It marks the subtitle as a
     * link: clickable, underlined and light green.
     */
    public void setSubtitleAction(final String message, final Runnable action) {
        if (subtitleView == null) {
            return;
        }

        subtitleView.setClickable(true);
        subtitleView.setOnClickListener(v -> onSubtitleClicked(message, action, v));
        subtitleView.setPaintFlags(subtitleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        subtitleView.setTextColor(Color.rgb(200, 255, 200));
    }

    /**
     * Undoes setSubtitleAction's look: not clickable, white, underline bit cleared.
     */
    public void disableSubtitle() {
        if (subtitleView == null) {
            return;
        }

        subtitleView.setClickable(false);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setPaintFlags(subtitleView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onStop() {
        // Dismissing here keeps the dialog from outliving the visible activity; showIntro is left
        // set, so onStart can offer it again.
        if (introDialog != null) {
            introDialog.dismiss();
            introDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkXpAvailable();
    }

    /**
     * The static link is consumed (set to null) before it is handled, so it is handled at most
     * once. It is passed on only when this activity was not started with the "xp" extra and the
     * helper reports xp as not available.
     */
    public void checkXpAvailable() {
        String link = XpAvailableReceiver.pendingXpLink;
        if (link == null) {
            return;
        }

        XpAvailableReceiver.pendingXpLink = null;
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("xp", false)) {
            // Started with the xp extra: nothing to handle.
        } else if (!AppSettings.getInstance(this).getHelper().isXpAvailable()) {
            XpAvailableReceiver.handleLink(this, link);
        }
    }

    public void setIntroduction(int titleRes, String message, boolean checked) {
        // Only stored here; the dialog is shown in onStart().
        introTitleRes = titleRes;
        introMessage = message;
        showIntro = checked;
    }

    public void setNeutralButton(int textRes, DialogInterface.OnClickListener onClick) {
        neutralTextRes = textRes;
        neutralListener = onClick;
    }

    /**
     * Forwards to the PendingHighlight singleton that JobListAdapter reads when binding rows.
     */
    public void updateCounter(int bits) {
        PendingHighlight.instance.update(bits);
    }

    /**
     * With the night theme enabled, the dark theme wins whenever the system is in night mode,
     * quiet time is active or the hour is a night hour, and "night" is returned. Otherwise the
     * saved mode decides: "night" and "pink" set their styles, any other non-null mode is returned
     * without setting a theme, and null gives "default". Each theme is set on both the given
     * context and the application context.
     */
    public static String applyTheme(Context context, AppSettings settings) {
        if (settings.isNightThemeEnabled()) {
            // If system is in night mode, stick to night mode
            // If before 8 or after 22, use dark theme as well.
            if (isSystemNight(context) || settings.getQuietTime().isActive() || isNightHours()) {
                context.setTheme(R.style.AppThemeDark);
                context.getApplicationContext().setTheme(R.style.AppThemeDark);
                return "night";
            }
        }

        String theme = settings.getThemeMode();
        if (theme != null) {
            if (theme.equals("night")) {
                context.setTheme(R.style.AppThemeDark);
                context.getApplicationContext().setTheme(R.style.AppThemeDark);
            } else if (theme.equals("pink")) {
                context.setTheme(R.style.AppThemePink);
                context.getApplicationContext().setTheme(R.style.AppThemePink);
            }
            return theme;
        }

        return "default";
    }

    public void setMenuHelpEnabled(boolean enabled) {
        this.showMenuHelp = enabled;
    }

    public void setAnimateTransitions(boolean enabled) {
        this.slideAnimation = enabled;
    }

    /**
     * The exit transition is overridden right after finish so it applies to this closing.
     */
    @Override
    public void finish() {
        super.finish();
        if (slideAnimation) {
            animateExit();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (slideAnimation) {
            animateEnter();
        }
    }

    public void animateExit() {
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void animateEnter() {
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Null hides the toolbar subtitle. Without a toolbar subtitle view, the text goes to the
     * support action bar, which exists only after setContentView.
     */
    public void setSubtitle(CharSequence subtitle) {
        if (subtitleView != null) {
            if (subtitle == null) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Loads asynchronously and does nothing when the toolbar has no icon view.
     */
    public void setToolbarIconRes(int iconRes) {
        loadIconAsync(getApplicationContext(), iconView, iconRes);
    }

    /**
     * A null drawable hides the icon view instead of leaving an empty slot.
     */
    public void setToolbarIcon(Drawable icon) {
        if (iconView != null) {
            if (icon != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(icon);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // findViewById returns null for ids a toolbar layout lacks, such as in the fallback
        // layout; the setters then fall back or do nothing.
        toolbar = inflateToolbar(this, layoutResID, toolbarLayout);
        titleView = (TextView) toolbar.findViewById(R.id.toobar_title);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        iconView = (ImageView) toolbar.findViewById(R.id.toolbar_changes_subtitle_icon);

        setSupportActionBar(toolbar);

        // Show the home (up) button.
        if (navigateUpEnabled) {
            // navigateUpEnabled is read only here, so disabling it later does not remove the
            // button.
            ActionBar bar = getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
        }
    }

    public void setToolbarLayout(int toolbarLayout) {
        this.toolbarLayout = toolbarLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Menu icons are forced visible only when help is enabled through setMenuHelpEnabled.
        if (showMenuHelp) {
            AndroidUtils.forceMenuIconsVisible(menu);
        }
        return result;
    }

    /**
     * Shows the icon with the given id, loading it in the background when it is not cached.
     */
    public static void loadIconAsync(Context context, final ImageView img, final int resId) {
        if (img == null) {
            return;
        }

        final IconCache iconCache = IconCache.getInstance(context);
        // A cached bitmap is shown at once on the calling thread. Otherwise an AsyncTask loads it
        // in the background and shows the view in onPostExecute, or hides it if loading gives
        // null.
        final Bitmap cachedIcon = iconCache.getCachedIcon(resId);
        if (cachedIcon != null) {
            img.setImageBitmap(cachedIcon);
            img.setVisibility(View.VISIBLE);
        } else {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return iconCache.getIconById(resId);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        img.setImageBitmap(bitmap);
                        img.setVisibility(View.VISIBLE);
                    } else {
                        img.setVisibility(View.GONE);
                    }
                }
            }.execute();
        }
    }

    /**
     * A new PersistedDialog is built on each call. Because && binds tighter than ||, it shows when
     * forced, or when shouldShow is true and hasNoLicense is true. Any earlier dialog is dismissed
     * first, so at most one is tracked.
     */
    public void showIntroDialog(boolean showEvenIfPreviouslyShown) {
        PersistedDialog introduction = new PersistedDialog(this, introImageRes, introTitleRes, introMessage);
        if (neutralListener != null) {
            introduction.setNeutralButton(neutralTextRes, neutralListener);
        }

        if (showEvenIfPreviouslyShown || introduction.shouldShow() && hasNoLicense()) {
            if (introDialog != null) {
                introDialog.dismiss();
            }
            introDialog = introduction.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (showIntro) {
            // Any Throwable from the intro dialog is logged rather than allowed to end onStart.
            try {
                showIntroDialog(false);
            } catch (Throwable e) {
                Logger2.logError(202210282241L, "introduction", e);
            }
        }
    }
}
