/*
 * Shows each MusicInfo's name in a plain one-line row. A tap forwards true, the tapped MusicInfo
 * and its position to the callback set with setItemClickCallback. That callback must be set before
 * any row is tapped, since onClick calls it directly.
 */
package com.prisaren.motionsvideos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/* The audio files of Smv_VideoMusicActivity; a tap hands the row to the item-click callback */
public class MusicAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<MusicInfo> audioList;
    private SingleCallback<Boolean, MusicInfo, Integer> itemClickCallback;

    public MusicAdapter(Context context, ArrayList<MusicInfo> audioList) {
        this.context = context;
        this.audioList = audioList;
    }

    public void setItemClickCallback(SingleCallback<Boolean, MusicInfo, Integer> itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    @Override
    public int getCount() {
        return audioList.size();
    }

    @Override
    public Object getItem(int position) {
        return audioList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reused rows get their text and listener reset below; the cast relies on
        // simple_list_item_1 having a TextView as its root view.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(audioList.get(position).getAudioname());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickCallback.onSingleCallback(true, audioList.get(position), position);
            }
        });
        return row;
    }
}
