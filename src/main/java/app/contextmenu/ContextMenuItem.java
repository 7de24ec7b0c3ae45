/*
 * Holds one entry of a ContextMenuBuilder: title, ids, raw order and sort ordinal, intent, icon
 * and shortcut characters. Checkable, checked, exclusive, hidden and enabled states are packed as
 * bits in flags, which start with only ENABLED set. Plain setters change this object and return it
 * for chaining, while changes involving other items go back to the owning menu. setChecked on an
 * exclusive item lets setExclusiveChecked update the whole group, and setVisible reports to
 * onItemChanged when the hidden bit flips.
 */
package app.contextmenu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewDebug;

public final class ContextMenuItem implements MenuItem
{
    /**
     * One bit per state. HIDDEN is inverted, so an item is visible while its bit is clear, and a
     * fresh item is visible, enabled, unchecked and not checkable.
     */
    private static final int NO_ICON = 0;
    private static final int CHECKABLE = 0x1;
    private static final int CHECKED = 0x2;
    private static final int EXCLUSIVE = 0x4;
    private static final int HIDDEN = 0x8;
    private static final int ENABLED = 0x10;

    public CharSequence title;
    public final int order;
    public final int itemId;
    public final int groupId;
    /**
     * Ordinal from categorizeOrder; the builder sorts on this, while order keeps the value passed
     * in.
     */
    public final int categoryOrder;
    public Intent intent;
    public int iconRes = NO_ICON;
    public int flags = ENABLED;
    public Drawable icon;
    /**
     * Owning menu, used for resources, context and the group and visibility callbacks.
     */
    public ContextMenuBuilder menu;
    public ContextMenu.ContextMenuInfo menuInfo;
    public char numericShortcut;
    public char alphabeticShortcut;
    public CharSequence titleCondensed;

    public ContextMenuItem(ContextMenuBuilder menu, int groupId, int itemId, int order, int categoryOrder, CharSequence title)
    {
        this.menu = menu;
        this.itemId = itemId;
        this.groupId = groupId;
        this.order = order;
        this.categoryOrder = categoryOrder;
        this.title = title;
    }

    public int getCategoryOrder()
    {
        return this.categoryOrder;
    }

    public boolean isExclusiveCheckable()
    {
        return (this.flags & EXCLUSIVE) != 0;
    }

    /**
     * Sets or clears HIDDEN and returns whether flags changed. On a visible enabled item, false
     * turns 0x10 into 0x18 and returns true, and a second identical call returns false. The menu
     * is not notified here; callers decide.
     */
    public boolean setVisibleInternal(boolean shown)
    {
        int oldFlags = this.flags;
        this.flags = (this.flags & ~HIDDEN) | (shown ? 0 : HIDDEN);
        return oldFlags != this.flags;
    }

    public void setMenuInfo(ContextMenu.ContextMenuInfo menuInfo)
    {
        this.menuInfo = menuInfo;
    }

    public void setExclusiveCheckable(boolean exclusive)
    {
        this.flags = (this.flags & ~EXCLUSIVE) | (exclusive ? EXCLUSIVE : 0);
    }

    /**
     * Changes only this item's checked bit, without the group handling of setChecked.
     */
    public void setCheckedInternal(boolean checked)
    {
        this.flags = (this.flags & ~CHECKED) | (checked ? CHECKED : 0);
    }

    @Override
    public boolean collapseActionView()
    {
        // NOT IMPLEMENTED
        return false;
    }

    @Override
    public boolean expandActionView()
    {
        // NOT IMPLEMENTED
        return false;
    }

    @Override
    public ActionProvider getActionProvider()
    {
        // NOT IMPLEMENTED
        return null;
    }

    @Override
    public View getActionView()
    {
        // NOT IMPLEMENTED
        return null;
    }

    @Override
    public char getAlphabeticShortcut()
    {
        return this.alphabeticShortcut;
    }

    @Override
    public int getGroupId()
    {
        return this.groupId;
    }

    @Override
    public Drawable getIcon()
    {
        // An explicit drawable wins. Otherwise a resource id is loaded through the menu's
        // Resources on each call, and null comes back when neither is set.
        if (this.icon != null)
        {
            return this.icon;
        }

        if (this.iconRes != NO_ICON)
        {
            return this.menu.getResources().getDrawable(this.iconRes);
        }

        return null;
    }

