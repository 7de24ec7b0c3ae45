package app.contextmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import me.weltevo.jobs.Job;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuDialogTest {

    @Test
    public void listsTheMenuItemsAndReportsThePick() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        menu.add(0, 11, 0, "Check now").setIcon(new ColorDrawable(0xff000000));
        menu.add(0, 12, 1, "Settings").setIcon(new ColorDrawable(0xff000000));
        menu.add(0, 13, 2, "Delete").setIcon(new ColorDrawable(0xff000000));

        ContextMenuDialog dialog = new ContextMenuDialog(activity, menu, new Job(1, "http://127.0.0.1/", "body"));
        final List<MenuItem> picked = new ArrayList<>();
        final Object tag = new Object();
        dialog.tag = tag;
        dialog.setListener(new ContextMenuDialog.ContextMenuListener() {
            @Override
            public void onMenuItemSelected(MenuItem item, Object t) {
                assertSame(tag, t);
                picked.add(item);
            }

            @Override
            public void onSwitchChanged(boolean isChecked) {
            }
        });
        dialog.show();
        ShadowLooper.idleMainLooper();

        ListView list = dialog.dialog.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Settings", ((MenuItem) list.getAdapter().getItem(1)).getTitle().toString());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 12);
        assertEquals(1, picked.size());
        assertEquals(12, picked.get(0).getItemId());

        // An id action starts the item's intent; an item without one is not reported as handled.
        menu.add(0, 14, 3, "Help").setIntent(new Intent(activity, AppCompatActivity.class));
        assertTrue(menu.performIdentifierAction(14, 0));
        assertEquals(AppCompatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(menu.performIdentifierAction(12, 0));
    }
}
