package ru.zenmerel.dacarpro.libextension.obd.commands.protocol;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;

/**
 * Sets the adapter's reply timeout (AT ST and two hex digits, in units of 4 ms: 62 sends "ATST3E");
 * the reply is "OK".
 */
public class TimeoutCommand extends ObdCommand {
    public TimeoutCommand(int timeout) {
        super(String.format("ATST%02X", timeout & 0xFF), "Timeout");
    }
}
