package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DatabaseHelper;
import me.weltevo.R;
import me.weltevo.jobs.Job;
import me.weltevo.service.CheckerService;

@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {

    @Test
    public void theLiveViewRunsTheCheckInItsWebViewAndTheCacheViewShowsTheStoredPage() throws Exception {
        HttpServer server = MainScreenTest.pageServer(page -> "<html><body><div id=\"main\">Price 12 EUR</div></body></html>");
        try {
            Application app = RuntimeEnvironment.getApplication();
            DatabaseHelper db = MainScreenTest.database(app);
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/prices";
            Job job = MainScreenTest.store(db, address, "Prices");
            CheckerService service = MainScreenTest.bindable(app);

            LiveViewActivity live = Robolectric.buildActivity(LiveViewActivity.class,
                    new Intent(app, LiveViewActivity.class).putExtra("job", job.getId())).setup().get();
            for (int i = 0; i < 10 && shadowOf(live.webView).getLastLoadedUrl() == null; i++)
                MainScreenTest.settle();
            // The check runs in the screen's own WebView. Robolectric's loads no page: it reports the load failed.
            assertEquals(address, shadowOf(live.webView).getLastLoadedUrl());
            android.webkit.WebViewClient client = shadowOf(live.webView).getWebViewClient();
            client.onPageStarted(live.webView, address, null);
            client.onReceivedError(live.webView, -2, "net::ERR_FAILED", address);
            for (int i = 0; i < 10 && live.playbackState != LiveViewActivity.PlaybackState.STOPPED; i++)
                MainScreenTest.settle();
            assertEquals(LiveViewActivity.PlaybackState.STOPPED, live.playbackState);
            assertTrue(live.liveMode);

            // The add flow stores the page the tracker was made from; the cache view renders it.
            service.getPageCache().put(String.valueOf(job.getId()), "<html><body>Price 10 EUR</body></html>", 1000);
            CacheViewActivity cache = Robolectric.buildActivity(CacheViewActivity.class,
                    new Intent(app, CacheViewActivity.class).putExtra("job", job.getId())).setup().get();
            MainScreenTest.settle();
            WebView page = cache.findViewById(R.id.cache_webview);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Price 10 EUR"));
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        } finally {
            server.stop(0);
        }
    }
}
