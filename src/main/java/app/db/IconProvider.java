/*
 * Supplies the icon Bitmap for a job, as IconCache does from memory or from its icon files.
 */
package app.db;

import android.graphics.Bitmap;

import me.weltevo.jobs.Job;

public interface IconProvider {
	public Bitmap getIcon(Job job);
}
