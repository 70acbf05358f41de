/*
 * Requests 013C and turns ab() into tenths of a degree before the 40 degree offset; bytes 0x17
 * 0x70, a raw 6000, give 600 - 40 = 560 °C.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.temperature;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Catalyst temperature, bank 1 sensor 1 (01 3C): (256A+B)/10-40 °C.
 */
public class CatalystTemperature11Command extends ObdCommand {
    public CatalystTemperature11Command() {
        super("013C", AvailableCommandNames.Catalyst_Temperature11, "°C");
    }

    @Override
    protected void performCalculations() {
        value = ab() / 10f - 40;
    }
}
