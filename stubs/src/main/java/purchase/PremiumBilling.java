package purchase;

import android.content.Context;

/**
 * Stand-in for the premium page's Google Play Billing connection (Play Billing is not served).
 * There is no store: the client never becomes ready, so no purchase is made or found and pro
 * stays locked.
 */
public class PremiumBilling {
    public boolean started;
    public final TaskRunner taskRunner = new TaskRunner();
    public final Client client = new Client();

    public void init(Context context) {
        started = true;
        synchronized (taskRunner.lock) {
            taskRunner.running = true;
        }
    }

    /** Runs billing tasks while the page is open. */
    public static class TaskRunner {
        public final Object lock = new Object();
        public boolean running;

        public void submit(Runnable task) {
            synchronized (lock) {
                if (!running) return;
            }
            task.run();
        }
    }

    /** The store connection: never ready here. */
    public static class Client {
        public boolean isReady() {
            return false;
        }

        public void endConnection() {
        }
    }
}
