package ru.zenmerel.dacarpro.classes;

/**
 * Artist info object from MediaStore. The counts are kept as the columns' string form; art stays
 * null until an album cover is found.
 */
public class Artist {

    private long id;
    private String name, key, numberOfAlbums, numberOfTracks, art;

    public Artist(long id, String name, String key, String numberOfAlbums, String numberOfTracks) {
        this.id = id;
        this.name = name;
        this.key = key;
        this.numberOfAlbums = numberOfAlbums;
        this.numberOfTracks = numberOfTracks;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumberOfAlbums() {
        return numberOfAlbums;
    }

    public String getNumberOfTracks() {
        return numberOfTracks;
    }

    public String getArt() {
        return art;
    }

    public void setArt(String art) {
        this.art = art;
    }
}
