package me.weltevo.android;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hands a tapped link's URL to {@link #onUrlClicked} instead of opening it.
 */
public abstract class UrlClickMovementMethod extends LinkMovementMethod {

	public abstract void onUrlClicked(String url);

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			ClickableSpan[] links = SelectableLinkMovement.linksAt(widget, buffer, event);
			if (links.length > 0 && links[0] instanceof URLSpan) {
				onUrlClicked(((URLSpan) links[0]).getURL());
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
