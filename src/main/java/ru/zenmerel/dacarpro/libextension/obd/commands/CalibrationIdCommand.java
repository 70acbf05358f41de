package ru.zenmerel.dacarpro.libextension.obd.commands;

/**
 * Calibration ids (09 04): ASCII text, the ids of several ECUs run together.
 */
public class CalibrationIdCommand extends ObdCommand {
    public CalibrationIdCommand() {
        super("0904", "CalibrationIdCommand");
    }

    @Override
    protected void performCalculations() {
        text = ascii();
    }
}
