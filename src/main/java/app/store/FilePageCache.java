package app.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.util.Logger2;
import app.util.TextUtils2;

/**
 * A PageCache with one file per key in a folder; the file's time is the page's time.
 */
public class FilePageCache implements PageCache {
	public final File dir;

	public FilePageCache(File dir) {
		this.dir = dir;
	}

	public final File fileFor(String key) {
		return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	@Override
	public String get(String key) {
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		try {
			return new String(TextUtils2.readFileBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger2.logError(202401150901L, "page-cache-get", e);
			return null;
		}
	}

	@Override
	public void put(String key, String content, long time) {
		dir.mkdirs();
		File file = fileFor(key);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger2.logError(202401150902L, "page-cache-put", e);
			return;
		}
		file.setLastModified(time);
	}
}
