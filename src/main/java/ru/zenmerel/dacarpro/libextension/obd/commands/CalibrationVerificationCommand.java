package ru.zenmerel.dacarpro.libextension.obd.commands;

/**
 * Calibration verification numbers (09 06): binary, shown in hex, one group per message. The first
 * data byte (item count or sequence number) is left out.
 */
public class CalibrationVerificationCommand extends ObdCommand {
    public CalibrationVerificationCommand() {
        super("0906", "CalibrationVerificationCommand");
    }

    @Override
    protected void performCalculations() {
        StringBuilder sb = new StringBuilder();
        for (String m : msgs)
            sb.append(m.substring(m.indexOf(resp) + resp.length() + 2)).append(' ');
        text = sb.toString().trim();
    }
}
