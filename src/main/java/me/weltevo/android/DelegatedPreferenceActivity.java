/*
 * Lets a framework PreferenceActivity use AppCompat so it can show a support toolbar as its action
 * bar. Content-view, menu, title and lifecycle calls are forwarded to one lazily created
 * AppCompatDelegate. onCreate installs the delegate's view factory and creates it before the
 * superclass runs. Setting the content by layout ID places the layout under a toolbar that becomes
 * the action bar.
 */
package me.weltevo.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import app.ui.ToolbarActivity;
import me.weltevo.R;

/**
 * Preference activity that forwards content and lifecycle calls to a delegate.
 */
public abstract class DelegatedPreferenceActivity extends PreferenceActivity {
	public AppCompatDelegate delegate;

	/**
	 * Created on first use without a callback and kept, so every forwarded call reaches the same
	 * delegate.
	 */
	public final AppCompatDelegate getDelegate() {
		if (null == delegate) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view factory must be installed before super.onCreate so that later inflation goes
		// through AppCompat.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The delegate is torn down after the activity's own onDestroy.
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	public void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Mirrors the title onto the delegate's action bar.
		getDelegate().setTitle(title);
	}

	/**
	 * As in ToolbarActivity, the layout goes below a toolbar that becomes the action bar, with Up.
	 */
	@Override
	public void setContentView(int layoutResID) {
		setSupportActionBar(ToolbarActivity.inflateToolbar(this, layoutResID, R.layout.toolbar_fallback_simple));
		// Up is enabled for every layout set by ID; the View-based overloads below go straight to
		// the delegate without a toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}
}
