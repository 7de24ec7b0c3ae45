package recorder;

import android.content.Context;

import me.weltevo.android.AndroidUtils;

/**
 * Reads raw resources (the page scripts) as UTF-8 text. Several are joined in the given order with
 * a line break after each, so one script cannot run into the next.
 */
public class ResourceReader {

    public static String readRaw(Context context, int... ids) {
        StringBuilder sb = new StringBuilder(ids.length * 8192);
        for (int id : ids) {
            AndroidUtils.appendRawResource(sb, context, id);
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
