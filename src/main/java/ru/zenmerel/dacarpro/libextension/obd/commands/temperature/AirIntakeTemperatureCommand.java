/*
 * Requests 010F and subtracts the 40 degree offset from the first reply byte; 0x41, which is 65,
 * gives 25 °C, and 0 gives -40 °C.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.temperature;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Intake air temperature (01 0F): A-40 °C.
 */
public class AirIntakeTemperatureCommand extends ObdCommand {
    public AirIntakeTemperatureCommand() {
        super("010F", AvailableCommandNames.AIR_INTAKE_TEMP, "°C");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0] - 40;
    }
}
