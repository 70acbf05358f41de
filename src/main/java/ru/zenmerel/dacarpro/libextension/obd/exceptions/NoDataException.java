package ru.zenmerel.dacarpro.libextension.obd.exceptions;

/**
 * &quot;NO DATA&quot; (No Response Data object).
 *
 *
 */
public class NoDataException extends ResponseException {
    /**
     * The message is the exact NO DATA response text.
     */
    public NoDataException() {
        super("NO DATA");
    }
}
