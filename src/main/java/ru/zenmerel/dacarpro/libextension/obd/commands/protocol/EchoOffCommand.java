package ru.zenmerel.dacarpro.libextension.obd.commands.protocol;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;

/**
 * Turns the echo of sent commands off (AT E0); the reply is "OK".
 */
public class EchoOffCommand extends ObdCommand {
    public EchoOffCommand() {
        super("ATE0", "Echo Off");
    }
}
