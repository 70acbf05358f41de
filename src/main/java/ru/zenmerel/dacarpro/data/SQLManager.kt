/*
 * Stores and reads the dashboard's saved state in SQLite, using the database that
 * SQLHelper.getInstance hands out: OBD button commands in four tables, drive parameters,
 * statistics kept per day, key/value settings, the audio playlist and app shortcuts. The class
 * keeps no fields, and each call opens its own readable or writable handle, so no state is held
 * between calls. Settings, statistics and app rows are upserted: a lookup and then an update or
 * insert, inside one transaction. Button and drive-parameter rows are only updated by id, so their
 * add methods must have created the row first. Most readers catch exceptions and return an empty
 * or default result.
 */
package ru.zenmerel.dacarpro.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import ru.zenmerel.dacarpro.classes.Apps
import ru.zenmerel.dacarpro.classes.Audio

class SQLManager {


    /**
     * Each of the four public loaders binds loadButtons to one fixed table name.
     */
    fun loadOdbButtonsGeneral(context : Context): ArrayList<Int> {
        return loadButtons(context, "obd_buttons_general")
    }

    fun loadOdbButtonsEngine(context : Context): ArrayList<Int> {
        return loadButtons(context, "obd_buttons_engine")
    }

    fun loadOdbButtonsFuel(context : Context): ArrayList<Int> {
        return loadButtons(context, "obd_buttons_fuel")
    }

    fun loadOdbButtonsAuto(context : Context): ArrayList<Int> {
        return loadButtons(context, "obd_buttons_auto")
    }

