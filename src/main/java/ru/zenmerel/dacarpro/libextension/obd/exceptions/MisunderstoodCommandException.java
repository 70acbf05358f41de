package ru.zenmerel.dacarpro.libextension.obd.exceptions;

/**
 * &quot;?&quot; The received message could not be understood.
 *
 *
 */
public class MisunderstoodCommandException extends ResponseException {
    /**
     * A lone question mark is the response for a misunderstood message.
     */
    public MisunderstoodCommandException() {
        super("?");
    }
}
