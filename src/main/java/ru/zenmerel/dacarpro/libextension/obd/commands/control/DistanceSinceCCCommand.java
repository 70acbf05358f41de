/*
 * Requests 0131 and keeps ab() as the kilometre count since the codes were cleared; bytes 0x10
 * 0x00 give 4096 km.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.control;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Distance travelled since the codes were cleared (01 31): 256A+B km.
 */
public class DistanceSinceCCCommand extends ObdCommand {
    public DistanceSinceCCCommand() {
        super("0131", AvailableCommandNames.DISTANCE_TRAVELED_AFTER_CODES_CLEARED, "km");
    }

    @Override
    protected void performCalculations() {
        value = ab();
    }
}
