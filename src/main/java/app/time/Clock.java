package app.time;

/**
 * A source of the current time in milliseconds, so that timed code can be given another clock.
 */
public interface Clock {
    long now();
}
