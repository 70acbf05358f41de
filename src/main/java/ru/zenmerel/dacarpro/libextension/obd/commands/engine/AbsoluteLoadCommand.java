/*
 * Requests 0143 and scales ab() to percent in float arithmetic; the range goes past 100, as a raw
 * 512 gives about 200.8 %.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.engine;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Absolute load value (01 43): (256A+B)*100/255 %.
 */
public class AbsoluteLoadCommand extends ObdCommand {
    public AbsoluteLoadCommand() {
        super("0143", AvailableCommandNames.ABS_LOAD, "%");
    }

    @Override
    protected void performCalculations() {
        value = ab() * 100f / 255;
    }
}
