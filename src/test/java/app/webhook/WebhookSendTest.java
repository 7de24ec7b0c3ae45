package app.webhook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.jobs.DiffJobResult;

@RunWith(RobolectricTestRunner.class)
public class WebhookSendTest {
    private HttpServer server;
    private String body, contentType;
    private int status = 200;
    private HttpSender sender;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            exchange.sendResponseHeaders(status, status == 204 ? -1 : 0);
            exchange.close();
        });
        server.start();
        sender = new HttpSender(1, "WelteVo/test");
    }

    @After
    public void stopServer() {
        sender.shutdown();
        server.stop(0);
    }

    private HttpSender.Response send(String configJson) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
        WebhookConfig config = WebhookConfig.fromJson(configJson.replace("URL", url));
        WebhookRequest request = PayloadBuilder.buildPayload(config, DiffJobResult.createSample());
        final HttpSender.Response[] result = new HttpSender.Response[1];
        final CountDownLatch done = new CountDownLatch(1);
        sender.send(request, response -> {
            result[0] = response;
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void customJsonCarriesTheAlertAndTheChosenContent() throws Exception {
        HttpSender.Response response = send("{\"url\":\"URL\",\"type\":\"custom\",\"content\":\"addedText\"}");
        assertTrue(response.getMessage(), response.isSuccess());
        assertTrue(contentType.startsWith("application/json"));
        JSONObject json = new JSONObject(body);
        assertEquals("https://www.example.com/final", json.getString("finalURL"));
        assertEquals(987654321L, json.getLong("versionHash"));
        assertTrue(json.getString("addedText").contains("is"));
        assertTrue(json.has("alertUUID"));
    }

    @Test
    public void customFormSendsTheFieldsUrlEncoded() throws Exception {
        HttpSender.Response response = send("{\"url\":\"URL\",\"format\":\"FORM\",\"content\":\"fullText\"}");
        assertTrue(response.getMessage(), response.isSuccess());
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        assertTrue(body, body.contains("finalURL=https%3A%2F%2Fwww.example.com%2Ffinal"));
        assertTrue(body, body.contains("fullText=This+is+the+new+text."));
    }

    @Test
    public void slackMarksInsertionsAndDeletions() throws Exception {
        assertTrue(send("{\"url\":\"URL\",\"type\":\"slack\"}").isSuccess());
        String text = new JSONObject(body).getString("text");
        assertTrue(text, text.contains("<https://www.example.com/final|https://www.example.com/final>"));
        assertTrue(text, text.contains("~") && text.contains("*") && text.endsWith("\n---"));
    }

    @Test
    public void teamsSendsAnAdaptiveCard() throws Exception {
        assertTrue(send("{\"url\":\"URL\",\"type\":\"teams\"}").isSuccess());
        JSONObject card = new JSONObject(body).getJSONArray("attachments").getJSONObject(0).getJSONObject("content");
        assertEquals("AdaptiveCard", card.getString("type"));
        assertEquals(3, card.getJSONArray("body").length());
    }

    @Test
    public void discordSendsTheDiffAndTakes204AsSuccess() throws Exception {
        status = 204;
        HttpSender.Response response = send("{\"url\":\"URL\",\"type\":\"discord\"}");
        assertTrue(response.getMessage(), response.isSuccess());
        String content = new JSONObject(body).getString("content");
        assertTrue(content, content.contains("<https://www.example.com/final>"));
        assertTrue(content, content.contains("~~") && content.contains("**"));
    }

    @Test
    public void aServerErrorIsReportedAsFailure() throws Exception {
        status = 500;
        assertTrue(!send("{\"url\":\"URL\"}").isSuccess());
    }
}
