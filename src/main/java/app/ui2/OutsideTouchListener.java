/*
 * Treats touches outside a dialog's content area as outside touches and forwards them to the
 * dialog. The content rectangle is rebuilt on each event from the content view's position plus the
 * left and top insets given at construction. A rewritten copy of the event goes to
 * Dialog.onTouchEvent and is recycled afterwards. Touches inside the area return false, so normal
 * handling continues.
 */
package app.ui2;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {
	public final Dialog dialog;
	public final int insetLeft;
	public final int insetTop;
	public final int touchSlop;

	public OutsideTouchListener(Dialog dialog, Rect insets) {
		this.dialog = dialog;
		this.insetLeft = insets.left;
		this.insetTop = insets.top;
		this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View decorView = v.findViewById(android.R.id.content);
		int x = insetLeft + decorView.getLeft();
		int right = x + decorView.getWidth();
		int y = insetTop + decorView.getTop();
		int bottom = y + decorView.getHeight();
		RectF dialogRect = new RectF(x, y, right, bottom);

		if (!dialogRect.contains(event.getX(), event.getY())) {
			MotionEvent cancel = MotionEvent.obtain(event);
			if (event.getAction() == MotionEvent.ACTION_UP)
				cancel.setAction(MotionEvent.ACTION_OUTSIDE);
			// Below API 28 the copy becomes ACTION_DOWN, placed just beyond the touch slop above
			// and left of the origin; a slop of 8 gives (-9, -9). This replaces any ACTION_OUTSIDE
			// set just before.
			if (Build.VERSION.SDK_INT < 28) {
				cancel.setAction(MotionEvent.ACTION_DOWN);
				cancel.setLocation(-touchSlop - 1, -touchSlop - 1);
			}
			v.performClick();
			boolean handled = dialog.onTouchEvent(cancel);
			cancel.recycle();
			return handled;
		} else
			return false;
	}
}
