/*
 * Shows Artist objects as RecyclerView rows with name, album and track counts, and a cover image.
 * Holders look up their four views once, and onBindViewHolder fills them from the Artist at the
 * position. Each bind also sets a tap handler that passes that Artist to the constructor's
 * listener. The list given to the constructor is read directly for both the item count and
 * binding.
 */
package ru.zenmerel.dacarpro.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.classes.Artist;

public class ArtistsAdapter extends RecyclerView.Adapter<ArtistsAdapter.ArtistViewHolder> {

    public interface OnArtistItemClickListener {
        void onArtistItemClick(Artist artist);
    }

    private List<Artist> artists;
    private OnArtistItemClickListener mOnArtistItemClickListener;

    public class ArtistViewHolder extends RecyclerView.ViewHolder {

        public View view;

        public final ImageView imgAlbumArt;
        public final TextView tvArtist, tvAlbums, tvTracks;

        public ArtistViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            tvArtist = (TextView)view.findViewById(R.id.tvArtist);
            tvAlbums = (TextView)view.findViewById(R.id.tvAlbums);
            tvTracks = (TextView)view.findViewById(R.id.tvTracks);

            imgAlbumArt = (ImageView)view.findViewById(R.id.imgAlbumArt);
        }

    }

    public ArtistsAdapter(List<Artist> artists,
                          OnArtistItemClickListener onArtistItemClickListener) {
        this.artists = artists;
        this.mOnArtistItemClickListener = onArtistItemClickListener;
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v = inflater.inflate(R.layout.artist_item, viewGroup, false);

        return new ArtistViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ArtistViewHolder artistViewHolder, int i) {
        final Artist artist = artists.get(i);
        artistViewHolder.tvArtist.setText(artist.getName());
        // The localized label is joined to the count with no separator added, so a label "Albums:
        // " and a count of 3 show as "Albums: 3".
        artistViewHolder.tvAlbums.setText(artistViewHolder.itemView.getContext().getString(R.string.albums) + artist.getNumberOfAlbums());
        artistViewHolder.tvTracks.setText(artistViewHolder.itemView.getContext().getString(R.string.tracks) + artist.getNumberOfTracks());

        // A null or empty art path shows the bundled ic_album image instead.
        if (artist.getArt() != null && !artist.getArt().isEmpty()) {
            artistViewHolder.imgAlbumArt.setImageURI(Uri.parse("file:///" + artist.getArt()));
        } else {
            artistViewHolder.imgAlbumArt.setImageResource(R.drawable.ic_album);
        }

        artistViewHolder.view.setClickable(true);
        // Set on each bind so a recycled row points at the artist now bound to it; a null listener
        // makes the tap do nothing.
        artistViewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnArtistItemClickListener != null) {
                    mOnArtistItemClickListener.onArtistItemClick(artist);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

}
