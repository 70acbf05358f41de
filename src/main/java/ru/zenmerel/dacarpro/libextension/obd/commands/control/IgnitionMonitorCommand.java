package ru.zenmerel.dacarpro.libextension.obd.commands.control;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * The adapter's ignition input (AT IGN): the reply "ON" or "OFF" is the result.
 */
public class IgnitionMonitorCommand extends ObdCommand {
    public IgnitionMonitorCommand() {
        super("ATIGN", AvailableCommandNames.IGNITION_MONITOR, "");
    }
}
