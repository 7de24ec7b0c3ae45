/*
 * Translates the action string of an incoming intent into a numeric command for CheckerService and
 * starts it, forwarding the alert-selector extra for the two alert actions. The activity shows
 * nothing. finish is called first, and the launch still happens because onCreate runs to its end.
 */
package me.weltevo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import me.weltevo.R;
import me.weltevo.service.CheckerService;

public class ActionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
        Intent intent = getIntent();
        // Without an intent action there is nothing to dispatch, and the null check also keeps the
        // string switch from failing.
        if (intent != null && intent.getAction() != null) {
            Context ctxt = getApplicationContext();

            String alertSelector = intent.getStringExtra("alert-selector");
            String signature = intent.getAction();
            int action = -1;
            Bundle params = new Bundle();
            // action codes understood by CheckerService
            switch (signature) {
                case "me.weltevo.service.action.TOGGLE_SERVICE":
                    action = 16;
                    break;
                case "me.weltevo.service.action.TOGGLE_ALERTS":
                    action = 15;
                    params.putString("alert-selector", alertSelector);
                    break;
                case "me.weltevo.service.action.CHECK_ALERTS":
                    action = 14;
                    params.putString("alert-selector", alertSelector);
                    break;
                case "me.weltevo.service.action.CHECK_ALL":
                    // CHECK_ALL starts the service without params and returns early.
                    Toast.makeText(ctxt, R.string.action_checking, Toast.LENGTH_SHORT).show();
                    CheckerService.launch(ctxt, 13);
                    return;
            }

            // An unrecognized action leaves the code at -1, so no service is launched.
            if (action < 0) {
                return;
            }

            CheckerService.launch(ctxt, action, params);
        }
    }
}
