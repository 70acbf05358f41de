package ru.zenmerel.dacarpro.libextension.obd.commands;

/**
 * ECU name (09 0A): ASCII text such as "ECM-EngineControl".
 */
public class EcuNameCommand extends ObdCommand {
    public EcuNameCommand() {
        super("090A", "EcuNameCommand");
    }

    @Override
    protected void performCalculations() {
        text = ascii();
    }
}
