package ru.zenmerel.dacarpro.classes;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One launcher slot (table apps): the slot id and the package name, "" for an empty slot.
 */
public class Apps {

    private int id;
    private String packageName;

    public Apps(int id, String packageName) {
        this.id = id;
        this.packageName = packageName;
    }

    /**
     * Init from a row of table apps
     */
    public Apps(Cursor c) {
        this.id = c.getInt(c.getColumnIndex("id"));
        this.packageName = c.getString(c.getColumnIndex("packageName"));
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("packageName", packageName);
        return cv;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
