/*
 * Response exception whose message is the fixed reply text STOPPED.
 */
package ru.zenmerel.dacarpro.libextension.obd.exceptions;

/**
 * &quot;STOPPED&quot;.
 *
 *
 */
public class StoppedException extends ResponseException {
    public StoppedException() {
        super("STOPPED");
    }
}
