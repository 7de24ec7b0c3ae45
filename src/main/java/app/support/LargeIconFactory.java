/*
 * Builds notification large icons at the platform's large-icon size. An alert's cached icon is
 * scaled into the left half, and the right half comes from a background made from a bundled
 * drawable. A single instance is created lazily for the process, and the default background and
 * its grayscale copy are each built on first use and kept in fields. buildIcon picks the gray
 * background for disabled alerts and returns the bare background when the cache has no icon.
 */
package app.support;

import app.db.IconCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import me.weltevo.R;

public class LargeIconFactory {
    
    /**
     * volatile lets the unsynchronized read in getInstance see a fully constructed instance.
     */
    public static volatile LargeIconFactory instance;
    public final Context context;
    public final Rect leftRect, rightRect;
    /**
     * Read from the system large-icon dimensions; both rectangles and every bitmap built here use
     * this size.
     */
    public int width, height;
    public Bitmap defaultIcon;
    public Bitmap grayIcon;
    
    public LargeIconFactory(Context context) {
        this.context = context;
        this.width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        this.height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        // Both rectangles cover the full height. For a 128x128 icon, left is (0,0,64,128) and
        // right is (64,0,128,128).
        leftRect = new Rect(0, 0, width / 2, height);
        rightRect = new Rect(width / 2, 0, width, height);
    }

    /**
     * Only the first caller's context is kept; later calls get the same instance whatever context
     * they pass.
     */
    public static LargeIconFactory getInstance(Context context) {
        if (null != instance) {
            return instance;
        }
        synchronized (LargeIconFactory.class) {
            if (null != instance) {
                return instance;
            }
            return (instance = new LargeIconFactory(context));
        }
    }

    // the alert icon goes in the left part, the background keeps its right part
    public Bitmap buildIcon(int iconId, boolean disabled) {
        Bitmap iconImage = IconCache.getInstance(context).getIconById(iconId);
        Bitmap background = disabled ? getGrayIcon() : getDefaultIcon();
        if (iconImage == null) {
            return background;
        }
        
        // Only the right half of the background is copied, and the icon is stretched into leftRect
        // without keeping its aspect ratio. For example, a 100x100 icon on a 128x128 canvas
        // becomes 64x128.
        Bitmap iconAndBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(iconAndBackground);
        Paint paint = new Paint();
        Rect src = new Rect(0, 0, iconImage.getWidth(), iconImage.getHeight());
        canvas.drawBitmap(background, rightRect, rightRect, paint);
        canvas.drawBitmap(iconImage, src, leftRect, paint);
        return iconAndBackground;
    }

    /**
     * Draws the bitmap through a color matrix with saturation 0, giving a gray copy of the same
     * size with alpha unchanged; null input returns null.
     */
    public static Bitmap toGrayscale(Bitmap icon) {
        
        if (null == icon) {
            return null;
        }
        final int iconHeight = icon.getHeight();
        final int iconWidth = icon.getWidth();
        Bitmap bmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas moo = new Canvas(bmap);
        Paint paint = new Paint();
        ColorMatrix ma = new ColorMatrix();
        ma.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(ma));
        moo.drawBitmap(icon, 0, 0, paint);
        return bmap;
    }
    
    /**
     * Derived from the default background so that both share the same layout, with the drawable in
     * the right half.
     */
    public final Bitmap getGrayIcon() {
        if (null != grayIcon) {
            return grayIcon;
        }
        
        synchronized (this) {
            grayIcon = toGrayscale(getDefaultIcon());
            return grayIcon;
        }
    }
    
    public final Bitmap getDefaultIcon() {
        if (null != defaultIcon) {
            return defaultIcon;
        }
        
        synchronized (this) {
            if (null != defaultIcon) {
                return defaultIcon; // welcome, long waiting threads
            }
            // we use the drawable default image in the right part
            Bitmap iconAndBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconAndBackground);
            Paint paint = new Paint();
            // The bundled drawable is scaled to fill rightRect, and the left half of the bitmap
            // stays transparent for buildIcon to fill.
            Bitmap iconImage = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.notification_big)).getBitmap();
            Rect src = new Rect(0, 0, iconImage.getWidth(), iconImage.getHeight());
            Rect dst = rightRect;
            canvas.drawBitmap(iconImage, src, dst, paint);
            
            defaultIcon = iconAndBackground;
            return defaultIcon;
        }
        
    }
}
