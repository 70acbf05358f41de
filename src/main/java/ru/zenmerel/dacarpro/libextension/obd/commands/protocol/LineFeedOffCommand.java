package ru.zenmerel.dacarpro.libextension.obd.commands.protocol;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;

/**
 * Ends reply lines with CR only (AT L0); the reply is "OK".
 */
public class LineFeedOffCommand extends ObdCommand {
    public LineFeedOffCommand() {
        super("ATL0", "Line Feed Off");
    }
}
