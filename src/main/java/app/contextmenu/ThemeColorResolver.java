/*
 * Looks up a color from a Context's current theme by attribute id; the menu adapter uses it to
 * tint item icons.
 */
package app.contextmenu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.annotation.AttrRes;

public class ThemeColorResolver
{
    public final Context context;

    public ThemeColorResolver(Context context)
    {
        this.context = context;
    }

    /**
     * Returns -1 when the lookup yields no color; the TypedArray is recycled before returning.
     */
    public int resolveColor(@AttrRes int resource)
    {
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = this.context.getTheme();
        theme.resolveAttribute(resource, outValue, true);
        TypedArray arr = theme.obtainStyledAttributes(outValue.data, new int[]{resource});
        int color = arr.getColor(0, -1);
        arr.recycle();

        return color;
    }
}
