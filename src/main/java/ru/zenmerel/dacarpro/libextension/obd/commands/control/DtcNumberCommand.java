package ru.zenmerel.dacarpro.libextension.obd.commands.control;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Monitor status (01 01): bit 7 of A is the MIL, the other bits the number of stored codes. The
 * calculated result is the count; the formatted one starts with "MIL is ON" or "MIL is OFF".
 */
public class DtcNumberCommand extends ObdCommand {
    private boolean milOn;

    public DtcNumberCommand() {
        super("0101", AvailableCommandNames.DTC_NUMBER, "");
    }

    @Override
    protected void performCalculations() {
        milOn = (buffer[0] & 0x80) != 0;
        value = buffer[0] & 0x7F;
    }

    @Override
    public String getFormattedResult() {
        return (milOn ? "MIL is ON, " : "MIL is OFF, ") + getCalculatedResult() + " codes";
    }
}
