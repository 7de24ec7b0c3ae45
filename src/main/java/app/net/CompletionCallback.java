package app.net;

/**
 * Receives the outcome of a piece of work once it has finished.
 */
public interface CompletionCallback<T> {
    void onResult(T result);
}
