/*
 * Requests 013E with the same decoding as the sensor 1 command; a raw 4400 gives 440 - 40 = 400
 * °C.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.temperature;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Catalyst temperature, bank 1 sensor 2 (01 3E): (256A+B)/10-40 °C.
 */
public class CatalystTemperature12Command extends ObdCommand {
    public CatalystTemperature12Command() {
        super("013E", AvailableCommandNames.Catalyst_Temperature12, "°C");
    }

    @Override
    protected void performCalculations() {
        value = ab() / 10f - 40;
    }
}
