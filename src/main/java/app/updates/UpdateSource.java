package app.updates;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Where the updater asks for the latest version. The answer is JSON
 * {"versionCode": n, "url": "..."}; an empty answer means no update.
 */
public interface UpdateSource {

    String fetch(UpdateConfig config) throws IOException;

    class UrlSource implements UpdateSource {
        public final String url;

        public UrlSource(String url) {
            this.url = url;
        }

        @Override
        public String fetch(UpdateConfig config) throws IOException {
            String query = "?p=" + enc(config.packageName) + "&v=" + config.versionCode
                    + "&b=" + config.buildTime + "&sdk=" + config.sdkVersion
                    + "&lang=" + enc(config.language) + "&m=" + enc(config.manufacturer)
                    + "&model=" + enc(config.model) + "&id=" + enc(config.guid)
                    + "&f=" + config.firstUsedTime;
            HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("update check: HTTP " + conn.getResponseCode());
                }
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    return out.toString("UTF-8");
                }
            } finally {
                conn.disconnect();
            }
        }

        private static String enc(String s) throws UnsupportedEncodingException {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        }
    }
}
