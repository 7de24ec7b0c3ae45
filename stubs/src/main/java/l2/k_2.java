package l2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Stand-in for Play services Tasks' Tasks (d = forResult, b = call) with a plain completable task
 * behind it. Listeners added before completion run on completion, later ones at once.
 */
public final class k_2 {

    public static <T> h_2<T> d(T result) {
        Completable<T> task = new Completable<>();
        task.complete(result, null);
        return task;
    }

    public static <T> h_2<T> b(Executor executor, Callable<T> callable) {
        Completable<T> task = new Completable<>();
        executor.execute(() -> {
            try {
                task.complete(callable.call(), null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        });
        return task;
    }

    static final class Completable<T> extends h_2<T> {
        private boolean complete;
        private T result;
        private Exception exception;
        private final List<Runnable> pending = new ArrayList<>();

        void complete(T result, Exception exception) {
            List<Runnable> run;
            synchronized (this) {
                this.result = result;
                this.exception = exception;
                this.complete = true;
                run = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable r : run) r.run();
        }

        private h_2<T> whenDone(Executor executor, Runnable action) {
            synchronized (this) {
                if (!complete) {
                    pending.add(() -> executor.execute(action));
                    return this;
                }
            }
            executor.execute(action);
            return this;
        }

        @Override public synchronized boolean n() { return complete; }
        @Override public synchronized boolean o() { return complete && exception == null; }
        @Override public synchronized T l() { return result; }
        @Override public synchronized Exception k() { return exception; }

        @Override
        public <R> h_2<R> p(Executor executor, g_2<T, R> continuation) {
            Completable<R> next = new Completable<>();
            whenDone(executor, () -> {
                if (!o()) {
                    next.complete(null, k());
                    return;
                }
                try {
                    continuation.a(l()).e(Runnable::run, r -> next.complete(r, null))
                            .d(Runnable::run, e -> next.complete(null, e));
                } catch (Exception e) {
                    next.complete(null, e);
                }
            });
            return next;
        }

        @Override
        public h_2<T> e(Executor executor, e_2<? super T> listener) {
            return whenDone(executor, () -> { if (o()) listener.b(l()); });
        }

        @Override
        public h_2<T> d(Executor executor, d_2 listener) {
            return whenDone(executor, () -> { if (!o()) listener.d(k()); });
        }

        @Override
        public h_2<T> a(Executor executor, b_2 listener) {
            // Nothing here is ever canceled.
            return this;
        }
    }
}
