/*
 * Requests 0151 and stores the first reply byte as a code, mapping it to a name only when
 * formatting; getCalculatedResult keeps the number.
 */
package ru.zenmerel.dacarpro.libextension.obd.commands.fuel;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Fuel type (01 51): A is the code; the calculated result is the code, the formatted one its name.
 */
public class FindFuelTypeCommand extends ObdCommand {
    /**
     * The index equals the fuel type code: the split yields 24 names for codes 0 to 23, so the
     * order of the list must not change.
     */
    private static final String[] NAMES = ("Not available,Gasoline,Methanol,Ethanol,Diesel,LPG,CNG,Propane,"
            + "Electric,Bifuel Gasoline,Bifuel Methanol,Bifuel Ethanol,Bifuel LPG,Bifuel CNG,Bifuel Propane,"
            + "Bifuel Electricity,Bifuel electric and combustion,Hybrid Gasoline,Hybrid Ethanol,Hybrid Diesel,"
            + "Hybrid Electric,Hybrid electric and combustion,Hybrid Regenerative,Bifuel Diesel").split(",");

    public FindFuelTypeCommand() {
        super("0151", AvailableCommandNames.FUEL_TYPE, "");
    }

    @Override
    protected void performCalculations() {
        value = buffer[0];
    }

    @Override
    public String getFormattedResult() {
        // An error text wins; then codes 0 to 23 show their name, so 4 gives Diesel, and a code
        // such as 30 falls back to the number.
        return error != null ? error : (int) value < NAMES.length ? NAMES[(int) value] : getCalculatedResult();
    }
}
