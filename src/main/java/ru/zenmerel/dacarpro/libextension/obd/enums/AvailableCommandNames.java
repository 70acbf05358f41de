/*
 * Lists the OBD readings the app can show, each tied to an Android string resource id that is
 * turned into display text only when getValue is called.
 */
package ru.zenmerel.dacarpro.libextension.obd.enums;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.TheApp;

public enum AvailableCommandNames {
    AIR_INTAKE_TEMP(R.string.air_intake_temp),
    AMBIENT_AIR_TEMP(R.string.ambient_air_temp),
    ENGINE_COOLANT_TEMP(R.string.engine_coolant_temp),
    BAROMETRIC_PRESSURE(R.string.barometric_pressure),
    INTAKE_MANIFOLD_PRESSURE(R.string.intake_manifold_pressure),
    ENGINE_LOAD(R.string.engine_load),
    ENGINE_RUNTIME(R.string.engine_runtime),
    ENGINE_RPM(R.string.engine_rpm),

    SPEED(R.string.speed),
    MAF(R.string.maf),
    THROTTLE_POS(R.string.throttle_pos),
    TROUBLE_CODES(R.string.trouble_codes),
    FUEL_LEVEL(R.string.fuel_level),
    FUEL_TYPE(R.string.fuel_type),
    FUEL_CONSUMPTION_RATE(R.string.fuel_consumption_rate),
    DTC_NUMBER(R.string.dtc),
    DISTANCE_TRAVELED_AFTER_CODES_CLEARED(R.string.distance_code_cleared),
    WARMUPS_AFTER_CODES_CLEARED(R.string.warms_code_cleared),
    Catalyst_Temperature11(R.string.cat_temp_11),
    Catalyst_Temperature12(R.string.cat_temp_12),
    CONTROL_MODULE_VOLTAGE(R.string.control_module_power),
    ACCELERATOR_POS_D(R.string.accelerator_pos_d),
    ACCELERATOR_POS_E(R.string.accelerator_pos_e),
    FUEL_RAIL_PRESSURE(R.string.fuel_rail_pressure),
    VIN(R.string.VIN),
    DISTANCE_TRAVELED_MIL_ON(R.string.distance_mil_on),
    ABS_LOAD(R.string.absolute_load),
    AIR_FUEL_RATIO(R.string.air_fuel_ratio),
    WIDEBAND_AIR_FUEL_RATIO(R.string.wideband_air_fuel_ratio),
    IGNITION_MONITOR(R.string.ignition_monitor);

    /**
     * Holds a resource id, not the text itself, so the constants carry no locale-dependent data.
     */
    private final int value;

    AvailableCommandNames(int value) {
        this.value = value;
    }

    /**
     * Looks the text up through TheApp's static context on every call, so the result depends on
     * that context's resources at call time.
     */
    public final String getValue() {
        return TheApp.getContext().getString(value);
    }
}
