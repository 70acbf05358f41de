/*
 * Requests 0111 and scales the first reply byte to percent; 0x33, which is 51, gives 20 % open.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.engine;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Throttle position (01 11): A*100/255 %.
 */
public class ThrottlePositionCommand extends ObdCommand {
    public ThrottlePositionCommand() {
        super("0111", AvailableCommandNames.THROTTLE_POS, "%");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0] * 100f / 255;
    }
}
