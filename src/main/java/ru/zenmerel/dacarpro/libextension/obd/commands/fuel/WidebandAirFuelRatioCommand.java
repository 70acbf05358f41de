package ru.zenmerel.dacarpro.libextension.obd.commands.fuel;

import ru.zenmerel.dacarpro.libextension.obd.commands.ObdCommand;
import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

/**
 * Air-fuel ratio of wide-band oxygen sensor 1 (01 34): the equivalence ratio (256A+B)/32768 times 14.7.
 */
public class WidebandAirFuelRatioCommand extends ObdCommand {
    public WidebandAirFuelRatioCommand() {
        super("0134", AvailableCommandNames.WIDEBAND_AIR_FUEL_RATIO, "");
    }

    @Override
    protected void performCalculations() {
        value = ab() * 14.7f / 32768;
    }
}