    /**
     * Collects the cmd column of every row, in the order the query returns them, since no ordering
     * is requested. An empty table gives an empty list. An exception is printed, and whatever was
     * collected up to that point is returned.
     */
    private fun loadButtons(context : Context, table: String): ArrayList<Int> {
        val result = ArrayList<Int>()
        val db = SQLHelper.getInstance(context).readableDatabase
        try {
            val c: Cursor = db.query(table, arrayOf("*"), null, null, null, null, null)
            while (c.moveToNext()) {
                result.add(c.getInt(c.getColumnIndex("cmd")))
            }
            c.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * The four update wrappers pass their table name to updateOdbButton.
     */
    fun updateOdbButtonGeneral(id: Int, cmd: Int, context : Context) {
        updateOdbButton("obd_buttons_general", id, cmd, context)
    }

    fun updateOdbButtonEngine(id: Int, cmd: Int, context : Context) {
        updateOdbButton("obd_buttons_engine", id, cmd, context)
    }

    fun updateOdbButtonFuel(id: Int, cmd: Int, context : Context) {
        updateOdbButton("obd_buttons_fuel", id, cmd, context)
    }

    fun updateOdbButtonAuto(id: Int, cmd: Int, context : Context) {
        updateOdbButton("obd_buttons_auto", id, cmd, context)
    }

    /**
     * Rewrites cmd for the row whose id matches. If no such row exists, the update matches nothing
     * and nothing changes. Exceptions are not caught here, so they reach the caller after the
     * transaction has ended.
     */
    private fun updateOdbButton(table: String, id: Int, cmd: Int, context: Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        val cv = ContentValues()
        cv.put("cmd", cmd)
        try {
            db.beginTransaction()
            db.update(table, cv, "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The four add wrappers pass their table name to addOdbButton; these must run before the
     * matching update can take effect.
     */
    fun addOdbButtonGeneral(id: Int, cmd: Int, context : Context) {
        addOdbButton("obd_buttons_general", id, cmd, context)
    }

    fun addOdbButtonEngine(id: Int, cmd: Int, context : Context) {
        addOdbButton("obd_buttons_engine", id, cmd, context)
    }

    fun addOdbButtonFuel(id: Int, cmd: Int, context : Context) {
        addOdbButton("obd_buttons_fuel", id, cmd, context)
    }

    fun addOdbButtonAuto(id: Int, cmd: Int, context : Context) {
        addOdbButton("obd_buttons_auto", id, cmd, context)
    }

    /**
     * Inserts a new id/cmd row. SQLiteDatabase.insert reports a rejected row by returning -1
     * rather than throwing, and that result is ignored here.
     */
    private fun addOdbButton(table: String, id: Int, cmd: Int, context: Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        val contentValues = ContentValues()
        contentValues.put("id", id)
        contentValues.put("cmd", cmd)
        try {
            db.beginTransaction()
            db.insert(table, null, contentValues)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Builds seven entries, keyed 0 to 6 inclusive, with one query per day. For example, if only
     * day 3 holds 12.5, the map is 0.0 for every key except 3, which maps to 12.5.
     */
    fun getStatisticsValues(table: String, context : Context): HashMap<Int, Float> {
        val values = HashMap<Int, Float>()
        for(i in 0..6) {
            values.put(i, getStatisticsValueForDay(table, i, context))
        }
        return values
    }

    /**
     * Returns the value of the first row for this day, or 0.0f when the day has no row or the
     * query fails.
     */
    fun getStatisticsValueForDay(table: String, day: Int, context : Context): Float {
        var value = 0.0f
        val db = SQLHelper.getInstance(context).readableDatabase
        try {
            db.beginTransaction()
            val cursor = db.query(table, arrayOf("value"), "day=?", arrayOf(day.toString()), null, null, null)
            if (cursor.moveToFirst()) {
                value = cursor.getFloat(cursor.getColumnIndex("value"))
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.setTransactionSuccessful()
            db.endTransaction()
        }
        return value
    }

    /**
     * Upserts one day's value. If the lookup finds a row, only value is rewritten; otherwise a new
     * row with day and value is inserted. An exception skips setTransactionSuccessful, so the
     * transaction rolls back.
     */
    fun saveStatisticsValueForDay(table: String, day: Int, value: Float, context : Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        val contentValues = ContentValues()
        contentValues.put("value", value)
        try {
            db.beginTransaction()
            val c = db.query(true, table, arrayOf("*"), "day=?", arrayOf(day.toString()), null, null, null, null)
            if (c.moveToFirst()) {
                db.update(table, contentValues, "day=?", arrayOf(day.toString()))
            } else {
                // The day key is only needed when inserting, because an update keeps the existing
                // row's day.
                contentValues.put("day", day)
                db.insert(table, null, contentValues)
            }
            c.close()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes every row of the given table, so later reads return 0.0f for all seven days.
     */
    fun resetStatistics(table: String, context : Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        try {
            db.beginTransaction()
            db.delete(table, null, null)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads the cmd column of every drive_parameters row, the same way loadButtons does. It
     * returns an empty list if the table is empty or the query fails.
     */
    fun getDriveParameters(context : Context): ArrayList<Int> {
        val result = ArrayList<Int>()
        val db = SQLHelper.getInstance(context).readableDatabase
        try {
            val c: Cursor = db.query("drive_parameters", arrayOf("*"), null, null, null, null, null)
            while (c.moveToNext()) {
                result.add(c.getInt(c.getColumnIndex("cmd")))
            }
            c.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
    

    /**
     * Changes cmd only for an existing row with this id; addDriveParameter has to create that row
     * first.
     */
    fun saveDriveParameter(id: Int, parameter: Int, context : Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        val cv = ContentValues()
        cv.put("cmd", parameter)
        try {
            db.beginTransaction()
            db.update("drive_parameters", cv, "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }


    /**
     * Inserts an id/cmd row into drive_parameters without first checking whether the id already
     * exists.
     */
    fun addDriveParameter(id: Int, parameter: Int, context : Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        val contentValues = ContentValues()
        contentValues.put("id", id)
        contentValues.put("cmd", parameter)
        try {
            db.beginTransaction()
            db.insert("drive_parameters", null, contentValues)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Ints are stored as their decimal string, so getSetting with an Int default can parse them
     * back.
     */
    fun saveSetting(key: String, value: Int, context: Context) {
        saveSetting(key, value.toString(), context)
    }

    /**
     * An empty result, whether from a missing key or a failed read, keeps the default. Stored text
     * that is not a number makes toInt throw, which is caught, so the default is returned. For
     * example, "42" gives 42, while "abc" gives defaultValue.
     */
    fun getSetting(key: String, defaultValue: Int, context: Context): Int {
        var result = defaultValue
        try {
            val setting = getSetting(key, context)
            if (setting.length != 0) result = setting.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Because the base reader returns "" for a missing key, a stored empty string also yields
     * defaultValue.
     */
    fun getSetting(key: String, defaultValue: String, context : Context): String {
        var result = defaultValue
        try {
            val setting = getSetting(key, context)
            if (setting.length != 0) result = setting
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Upserts by key. If the lookup finds a row, only value is updated; otherwise key and value
     * are inserted together. On an exception the transaction ends unmarked and rolls back.
     */
    fun saveSetting(key: String, value: String, context : Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        try {
            db.beginTransaction()
            val cv = ContentValues()
            cv.put("value", value)
            val c = db.query("settings", arrayOf("*"), "key=?", arrayOf(key), null, null, null)
            if (c.moveToFirst()) {
                db.update("settings", cv, "key=?", arrayOf(key))
            } else {
                cv.put("key", key)
                db.insert("settings", null, cv)
            }
            c.close()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads the "back" setting and returns an empty string when it is unset.
     */
    fun getBackgroundImage(context: Context): String {
        return getSetting("back", context)
    }



    /**
     * Reads column 0, because value is the only column requested. It returns "" when no row
     * matches or the query throws.
     */
    fun getSetting(key: String, context : Context): String {
        var res = ""
        val db = SQLHelper.getInstance(context).readableDatabase
        try {
            val c = db.query("settings", arrayOf("value"), "key=?", arrayOf(key), null, null, null)
            if (c.moveToFirst()) {
                res = c.getString(0)
            }
            c.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return res
    }

    /**
     * Replaces the whole playlist in one transaction, first deleting every row and then inserting
     * each Audio in list order. If any step throws, the transaction rolls back and the earlier
     * playlist remains.
     */
    fun savePlaylist(audioList: List<Audio>, context : Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        try {
            db.beginTransaction()
            db.execSQL("delete from playlist;")
            for (audio in audioList) {
                db.insert("playlist", null, audio.toContentValues())
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Requests all columns because each Audio is built directly from the cursor row. It returns an
     * empty list when the table is empty or the query fails.
     */
    fun loadPlayList(context : Context): List<Audio> {
        val audioList: MutableList<Audio> = ArrayList()
        val db = SQLHelper.getInstance(context).readableDatabase
        try {
            val c = db.query("playlist", null, null, null, null, null, null)
            while (c.moveToNext()) {
                audioList.add(Audio(c))
            }
            c.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return audioList
    }

    /**
     * Returns the packageName stored for slot i in apps_main, or "" if the slot is empty or the
     * read fails.
     */
    fun getMainApp(i: Int, context : Context): String {
        var res = ""
        val db = SQLHelper.getInstance(context).readableDatabase
        try {
            val c = db.query("apps_main", arrayOf("*"), "id=?", arrayOf(i.toString()), null, null, null)
            if (c.moveToFirst()) {
                res = c.getString(c.getColumnIndex("packageName"))
            }
            c.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return res
    }

    /**
     * Upserts apps_main by id. An existing row only gets a new packageName, while a new row
     * receives both id and packageName.
     */
    fun saveApp(id: Int, packageName: String, context: Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        try {
            db.beginTransaction()
            val c = db.query("apps_main", arrayOf("*"), "id=?", arrayOf(id.toString()), null, null, null)
            if (c.moveToFirst()) {
                val cv = ContentValues()
                cv.put("packageName", packageName)
                db.update("apps_main", cv, "id=?", arrayOf(id.toString()))
            } else {
                val cv = ContentValues()
                cv.put("packageName", packageName)
                cv.put("id", id)
                db.insert("apps_main", null, cv)
            }
            c.close()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Upserts into apps, keyed on apps.id. Both the update and the insert use the content values
     * produced by the Apps object itself.
     */
    fun saveApp(apps: Apps, context : Context) {
        val db = SQLHelper.getInstance(context).writableDatabase
        try {
            db.beginTransaction()
            val c = db.query("apps", arrayOf("*"), "id=?", arrayOf(apps.id.toString()), null, null, null)
            if (c.moveToFirst()) {
                db.update("apps", apps.toContentValues(), "id=?", arrayOf(apps.id.toString()))
            } else {
                db.insert("apps", null, apps.toContentValues())
            }
            c.close()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns at most 12 rows, ordered by id ascending, because "id" is passed as the order clause
     * and "12" as the limit.
     */
    fun loadApps(context: Context): List<Apps> {
        val appsList = ArrayList<Apps>()
        val db = SQLHelper.getInstance(context).readableDatabase
        try {
            val c = db.query("apps", arrayOf("*"), null, null, null, null, "id", "12")
            while (c.moveToNext()) {
                appsList.add(Apps(c))
            }
            c.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return appsList
    }
}