    @Override
    public Intent getIntent()
    {
        return this.intent;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo()
    {
        return this.menuInfo;
    }

    @ViewDebug.CapturedViewProperty
    @Override
    public int getItemId()
    {
        return this.itemId;
    }

    public char getNumericShortcut()
    {
        return this.numericShortcut;
    }

    @Override
    public int getOrder()
    {
        return this.order;
    }

    @Override
    public SubMenu getSubMenu()
    {
        return null;
    }

    @ViewDebug.CapturedViewProperty
    @Override
    public CharSequence getTitle()
    {
        return this.title;
    }

    @Override
    public CharSequence getTitleCondensed()
    {
        return this.titleCondensed != null ? this.titleCondensed : this.title;
    }

    @Override
    public boolean hasSubMenu()
    {
        return false;
    }

    @Override
    public boolean isActionViewExpanded()
    {
        return false;
    }

    @Override
    public boolean isCheckable()
    {
        return (this.flags & CHECKABLE) == CHECKABLE;
    }

    @Override
    public boolean isChecked()
    {
        return (this.flags & CHECKED) == CHECKED;
    }

    @Override
    public boolean isEnabled()
    {
        return (this.flags & ENABLED) != 0;
    }

    @Override
    public boolean isVisible()
    {
        return (this.flags & HIDDEN) == 0;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider)
    {
        return null;
    }

    @Override
    public MenuItem setActionView(int resId)
    {
        return null;
    }

    @Override
    public MenuItem setActionView(View view)
    {
        // NOT IMPLEMENTED
        return null;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar)
    {
        if (this.alphabeticShortcut == alphaChar)
        {
            return this;
        }

        // Stored in lower case. The early return compares the raw character, so 'A' over a stored
        // 'a' still stores 'a'.
        this.alphabeticShortcut = Character.toLowerCase(alphaChar);

        return this;
    }

    @Override
    public MenuItem setCheckable(boolean checkable)
    {
        // Only this bit changes; a checked item made non-checkable keeps its checked bit.
        this.flags = (this.flags & ~CHECKABLE) | (checkable ? CHECKABLE : 0);

        return this;
    }

    @Override
    public MenuItem setChecked(boolean checked)
    {
        // For an exclusive item, the group decides: this item becomes checked if it is checkable,
        // and the group's other exclusive checkable items become unchecked.
        if ((this.flags & EXCLUSIVE) != 0)
        {
            // Call the method on the Menu since it knows about the others in this group
            this.menu.setExclusiveChecked(this);
        }
        else
        {
            this.setCheckedInternal(checked);
        }

        return this;
    }

    @Override
    public MenuItem setEnabled(boolean enabled)
    {
        if (enabled)
        {
            this.flags |= ENABLED;
        }
        else
        {
            this.flags &= ~ENABLED;
        }

        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes)
    {
        // Setting a resource drops any drawable, and setIcon(Drawable) drops the resource, so
        // getIcon sees only the latest source.
        this.icon = null;
        this.iconRes = iconRes;

        return this;
    }

    @Override
    public MenuItem setIcon(Drawable icon)
    {
        this.iconRes = NO_ICON;
        this.icon = icon;

        return this;
    }

    @Override
    public MenuItem setIntent(Intent intent)
    {
        this.intent = intent;

        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar)
    {
        if (this.numericShortcut == numericChar)
        {
            return this;
        }

        this.numericShortcut = numericChar;

        return this;
    }

    @Override
    public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener)
    {
        //NOT IMPLEMENTED
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener clickListener)
    {
        //NOT IMPLEMENTED
        return this;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar)
    {
        this.numericShortcut = numericChar;
        // Lower-cased as in setAlphabeticShortcut; the numeric character is stored as given.
        this.alphabeticShortcut = Character.toLowerCase(alphaChar);

        return this;
    }

    @Override
    public void setShowAsAction(int actionEnum)
    {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum)
    {
        return null;
    }

    @Override
    public MenuItem setTitle(int titleRes)
    {
        // Resolves the string through the menu's Context.
        return this.setTitle(this.menu.getContext().getString(titleRes));
    }

    @Override
    public MenuItem setTitle(CharSequence title)
    {
        this.title = title;

        return this;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence titleCondensed)
    {
        this.titleCondensed = titleCondensed;

        return this;
    }

    @Override
    public MenuItem setVisible(boolean visible)
    {
        // The menu hears only about real changes.
        if (this.setVisibleInternal(visible))
        {
            this.menu.onItemChanged(this);
        }

        return this;
    }

    @Override
    public String toString()
    {
        // Requires a non-null title.
        return this.title.toString();
    }
}
