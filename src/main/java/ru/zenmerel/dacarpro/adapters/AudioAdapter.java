/*
 * Shows a list of Audio tracks in a RecyclerView. onCreateViewHolder inflates an audio_item row,
 * and its holder looks up the title and duration views once. onBindViewHolder fills them for a
 * position and sends a click on the row to the listener given at construction.
 */
package ru.zenmerel.dacarpro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.classes.Audio;

/**
 * Binds each Audio to an audio_item row with its title and duration.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {

    public interface OnAudioItemClickListener {
        void onAudioItemClick(Audio audio);
    }

    /**
     * Stored as given, not copied; binding and getItemCount read it directly, so changes to the
     * list reach the screen only after the adapter is notified.
     */
    private List<Audio> mAudioList;
    private Context mContext;
    private OnAudioItemClickListener mOnAudioItemClickListener;

    public class AudioViewHolder extends RecyclerView.ViewHolder {

        public View view;
        final TextView tvAudioTitle, tvAudioDuration;

        public AudioViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            tvAudioTitle = (TextView)itemView.findViewById(R.id.tvAudioTitle);
            tvAudioDuration = (TextView)itemView.findViewById(R.id.tvAudioDuration);
        }

    }

    public AudioAdapter(List<Audio> audioList, Context context, OnAudioItemClickListener onAudioItemClickListener) {
        this.mAudioList = audioList;
        this.mContext = context;
        this.mOnAudioItemClickListener = onAudioItemClickListener;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.audio_item, parent, false);

        return new AudioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        final Audio audio = mAudioList.get(position);
        holder.tvAudioTitle.setText(audio.getTitle());
        // The duration is in milliseconds and is turned into display text by Utils, using this
        // adapter's context.
        holder.tvAudioDuration.setText(Utils.millisecondsToTimeString(mContext, audio.getDuration()));

        // A new listener is set on every bind, so a recycled row reports the track now bound to it
        // and not the one it showed before.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnAudioItemClickListener != null) {
                    mOnAudioItemClickListener.onAudioItemClick(audio);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAudioList.size();
    }

}
