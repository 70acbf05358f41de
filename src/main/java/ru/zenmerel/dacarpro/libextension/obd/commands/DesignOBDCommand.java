package ru.zenmerel.dacarpro.libextension.obd.commands;

/**
 * OBD standard the vehicle conforms to (01 1C): A names the standard; codes past the table show
 * as the number.
 */
public class DesignOBDCommand extends ObdCommand {
    private static final String[] NAMES = {"", "OBD-II (CARB)", "OBD (EPA)", "OBD and OBD-II", "OBD-I",
            "Not OBD compliant", "EOBD", "EOBD and OBD-II", "EOBD and OBD", "EOBD, OBD and OBD-II", "JOBD",
            "JOBD and OBD-II", "JOBD and EOBD", "JOBD, EOBD and OBD-II"};

    public DesignOBDCommand() {
        super("011C", "DesignOBDCommand");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0];
        text = buffer[0] > 0 && buffer[0] < NAMES.length ? NAMES[buffer[0]] : String.valueOf(buffer[0]);
    }
}
