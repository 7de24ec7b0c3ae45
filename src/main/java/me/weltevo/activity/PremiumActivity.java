package me.weltevo.activity;

import config.Flavor;

import web.ChromeClient;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import listeners.ClickHandler;

import me.weltevo.R;

import purchase.BillingTask;
import purchase.PremiumBilling;

import app.util.AppConfig;

import ui.BaseActivity;

public class PremiumActivity extends BaseActivity {
    public PremiumBilling billing;
    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.premium);

        boolean amazonBuild = Flavor.amazon;
        // Billing is created first; onResume and onDestroy both dereference it without a null
        // check.
        billing = new PremiumBilling();
        billing.init(getApplicationContext());

        findViewById(R.id.start).setOnClickListener(new ClickHandler(8, this));

        webView = findViewById(R.id.webView);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Cached pages are served even when stale; the network is used only on a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        String url = AppConfig.getStringOrDefault("market_xp_url", "market://details?id=me.weltevo.xp&referrer=utm_source%3Dwa%26utm_medium%3D{0}");

        // On Amazon builds every "amazon-" in the configured URL becomes "windows-".
        if(Flavor.amazon) {
            url = url.replace("amazon-", "windows-");
        }

        webView.setWebChromeClient(new ChromeClient(6, this));
        webView.loadUrl(url);
    }


    @Override
    public final void onDestroy() {
        // The runner flag is cleared under its own lock, before the client connection below is
        // closed.
        synchronized (billing.taskRunner.lock) {
            billing.taskRunner.running = false;
        }
        billing.started = false;
        if (billing.client.isReady()) {
            billing.client.endConnection();
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A new task is queued on every resume, not only the first.
        billing.taskRunner.submit(new BillingTask(billing, 1));
    }

    public static final int ZERO = 0;
}
