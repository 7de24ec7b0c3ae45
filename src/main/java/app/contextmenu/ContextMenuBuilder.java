/*
 * Keeps an in-memory model of a context menu: ContextMenuItem objects live in one list sorted by a
 * category-adjusted ordinal, and the Menu methods add them and find them by id, group or keyboard
 * shortcut. Every add ends in addInternal. It maps the order through categorizeOrder and inserts
 * at the slot from findInsertIndex, so the list stays sorted and equal ordinals keep insertion
 * order. Structural and visibility changes call markChanged, which raises needsUpdate unless
 * updating is set, and items call back through onItemChanged and setExclusiveChecked. Invoking an
 * item starts its intent on the stored Context, and submenus are rejected.
 */
package app.contextmenu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.ContextMenu;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ContextMenuBuilder implements Menu
{
    // Sort priority per menu category, indexed by the category bits of an order
    public static final int[] categoryOrders = new int[] { 0x1, 0x4, 0x5, 0x3, 0x2, 0x0 };

    /**
     * Captured once in the constructor; the resource-id add and addSubMenu overloads turn string
     * ids into titles with it, and items load icon resources through getResources.
     */
    public final Resources resources;
    public final Context context;
    /**
     * When non-null, handed to every item that addInternal creates afterwards; items created
     * earlier keep what they had.
     */
    public ContextMenu.ContextMenuInfo menuInfo;
    /**
     * All items, sorted by category ordinal; getItem, size and the find methods index into this
     * list.
     */
    public ArrayList<ContextMenuItem> items;
    public ArrayList<ContextMenuItem> visibleItems;
    /**
     * Starts true and is raised by markChanged after structural or visibility changes.
     */
    public boolean needsUpdate;
    /**
     * While true, markChanged leaves needsUpdate untouched.
     */
    public boolean updating = false;
    /**
     * Selects which shortcut character the shortcut lookups compare: alphabetic when true, numeric
     * when false.
     */
    public boolean qwertyMode;
    public Placeholder[] placeholders = new Placeholder[3];

    public ContextMenuBuilder(Context context)
    {
        this.context = context;
        this.resources = context.getResources();

        this.items = new ArrayList<ContextMenuItem>();
        this.visibleItems = new ArrayList<ContextMenuItem>();
        this.needsUpdate = true;
    }

    /**
     * Scans from the end for the last item whose ordinal is at most the new one and returns the
     * slot after it, so a new item goes behind its equals. With ordinals [0x10000, 0x10000,
     * 0x50000], a new 0x10000 gets index 2. An empty list, or one where every ordinal is larger,
     * gives 0.
     */
    public static int findInsertIndex(ArrayList<ContextMenuItem> items, int ordinal)
    {
        for (int i = items.size() - 1; i >= 0; --i)
        {
            ContextMenuItem item = items.get(i);
            if (item.getCategoryOrder() <= ordinal)
            {
                return i + 1;
            }
        }

        return 0;
    }

    /**
     * Splits order into a category in the upper 16 bits and a position in the lower 16, replaces
     * the category with its priority from categoryOrders and keeps the position. Order 0x00020005
     * has category 2 and priority 5, giving ordinal 0x00050005; order 0 becomes 0x00010000. The
     * shift is signed, so a negative order yields a negative category and throws, as does a
     * category of 6 or more.
     */
    public static int categorizeOrder(int order)
    {
        int category = (order & 0xFFFF0000) >> 16;
        if (category >= 0 && category < categoryOrders.length)
        {
            return (categoryOrders[category] << 16) | (order & 0x0000FFFF);
        }

        throw new IllegalArgumentException("order does not contain a valid category.");
    }

    /**
     * Raises needsUpdate only while no update is in progress; if the flag is already set, nothing
     * changes.
     */
    public final void markChanged(boolean itemsChanged)
    {
        if (!this.updating && !this.needsUpdate)
        {
            needsUpdate = true;
        }
    }

    /**
     * A null item, for example from findItem in performIdentifierAction, or a disabled item
     * returns false. Otherwise the item's intent is started, and the menu close is requested
     * unless FLAG_PERFORM_NO_CLOSE is set. Only an item with an intent counts as invoked.
     */
    public boolean invokeItem(MenuItem item, int flags)
    {
        // The cast means item must be null or a ContextMenuItem; any other MenuItem throws
        // ClassCastException.
        ContextMenuItem contextMenuItem = (ContextMenuItem) item;
        if ((contextMenuItem == null) || !contextMenuItem.isEnabled())
        {
            return false;
        }

        Intent intent = contextMenuItem.getIntent();
        if (intent != null)
        {
            this.context.startActivity(intent);
        }

        // ContextMenuItem.hasSubMenu always returns false, so only the flag decides whether the
        // close is requested.
        if (!item.hasSubMenu() && (flags & FLAG_PERFORM_NO_CLOSE) == 0)
        {
            this.dispatchMenuClose(true);
        }

        return intent != null;
    }

    /**
     * Out-of-range indices are ignored, including the -1 that findItemIndex returns for an unknown
     * id. structureChanged lets batch removals such as removeGroup skip the per-item markChanged
     * and mark once at the end.
     */
    public final void removeItemAt(int index, boolean structureChanged)
    {
        if (index < 0 || index >= this.items.size())
        {
            return;
        }

        this.items.remove(index);
        if (structureChanged)
        {
            this.markChanged(false);
        }
    }

    public final MenuItem addInternal(int groupId, int itemId, int order, CharSequence title)
    {
        // The sort key is computed before the item is created, so an invalid category throws and
        // nothing is added.
        int ordinal = this.categorizeOrder(order);

        // The item keeps both the raw order, for getOrder, and the ordinal used for sorting.
        ContextMenuItem item = new ContextMenuItem(this, groupId, itemId, order, ordinal, title);

        if (this.menuInfo != null)
        {
            item.setMenuInfo(this.menuInfo);
        }

        // Inserting at the computed slot keeps the list sorted by ordinal without a re-sort.
        int index = findInsertIndex(this.items, ordinal);
        this.items.add(index, item);

        this.markChanged(false);

        return item;
    }

    //
    // Menu interface implementation
    //

    public MenuItem add(int titleRes)
    {
        // Defaults group, id and order to 0, and order 0 falls in category 0.
        return this.add(0, 0, 0, this.resources.getString(titleRes));
    }

    public MenuItem add(int groupId, int itemId, int order, int titleRes)
    {
        return this.add(groupId, itemId, order, this.resources.getString(titleRes));
    }

    public MenuItem add(int groupId, int itemId, int order, CharSequence title)
    {
        return this.addInternal(groupId, itemId, order, title);
    }

    public MenuItem add(CharSequence title)
    {
        return this.add(0, 0, 0, title);
    }

    /**
     * Adds one item per activity that the PackageManager resolves for the caller, the specific
     * intents and the general intent, and returns how many were added; a null result counts as 0.
     */
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems)
    {
        PackageManager pm = this.context.getPackageManager();

        List<ResolveInfo> lri = pm.queryIntentActivityOptions(caller, specifics, intent, 0);
        int N = (lri != null) ? lri.size() : 0;

        // Unless FLAG_APPEND_TO_GROUP is set, existing items of groupId are removed first, so
        // repeated calls replace the group's entries.
        if ((flags & FLAG_APPEND_TO_GROUP) == 0)
        {
            removeGroup(groupId);
        }

        for (int i = 0; i < N; i++)
        {
            final ResolveInfo ri = lri.get(i);
            // A result with specificIndex >= 0 came from specifics[specificIndex] and starts from
            // that intent; otherwise the general intent is used. Each copy is then pinned to the
            // resolved activity's component, so starting it opens exactly that activity.
            Intent rintent = new Intent(ri.specificIndex < 0 ? intent : specifics[ri.specificIndex]);
            ActivityInfo activityInfo = ri.activityInfo;
            rintent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));

            // Label and icon are loaded from the resolved activity, and every entry shares the
            // given group, id and order.
            final MenuItem item = this.add(groupId, itemId, order, ri.loadLabel(pm)).setIcon(ri.loadIcon(pm)).setIntent(rintent);

            // outSpecificItems, when given, must be at least as long as specifics; slots for
            // specifics with no resolved activity keep their old value.
            if (outSpecificItems != null && ri.specificIndex >= 0)
            {
                outSpecificItems[ri.specificIndex] = item;
            }
        }

        return N;
    }

    public SubMenu addSubMenu(int titleRes)
    {
        return this.addSubMenu(0, 0, 0, this.resources.getString(titleRes));
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes)
    {
        return this.addSubMenu(groupId, itemId, order, this.resources.getString(titleRes));
    }

    /**
     * All addSubMenu overloads end here and throw, so this menu never holds submenus.
     */
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title)
    {
        throw new UnsupportedOperationException("No submenu for context menu");
    }

    public SubMenu addSubMenu(CharSequence title)
    {
        return this.addSubMenu(0, 0, 0, title);
    }

    public void clear()
    {
        this.items.clear();

        this.markChanged(true);
    }

    public void close()
    {
        this.dispatchMenuClose(true);
    }

    public void removeGroup(int groupId)
    {
        // Removal starts at the first item of the group and stops at the first following item of
        // another group. Since the list is sorted by ordinal, not by group, members of the group
        // further on stay in the menu.
        int index = this.findGroupIndex(groupId);

        if (index >= 0)
        {
            // Each removal shrinks the list while index stays fixed, so capping the loop at N
            // removals keeps get(index) in bounds.
            int N = this.items.size() - index;
            for (int i = 0; i < N; i++)
            {
                if (this.items.get(index).getGroupId() != groupId)
                {
                    break;
                }
                this.removeItemAt(index, false);
            }

            // Marks once after the batch, since removeItemAt was told not to mark each removal.
            this.markChanged(false);
        }
    }

    public void removeItem(int id)
    {
        // An unknown id gives -1, which removeItemAt ignores.
        this.removeItemAt(this.findItemIndex(id), true);
    }

    /**
     * Unlike removeGroup, this reaches every item of the group wherever it sits, and it does not
     * call markChanged.
     */
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive)
    {
        final int N = this.items.size();
        for (int i = 0; i < N; i++)
        {
            ContextMenuItem item = this.items.get(i);
            if (item.getGroupId() == group)
            {
                item.setExclusiveCheckable(exclusive);
                item.setCheckable(checkable);
            }
        }

    }

    public void setGroupVisible(int group, boolean visible)
    {
        final int N = this.items.size();

        boolean changedAtLeastOneItem = false;
        for (int i = 0; i < N; i++)
        {
            ContextMenuItem item = this.items.get(i);
            if (item.getGroupId() == group)
            {
                // setVisibleInternal reports whether the hidden bit actually flipped, so
                // markChanged runs only when something changed.
                if (item.setVisibleInternal(visible))
                {
                    changedAtLeastOneItem = true;
                }
            }
        }

        if (changedAtLeastOneItem)
        {
            this.markChanged(false);
        }
    }

    /**
     * Enables or disables every item of the group; no change is marked.
     */
    public void setGroupEnabled(int group, boolean enabled)
    {
        final int N = this.items.size();
        for (int i = 0; i < N; i++)
        {
            ContextMenuItem item = this.items.get(i);
            if (item.getGroupId() == group)
            {
                item.setEnabled(enabled);
            }
        }
    }

    public boolean hasVisibleItems()
    {
        final int size = this.size();

        for (int i = 0; i < size; i++)
        {
            ContextMenuItem item = this.items.get(i);

            if (item.isVisible())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first item in sorted order with that id, or null, which performIdentifierAction
     * passes on to invokeItem.
     */
    public MenuItem findItem(int id)
    {
        final int N = this.size();

        for (int i = 0; i < N; i++)
        {
            ContextMenuItem item = this.items.get(i);
            if (item.getItemId() == id)
            {
                return item;
            }
            else if (item.hasSubMenu())
            {
                MenuItem possibleItem = item.getSubMenu().findItem(id);
                if (possibleItem != null)
                {
                    return possibleItem;
                }
            }
        }

        return null;
    }

    public int findItemIndex(int id)
    {
        final int N = this.size();

        for (int i = 0; i < N; i++)
        {
            ContextMenuItem item = this.items.get(i);
            if (item.getItemId() == id)
            {
                return i;
            }
        }

        return -1;
    }

    public int findGroupIndex(int id)
    {
        return this.findGroupIndexFrom(id, 0);
    }

    /**
     * Returns the first index at or after start whose item is in the group, or -1; a negative
     * start is treated as 0.
     */
    public int findGroupIndexFrom(int group, int start)
    {
        int size = this.size();

        if (start < 0)
        {
            start = 0;
        }

        for (int i = start; i < size; i++)
        {
            ContextMenuItem item = this.items.get(i);
            if (item.getGroupId() == group)
            {
                return i;
            }
        }

        return -1;
    }

    public int size()
    {
        return this.items.size();
    }

    public MenuItem getItem(int index)
    {
        return this.items.get(index);
    }

    public boolean isShortcutKey(int keyCode, KeyEvent event)
    {
        return this.findShortcutItem(keyCode, event) != null;
    }

    /**
     * The close for FLAG_ALWAYS_PERFORM_CLOSE is requested whether or not a shortcut matched.
     * handled is true only when an item with an intent was invoked.
     */
    public boolean performShortcut(int keyCode, KeyEvent event, int flags)
    {
        ContextMenuItem item = this.findShortcutItem(keyCode, event);

        boolean handled = false;

        if (item != null)
        {
            handled = this.invokeItem(item, flags);
        }

        if ((flags & FLAG_ALWAYS_PERFORM_CLOSE) != 0)
        {
            this.dispatchMenuClose(true);
        }

        return handled;
    }

    /**
     * Narrows the candidates from findShortcutItems to one item, and a single candidate is
     * returned as is. With several, the first match wins: the key's plain character while Alt is
     * up, its Alt character while Alt is down, or backspace for DEL in qwerty mode. No candidates,
     * or no match among several, gives null.
     */
    public ContextMenuItem findShortcutItem(int keyCode, KeyEvent event)
    {
        List<ContextMenuItem> items = this.findShortcutItems(keyCode, event);

        if (items == null)
        {
            return null;
        }

        int metaState = event.getMetaState();
        KeyCharacterMap.KeyData keyData = new KeyCharacterMap.KeyData();
        event.getKeyData(keyData);
        if (items.size() == 1)
        {
            return items.get(0);
        }

        final boolean qwerty = this.isQwertyMode();

        for (ContextMenuItem item : items)
        {
            char shortcut = qwerty ? item.getAlphabeticShortcut() : item.getNumericShortcut();

            if ((shortcut == keyData.meta[0] && (metaState & KeyEvent.META_ALT_ON) == 0) ||
                    (shortcut == keyData.meta[2] && (metaState & KeyEvent.META_ALT_ON) != 0) ||
                    (qwerty && shortcut == '\b' && keyCode == KeyEvent.KEYCODE_DEL))
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns null only when the event has no key data and the key is not DEL. Otherwise it
     * returns a list in menu order, possibly empty, of enabled items whose shortcut is nonzero and
     * equals the key's plain character (meta[0]) or its Alt character (meta[2]), or is backspace
     * for DEL in qwerty mode. Any held Shift or Sym excludes every item.
     */
    public List<ContextMenuItem> findShortcutItems(int keyCode, KeyEvent event)
    {
        boolean qwerty = this.isQwertyMode();
        int metaState = event.getMetaState();
        KeyCharacterMap.KeyData keyData = new KeyCharacterMap.KeyData();

        if (!event.getKeyData(keyData) && keyCode != KeyEvent.KEYCODE_DEL)
        {
            return null;
        }

        Vector<ContextMenuItem> items = new Vector<ContextMenuItem>();
        final int N = this.items.size();

        for (int i = 0; i < N; i++)
        {
            ContextMenuItem item = this.items.get(i);

            if (item.hasSubMenu())
            {
                items.addAll(((ContextMenuBuilder)item.getSubMenu()).findShortcutItems(keyCode, event));
            }

            // Alphabetic shortcuts are compared in qwerty mode and numeric ones otherwise;
            // ContextMenuItem stores alphabetic shortcuts in lower case.
            char shortcut = qwerty ? item.getAlphabeticShortcut() : item.getNumericShortcut();

            final int shortcutModifiers = KeyEvent.META_SHIFT_ON | KeyEvent.META_SYM_ON;
            if ((metaState & shortcutModifiers) == 0 && shortcut != 0 &&
                    (shortcut == keyData.meta[0] || shortcut == keyData.meta[2] || (qwerty && shortcut == '\b' && keyCode == KeyEvent.KEYCODE_DEL)) &&
                    item.isEnabled())
            {
                items.add(item);
            }
        }

        return items;
    }

    public void setQwertyMode(boolean isQwerty)
    {
        this.qwertyMode = isQwerty;
    }

    public boolean isQwertyMode()
    {
        return this.qwertyMode;
    }

    /**
     * Within item's group, every item that is both exclusive and checkable is checked if it is the
     * same object as item and unchecked otherwise. Group members lacking either flag keep their
     * state. setCheckedInternal is used, so no item calls back into the menu.
     */
    public void setExclusiveChecked(MenuItem item)
    {
        final int group = item.getGroupId();

        final int N = this.items.size();
        for (int i = 0; i < N; i++)
        {
            ContextMenuItem itemi = this.items.get(i);
            if (itemi.getGroupId() != group)
            {
                continue;
            }

            if (!itemi.isExclusiveCheckable())
            {
                continue;
            }

            if (!itemi.isCheckable())
            {
                continue;
            }

            itemi.setCheckedInternal(itemi == item);
        }
    }

    public boolean performIdentifierAction(int id, int flags)
    {
        return this.invokeItem(this.findItem(id), flags);
    }

    public Context getContext()
    {
        return context;
    }

    public Resources getResources()
    {
        return resources;
    }

    /**
     * Called by ContextMenuItem.setVisible after its hidden bit flipped.
     */
    public void onItemChanged(ContextMenuItem item)
    {
        this.markChanged(false);
    }

    public final void dispatchMenuClose(boolean allwaysTrue)
    {
        // IGNORE
    }

    public class Placeholder
    {
    }
}
