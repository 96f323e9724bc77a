/*
 * Stands in for the phone under Robolectric: media facts come from running ffmpeg and ffprobe, and
 * they are fed into the shadow media classes. Media is a content provider backed by a static list
 * of rows. registerMedia must run for a path before a shadow player or retriever is asked about
 * it. prepare builds on registerMedia to fire a VideoView's prepared callback, and waitUntil keeps
 * draining the main looper while work goes on elsewhere.
 */
package com.prisaren.motionsvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The phone's part under Robolectric: media facts from ffprobe, video playback, waiting for work. */
final class Host {
    /**
     * Only static helpers; no instances are made.
     */
    private Host() {
    }

    /** The phone's MediaStore ("media"): answers queries with rows in the asked columns' order, records deletes. */
    public static class Media extends ContentProvider {
        /**
         * This list is static and shared by every provider instance and every test, so tests clear
         * it. query ignores the selection and the sort order, so every query returns all rows.
         * Each row's values must match the asked projection by position and count, as
         * MatrixCursor.addRow requires.
         */
        static final List<Object[]> rows = new ArrayList<>();
        /**
         * The first selection argument of the most recent delete.
         */
        static String deleted;

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            for (Object[] r : rows) c.addRow(r);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { deleted = a[0]; return 1; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Merges stderr into the output so that ffmpeg's log lines come back. Reading all of it before
     * waitFor keeps the process from stalling on a full pipe. A non-zero exit fails the test and
     * shows the command with its output.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", cmd) + "\n" + out, 0, p.waitFor());
        return out;
    }

    /** A clip made by ffmpeg from lavfi sources, e.g. "color=c=blue:s=320x240:d=2" and "sine=d=2" (or null). */
    static File clip(File dir, String name, String video, String audio) throws Exception {
        File out = new File(dir, name);
        dir.mkdirs();
        if (audio == null) {
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", video, "-pix_fmt", "yuv420p", out.getPath());
        } else {
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", video, "-f", "lavfi", "-i", audio,
                    "-pix_fmt", "yuv420p", "-shortest", out.getPath());
        }
        return out;
    }

    /** ffprobe's value of one entry, such as "stream=codec_type" or "format=duration". */
    static String probe(String path, String stream, String entry) throws Exception {
        // nw=1:nk=1 drops the section wrappers and keys, so only the values come back, one per
        // line. The result is empty when the selector matches no stream, which registerMedia
        // relies on.
        return run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", entry,
                "-of", "default=nw=1:nk=1", path).trim();
    }

    /** The mean colour {r, g, b} of the video's frame at the given second. */
    static int[] rgb(String path, double at) throws Exception {
        // Scaling the frame to 1x1 as rgb24 leaves three bytes that approximate the mean colour.
        // The & 255 turns the signed bytes into 0..255.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "" + at, "-i", path, "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-s", "1x1", "-").start();
        byte[] px = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return new int[]{px[0] & 255, px[1] & 255, px[2] & 255};
    }

    /** Tells the phone's media framework what ffprobe finds in the file. */
    static void registerMedia(String path) throws Exception {
        // The same duration in ms is given to both the shadow retriever and the shadow player.
        long ms = (long) (Double.parseDouble(probe(path, "a", "format=duration")) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        String size = probe(path, "v", "stream=width,height");
        // Audio-only files have no size, so the width, height and rotation keys are set only for a
        // video stream.
        if (!size.isEmpty()) {
            String[] wh = size.split("\\s+");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, wh[0]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, wh[1]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        }
        // HAS_AUDIO is set only when an audio stream exists, so silent clips lack the key.
        if (!probe(path, "a", "stream=codec_type").isEmpty()) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
    }

    /** Prepares the VideoView's video as a phone would and calls its OnPreparedListener. */
    static MediaPlayer prepare(VideoView view) throws Exception {
        // Uses the path the activity gave the VideoView. The width and height are written into the
        // shadow player's fields so that the listener sees the file's real frame size.
        String path = shadowOf(view).getVideoPath();
        registerMedia(path);
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(path);
        mp.prepare();
        String[] wh = probe(path, "v", "stream=width,height").split("\\s+");
        ReflectionHelpers.setField(shadowOf(mp), "videoWidth", Integer.parseInt(wh[0]));
        ReflectionHelpers.setField(shadowOf(mp), "videoHeight", Integer.parseInt(wh[1]));
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        idle();
        return mp;
    }

    static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until the condition holds; ffmpeg runs on other threads meanwhile. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Allows up to 120 s. Each round drains the main looper before checking, so callbacks
        // posted by worker threads can make the condition true, then sleeps 50 ms.
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
