/*
 * Requests 0902 and stores the reply decoded by ascii() in text rather than value, so the result
 * is a string, not a number.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.control;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Vehicle identification number (09 02): 17 ASCII characters.
 */
public class VinCommand extends ObdCommand {
    public VinCommand() {
        super("0902", AvailableCommandNames.VIN, "");
    }

    @Override
    protected void performCalculations() {
        text = ascii();
    }
}
