package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;

import me.weltevo.R;
import me.weltevo.jobs.Job;

/**
 * The launcher shortcuts (API 25+): "check all" and the service switch, both handled by
 * ActionActivity, and the pinned shortcuts of single alerts, whose ids are the alerts' guids.
 */
public class ShortcutHelper {
    public final Context context;

    public ShortcutHelper(Context context) {
        this.context = context;
    }

    public final ShortcutManager getManager() {
        if (Build.VERSION.SDK_INT < 25) {
            return null;
        }
        return context.getSystemService(ShortcutManager.class);
    }

    public final ShortcutInfo buildAction(String id, String action, int labelRes, int iconRes) {
        Intent intent = new Intent(action);
        intent.setClassName(context, "me.weltevo.activity.ActionActivity");
        return new ShortcutInfo.Builder(context, id)
                .setShortLabel(context.getString(labelRes))
                .setIcon(Icon.createWithResource(context, iconRes))
                .setIntent(intent)
                .build();
    }

    /**
     * With offerEnable the switch shortcut turns the service on, otherwise off.
     */
    public final ShortcutInfo buildToggle(boolean offerEnable) {
        return buildAction("toggle", "me.weltevo.service.action.TOGGLE_SERVICE",
                offerEnable ? R.string.shortcut_enable_service : R.string.shortcut_disable_service,
                R.drawable.ic_persistent3);
    }

    public void refreshShortcuts() {
        ShortcutManager manager = getManager();
        if (manager == null) {
            return;
        }
        boolean offerEnable = !AppSettings.getInstance(context).isServiceEnabled();
        manager.setDynamicShortcuts(Arrays.asList(
                buildAction("check_all", "me.weltevo.service.action.CHECK_ALL", R.string.shortcut_check_all, R.drawable.ic_refresh),
                buildToggle(offerEnable)));
    }

    public void updateToggleShortcut(boolean offerEnable) {
        ShortcutManager manager = getManager();
        if (manager != null) {
            manager.updateShortcuts(Collections.singletonList(buildToggle(offerEnable)));
        }
    }

    public void removeShortcut(String guid) {
        ShortcutManager manager = getManager();
        if (manager != null) {
            manager.disableShortcuts(Collections.singletonList(guid));
        }
    }

    public void restoreShortcut(String guid) {
        ShortcutManager manager = getManager();
        if (manager != null) {
            manager.enableShortcuts(Collections.singletonList(guid));
        }
    }

    public void reportShortcutUsed(Job job) {
        ShortcutManager manager = getManager();
        if (manager != null) {
            manager.reportShortcutUsed(job.getGuid().toString());
        }
    }
}
