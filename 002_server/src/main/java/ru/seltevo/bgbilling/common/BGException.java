/*
 * A checked exception for the billing's own code, which DAOs such as NewsManager throw around
 * SQLExceptions. It has four constructors, each passing its message and cause straight to
 * Exception.
 */
package ru.seltevo.bgbilling.common;

/**
 * Checked error of the billing's own code.
 */
public class BGException extends Exception {
    public BGException() {
        super();
    }

    public BGException(String message) {
        super(message);
    }

    public BGException(Throwable cause) {
        super(cause);
    }

    public BGException(String message, Throwable cause) {
        super(message, cause);
    }
}
