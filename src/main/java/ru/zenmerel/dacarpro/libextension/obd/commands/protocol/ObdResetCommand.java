package ru.zenmerel.dacarpro.libextension.obd.commands.protocol;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;

/**
 * Resets the adapter (AT Z); the reply is its banner, e.g. "ELM327 v1.5".
 */
public class ObdResetCommand extends ObdCommand {
    public ObdResetCommand() {
        super("ATZ", "Reset OBD");
    }
}
