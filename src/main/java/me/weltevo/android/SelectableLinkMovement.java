package me.weltevo.android;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Text stays selectable, and a tap on a link runs the link.
 */
public class SelectableLinkMovement extends ArrowKeyMovementMethod {

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			ClickableSpan[] links = linksAt(widget, buffer, event);
			if (links.length > 0) {
				links[0].onClick(widget);
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	static ClickableSpan[] linksAt(TextView widget, Spannable buffer, MotionEvent event) {
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		if (layout == null)
			return new ClickableSpan[0];
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
		return buffer.getSpans(offset, offset, ClickableSpan.class);
	}

	@Override
	public boolean canSelectArbitrarily() {
		return true;
	}

	@Override
	public void initialize(TextView widget, Spannable text) {
		Selection.removeSelection(text);
	}
}
