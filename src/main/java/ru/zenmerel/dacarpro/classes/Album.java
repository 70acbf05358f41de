package ru.zenmerel.dacarpro.classes;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.List;

import ru.zenmerel.dacarpro.Utils;

/**
 * Album info object
 * Provides information about the album
 */
public class Album {

    private List<Audio> audioList;

    private String title, artist, key, art, numberOfSongs;
    private long id;

    /**
     * Replaces audioList with this album's tracks, which Utils.loadAudio picks by key and artist.
     */
    public void loadSongs(Context context) {
        this.audioList = Utils.loadAudio(context, this);
    }

    /**
     * Init new album object
     * @param title - Album name
     * @param artist - Artist name
     * @param key - Key
     * @param art - Path to the album cover. If not, use the default.
     */
    public Album(String title, String artist, String key,
                    String art, String numberOfSongs, long id) {
        this.title = title;
        this.artist = artist;
        this.key = key;
        this.art = art;
        this.numberOfSongs = numberOfSongs;
        this.id = id;
    }

    /**
     * Init new album object from DB
     * @param albumCursor
     */
    public Album(Cursor albumCursor) {
        // Columns are looked up by name, so the cursor must have been queried with all six album
        // columns. getColumnIndex returns -1 for a column that is absent.
        this.title = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
        this.artist = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
        this.key = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_KEY));
        this.art = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        // The song count is kept as the column's string form, not as a number.
        this.numberOfSongs = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
        this.id = albumCursor.getLong(albumCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getKey() {
        return key;
    }

    /**
     * This stays null until loadSongs has been called.
     */
    public List<Audio> getAudioList() {
        return audioList;
    }

    public String getArt() {
        return art;
    }

    public void setArt(String art) {
        this.art = art;
    }

    public String getNumberOfSongs() {
        return numberOfSongs;
    }

    public void setNumberOfSongs(String numberOfSongs) {
        this.numberOfSongs = numberOfSongs;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
