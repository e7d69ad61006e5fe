package lansaren.util.io;

import java.io.IOException;

/**
 * Carries an IOException through code that declares no checked exceptions.
 */
public class UncheckedIOException extends java.io.UncheckedIOException {
    public UncheckedIOException(IOException cause) {
        super(cause);
    }
}
