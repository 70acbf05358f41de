/*
 * Requests 0123 and multiplies ab() by 10 for kPa; a raw 30 gives 300 kPa, so the resolution is 10
 * kPa.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.pressure;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Fuel rail gauge pressure (01 23): (256A+B)*10 kPa.
 */
public class FuelRailPressureCommand extends ObdCommand {
    public FuelRailPressureCommand() {
        super("0123", AvailableCommandNames.FUEL_RAIL_PRESSURE, "kPa");
    }

    @Override
    protected void performCalculations() {
        value = ab() * 10;
    }
}
