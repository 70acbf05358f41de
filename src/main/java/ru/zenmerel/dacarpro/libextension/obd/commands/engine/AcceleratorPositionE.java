/*
 * Requests 014A and scales the first reply byte to percent in float arithmetic: 0 gives 0 %, and
 * 51 gives 20 %.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.engine;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Accelerator pedal position E (01 4A): A*100/255 %.
 */
public class AcceleratorPositionE extends ObdCommand {
    public AcceleratorPositionE() {
        super("014A", AvailableCommandNames.ACCELERATOR_POS_E, "%");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0] * 100f / 255;
    }
}
