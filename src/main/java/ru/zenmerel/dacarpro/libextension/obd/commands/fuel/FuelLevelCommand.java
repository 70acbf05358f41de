/*
 * Requests 012F and scales the first reply byte to percent of the tank; 0x80, which is 128, reads
 * as about 50.2 %.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.fuel;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Fuel tank level (01 2F): A*100/255 %.
 */
public class FuelLevelCommand extends ObdCommand {
    public FuelLevelCommand() {
        super("012F", AvailableCommandNames.FUEL_LEVEL, "%");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0] * 100f / 255;
    }
}
