/*
 * Requests 015E and divides ab() by 20f for litres per hour; a raw 200 gives 10 L/h, and each raw
 * unit is 0.05 L/h.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.fuel;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Engine fuel rate (01 5E): (256A+B)/20 L/h.
 */
public class ConsumptionRateCommand extends ObdCommand {
    public ConsumptionRateCommand() {
        super("015E", AvailableCommandNames.FUEL_CONSUMPTION_RATE, "L/h");
    }

    @Override
    protected void performCalculations() {
        value = ab() / 20f;
    }
}
