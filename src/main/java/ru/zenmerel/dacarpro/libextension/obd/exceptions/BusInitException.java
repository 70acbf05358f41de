package ru.zenmerel.dacarpro.libextension.obd.exceptions;

/**
 * &quot;BUS INIT... ERROR&quot; (Bus Init: Response object).
 *
 *
 */
public class BusInitException extends ResponseException {
    /**
     * The message is the exact BUS INIT... ERROR response text.
     */
    public BusInitException() {
        super("BUS INIT... ERROR");
    }
}
