package ru.zenmerel.dacarpro.libextension.obd.exceptions;

/**
 * The ECU refused the request with a negative response (7F, mode, reason code).
 *
 *
 */
public class UnsupportedCommandException extends ResponseException {
    /**
     * The only ResponseException the gateway service tells apart (job state NOT_SUPPORTED).
     */
    public UnsupportedCommandException(String message) {
        super(message);
    }
}
