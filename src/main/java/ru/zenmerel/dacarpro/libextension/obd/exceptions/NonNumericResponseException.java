/*
 * Unchecked exception for a non-numeric response; the given message gets a fixed prefix.
 */
package ru.zenmerel.dacarpro.libextension.obd.exceptions;

/**
 Non-numeric value received
 */
public class NonNumericResponseException extends RuntimeException {
    public NonNumericResponseException(String message) {
        super("Error reading response: " + message);
    }
}
