/*
 * Builds display labels for ringtone URIs with MessageFormat patterns, filling in argument {0}.
 * describe shows the URI text itself, and describeRingtone asks RingtoneManager for the ringtone's
 * title, falling back to a name taken from the URI.
 */
package app.encryptedprefs;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import app.util.Logger2;

import java.text.MessageFormat;

public class RingtoneLabel
{
	public String uriFormat;  // {0} is uri
	public String titleFormat;  // {0} is title
	public final String emptyUriLabel;
	public final String nullUriLabel;

	public RingtoneLabel(String uriFormat, String titleFormat, String emptyUriLabel, String nullUriLabel) {
		this.uriFormat = uriFormat;
		this.titleFormat = titleFormat;
		this.emptyUriLabel = emptyUriLabel;
		this.nullUriLabel = nullUriLabel;
	}

	public String describe(Uri uri) {  // Uri excerpt
		if (uri == null)
			return nullUriLabel;
		else {
			// Without an emptyUriLabel, an empty URI goes through uriFormat with an empty
			// argument.
			if (emptyUriLabel != null  &&  uri.toString().isEmpty())
				return emptyUriLabel;
			else
				return MessageFormat.format(uriFormat, uri.toString());
		}
	}

	public String describeRingtone(Context context, Uri uri) {  // Ringtone name, the fallback to excerpt
		// Unlike describe, a null URI gives null here, not nullUriLabel.
		if (uri == null)
			return null;
		else if (uri.toString().isEmpty())
			return MessageFormat.format(titleFormat, "No Sound");
		else {
			try {
				Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
				// A null ringtone, like a thrown exception, falls through to the name taken from
				// the URI.
				if (ringtone != null) {
					String title = ringtone.getTitle(context);
					return MessageFormat.format(titleFormat, title);
				}
			} catch (Exception ex) {
				Logger2.logError(201810071415L, "ringtone-name", ex);
			}

			// Fallback.
			return MessageFormat.format(titleFormat, displayNameOf(uri));
		}
	}

	public final String displayNameOf(Uri uri) {  // Last path segment without its extension
		String name = uri.getLastPathSegment();
		if (name == null)
			return uri.toString().isEmpty() ? "no-sound" : uri.toString();
		else {
			int i = name.lastIndexOf('.');
			int minExtensionLen = 3;
			// The dot must be at index 3 or later: "bell.ogg" has it at 4 and gives "bell", while
			// "ab.mp3" has it at 2 and is kept whole.
			return i >= minExtensionLen ? name.substring(0, i) : name;
		}
	}
}
