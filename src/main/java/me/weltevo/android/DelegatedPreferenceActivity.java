package me.weltevo.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

/**
 * Preference activity that forwards content and lifecycle calls to a delegate.
 */
public abstract class DelegatedPreferenceActivity extends PreferenceActivity {
	public d.d_2 delegate;

	/**
	 * Created lazily, so any override may be the first caller.
	 */
	public final d.d_2 getDelegate() {
		if (null == delegate) {
			delegate = d.d_2.g(this, null);
		}
		return delegate;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		// Content calls go only to the delegate; super is never called for them.
		getDelegate().d(view, params);
	}

	public d.a_2 getSupportActionBar() {
		return getDelegate().m();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		getDelegate().D(toolbar);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().l();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().o();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().p(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The delegate is called before super.onCreate. The other lifecycle calls reach it after
		// super.
		getDelegate().n();
		getDelegate().q(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getDelegate().r();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().s(savedInstanceState);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		getDelegate().t();
	}

	@Override
	public void onStop() {
		super.onStop();
		getDelegate().w();
	}

	@Override
	public void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().F(title);
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().A(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().B(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().C(view, params);
	}
}
