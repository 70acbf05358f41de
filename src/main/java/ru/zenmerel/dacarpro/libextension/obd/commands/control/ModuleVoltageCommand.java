/*
 * Requests 0142 and converts ab() to volts; dividing by 1000f keeps the fraction, so a raw 14200
 * becomes 14.2 V.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.control;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Control module voltage (01 42): (256A+B)/1000 V.
 */
public class ModuleVoltageCommand extends ObdCommand {
    public ModuleVoltageCommand() {
        super("0142", AvailableCommandNames.CONTROL_MODULE_VOLTAGE, "V");
    }

    @Override
    protected void performCalculations() {
        value = ab() / 1000f;
    }
}
