package me.weltevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.features.CertificateOptions;
import app.support.AppSettings;
import app.util.AppConfig;
import me.weltevo.R;

@RunWith(RobolectricTestRunner.class)
public class WebhookActivityTest {
    HttpServer server;
    String body;
    final CountDownLatch received = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        MainScreenTest.bindable(org.robolectric.RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            received.countDown();
        });
        server.start();
        // The webhook feature unlocked, the remote switch on and webhooks turned on in the settings.
        AppSettings.instance = null;
        AppConfig.putBoolean("f_webhook", true);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).getPrefs().edit()
                .putLong("ft", 1L << CertificateOptions.Feature.WEBHOOK.ordinal())
                .putBoolean("pref_webhooks_enabled", true).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        AppSettings.instance = null;
    }

    @Test
    public void theTestButtonSendsASampleChangeToTheAddress() throws Exception {
        WebhookActivity activity = Robolectric.buildActivity(WebhookActivity.class).setup().get();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
        ((EditText) activity.findViewById(R.id.webhook_address)).setText(url);
        activity.findViewById(R.id.webhook_test_button).performClick();

        assertTrue(received.await(20, TimeUnit.SECONDS));
        assertTrue(new JSONObject(body).has("alertUUID"));
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Success"));

        activity.findViewById(R.id.webhook_finish_button).performClick();
        assertEquals(url, AppSettings.getInstance(activity).getWebhookConfig().getUrl());
    }
}
