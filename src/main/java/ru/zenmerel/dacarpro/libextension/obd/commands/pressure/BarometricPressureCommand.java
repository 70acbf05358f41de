/*
 * Requests 0133 and keeps the first reply byte unscaled in kPa; a byte of 0x65 reads as 101 kPa.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.pressure;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Barometric pressure (01 33): A kPa.
 */
public class BarometricPressureCommand extends ObdCommand {
    public BarometricPressureCommand() {
        super("0133", AvailableCommandNames.BAROMETRIC_PRESSURE, "kPa");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0];
    }
}
