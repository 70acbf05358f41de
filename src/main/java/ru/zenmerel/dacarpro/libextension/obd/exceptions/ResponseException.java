package ru.zenmerel.dacarpro.libextension.obd.exceptions;

/**
 * An error text the adapter sent instead of data.
 *
 *
 */
public class ResponseException extends RuntimeException {
    /**
     * Unchecked, so ObdCommand.run need not declare it; the message is the adapter's text.
     */
    public ResponseException(String message) {
        super(message);
    }
}
