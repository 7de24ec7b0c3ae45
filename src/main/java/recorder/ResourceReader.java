package recorder;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import app.util.TextUtils2;

/**
 * Reads raw resources (the page scripts) as UTF-8 text. Several are joined in the given order with
 * a line break after each, so one script cannot run into the next.
 */
public class ResourceReader {

    public static String readRaw(Context context, int... ids) {
        StringBuilder sb = new StringBuilder(ids.length * 8192);
        for (int id : ids) {
            try (InputStream in = context.getResources().openRawResource(id)) {
                TextUtils2.appendStream(in, sb, TextUtils2.utf8Charset);
            } catch (IOException e) {
                throw new IllegalStateException("raw resource " + id, e);
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
