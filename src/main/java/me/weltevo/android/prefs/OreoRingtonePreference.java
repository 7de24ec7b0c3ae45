package me.weltevo.android.prefs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import app.encryptedprefs.RingtoneLabel;

/**
 * A {@link RingtonePreference} that knows the notification channel of its sound. From Android O on
 * a sound belongs to a channel: the channel label turns the sound into the channel's id, and a
 * sound read from the channel takes the place of the stored value.
 */
public class OreoRingtonePreference extends RingtonePreference {

	public RingtoneLabel channelLabel;
	public Uri sound;
	public Uri defaultUri;

	public OreoRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The label of the app-wide default channel, whose sound this preference shows.
	 */
	public void setDefaultSound(RingtoneLabel label) {
		channelLabel = label;
	}

	/**
	 * The label of the per-sound channels (normal or urgent) this preference picks from.
	 */
	public void setChannelId(RingtoneLabel label) {
		channelLabel = label;
	}

	/**
	 * The sound the channel plays now. An empty Uri means silent.
	 */
	public void setSound(Uri sound) {
		this.sound = sound;
		refresh();
	}

	/**
	 * The sound used while none is stored.
	 */
	public void setDefaultUri(Uri uri) {
		defaultUri = uri;
	}

	public Uri getSoundUri() {
		if (sound != null) {
			return sound;
		}
		String value = getPersistedString(null);
		return value != null ? Uri.parse(value) : defaultUri;
	}

	/**
	 * The channel of the current sound, or null before Android O or when it does not exist.
	 */
	public NotificationChannel getChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channelLabel == null) {
			return null;
		}
		NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		return nm == null ? null : nm.getNotificationChannel(channelLabel.describe(getSoundUri()));
	}

	/**
	 * Shows the name of the current sound as the summary.
	 */
	public void refresh() {
		Uri uri = getSoundUri();
		String title = null;
		if (uri != null && !uri.toString().isEmpty()) {
			Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
			title = ringtone != null ? ringtone.getTitle(getContext()) : uri.getLastPathSegment();
		}
		setSummary(title);
	}

	@Override
	protected Uri onRestoreRingtone() {
		return getSoundUri();
	}

	@Override
	protected void onSaveRingtone(Uri ringtoneUri) {
		super.onSaveRingtone(ringtoneUri);
		sound = null;
		refresh();
	}
}
