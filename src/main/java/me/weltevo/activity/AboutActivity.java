package me.weltevo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import app.support.AppLinks;
import app.support.AppSettings;
import app.support.DebugCommands;
import app.support.UsageTracker;

import me.weltevo.R;
import me.weltevo.android.InputDialog;

import app.util.AppConfig;
import app.util.Logger2;
import app.util.StringUtils;

import app.ui.ToolbarActivity;

public class AboutActivity extends ToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionView = (TextView) findViewById(R.id.about_version);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText("Version " + versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is logged and the version view keeps its
            // layout text.
            Logger2.logError(3258935498L, "version", e);
        }

        TextView webView = (TextView) findViewById(R.id.about_website);

        TextView emailView = (TextView) findViewById(R.id.about_mail);
        final String email = AppLinks.getSupportEmail();
        emailView.setText(email);

        webView.setText(AppLinks.getWebsiteUrl());
        // LinkMovementMethod lets links in the website text respond to taps.
        webView.setMovementMethod(LinkMovementMethod.getInstance());

        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks.sendFeedbackEmail(AboutActivity.this, email, null, "app");
            }
        });

        String copyright = AppConfig.getString("copyright");
        ((TextView) findViewById(R.id.about_copyright)).setText(copyright);

        String buildTimeNumberText = getString(R.string.BUILD_TIME);
        // BUILD_TIME is read as epoch milliseconds. A non-numeric resource value makes
        // Long.parseLong throw, and onCreate then fails.
        String buildDate = DateFormat.getDateInstance(DateFormat.LONG)
            .format(new Date(Long.parseLong(buildTimeNumberText)));
        ((TextView) findViewById(R.id.about_version_time)).setText("Build: " + buildDate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection for the menu items
        Intent intent;
        int itemId = item.getItemId();
        // The debug and delete branches show a dialog and return early. Only the terms, privacy
        // and licenses branches assign intent and reach startActivity below.
        if (itemId == R.id.about_debug_action) {
            InputDialog inputDialog = new InputDialog(this, R.string.positive_button,
                "Debug Statement");
            inputDialog.setMessage("This is used only by the developers of this software.");
            inputDialog.setListener(new InputDialog.InputListener() {
                @Override
                public void onInput(DialogInterface dialog, String input) {
                    updateBackgroundColor(input);
                }
                @Override
                public void onDismissed(DialogInterface dialogInterface) { }
            });
            inputDialog.show();
            return true;
        }
        else if (itemId == R.id.about_menu_terms) {
            intent = new Intent(this, DisplayTextActivity.class);
        }
        else if (itemId == R.id.about_menu_privacy_policy) {
            intent = new Intent(this, BrowserActivity.class);
            // Both pages open in BrowserActivity and are told apart only by the custom URI scheme
            // set as the intent data.
            intent.setData(Uri.parse("me.weltevo.privacy://about"));
        }
        else if (itemId == R.id.about_menu_licenses) {
            intent = new Intent(this, BrowserActivity.class);
            intent.setData(Uri.parse("me.weltevo.licenses://about"));
        }
        else if (itemId == R.id.about_delete_data) {
            final String confirmWord1 = getString(R.string.data_privacy_confirmation_word);
            // The quotes sit in the argument, not in the pattern, so MessageFormat prints them
            // literally around the word instead of treating them as quoting.
            final String confirmWord2 = "'" + confirmWord1 + "'";
            final String promptMessage = MessageFormat.format(
                getString(R.string.data_privacy_confirm), confirmWord2);
            final InputDialog dataPrivacyDialog = new InputDialog(this, R.string.positive_button,
                promptMessage);
            dataPrivacyDialog.setMessage(R.string.data_privacy_delete);
            dataPrivacyDialog.setListener(new InputDialog.InputListener() {
                @Override
                public void onInput(DialogInterface dialog, String input) {
                    confirmDataDeletion(input, confirmWord1);
                }
                @Override
                public void onDismissed(DialogInterface dialogInterface) { }
            });
            dataPrivacyDialog.show();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    public final void updateBackgroundColor(String input) {
        DebugCommands debugCommands = new DebugCommands();
        // runDebugCommand gives a three-way result. Null leaves the background untouched, while
        // true or false picks one of the two colors below.
        Boolean isSet = debugCommands.runDebugCommand(input, getApplicationContext());
        if (isSet != null) {
            View main = findViewById(R.id.about_main);
            if (main != null) {
                main.setBackgroundColor(isSet ? 0xffa0ffa0 : 0xff505050);
            }
        }
    }

    public final void confirmDataDeletion(String input1, String confirmWord1) {
        final String confirmWord = confirmWord1.replace('\u00ED', 'i');
        final String input = input1.replace('\u00ED', 'i');
        // Any of three answers is accepted: the confirmation word, "yes", or the localized
        // positive button label. Any other input does nothing, and the screen stays open.
        if (StringUtils.contains(input,confirmWord) ||
            StringUtils.contains(input,"yes") ||
            StringUtils.contains(input,getString(R.string.positive_button))) {
            // The identity is cleared before the settings, and finish runs only after both, so the
            // screen closes only once deletion has been requested.
            UsageTracker.getInstance(this).clearIdentity();
            AppSettings.getInstance(this).clearData();
            finish();
        }
    }
}
