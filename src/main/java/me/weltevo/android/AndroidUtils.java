/*
 * Static helpers for Android platform tasks. They read raw resources as text, PNG-compress
 * bitmaps, format timestamps, describe the OS and device, use the clipboard, check whether a
 * content URI leads to a readable file, and make menu icons show. The methods are independent of
 * each other; the only shared state is the static dateTimeFormat.
 */
package me.weltevo.android;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;

import app.util.Logger2;
import app.util.TextUtils2;

/**
 * Utility functions.
 */
public class AndroidUtils {

	/**
	 * Appends the text of a raw resource to the given builder.
	 */
	public static void appendRawResource(StringBuilder dest, Context context, int id) {
		final InputStream rawRes = context.getResources().openRawResource(id);
		try {
			TextUtils2.appendStream(rawRes, dest, TextUtils2.utf8Charset);
		} catch (IOException e) {
			// The IOException becomes an Error, so callers have no checked exception to handle.
			throw new Error(e);
		}
	}

	public static byte[] compressPng(Bitmap bitmap) {
		ByteArrayOutputStream outStream;
		outStream = new ByteArrayOutputStream(4096);

		try {
			final Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
			bitmap.compress(format, 100 /* ignored for PNG */, outStream);
			outStream.close();
			return outStream.toByteArray();
		} catch (Throwable e) {
			Logger2.logError(28678206289L, "compressing-icon", e);
			return null;
		}
	}

	/**
	 * Built once when the class loads, with short date and short time styles in the default locale
	 * of that moment.
	 */
	public static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	public static String formatDateTime(long timestampMillis) {
		return dateTimeFormat.format(new Date(timestampMillis));
	}

	/**
	 * Get operating system version as combination of platform name and OS
	 * version.
	 */
	public static String getSystemVersion() {
		return getBaseOs() + " " + Build.VERSION.RELEASE;
	}

	public static String getBaseOs() {
		// BASE_OS exists only from API 23 (M); below that, or when it is null or empty, the name
		// falls back to "Android".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (null != Build.VERSION.BASE_OS && !Build.VERSION.BASE_OS.isEmpty()) {
				return Build.VERSION.BASE_OS;
			}
		}
		return "Android";
	}

	@TargetApi(11)
	public static CharSequence getClipboardText(Context context) {
		final ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		return clip.getText();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Checks whether the file behind the URI exists and is readable. With
	 * specialSelector, a settings URI is first resolved to the actual default
	 * ringtone.
	 */
	public static boolean isReadableFile(Context context, Uri uri,
	                                     boolean specialSelector) {
		// A null URI is reported as readable, so callers treat "no file" as acceptable.
		if (uri == null) {
			return true;
		}
		String authority = uri.getAuthority();
		// True when the authority is "settings" or a leading part of that word.
		if (specialSelector && authority != null && "settings".startsWith(authority)) {
			// Resolves to the actual default ringtone of the type the settings URI names, then
			// checks that URI once without the special handling.
			uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.getDefaultType(uri));
			return isReadableFile(context, uri, false);
		}
		ContentResolver contentResolver = context.getContentResolver();
		// Asks the content provider for the "_data" column as a filesystem path; a failing query
		// or a null cursor counts as not readable.
		String[] projection = {"_data"};
		Cursor cursor ;
		try {
			cursor = contentResolver.query(uri, projection, null, null, null);
		} catch (Exception e) {
			return false;
		}
		if (cursor == null) {
			return false;
		}
		try {
			// Only the first row is checked, and an empty result counts as not readable.
			if (cursor.moveToFirst()) {
				String realPath = cursor.getString(0);
				File file = new File(realPath);
				return file.exists() && file.canRead();
			} else {
				return false;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * @throws Error
	 *             If reading the resource fails.
	 */
	public static String readRawResourceText(Context context, int id) {
		final InputStream rawRes = context.getResources().openRawResource(id);
		try {
			return TextUtils2.readString(rawRes);
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	@TargetApi(11)
	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// "[Filters]" is the clip's user-visible label, not part of the copied text.
		ClipData clipData = ClipData.newPlainText("[Filters]", text);
		clipboard.setPrimaryClip(clipData);
	}

	/**
	 * Makes icons visible on menus.
	 */
	public static void forceMenuIconsVisible(Menu menu) {
		// Acts only on menus whose class is named MenuBuilder. It calls their non-public
		// setOptionalIconsVisible(true) by reflection and logs any failure instead of throwing.
		if ((menu!=null) && (menu.getClass().getSimpleName().equals("MenuBuilder"))){
			try{
				Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
				method.setAccessible(true);
				method.invoke(menu, Boolean.TRUE);
			}catch(Exception e){
				Logger2.logError(201803041542L, "menu-icons", e);
			}
		}
	}

}
