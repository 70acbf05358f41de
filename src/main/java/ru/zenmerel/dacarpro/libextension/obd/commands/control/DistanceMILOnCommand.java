/*
 * Requests 0121 and stores the two-byte combination from ab() in value, in kilometres; bytes 0x01
 * 0x02 give 258 km.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.control;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Distance travelled with the MIL on (01 21): 256A+B km.
 */
public class DistanceMILOnCommand extends ObdCommand {
    public DistanceMILOnCommand() {
        super("0121", AvailableCommandNames.DISTANCE_TRAVELED_MIL_ON, "km");
    }

    @Override
    protected void performCalculations() {
        value = ab();
    }
}
