/*
 * Requests 010B and keeps the first reply byte unscaled as absolute pressure in kPa; a byte of
 * 0x1E reads as 30 kPa.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.pressure;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Intake manifold absolute pressure (01 0B): A kPa.
 */
public class IntakeManifoldPressureCommand extends ObdCommand {
    public IntakeManifoldPressureCommand() {
        super("010B", AvailableCommandNames.INTAKE_MANIFOLD_PRESSURE, "kPa");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0];
    }
}
