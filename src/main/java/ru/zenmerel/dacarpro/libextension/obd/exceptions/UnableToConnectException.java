package ru.zenmerel.dacarpro.libextension.obd.exceptions;

/**
 * &quot;UNABLE TO CONNECT&quot; (Unable to Connect object).
 *
 *
 */
public class UnableToConnectException extends ResponseException {
    /**
     * The message is the exact UNABLE TO CONNECT response text.
     */
    public UnableToConnectException() {
        super("UNABLE TO CONNECT");
    }
}
