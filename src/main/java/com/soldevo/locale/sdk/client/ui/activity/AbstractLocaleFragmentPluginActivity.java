package com.soldevo.locale.sdk.client.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import c.c.b.a.a.a.a_2;
import c.c.b.a.a.a.b_2;

/**
 * This is an abstract FragmentActivity for Locale Plug-Ins to subclass. When launched as a
 * plug-in it:
 * <ul>
 * <li>sets the title of the Activity below API 21,</li>
 * <li>adds the plug-in menu and sets the action bar subtitle and icon below API 21,</li>
 * <li>handles the up, cancel and done menu items.</li>
 * </ul>
 * @deprecated
*/
@Deprecated
public abstract class AbstractLocaleFragmentPluginActivity extends AbstractFragmentPluginActivity  {

	/**
	 * @return The label of this Activity, or an empty string if it cannot be found.
	 */
	public final String Lf() {
		
		final PackageManager pm = getPackageManager();
		
		try {
			
			// Flags 0 request no extra metadata. A missing component yields an empty string rather
			// than an exception.
			return pm.getActivityInfo(getComponentName(), 0).loadLabel(pm).toString();

		} catch (final PackageManager.NameNotFoundException e) {
			// the exception is ignored
			(new Object[1])[0] = e;
			return ""; //$NON-NLS-1$
		}
	}
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	final Intent rawIntent = getIntent();
    	
    	// Nothing below runs unless b_2.e accepts the launch intent; otherwise onCreate only does
    	// the base work.
    	if (b_2.e(rawIntent)) {
			if (c.c.d.a_2.td(21)) {
				// nothing to do on API 21 and above
			} else if(c.c.d.a_2.td(11)) {
				CharSequence callingActivityLabel = null;

				final PackageManager pm = getPackageManager();
				try {
					// If the calling package cannot be found, the label stays null and the title
					// is left unchanged.
					callingActivityLabel = pm.getApplicationLabel(pm.getApplicationInfo(getCallingPackage(), 0));
				} catch (final PackageManager.NameNotFoundException e) {
					// the exception is ignored
					(new Object[1])[0] = e;
				}

				if (null != callingActivityLabel) {
					setTitle(callingActivityLabel);
				}
			} else {
				// Lf() is passed as the activity's own label, which is empty when it cannot be
				// looked up.
				setTitle(a_2.b(getApplicationContext(), rawIntent, Lf()));
			}
    	}
    }
	
	/**
     * Handles the up, cancel and done menu items when launched as a plug-in.
     */
    @Override
    public final boolean onMenuItemSelected(final int featureId, final MenuItem item)
    {
		if (b_2.e(getIntent())) {
			final int itemId = item.getItemId();
			if (android.R.id.home == itemId) {
				finish();
				return true;
			}
			if (c.c.b.a.a.a_2.com_soldevo_locale_sdk_client_menu_cancel == itemId) {
				// Only the cancel item sets Wd before finishing. The home and done items finish
				// with Wd as it already was.
				Wd = true;
				finish();
				return true;
			}
			if (c.c.b.a.a.a_2.com_soldevo_locale_sdk_client_menu_done == itemId) {
				finish();
				return true;
			}
		}
    	
		return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	if (b_2.e(getIntent())) {
    		getMenuInflater().inflate(c.c.b.a.a.b_2.com_soldevo_locale_sdk_client_default_menu, menu);
    		
    		// This returns early, so the subtitle and up-icon steps below are skipped.
    		if (c.c.d.a_2.td(21)) {
    			// nothing more to do on API 21 and above
    			return true;
    		} else if (c.c.d.a_2.td(11)) {
    			getActionBar().setSubtitle(a_2.b(getApplicationContext(), getIntent(), Lf()));
    		}
    		
    		/*
			 * If API 14+ is available, then show an "up" affordance with the calling
			 * application's icon.
			 */
    		if (c.c.d.a_2.td(14)) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				try {
					// If the caller's icon cannot be found, up stays enabled and the default icon
					// is kept.
					getActionBar().setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
				} catch (final PackageManager.NameNotFoundException e) {
					// the exception is ignored
					(new Object[1])[0] = e;
				}
    		}
    	}

    	// The method returns true even when nothing was inflated, so the menu is always shown.
    	return true;
    }
}
