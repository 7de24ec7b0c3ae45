package startup;

import android.content.Context;
import android.os.Looper;

/**
 * Prepares a background thread that runs checks: it gets a Looper, so that code on it which makes
 * a Handler or a Toast does not fail.
 */
public class WorkerSetup {
	public static void prepare(Context context) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
	}
}
