package ru.seltevo.bgbilling.common;

/**
 * An error whose text is shown to the user as a message.
 */
public class BGMessageException extends BGException {
    /**
     * There is no constructor taking a cause, so an underlying exception cannot be chained.
     */
    public BGMessageException(String message) {
        super(message);
    }
}
