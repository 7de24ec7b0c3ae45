/*
 * Edits the single stored webhook configuration: the URL, the webhook type, the HTTP method, the
 * body format, the content mode and which job alerts trigger it. The activity finishes at once
 * when webhooks are disabled in preferences. Spinner positions map straight to the enum ordinals
 * in WebhookConfig, and listeners lock the method, format and content spinners according to the
 * chosen type and method. readConfig validates the URL and builds the config. saveWebhook stores
 * that config, and sendTestWebhook posts a sample result through HttpSender and shows the response
 * as a toast. CheckerService is bound for the whole lifetime of the activity and handed to
 * AlertSelectionFragment.
 */
package me.weltevo.activity;

import app.jobs.DiffJobResult;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.support.AnalyticsLogger;
import app.net.RateLimiter;
import app.ui.ToolbarActivity;
import app.util.StringUtils;
import app.util.TextUtils2;
import app.webhook.HttpSender;
import app.webhook.PayloadBuilder;
import app.webhook.WebhookConfig;
import app.webhook.WebhookRequest;

import me.weltevo.R;
import me.weltevo.android.AlertSelectionFragment;
import me.weltevo.jobs.JobSelector;
import me.weltevo.service.CheckerService;

public class WebhookActivity extends ToolbarActivity implements AlertSelectionFragment.SelectionListener {
	public EditText addressEdit;
	public HttpSender webhookSender;
	public Spinner typeSpinner;
	public Spinner methodSpinner;
	public Spinner formatSpinner;
	public Spinner contentSpinner;
	public Button finishButton;
	public CheckerService checkerService;
	public AlertSelectionFragment alertSelectionFragment;

