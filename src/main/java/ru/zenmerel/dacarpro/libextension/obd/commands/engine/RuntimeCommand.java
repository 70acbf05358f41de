/*
 * Requests 011F and stores ab() unscaled as seconds since start; bytes 0x0E 0x10 give 3600 s, one
 * hour.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.engine;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Run time since engine start (01 1F): 256A+B s.
 */
public class RuntimeCommand extends ObdCommand {
    public RuntimeCommand() {
        super("011F", AvailableCommandNames.ENGINE_RUNTIME, "s");
    }

    @Override
    protected void performCalculations() {
        value = ab();
    }
}
