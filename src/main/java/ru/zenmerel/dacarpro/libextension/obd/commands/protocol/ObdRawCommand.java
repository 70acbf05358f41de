package ru.zenmerel.dacarpro.libextension.obd.commands.protocol;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;

/**
 * Sends text as typed (terminal, init lines, "04" to clear codes). The reply lines, joined by
 * "\n", are the result; error replies still throw.
 */
public class ObdRawCommand extends ObdCommand {
    public ObdRawCommand(String cmd) {
        super(cmd, "Custom command " + cmd);
    }

    @Override
    protected boolean plain() {
        return true;
    }
}
