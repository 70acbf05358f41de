/*
 * Requests 0130 and stores the first reply byte in value as a plain count; the unit string is
 * empty, so 0x0A reads as 10 warm-ups.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.control;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Warm-ups since the codes were cleared (01 30): A.
 */
public class WarmUpsCCCommand extends ObdCommand {
    public WarmUpsCCCommand() {
        super("0130", AvailableCommandNames.WARMUPS_AFTER_CODES_CLEARED, "");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0];
    }
}
