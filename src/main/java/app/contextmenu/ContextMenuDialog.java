/*
 * Shows the entries of a Menu as a list in an AlertDialog whose custom title row holds an icon,
 * text and a switch tied to a Job, and reports user actions to a ContextMenuListener. The
 * constructor builds the adapter, the dialog and the inflated title. The icon, text and switch
 * visibility are filled in afterwards through the setters, and show opens the dialog. A row click
 * sends the MenuItem at that position plus the tag field, and a switch change sends its new state.
 * Both read the listener when the event fires, so it may be set after construction, and with none
 * set the event is dropped.
 */
package app.contextmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import me.weltevo.R;
import me.weltevo.jobs.Job;

public class ContextMenuDialog
{
    public Context context;
    public final AlertDialog dialog;
    public final Job job;
    public final Menu menu;
    public ContextMenuListener listener;
    public ImageView iconView;
    public SwitchCompat switchView;
    public TextView titleView;
    /**
     * Opaque value passed back unchanged with each item selection.
     */
    public Object tag;

    public ContextMenuDialog(Context context, Menu menu, Job job)
    {
        this.context = context;
        this.job = job;
        this.menu = menu;

        MenuAdapter adapter = new MenuAdapter(context, menu);
        this.dialog = new AlertDialog.Builder(context).setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int position)
            {
                if (getListener() != null)
                {
                    getListener().onMenuItemSelected(adapter.getItem(position), getTag());
                }
            }
        }).create();

        LayoutInflater inflater = LayoutInflater.from(context);
        View title = inflater.inflate(R.layout.dialog_context_title, null, false);
        this.iconView = title.findViewById(R.id.jobs_ctx_title_icon);
        this.titleView = title.findViewById(R.id.jobs_ctx_title_text);
        this.switchView = title.findViewById(R.id.jobs_ctx_title_switch);

        // The switch starts on when the job is not deactivated, and is set before the change
        // listener is attached, so this initial state is not reported.
        this.switchView.setChecked( ! job.getDeactivated());
        this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (getListener() != null)
                {
                    getListener().onSwitchChanged(b);
                }
            }
        });

        this.dialog.setCustomTitle(title);
    }

    /**
     * Uses cancel, so the dialog is dismissed and any cancel listener on it also runs.
     */
    public void dismiss()
    {
        this.dialog.cancel();
    }

    public boolean isShowing()
    {
        return this.dialog.isShowing();
    }

    public void setIconBitmap(Bitmap bitmap)
    {
        // Wraps the bitmap with the context's Resources so the drawable takes their display
        // density.
        this.setIconDrawable(new BitmapDrawable(this.context.getResources(), bitmap));
    }

    public void setIconDrawable(Drawable drawable)
    {
        this.iconView.setImageDrawable(drawable);
    }

    private ContextMenuListener getListener()
    {
        return this.listener;
    }

    public void setListener(ContextMenuListener listener)
    {
        this.listener = listener;
    }

    private Object getTag()
    {
        return this.tag;
    }

    public void setSwitchVisible(boolean visible)
    {
        // GONE also frees the switch's space in the title row.
        this.switchView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleText(CharSequence title)
    {
        this.titleView.setText(title);
    }

    public void show()
    {
        this.dialog.show();
    }

    public interface ContextMenuListener
    {
        public void onMenuItemSelected(MenuItem item, Object tag);
        public void onSwitchChanged(boolean isChecked);
    }

    /**
     * Reads the menu's size and items on every call, so the rows follow the menu's current content
     * in its sorted order.
     */
    public class MenuAdapter extends BaseAdapter
    {
        public Context context;
        public Menu menu;

        public MenuAdapter(Context context, Menu menu)
        {
            this.context = context;
            this.menu = menu;
        }

        public MenuItem getItem(int position)
        {
            return this.menu.getItem(position);
        }

        public int getCount()
        {
            return this.menu.size();
        }

        /**
         * The row id is the item's menu id, so items with equal ids share a row id.
         */
        public long getItemId(int position)
        {
            return this.getItem(position).getItemId();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            MenuItem item = this.getItem(position);

            // Recycled rows are reused; the cast holds because the root of simple_list_item_1 is a
            // TextView.
            TextView view = (TextView)convertView;
            if (view == null)
            {
                view = (TextView)LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            view.setTag(item);
            view.setText(item.getTitle());

            Drawable icon = item.getIcon();
            ThemeColorResolver resolver = new ThemeColorResolver(context);
            if (icon != null)
            {
                // The tint is set on the drawable object that getIcon returns, replacing any
                // filter it had.
                icon.setColorFilter(resolver.resolveColor(R.attr.color_ctx_tint), PorterDuff.Mode.SRC_IN);
            }
            view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // Padding between icon and text, in pixels.
            view.setCompoundDrawablePadding(15);

            // When the job is updated, the first row shows a fixed string instead of its title;
            // the click still delivers the item at position 0.
            if (position == 0 && job.isUpdated())
            {
                view.setText(R.string.menu_context_cancel_check);
            }

            return view;
        }
    }
}
