package me.weltevo.android;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * The address bar: suggests addresses while typing and shows an address whose certificate
 * failed with its scheme struck through.
 */
public class AddressText extends AppCompatAutoCompleteTextView {

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the address just set from its start, without the suggestions it triggered. */
	public void refresh() {
		dismissDropDown();
		setSelection(0);
	}

	public void showInsecure(String url) {
		SpannableString text = new SpannableString(url);
		int end = url.indexOf(':');
		if (end > 0) {
			text.setSpan(new ForegroundColorSpan(Color.RED), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new StrikethroughSpan(), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(text);
		refresh();
	}
}
