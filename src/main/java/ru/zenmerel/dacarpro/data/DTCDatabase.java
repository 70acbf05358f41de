/*
 * Looks up a text description for a diagnostic trouble code in a prepackaged SQLite database that
 * SQLiteAssetHelper installs from the app's assets. Callers get one shared helper through
 * getInstance and then call getDtcDescription with a code string.
 */
package ru.zenmerel.dacarpro.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DTCDatabase extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "troublecodes.db";
    private static final int DATABASE_VERSION = 2;
    private static DTCDatabase mInstance = null;

    /**
     * Queries the trouble_codes table for rows whose code column equals the argument and returns
     * the description of the first one. If no row matches, or the query throws, it returns the
     * "UNKNOWN DTC" default instead.
     */
    public String getDtcDescription(String code) {
        String res = "UNKNOWN DTC";

        SQLiteDatabase db = getReadableDatabase();

        try {
            Cursor c = db.query("trouble_codes", new String[]{"description"}, "code=?", new String[]{code}, null, null, null);
            if (c.moveToFirst()) {
                res = c.getString(0);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Lazily creates one shared helper. It is built on the application context, so it does not
     * hold on to the activity or service that first asked for it.
     */
    public static DTCDatabase getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new DTCDatabase(context.getApplicationContext());
        }
        return mInstance;
    }

    public DTCDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

}
