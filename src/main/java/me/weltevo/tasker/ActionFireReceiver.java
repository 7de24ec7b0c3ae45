/*
 * Handles a plugin fire-setting broadcast. It checks the action, validates the intent and its
 * bundle, and rebuilds a QueryTarget from the bundle. It then passes that target, together with
 * the original intent, to CheckerService in a Bundle. An invalid bundle is logged through the
 * application's helper, a failed parse is logged as an error, and in both cases nothing is
 * launched.
 */
package me.weltevo.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import locale.LocaleIntents;
import app.util.Logger2;

import me.weltevo.activity.MainApplication;
import me.weltevo.service.CheckerService;

public class ActionFireReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"com.soldevo.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
			return;
		QueryManager manager = ((MainApplication) context.getApplicationContext()).getTaskerHelper();
		
		LocaleIntents.validateIntent(intent);
		Bundle bundle = intent.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
		LocaleIntents.validateBundle(bundle);
		if (!QueryTargetBundles.isValidBundle(bundle, true)) {
			manager.log("invalid");
			return;
		}
		
		QueryTarget target;
		
		ArrayList<String> warnings = new ArrayList<String>();
		try {
			target = QueryTargetBundles.extractTarget(bundle, warnings);
		} catch (Throwable t) {
			Logger2.logError(2262326235L, "parse-tasker-bundle", t);
			return;
		}
		if (target == null)
			return;
		
		
		Bundle args = new Bundle();
		args.putSerializable("tqt", target);
		args.putParcelable("fintent", intent);
		CheckerService.launch(context, 8, args);
		
		// A result code and an abort only apply to ordered broadcasts, so both steps are skipped
		// for a normal send.
		if (isOrderedBroadcast()) {
			setResultCode(3);
			abortBroadcast();
		}
	}
	
}
