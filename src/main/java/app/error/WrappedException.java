package app.error;

/**
 * Exception that carries either a message or a wrapped cause.
 */
public class WrappedException extends Exception {

    public Throwable cause;

    public WrappedException(String details) {
        super(details);
    }

    public WrappedException(Throwable cause) {
        // The cause must not be null, since its message is read here.
        super(cause.getMessage());
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

}
