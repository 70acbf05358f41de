/*
 * Requests 0110 and divides ab() by 100f for grams per second; bytes 0x01 0x90, a raw 400, give
 * 4.0 g/s.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.engine;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Mass air flow rate (01 10): (256A+B)/100 g/s.
 */
public class MassAirFlowCommand extends ObdCommand {
    public MassAirFlowCommand() {
        super("0110", AvailableCommandNames.MAF, "g/s");
    }

    @Override
    protected void performCalculations() {
        value = ab() / 100f;
    }
}
