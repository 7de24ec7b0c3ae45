/*
 * Caches job icons in memory and on disk. Raw image bytes are decoded, scaled to a 20dp square and
 * kept in two maps: one keyed by job id and one keyed by the MD5 of the bytes. The original bytes
 * go to a per-job PNG file under the app's files directory. Lookups by job check the id map first,
 * then fall back to reading and decoding the file, and remember the result even when it is null. A
 * single shared instance is created lazily through getInstance.
 */
package app.db;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.keystore.CryptoUtils;
import app.store.IconStore;
import app.util.Logger2;
import app.util.TextUtils2;
import me.weltevo.jobs.Job;

public class IconCache implements IconProvider, IconStore {
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance.
	 */
	public static volatile IconCache instance;

	public final Context context;
	/**
	 * Guarded by synchronizing on the map itself. A key mapped to null records that no icon could
	 * be loaded for that job.
	 */
	public final Map<Integer, Bitmap> iconsByJob;
	/**
	 * Decoded bitmaps keyed by the MD5 of their source bytes, so identical bytes yield the same
	 * Bitmap object. It is a ConcurrentHashMap because decodeScaledIcon uses it without a lock.
	 */
	public final Map<String, Bitmap> iconsByHash;

	public IconCache(Context context) {
		this.context = context.getApplicationContext();
		this.iconsByJob = new HashMap<>();
		this.iconsByHash = new ConcurrentHashMap<>();
	}

	/**
	 * Only the context from the first call is used; the context argument of later calls is
	 * ignored.
	 */
	public static IconCache getInstance(Context context) {
		IconCache i = instance;
		if (i != null)
			return i;
		synchronized(IconCache.class) {
			i = instance;
			if (i != null)
				return i;

			i = new IconCache(context);
			instance = i;
			return i;
		}
	}

	@Override
	public Bitmap getIcon(Job job) {
		return getIconById(job.getId());
	}

	@Override
	public void saveIcon(Job job, byte[] icon) {
		try {
			// If decoding fails, null is cached for the job, but the bytes are still written to
			// the file.
			Bitmap iconBmp = decodeScaledIcon(icon);
			cacheIcon(job.getId(), iconBmp);
			writeIconFile(job, icon);
		} catch (Throwable t) {
			Logger2.logError(276287689882L, "saving-icon2", t);
		}
	}

	public Bitmap decodeScaledIcon(byte[] icon) {
		String md5;
		try {
			md5 = CryptoUtils.md5Hex(icon);
		} catch (NoSuchAlgorithmException e) {
			Logger2.logError(23589235822L, "md5", e);
			return null;
		}
		Bitmap bmp = this.iconsByHash.get(md5);
		if (bmp != null)
			return bmp;
		Bitmap b = BitmapFactory.decodeStream(new ByteArrayInputStream(icon));
		if (b == null)
			return null;
		Resources res = context.getResources();
		int dp = 20;
		// Converts 20dp to pixels for the screen density, for example 40 pixels at density 2.0;
		// the int cast truncates.
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
		b = Bitmap.createScaledBitmap(b, px, px, false);
		if (b != null) {
			this.iconsByHash.put(md5, b);
		}
		return b;
	}

	public void cacheIcon(int id, Bitmap iconBmp) {
		synchronized (this.iconsByJob) {
			this.iconsByJob.put(id, iconBmp);
		}
	}

	public void deleteIcon(int jobId) {
		File f = iconFileForId(jobId);
		f.delete();
	}

	public Bitmap getIconById(int jobId) {
		synchronized (this.iconsByJob) {
			Bitmap i = this.iconsByJob.get(jobId);
			if (i != null)
				return i;
			else
			if (this.iconsByJob.containsKey(jobId))
				return null;
		}
		// Loaded outside the lock; concurrent callers may load the same file more than once
		Bitmap loaded = loadIcon(jobId);
		synchronized (this.iconsByJob) {
			this.iconsByJob.put(jobId, loaded);
			return loaded;
		}
	}

	public byte[] readIconBytes(Job job) {
		File file = iconFileForJob(job);
		if (file.exists()) {
			try {
				return TextUtils2.readFileBytes(file);
			} catch (IOException iex) {
				return null;
			}
		} else
			return null;
	}

	public final File iconFileForId(int id) {
		// Creates the icons directory on every call if it is missing, so callers can write the
		// returned file directly.
		File dir = new File(this.context.getFilesDir(), "icons");
		dir.mkdirs();
		File file = new File(dir, "tracker_" + id + ".png");
		return file;
	}

	public final File iconFileForJob(Job job) {
		return iconFileForId(job.getId());
	}

	/**
	 * Unlike getIconById, this never reads the file. It returns null both for unknown jobs and for
	 * jobs cached as null.
	 */
	public Bitmap getCachedIcon(int jobId) {
		synchronized (this.iconsByJob) {
			Bitmap i = this.iconsByJob.get(jobId);
			return i;
		}
	}

	public final Bitmap loadIcon(int trackerId) {
		File file = iconFileForId(trackerId);
		return decodeIconFile(file);
	}

	public final Bitmap decodeIconFile(File file) {
		if (!file.exists())
			return null;
		try {
			byte[] data = TextUtils2.readFileBytes(file);
			return decodeScaledIcon(data);
		} catch (Exception e) {
			Logger2.logError(791121588L, "loading-icon", e);
			return null;
		}
	}

	public final void writeIconFile(Job job, byte[] data) throws IOException {
		File file = iconFileForJob(job);
		OutputStream ostream = new FileOutputStream(file);
		try {
			ostream.write(data);
		} finally {
			ostream.close();
		}
	}

	public void persistIcon(Job job, byte[] icon) {
		try {
			Bitmap newIcon = decodeScaledIcon(icon);
			Bitmap oldIcon = getIcon(job);

			// Compares by identity. Identical bytes resolve to the same Bitmap through
			// iconsByHash, so an unchanged icon skips both the cache update and the file write.
			if (oldIcon != newIcon) {
				cacheIcon(job.getId(), newIcon);
				writeIconFile(job, icon);
			}
		} catch (IOException e) {
			Logger2.logError(201910242127L, "persisting-icon", e);
		}
	}
}
