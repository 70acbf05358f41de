/*
 * Requests 0149 and scales the first reply byte to percent in float arithmetic: 255 gives 100 %,
 * and 128 gives about 50.2 %.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.engine;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Accelerator pedal position D (01 49): A*100/255 %.
 */
public class AcceleratorPositionD extends ObdCommand {
    public AcceleratorPositionD() {
        super("0149", AvailableCommandNames.ACCELERATOR_POS_D, "%");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0] * 100f / 255;
    }
}
