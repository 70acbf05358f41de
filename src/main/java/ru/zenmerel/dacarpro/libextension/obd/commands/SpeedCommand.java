/*
 * Sends the 010D request and stores the first reply byte in value as km/h; 60 km/h arrives as
 * 0x3C.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands;

import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Vehicle speed (01 0D): A km/h.
 */
public class SpeedCommand extends ObdCommand {
    public SpeedCommand() {
        super("010D", AvailableCommandNames.SPEED, "km/h");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0];
    }
}
