/*
 * Response exception whose message is the fixed reply text ERROR.
 */
package ru.zenmerel.dacarpro.libextension.obd.exceptions;

/**
 * &quot;ERROR&quot; (Unknown Error object).
 *
 *
 */
public class UnknownErrorException extends ResponseException {
    public UnknownErrorException() {
        super("ERROR");
    }
}
