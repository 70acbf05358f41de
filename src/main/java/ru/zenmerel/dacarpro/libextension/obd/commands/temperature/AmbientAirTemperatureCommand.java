/*
 * Requests 0146 and subtracts the 40 degree offset from the first reply byte; 0x32, which is 50,
 * gives 10 °C.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.temperature;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Ambient air temperature (01 46): A-40 °C.
 */
public class AmbientAirTemperatureCommand extends ObdCommand {
    public AmbientAirTemperatureCommand() {
        super("0146", AvailableCommandNames.AMBIENT_AIR_TEMP, "°C");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0] - 40;
    }
}
