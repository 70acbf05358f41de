/*
 * Shows a list of Album objects as RecyclerView rows, each with the album title and a cover image.
 * The holder looks up its views once, and onBindViewHolder fills them for a position. Each bind
 * also sets a tap handler that passes that row's Album to the listener given to the constructor.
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
import ru.zenmerel.dacarpro.classes.Album;

public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumViewHolder> {

    public interface OnAlbumClickListener {
        void onAlbumClick(Album album);
    }

    /**
     * The list passed to the constructor, stored as is; getItemCount and onBindViewHolder both
     * read it, so its size sets the row count.
     */
    private List<Album> mAlbumList;
    private OnAlbumClickListener mOnAlbumClickListener;

    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        final ImageView imgCover;
        final TextView tvAlbumName;
        public View view;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            imgCover = (ImageView)itemView.findViewById(R.id.imgCover);
            tvAlbumName= (TextView)itemView.findViewById(R.id.tvAlbumName);
        }

    }

    public AlbumsAdapter(List<Album> albumList, OnAlbumClickListener onAlbumClickListener) {
        this.mAlbumList = albumList;
        this.mOnAlbumClickListener = onAlbumClickListener;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.album_item, parent, false);

        AlbumViewHolder viewHolder = new AlbumViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        final Album album = mAlbumList.get(position);
        holder.tvAlbumName.setText(album.getTitle());

        // An art path that is null or empty falls back to the bundled ic_album image.
        if (album.getArt() != null && !album.getArt().isEmpty()) {
            holder.imgCover.setImageURI(Uri.parse("file:///" + album.getArt()));
        } else {
            holder.imgCover.setImageResource(R.drawable.ic_album);
        }

        holder.view.setClickable(true);
        // A new listener is set on every bind, so a recycled holder reports the album now at its
        // position rather than the one it showed before.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnAlbumClickListener != null)
                    mOnAlbumClickListener.onAlbumClick(album);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAlbumList.size();
    }

}
