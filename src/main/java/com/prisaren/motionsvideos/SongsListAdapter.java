/*
 * Binds rows from shownSongs, which starts as the full list and is replaced by each filter result
 * while allSongs stays as given. The play control toggles one shared preview player; playingPath
 * and mediaPlayer decide which row shows pause, and every preview change redraws all rows. A row
 * tap passes the song's title and path to the activity, with a range from 0 to the song's length
 * in seconds.
 */
package com.prisaren.motionsvideos;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The songs of Smv_AudioActivity. The play control previews a song in mediaPlayer; a tap on the
 * row chooses the whole song. getFilter() narrows the rows by title.
 */
public class SongsListAdapter extends RecyclerView.Adapter<SongsListAdapter.SongHolder> implements Filterable {
    /**
     * Null until the first preview; onBindViewHolder only calls isPlaying once the path matches
     * playingPath, and playingPath is only set after a player exists.
     */
    public MediaPlayer mediaPlayer;
    private final Smv_AudioActivity activity;
    private final ArrayList<SongDetail> allSongs;
    private ArrayList<SongDetail> shownSongs;
    private String playingPath;

    public SongsListAdapter(Smv_AudioActivity activity, ArrayList<SongDetail> songs) {
        this.activity = activity;
        this.allSongs = songs;
        this.shownSongs = songs;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(activity).inflate(R.layout.song_row, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        final SongDetail song = shownSongs.get(position);
        // Integer division drops the leftover milliseconds: "185432" gives 185 seconds, shown as
        // 185000 ms and passed on as "185".
        final long seconds = Long.parseLong(song.duration) / 1000;
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
        holder.duration.setText(Smv_VideoMusicActivity.getTimeForTrackFormat((int) (seconds * 1000), true));
        // Only the last previewed song that is still playing shows pause; a song that has finished
        // shows play again at the next redraw.
        boolean playing = song.path.equals(playingPath) && mediaPlayer.isPlaying();
        holder.play.setImageResource(playing ? R.drawable.ic_btn_pause : R.drawable.ic_btn_play);
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview(song.path);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setSelectedURI(song.title, song.path, "single", "0", String.valueOf(seconds));
            }
        });
    }

    /* Plays the song, or pauses it when it is the one playing */
    private void preview(String path) {
        // A tap on the playing song pauses it. Any other tap, including one on a paused song,
        // releases the old player and plays the song from the beginning.
        if (path.equals(playingPath) && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();
                playingPath = path;
            } catch (IOException e) {
                // Clearing the path after a failed load means no row shows the pause icon.
                playingPath = null;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return shownSongs.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<SongDetail> found = new ArrayList<>();
                for (SongDetail song : allSongs) {
                    // Case-insensitive substring match on the title; an empty constraint matches
                    // every song, so clearing the search brings back the full list.
                    if (song.title.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        found.add(song);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering runs on a worker thread, while this runs on the main thread, so
                // the list swap and redraw happen together where the RecyclerView reads them.
                shownSongs = (ArrayList<SongDetail>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final TextView title, artist, duration;
        final ImageView play;

        SongHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_title);
            artist = itemView.findViewById(R.id.song_artist);
            duration = itemView.findViewById(R.id.song_duration);
            play = itemView.findViewById(R.id.song_play);
        }
    }
}
