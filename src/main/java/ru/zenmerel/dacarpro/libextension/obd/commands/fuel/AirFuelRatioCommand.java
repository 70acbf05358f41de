/*
 * Requests 0144 and multiplies the equivalence ratio by 14.7; a raw 32768 is ratio 1.0 and gives
 * 14.7, while 29491 gives about 13.2.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.fuel;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Commanded air-fuel ratio (01 44): the equivalence ratio (256A+B)/32768 times 14.7.
 */
public class AirFuelRatioCommand extends ObdCommand {
    public AirFuelRatioCommand() {
        super("0144", AvailableCommandNames.AIR_FUEL_RATIO, "");
    }

    @Override
    protected void performCalculations() {
        value = ab() * 14.7f / 32768;
    }
}
