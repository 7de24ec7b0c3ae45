package me.weltevo.android;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import me.weltevo.R;

@RunWith(RobolectricTestRunner.class)
public class FrequencyDialogTest {

	private static String interval(Context context, int seconds) {
		StringBuilder b = new StringBuilder();
		FrequencyDialog.appendIntervalText(context, seconds, b);
		return b.toString();
	}

	@Test
	public void intervalTextUsesTheLargestWholeUnitAndTheDialogConfirmsItsSeconds() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("every 90 minutes", interval(context, 5400));
		assertEquals("every 2 hours", interval(context, 7200));
		assertEquals("every 2 weeks", interval(context, 1209600));
		assertEquals("every 45 seconds", interval(context, 45));
		assertEquals("never", interval(context, -2));

		final int[] confirmed = { 0 };
		FrequencyDialog builder = new FrequencyDialog(context);
		builder.setCallback(new FrequencyDialog.FrequencyDialogCallback() {
			@Override
			public void onConfirm(DialogInterface dialog, int seconds) {
				confirmed[0] = seconds;
			}

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		AlertDialog dialog = builder.show();
		builder.setSeconds(7200);
		ShadowLooper.idleMainLooper();
		TextView summary = dialog.findViewById(R.id.dialog_freq_summary);
		assertEquals("12 per day, 364 per month", summary.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(7200, confirmed[0]);
	}
}
