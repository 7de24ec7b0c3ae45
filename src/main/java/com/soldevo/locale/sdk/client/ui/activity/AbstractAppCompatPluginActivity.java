package com.soldevo.locale.sdk.client.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import c.c.b.a.a.a.b_2;
import c.c.b.a.a.b.a.a_2;

/**
 * This is an abstract <a
 * href="http://developer.android.com/reference/android/support/v7/app/AppCompatActivity.html"
 * >AppCompatActivity</a> for Locale Plug-Ins to subclass. The plug-in handling is delegated to
 * the SDK helper:
 * <ul>
 * <li>{@link #finish()} passes {@code Wd} (whether the edit was cancelled) to the helper.</li>
 * <li>{@link #l()} retrieves the plug-in's bundle from the helper.</li>
 * <li>{@link #onCreate(Bundle)} and {@link #onPostCreate(Bundle)} also call the helper.</li>
 * </ul>
 */
public abstract class AbstractAppCompatPluginActivity extends AppCompatActivity implements a_2
{
    /**
     * SDK helper for internal use only.
     */
    public final b_2<AbstractAppCompatPluginActivity> a = new b_2<AbstractAppCompatPluginActivity>();

    /**
     * Whether the plug-in edit was cancelled; passed to the SDK helper in {@link #finish()}.
     */
    public boolean Wd = false;

    /**
     * @return The plug-in's blurb as provided by the SDK helper.
     */
    @Override
	public final String Ja() {
    	return b_2.f(this);
    }

    /**
     * @return The plug-in's bundle as provided by the SDK helper.
     */
    @Override
	public final Bundle l()
    {
        return b_2.g(this);
    }

    /**
     * This is internal.
     */
    @Override
    public void finish()
    {
    	// Wd is read before super.finish(), so a subclass must set it before calling finish() for
    	// the helper to see it.
    	b_2.a(this, Wd);
    	super.finish();
    }

    /**
     * This is internal.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The framework's onCreate runs first, so the helper is only called on an activity that
        // has finished its base setup.
        super.onCreate(savedInstanceState);

        b_2.a(this, savedInstanceState);
    }

    /**
     * This is internal.
     */
    @Override
    public void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // As in onCreate, the framework's onPostCreate runs before the helper is called.
        b_2.b(this, savedInstanceState);
    }
}
