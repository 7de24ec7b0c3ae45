package me.weltevo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.keystore.KeyStore2;
import app.keystore.KeyStoreImpl;
import app.support.AppSettings;
import app.support.Notifier;
import me.weltevo.R;
import me.weltevo.service.CheckerService;

@RunWith(RobolectricTestRunner.class)
public class MasterPasswordTest {

	/** Types into the latest password dialog and presses its action button. */
	static void submit(String current, String password) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.password_current)).setText(current);
		((TextView) dialog.findViewById(R.id.password_new)).setText(password);
		((TextView) dialog.findViewById(R.id.password_repeat)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The paid settings and the notifier bound to this test's app stay behind in statics. */
	@After
	public void resetStatics() {
		AppSettings.instance = null;
		Notifier.instance = null;
	}

	@Test
	public void theMasterPasswordIsSetChangedAndRemovedInSettingsAndSealsTheKey() throws Exception {
		AppSettings.instance = null;
		Application app = RuntimeEnvironment.getApplication();
		CheckerService service = MainScreenTest.bindable(app);
		// the security rows show in advanced mode, a pro feature: paid is set by the test alone
		AppSettings settings = AppSettings.getInstance(app);
		settings.getHelper().onStatus(true);
		settings.setAdvancedEnabled(true);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		KeyStore2 vault = service.getKeyStore();
		byte[] key = vault.getKeyBytes();

		Preference enabled = activity.findPreference("pref_masterpassword_enabled");
		SettingsActivityTest.tap(activity.getPreferenceScreen(), enabled);
		submit("", "secret");
		assertTrue(vault.isPasswordProtected());

		KeyStoreImpl reopened = new KeyStoreImpl(new File(app.getFilesDir(), "safe"));
		reopened.load();
		assertFalse(reopened.isUnlocked());
		reopened.unlock("secret".getBytes("utf-8"));
		assertArrayEquals(key, reopened.getKeyBytes());

		SettingsActivityTest.tap(activity.getPreferenceScreen(), activity.findPreference("pref_masterpassword_change"));
		submit("secret", "other");
		reopened = new KeyStoreImpl(new File(app.getFilesDir(), "safe"));
		reopened.load();
		reopened.unlock("other".getBytes("utf-8"));
		assertArrayEquals(key, reopened.getKeyBytes());

		SettingsActivityTest.tap(activity.getPreferenceScreen(), enabled);
		submit("other", "");
		assertFalse(vault.isPasswordProtected());
	}
}
