/*
 * Base activity that applies a theme chosen from app settings and the time of day before the
 * framework's onCreate runs. It then wraps each layout given to setContentView(int) in a vertical
 * LinearLayout with a toolbar above it, and installs that toolbar as the support action bar.
 * toolbarLayout and homeUpEnabled shape that toolbar, so they must be set before
 * setContentView(int). iconsVisible and slideTransitions change how the menu is drawn and which
 * animations play on startActivityForResult and finish. The chosen theme name and night flag are
 * stored for subclasses to read.
 */
package me.weltevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ReportContext;
import app.core.settings.AppSettings;
import app.core.ui.MenuUtils;
import app.core.ui.Navigation;

import java.util.Calendar;

import me.weltevo.R;

@SuppressLint("Registered")
public class WelteVoActivity extends AppCompatActivity {
    /**
     * Allows a replacement toolbar layout to be used. Its root view must be a Toolbar, which is
     * set to this.toolbar; a TextView with the ID toolbar_subtitle in it is set to
     * this.subtitleView and used for the subtitle.
     */
    public int toolbarLayout = R.layout.toolbar_main;

    /**
     * Both stay null until setContentView(int) runs; setSubtitle2 falls back to the action bar
     * subtitle while subtitleView is null.
     */
    public Toolbar toolbar;
    public TextView subtitleView;

    public boolean homeUpEnabled = true;
    public boolean iconsVisible, slideTransitions;

    public AppSettings settings;
    public String theme;
    public boolean nightMode;

    /**
     * Night covers local hours 22 through 7; for example, hour 7 returns true, hour 8 false and
     * hour 22 true.
     */
    public static boolean isNightTime() {
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hourOfDay < 8 || hourOfDay >= 22;
    }

    /**
     * Both layouts are inflated with a null parent, so their XML layout parameters are not applied
     * by inflate. The toolbar layout's root must be a Toolbar, or the cast fails with
     * ClassCastException.
     */
    public static Toolbar inflateToolbar(Activity activity, int contentId, int toolbarLayout) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View main = inflater.inflate(contentId, null);
        View headerView = inflater.inflate(toolbarLayout, null);

        // Create a linear layout so the toolbar is placed above the main content
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(headerView);
        linearLayout.addView(main);

        activity.setContentView(linearLayout);

        return (Toolbar) headerView;
    }

    public static String applyTheme(Context context, AppSettings settings) {
        // The night theme is used only when auto night mode is on and at least one of three holds:
        // the theme's night_mode attribute, a night request from the device state, or the clock.
        // For example, with auto mode on at 23:00 the result is "night" whatever
        // settings.getTheme() holds.
        boolean nightTheme = settings.isAutoNightMode() && (WelteVoActivity.getThemeBoolean(context.getTheme(), R.attr.night_mode) || settings.getDeviceState().isNightRequested() || isNightTime());

        String theme;
        if (nightTheme) {
            theme = "night";
            // Setting the theme on the application context as well means lookups made through that
            // context also resolve the dark theme.
            context.setTheme(R.style.AppThemeDark);
            context.getApplicationContext().setTheme(R.style.AppThemeDark);
        } else {
            // Any stored name other than "night" or "pink" leaves the current theme in place but
            // is still returned; a null name is reported as "default".
            theme = settings.getTheme();
            if (theme != null) {
                if (theme.equals("night")) {
                    context.setTheme(R.style.AppThemeDark);
                    context.getApplicationContext().setTheme(R.style.AppThemeDark);
                } else if (theme.equals("pink")) {
                    context.setTheme(R.style.AppThemePink);
                    context.getApplicationContext().setTheme(R.style.AppThemePink);
                }
            } else {
                theme = "default";
            }
        }

        return theme;
    }

    /**
     * Resolves the attribute in the theme, then reads it back as a boolean from the resolved
     * value, defaulting to false; the TypedArray is recycled before returning.
     */
    public static boolean getThemeBoolean(Resources.Theme theme, int resId) {
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(resId, outValue, true);
        TypedArray arr = theme.obtainStyledAttributes(outValue.data, new int[] {resId});
        boolean nightMode = arr.getBoolean(0, false);
        arr.recycle();
        return nightMode;
    }

    public void setHomeUpEnabled(boolean homeUpEnabled) {
        this.homeUpEnabled = homeUpEnabled;
    }

    public void slideForward() {
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void setIconsVisible(boolean iconsVisible) {
        this.iconsVisible = iconsVisible;
    }

    public void slideBack() {
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * A null subtitle hides the custom subtitle view. Call this after setContentView(int), because
     * the support action bar is only installed there.
     */
    public void setSubtitle2(String subtitle) {
        if (subtitleView != null) {
            if (subtitle == null) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else {
            // Use the action bar subtitle instead
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    public void setSlideTransitions(boolean slideTransitions) {
        this.slideTransitions = slideTransitions;
    }

    public String getThemeName() {
        return theme;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void selectNavigationItem(int navigationItem) {
        Navigation.selector.setSelection(navigationItem);
    }

    public void setToolbarLayout(int toolbarLayout) {
        this.toolbarLayout = toolbarLayout;
    }

    /**
     * iconsVisible is read each time the panel is prepared, so a change shows the next time the
     * menu opens.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (iconsVisible) {
            MenuUtils.showIcons(menu);
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * overridePendingTransition affects the transition just started, so it must follow
     * super.finish().
     */
    @Override
    public void finish() {
        super.finish();
        if (slideTransitions) {
            slideBack();
        }
    }

    /**
     * The theme is applied before super.onCreate so the window and views the framework creates use
     * it. The simple class name is recorded in ReportContext under "activity".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        settings = AppSettings.getInstance(getApplicationContext());
        settings.attachActivity(this);
        theme = applyTheme(this, settings);
        nightMode = "night".equals(theme);

        ReportContext.getInstance().setString("activity", getClass().getSimpleName());

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item behaves like the back button rather than starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResId) {
        toolbar = inflateToolbar(this, layoutResId, toolbarLayout);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);

        // The support action bar exists only after this call, so setTitle(int) and the home/up
        // settings below depend on it.
        setSupportActionBar(toolbar);

        if (homeUpEnabled) {
            // Enables the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void setTitle(int titleId) {
        getSupportActionBar().setTitle(titleId);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The slide animation is applied right after the launch so it replaces the default
        // transition.
        super.startActivityForResult(intent, requestCode);
        if (slideTransitions) {
            slideForward();
        }
    }

    /**
     * The cast throws ClassCastException if the application object is not a MainApplication.
     */
    public MainApplication getMainApplication() {
        return (MainApplication) super.getApplication();
    }
}
