package me.weltevo.activity;

import android.os.Bundle;
import android.widget.TextView;

import app.ui.ToolbarActivity;
import me.weltevo.R;

/**
 * Shows the terms of use: from the About menu, and from the terms link of the consent dialog.
 */
public class DisplayTextActivity extends ToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_text);
        setTitle(R.string.eula_title);
        ((TextView) findViewById(R.id.display_text)).setText(R.string.terms_text);
    }
}
