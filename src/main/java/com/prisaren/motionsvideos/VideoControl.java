package com.prisaren.motionsvideos;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class VideoControl {

    /* The video's duration in ms, or 0 when it can't be read */
    public static long getDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        }
    }

    /* "HH:MM:SS.xx" from an ffmpeg time= field to ms; 0 for a value such as "N/A" */
    public static long progressDurationInMs(String time) {
        try {
            String[] parts = time.trim().split(":");
            return (long) ((Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Double.parseDouble(parts[2])) * 1000);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
