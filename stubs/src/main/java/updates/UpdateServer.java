package updates;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the update server (a placeholder host in the code), for runs on this machine only:
 * answers on 127.0.0.1 with the version set here, or with "{}" (no update) by default. Point the
 * updater at getUrl() through its "update_url" preference.
 */
public class UpdateServer {
    private final HttpServer server;
    private volatile String answer = "{}";

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/update", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void setLatest(int versionCode, String url) {
        answer = "{\"versionCode\":" + versionCode + ",\"url\":\"" + url + "\"}";
    }

    public void setNoUpdate() {
        answer = "{}";
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/update";
    }

    public void stop() {
        server.stop(0);
    }
}
