package ru.zenmerel.dacarpro.libextension.obd.commands.protocol;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.ObdProtocols;

/**
 * Selects the OBD protocol (AT SP and the protocol digit, 0 for automatic); the reply is "OK".
 */
public class SelectProtocolCommand extends ObdCommand {
    public SelectProtocolCommand(ObdProtocols protocol) {
        super("ATSP" + protocol.getValue(), "Select Protocol " + protocol.name());
    }
}
