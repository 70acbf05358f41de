/*
 * Requests 0104 and scales the first reply byte to percent; 0xFF is full load, 100 %, and 0x40 is
 * about 25.1 %.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.engine;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Calculated engine load (01 04): A*100/255 %.
 */
public class LoadCommand extends ObdCommand {
    public LoadCommand() {
        super("0104", AvailableCommandNames.ENGINE_LOAD, "%");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0] * 100f / 255;
    }
}
