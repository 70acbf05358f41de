/*
 * Music browser that moves down through three levels, artists then albums then tracks, in a single
 * RecyclerView. Each level swaps the layout manager and adapter and records the level in mode. The
 * home arrow steps back one level using mode and the remembered artist. Picking a track, or "play
 * all", saves a playlist and the start index, returns the index to the caller and closes the
 * screen.
 */
package ru.zenmerel.dacarpro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.adapters.AlbumsAdapter;
import ru.zenmerel.dacarpro.adapters.ArtistsAdapter;
import ru.zenmerel.dacarpro.adapters.AudioAdapter;
import ru.zenmerel.dacarpro.classes.Album;
import ru.zenmerel.dacarpro.classes.Artist;
import ru.zenmerel.dacarpro.classes.Audio;
import ru.zenmerel.dacarpro.data.SQLManager;

public class MusicCatalogActivity extends AppCompatActivity implements ArtistsAdapter.OnArtistItemClickListener,
        AlbumsAdapter.OnAlbumClickListener, AudioAdapter.OnAudioItemClickListener{

    /**
     * Values for mode; they mark which level the list is showing and only need to be distinct.
     */
    private static final int ARTISTS = 100;
    private static final int ALBUMS = 101;
    private static final int AUDIOS = 102;

    RecyclerView rvMusic;

    List<Artist> artistList;
    List<Audio> audioList;

    /**
     * Remembered so that going up from the track list can rebuild the album list for the same
     * artist.
     */
    Artist currentArtist;
    Album currentAlbum;

    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_catalog);

        // Shown here, but setMode at the end of loadArtists hides it again because artists is the
        // top level.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loadArtists();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.catalog_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike other screens, home never closes the activity; it only moves up one
                // level.
                homePressed();
                break;
            case R.id.itPlayAll:
                playAudio(null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void homePressed(){
        switch(mode){
            case ARTISTS:
                // Nothing happens at the top level, and the up arrow is hidden there anyway.
                break;

            case ALBUMS:
                loadArtists();
                break;

            case AUDIOS:
                loadAlbums(currentArtist);
                break;

            default: break;
        }
    }

    private void loadArtists(){
        artistList = Utils.getAllArtists(getContentResolver());

        rvMusic = (RecyclerView) findViewById(R.id.rvMusic);
        rvMusic.setLayoutManager(new LinearLayoutManager(this));
        rvMusic.setAdapter(new ArtistsAdapter(artistList, this));
        setTitle(MusicCatalogActivity.this.getString(R.string.artists));
        setMode(ARTISTS);
    }

    private void loadAlbums(Artist artist){
        List<Album> albumList = Utils.getAlbums(getContentResolver(),artist);

        rvMusic = (RecyclerView) findViewById(R.id.rvMusic);
        // Albums are laid out in a three-column vertical staggered grid; the artist and track
        // levels use a plain vertical list.
        rvMusic.setLayoutManager(new StaggeredGridLayoutManager(3, OrientationHelper.VERTICAL));
        rvMusic.setAdapter(new AlbumsAdapter(albumList, this));
        setTitle(artist.getName());
        setMode(ALBUMS);
    }

    @Override
    public void onArtistItemClick(Artist artist) {
        currentArtist = artist;
        loadAlbums(artist);
    }

    /**
     * Keeps the up arrow in step with the level: visible for albums and tracks, hidden for
     * artists.
     */
    public void setMode(int mode){
        this.mode = mode;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(mode != ARTISTS);
        }
    }

    /**
     * Relies on rvMusic already being set, which it is, because loadArtists runs in onCreate
     * before any album can be tapped.
     */
    private void loadAudios(Album album) {
        audioList = Utils.loadAudio(this, album);

        AudioAdapter audioAdapter = new AudioAdapter(audioList, this, this);

        rvMusic.setLayoutManager(new LinearLayoutManager(this));
        rvMusic.setAdapter(audioAdapter);
        setTitle(album.getTitle());
        setMode(AUDIOS);
    }

    @Override
    public void onAlbumClick(Album album) {
        currentAlbum = album;
        loadAudios(album);
    }

    @Override
    public void onAudioItemClick(Audio audio) {
        playAudio(audio);
    }

    /**
     * A null audio means play from the start, so the index begins at 0; a given track starts at -1
     * and stays -1 if no track in the list matches.
     */
    public void playAudio(Audio audio) {

        // The saved playlist is always the list loaded with a null album, not just the album being
        // browsed, so the index refers to that list.
        List<Audio> newList = Utils.loadAudio(this, null);

        new SQLManager().savePlaylist(newList, this);
        int index = audio == null ? 0 : -1;

        if (audio != null) {
            // Tracks are matched by getData; the loop doesn't stop early, so if several entries
            // match, the last one found sets the index. For example, a matching track in third
            // place gives 2.
            for (Audio track:newList) {
                if (track.getData().equals(audio.getData())){
                    index = newList.indexOf(track);
                }
            }
        }

        final Intent resultIntent = new Intent();
        resultIntent.putExtra("audioIndex", index);

        // The same index is both saved as a setting and returned in the result intent, so the
        // caller can use either one.
        new SQLManager().saveSetting("audioIndex", index, this);

        this.setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

}
