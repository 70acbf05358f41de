/*
 * Requests 010C and divides ab() by 4; bytes 0x1A 0xF8, a raw 6904, give 1726 rpm.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.engine;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Engine speed (01 0C): (256A+B)/4 rpm, kept whole.
 */
public class RPMCommand extends ObdCommand {
    public RPMCommand() {
        super("010C", AvailableCommandNames.ENGINE_RPM, "rpm");
    }

    @Override
    protected void performCalculations() {
        value = ab() / 4;
    }
}
