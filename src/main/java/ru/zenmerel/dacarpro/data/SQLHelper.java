/*
 * Owns the app's own SQLite database: settings, app shortcut slots, playlist, OBD button layouts,
 * drive gauges and per-day statistics. onCreate builds every table at the current schema and seeds
 * the default OBD choices and seven statistics days. onUpgrade instead walks older files forward
 * version by version, reusing the same fill methods to reset the OBD and drive layouts. OBD
 * commands are stored as AvailableCommandNames ordinals, so stored rows depend on that enum's
 * declaration order.
 */
package ru.zenmerel.dacarpro.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.zenmerel.dacarpro.libextension.obd.enums.AvailableCommandNames;

public class SQLHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "cardashboard.db";
    /**
     * Raising this number makes the framework call onUpgrade with the file's old version. Each
     * step there is keyed to the version that introduced it.
     */
    private static final int DB_VERSION = 4;
    private static SQLHelper mInstance = null;

    /**
     * Lazily creates one shared helper bound to the application context. The constructor is
     * private, so this is the only way in.
     */
    public static SQLHelper getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new SQLHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    private SQLHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table settings (key text, value text);");
        db.execSQL("create table apps (id int, packageName text);");
        db.execSQL("create table apps_main (id int, packageName text);");
        db.execSQL("create table playlist (data text, title text, album text, artist text, playing int, duration int);");
        db.execSQL("create table obd_buttons_general (id int, cmd int);");
        db.execSQL("create table obd_buttons_engine (id int, cmd int);");
        db.execSQL("create table obd_buttons_fuel (id int, cmd int);");
        db.execSQL("create table obd_buttons_auto (id int, cmd int);");
        db.execSQL("create table drive_parameters (id int, cmd int);");
        db.execSQL("create table statistics_mileage (day int, value float);");
        db.execSQL("create table statistics_speed (day int, value float);");
        db.execSQL("create table statistics_speed_obd (day int, value float);");
        db.execSQL("create table statistics_oil (day int, value float);");
        db.execSQL("create table statistics_time (day int, value float);");
        db.execSQL("create table statistics_runtime_obd (day int, value float);");
        fillObdGeneral(db);
        fillObdEngine(db);
        fillObdFuel(db);
        fillObdAuto(db);
        fillStatistics(db);
        fillDrive(db);
    }

    /**
     * Seeds three drive gauges. The loop index becomes the slot id and picks the command, so id 0
     * maps to the ENGINE_LOAD ordinal, id 1 to ENGINE_COOLANT_TEMP and id 2 to ENGINE_RPM.
     */
    private void fillDrive(SQLiteDatabase db) {
        ContentValues contentValues;
        for (int i = 0; i < 3; ++i) {
            contentValues = new ContentValues();
            contentValues.put("id", i);
            switch (i) {
                case 0:
                    contentValues.put("cmd", AvailableCommandNames.ENGINE_LOAD.ordinal());
                    break;
                case 1:
                    contentValues.put("cmd", AvailableCommandNames.ENGINE_COOLANT_TEMP.ordinal());
                    break;
                case 2:
                    contentValues.put("cmd", AvailableCommandNames.ENGINE_RPM.ordinal());
                    break;
            }
            db.insert("drive_parameters", null, contentValues);
        }
    }

    /**
     * Writes the same row into all six statistics tables for days 0 through 6, so each table
     * starts with seven rows whose value is 0.
     */
    private void fillStatistics(SQLiteDatabase db) {
        ContentValues contentValues;
        for (int i = 0; i < 7; ++i) {
            contentValues = new ContentValues();
            contentValues.put("day", i);
            contentValues.put("value", 0);
            db.insert("statistics_mileage", null, contentValues);
            db.insert("statistics_speed", null, contentValues);
            db.insert("statistics_oil", null, contentValues);
            db.insert("statistics_time", null, contentValues);
            db.insert("statistics_speed_obd", null, contentValues);
            db.insert("statistics_runtime_obd", null, contentValues);
        }
    }

    /**
     * Seeds two general OBD buttons: id 0 for ambient air temperature and id 1 for control module
     * voltage. Each is stored by its command's enum ordinal.
     */
    private void fillObdGeneral(SQLiteDatabase db) {
        ContentValues contentValues;
        for (int i = 0; i < 2; ++i) {
            contentValues = new ContentValues();
            contentValues.put("id", i);
            switch (i) {
                case 0:
                    contentValues.put("cmd", AvailableCommandNames.AMBIENT_AIR_TEMP.ordinal());
                    break;
                case 1:
                    contentValues.put("cmd", AvailableCommandNames.CONTROL_MODULE_VOLTAGE.ordinal());
                    break;
            }
            db.insert("obd_buttons_general", null, contentValues);
        }
    }

    /**
     * Seeds three engine buttons: id 0 for RPM, id 1 for load and id 2 for coolant temperature.
     */
    private void fillObdEngine(SQLiteDatabase db) {
        ContentValues contentValues;
        for (int i = 0; i < 3; ++i) {
            contentValues = new ContentValues();
            contentValues.put("id", i);
            switch (i) {
                case 0:
                    contentValues.put("cmd", AvailableCommandNames.ENGINE_RPM.ordinal());
                    break;
                case 1:
                    contentValues.put("cmd", AvailableCommandNames.ENGINE_LOAD.ordinal());
                    break;
                case 2:
                    contentValues.put("cmd", AvailableCommandNames.ENGINE_COOLANT_TEMP.ordinal());
                    break;
            }
            db.insert("obd_buttons_engine", null, contentValues);
        }
    }

    /**
     * Seeds two fuel buttons: id 0 for fuel level and id 1 for throttle position.
     */
    private void fillObdFuel(SQLiteDatabase db) {
        ContentValues contentValues;
        for (int i = 0; i < 2; ++i) {
            contentValues = new ContentValues();
            contentValues.put("id", i);
            switch (i) {
                case 0:
                    contentValues.put("cmd", AvailableCommandNames.FUEL_LEVEL.ordinal());
                    break;
                case 1:
                    contentValues.put("cmd", AvailableCommandNames.THROTTLE_POS.ordinal());
                    break;
            }
            db.insert("obd_buttons_fuel", null, contentValues);
        }
    }

    /**
     * Seeds two vehicle buttons: id 0 for VIN and id 1 for distance traveled with the MIL on.
     */
    private void fillObdAuto(SQLiteDatabase db) {
        ContentValues contentValues;
        for (int i = 0; i < 2; ++i) {
            contentValues = new ContentValues();
            contentValues.put("id", i);
            switch (i) {
                case 0:
                    contentValues.put("cmd", AvailableCommandNames.VIN.ordinal());
                    break;
                case 1:
                    contentValues.put("cmd", AvailableCommandNames.DISTANCE_TRAVELED_MIL_ON.ordinal());
                    break;
            }
            db.insert("obd_buttons_auto", null, contentValues);
        }
    }

    public void cleanTable(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL("create table apps_main (id int, packageName text);");
        }
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL("create table statistics_speed_obd (day int, value float);");
            sqLiteDatabase.execSQL("create table statistics_runtime_obd (day int, value float);");
        }
        if (oldVersion < 4) {
            // Clears all five layout tables inside one transaction, so they are emptied together.
            // Any layout a user chose under an older version is discarded and replaced by the
            // defaults written below.
            sqLiteDatabase.beginTransaction();
                sqLiteDatabase.delete("obd_buttons_general", null, null);
                sqLiteDatabase.delete("obd_buttons_engine", null, null);
                sqLiteDatabase.delete("obd_buttons_fuel", null, null);
                sqLiteDatabase.delete("obd_buttons_auto", null, null);
                sqLiteDatabase.delete("drive_parameters", null, null);
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            // Reseeds with the same rows a fresh install gets. This must come after the deletes,
            // or the defaults would be added on top of the old rows.
            fillObdGeneral(sqLiteDatabase);
            fillObdEngine(sqLiteDatabase);
            fillObdFuel(sqLiteDatabase);
            fillObdAuto(sqLiteDatabase);
            fillDrive(sqLiteDatabase);
        }
    }
}
