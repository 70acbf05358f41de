/*
 * Requests 0105 and subtracts 40 from the first reply byte; 0x5A, which is 90, gives 50 °C.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.temperature;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Engine coolant temperature (01 05): A-40 °C.
 */
public class EngineCoolantTemperatureCommand extends ObdCommand {
    public EngineCoolantTemperatureCommand() {
        super("0105", AvailableCommandNames.ENGINE_COOLANT_TEMP, "°C");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0] - 40;
    }
}
