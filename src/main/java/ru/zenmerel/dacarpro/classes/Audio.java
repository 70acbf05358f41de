package ru.zenmerel.dacarpro.classes;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Audio track info object. Serializable, so it can travel as the "activeAudio" extra; stored as a
 * row of table playlist.
 */
public class Audio implements Serializable {

    private String data, title, album, artist;
    private long duration;

    /**
     * @param data - Path to the file
     * @param duration - Length in milliseconds
     */
    public Audio(String data, String title, String album, String artist, long duration) {
        this.data = data;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.duration = duration;
    }

    /**
     * Init from a row of table playlist
     */
    public Audio(Cursor c) {
        this.data = c.getString(c.getColumnIndex("data"));
        this.title = c.getString(c.getColumnIndex("title"));
        this.album = c.getString(c.getColumnIndex("album"));
        this.artist = c.getString(c.getColumnIndex("artist"));
        this.duration = c.getLong(c.getColumnIndex("duration"));
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("data", data);
        cv.put("title", title);
        cv.put("album", album);
        cv.put("artist", artist);
        cv.put("duration", duration);
        return cv;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }
}
