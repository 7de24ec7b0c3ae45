package locale;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards the extras a host sends against classes this app cannot load (a private Serializable):
 * such extras are cleared, so reading them later cannot fail.
 */
public final class LocaleIntents {

	/** Returns true when the intent's extras had to be cleared. */
	public static boolean validateIntent(Intent intent) {
		if (intent == null)
			return false;
		try {
			intent.getExtras();
			return false;
		} catch (RuntimeException e) {
			intent.replaceExtras((Bundle) null);
			return true;
		}
	}

	/** Returns true when the bundle had to be cleared. */
	public static boolean validateBundle(Bundle bundle) {
		if (bundle == null)
			return false;
		try {
			// containsKey unparcels the whole bundle.
			bundle.containsKey(null);
			return false;
		} catch (RuntimeException e) {
			bundle.clear();
			return true;
		}
	}
}