	public static void start(Context context) {
		Intent intent = new Intent(context, WebhookActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!preferences.isWebhooksEnabled()) {
			finish();
			return;
		}

		setContentView(R.layout.activity_webhook);
		setTitle(R.string.webhook_title);

		typeSpinner = (Spinner) findViewById(R.id.webhook_type_spinner);
		methodSpinner = (Spinner) findViewById(R.id.webhook_method_spinner);
		formatSpinner = (Spinner) findViewById(R.id.webhook_format_spinner);
		contentSpinner = (Spinner) findViewById(R.id.webhook_content_spinner);
		finishButton = (Button) findViewById(R.id.webhook_finish_button);
		addressEdit = (EditText) findViewById(R.id.webhook_address);

		Button testButton = (Button) findViewById(R.id.webhook_test_button);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTestWebhook();
			}
		});

		// After recreation the fragment manager restores the fragment under its tag, so it is
		// reused rather than added a second time.
		if (savedInstanceState != null) {
			alertSelectionFragment = (AlertSelectionFragment) getSupportFragmentManager().findFragmentByTag("alert-selection");
		}

		if (alertSelectionFragment == null) {
			WebhookConfig config = loadConfig();
			// loadConfig also fills the address field and spinners; without a saved config the
			// alert selection starts from JobSelector.matchAll(true).
			alertSelectionFragment = AlertSelectionFragment.newInstance(config != null ? config.getAlerts() : JobSelector.matchAll(true));

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.shortcut_selection_fragment_container, alertSelectionFragment, "alert-selection")
					.commit();
		}

		if (checkerService != null) {
			alertSelectionFragment.setCheckerService(checkerService);
		}

		setupListeners();

		// The sender is used only for test sends and is shut down in onDestroy.
		webhookSender = new HttpSender(1, "WelteVo/1.7.1-w");
		CheckerService.startAndBind(this, serviceConnection);
	}

	public final void setupListeners() {
		addressEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				addressEdit.setError(null);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner positions index the enum values directly, so the spinner entries must
				// follow each enum's declaration order.
				WebhookConfig.WebhookType type = WebhookConfig.WebhookType.values()[position];

				if (type == WebhookConfig.WebhookType.Custom) {
					methodSpinner.setEnabled(true);
					// For Custom, the body controls stay enabled unless the method currently
					// selected is GET.
					boolean bodyEnabled = WebhookConfig.HttpMethod.values()[methodSpinner.getSelectedItemPosition()] != WebhookConfig.HttpMethod.Get;
					formatSpinner.setEnabled(bodyEnabled);
					contentSpinner.setEnabled(bodyEnabled);
				} else {
					// Every non-Custom type is forced to POST with a JSON body and no content, and
					// the user cannot change these.
					methodSpinner.setSelection(WebhookConfig.HttpMethod.Post.ordinal());
					methodSpinner.setEnabled(false);
					formatSpinner.setSelection(WebhookConfig.BodyFormat.JSON.ordinal());
					formatSpinner.setEnabled(false);
					contentSpinner.setEnabled(false);
					contentSpinner.setSelection(WebhookConfig.ContentMode.None.ordinal());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				boolean contentEnabled = true;

				// GET carries no body, so the format is forced to Form and the content to None;
				// for other methods, format and content are editable only for the Custom type.
				if (WebhookConfig.HttpMethod.values()[position] == WebhookConfig.HttpMethod.Get) {
					formatSpinner.setSelection(WebhookConfig.BodyFormat.Form.ordinal());
					formatSpinner.setEnabled(false);
					contentSpinner.setSelection(WebhookConfig.ContentMode.None.ordinal());
					contentEnabled = false;
				} else {
					contentEnabled = WebhookConfig.WebhookType.values()[typeSpinner.getSelectedItemPosition()] == WebhookConfig.WebhookType.Custom;
					formatSpinner.setEnabled(contentEnabled);
				}

				contentSpinner.setEnabled(contentEnabled);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		finishButton.setOnClickListener(this::onFinishClicked);
	}

	private void onFinishClicked(View view) {
		// An invalid URL keeps the activity open with the error shown on the field.
		if (saveWebhook()) {
			finish();
		}
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			checkerService = ((CheckerService.LocalBinder) service).getService();

			if (alertSelectionFragment != null) {
				alertSelectionFragment.setCheckerService(checkerService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			checkerService = null;

			if (alertSelectionFragment != null) {
				alertSelectionFragment.setCheckerService(null);
			}
		}
	};

	/**
	 * Shows the message as a toast on the UI thread.
	 */
	public final void showMessageOnUi(String message) {
		// showResult is passed as the HttpSender callback, so posting through runOnUiThread lets
		// this be called from any thread.
		this.runOnUiThread(() -> showToast(message));
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public final boolean saveWebhook() {
		WebhookConfig config = readConfig();

		if (config == null) {
			return false;
		}

		// The config is stored before the analytics call, so logging never affects the save.
		preferences.setWebhookConfig(config);

		// Logging goes through a limiter keyed "webhook-created" with a window of 24*60*60*1000 ms
		// (one day), and records the type spinner's label.
		if (RateLimiter.forKey("webhook-created", 1, 24 * 60 * 60 * 1000).tryAcquire()) {
			AnalyticsLogger.logAction("webhook-created", typeSpinner.getSelectedItem().toString());
		}

		return true;
	}

	public final void sendTestWebhook() {
		WebhookConfig config = readConfig();

		if (config == null) { // Validation error
			return;
		}

		// A generated sample result is sent, so a test needs no real job.
		DiffJobResult result = DiffJobResult.createSample();
		WebhookRequest request = PayloadBuilder.buildPayload(config, result);

		webhookSender.send(request, this::showResult);
	}

	private void showResult(HttpSender.Response response) {
		showMessageOnUi(getString(response.isSuccess() ? R.string.result_successful : R.string.result_failed) + " (" + response.getMessage() + ")");
	}

	@Override
	public void onBackPressed() {
		// Back saves when the URL is valid; an invalid URL only shows the error, and the activity
		// still closes.
		saveWebhook();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Unbinds whenever onCreate bound the service, which happens right after the sender is
		// created, whether or not a connection was made.
		if (webhookSender != null) {
			this.unbindService(serviceConnection);
			checkerService = null;
		}

		if (webhookSender != null) {
			webhookSender.shutdown();
		}

		super.onDestroy();
	}

	@Override
	public void onSelectionChanged() {}

	/**
	 * Returns null after marking the address field and showing a toast when the URL is invalid;
	 * saveWebhook and sendTestWebhook both stop on null.
	 */
	public final WebhookConfig readConfig() {
		WebhookConfig config = new WebhookConfig();

		// The URL is normalized before validation, and the normalized form is what gets stored.
		String url = StringUtils.normalize(addressEdit.getText().toString());

		if (!TextUtils2.isValidUrl(url)) {
			String message = getString(R.string.invalid_url);
			addressEdit.setError(message);
			showMessageOnUi(message);
			return null;
		}

		config.setUrl(url);
		config.setType(WebhookConfig.WebhookType.values()[typeSpinner.getSelectedItemPosition()]);
		config.setMethod(WebhookConfig.HttpMethod.values()[methodSpinner.getSelectedItemPosition()]);
		config.setFormat(WebhookConfig.BodyFormat.values()[formatSpinner.getSelectedItemPosition()]);
		config.setContent(WebhookConfig.ContentMode.values()[contentSpinner.getSelectedItemPosition()]);
		config.setAlerts(alertSelectionFragment.createJobSelector());

		return config;
	}

	public final WebhookConfig loadConfig() {
		WebhookConfig config = preferences.getWebhookConfig();

		if (config != null) {
			typeSpinner.setSelection(config.getType().ordinal());
			addressEdit.setText(config.getUrl());
			methodSpinner.setSelection(config.getMethod().ordinal());
			formatSpinner.setSelection(config.getFormat().ordinal());
			contentSpinner.setSelection(config.getContent().ordinal());

			// Listeners are not attached yet when onCreate calls this, so the enabled states are
			// set here to match their rules for the loaded type and method.
			if (config.getType() != WebhookConfig.WebhookType.Custom) {
				methodSpinner.setEnabled(false);
				formatSpinner.setEnabled(false);
				contentSpinner.setEnabled(false);
			} else if (config.getMethod() == WebhookConfig.HttpMethod.Get) {
				formatSpinner.setEnabled(false);
				contentSpinner.setEnabled(false);
			}
		}

		return config;
	}
}
