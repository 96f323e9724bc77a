/*
 * Drives the audio screens under Robolectric with a real ffmpeg. A fake MediaStore supplies the
 * song rows, and services are run until they stop themselves. The tests cover listing and
 * filtering songs, cutting a preview, the three mixing flags of AddExternalAudio checked by
 * measuring tone loudness, the failure path and back navigation. The video carries a 200 Hz tone
 * and the song a 5000 Hz tone, so high-pass and low-pass measurements tell the two sources apart.
 * Rows must be added with song() before the activity is opened, because the screen reads them when
 * it starts.
 */
package com.prisaren.motionsvideos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvania.ffmpeg.AddExternalAudio;
import com.elvania.ffmpeg.CutSongForPreview;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddAudioTest {
    /**
     * These files are made fresh in setUp: a 3 s 160x120 video with its 200 Hz tone, and a 2 s
     * audio-only song at 5000 Hz.
     */
    File dir, video, song;

    @Before
    public void setUp() throws Exception {
        // The rows list is static and shared, so it is emptied to give every test an empty
        // MediaStore.
        Host.Media.rows.clear();
        Robolectric.setupContentProvider(Host.Media.class, "media");
        dir = Environment.getExternalStorageDirectory();
        video = Host.clip(dir, "v.mp4", "color=s=160x120:d=3", "sine=f=200:d=3");
        song = Host.clip(dir, "s.mp3", "sine=f=5000:d=2", null);
    }

    void song(String title, File f) {
        // Host.Media adds these values by position, so their order has to match the projection the
        // screen asks for: id, artist, title, path, file name, then the duration "2000", which
        // appears in the list as "00:02". Ids start at 1 and grow with each row.
        Host.Media.rows.add(new Object[]{Host.Media.rows.size() + 1, "Band", title, f.getPath(), f.getName(), "2000", 9});
    }

    ActivityController<Smv_AudioActivity> start() {
        return Robolectric.buildActivity(Smv_AudioActivity.class, new Intent().putExtra("VideoPath", video.getPath())).setup();
    }

    Smv_AudioActivity open() {
        return start().get();
    }

    /**
     * Measuring and laying out the list makes it bind its rows, so that child 0 exists for the
     * assertions.
     */
    static View row(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recycler_allSongs);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        return rv.getChildAt(0);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The service works on other threads, so the helper polls until the service calls stopSelf and
     * then drains the main looper so that the result callbacks it posted run.
     */
    static void serve(Class<? extends Service> c, Intent i) throws Exception {
        Service s = Robolectric.buildService(c, i).create().startCommand(0, 1).get();
        Host.waitUntil(() -> shadowOf(s).isStoppedBySelf());
        Host.idle();
    }

    /**
     * Peeks first so that the wait does not consume the intent, then takes it and checks which
     * screen it opens.
     */
    static Intent next(Activity a, Class<?> screen) throws Exception {
        Host.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Mean volume (dB) of the 200 Hz ("low") or 5000 Hz ("high") tone within atrim's t. */
    static double db(String p, String t, String band) throws Exception {
        Matcher m = Pattern.compile("mean_volume: (\\S+)").matcher(Host.run("ffmpeg", "-i", p, "-vn", "-af",
                "atrim=" + t + "," + band + "pass=f=1000,volumedetect", "-f", "null", "-"));
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    /**
     * The song's tone must be present above -25 dB, and the video's own tone must be nearly gone,
     * below -40 dB.
     */
    static void songOnly(String p) throws Exception {
        assertTrue(db(p, "0", "high") > -25);
        assertTrue(db(p, "0", "low") < -40);
    }

    /**
     * The output is named after the input plus the flag, as in "v.mp4single.mp4". Every call
     * passes value 0.25, mintime 1 and maxvalue 2, and afterwards checks that a video stream
     * survived.
     */
    String add(File v, String flag, String ext) throws Exception {
        String out = new File(dir, v.getName() + flag + "." + ext).getPath();
        serve(AddExternalAudio.class, new Intent(RuntimeEnvironment.getApplication(), AddExternalAudio.class)
                .putExtra("openActivityFlag", "singleAudio").putExtra("videoUri", v.getPath())
                .putExtra("audioUri", song.getPath()).putExtra("ouputPath", out).putExtra("extension", ext)
                .putExtra("flag", flag).putExtra("value", "0.25").putExtra("mintime", "1").putExtra("maxvalue", "2"));
        assertEquals("video", Host.probe(out, "v", "stream=codec_type"));
        return out;
    }

    @Test
    public void listsAndFiltersSongs() throws Exception {
        song("Sunrise", song);
        song("Moonlight", song);
        ActivityController<Smv_AudioActivity> c = start();
        Smv_AudioActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.recycler_allSongs);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.relative_layout_error).getVisibility());
        ((EditText) a.findViewById(R.id.edit_query)).setText("MOON");
        // Filtering ignores case, since "MOON" must match "Moonlight". The wait covers a filter
        // that finishes later.
        Host.waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        View r = row(a);
        assertEquals("Moonlight", text(r, R.id.song_title));
        assertEquals("Band", text(r, R.id.song_artist));
        assertEquals("00:02", text(r, R.id.song_duration));
        // Registering gives ShadowMediaPlayer a duration for the song, so the play button can
        // prepare and start it.
        Host.registerMedia(song.getPath());
        r.findViewById(R.id.song_play).performClick();
        MediaPlayer mp = ((SongsListAdapter) rv.getAdapter()).mediaPlayer;
        assertTrue(mp.isPlaying());
        // The row is fetched again after the layout, and a second click on the same row stops the
        // playback.
        row(a).findViewById(R.id.song_play).performClick();
        assertFalse(mp.isPlaying());
        // Destroying the screen must release the player, which moves it to END.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        Host.Media.rows.clear();
        // With no rows, the error layout is shown in place of the list.
        assertEquals(View.VISIBLE, open().findViewById(R.id.relative_layout_error).getVisibility());
    }

    @Test
    public void choosingSongOpensPreviewWithCutFile() throws Exception {
        song("Tone", song);
        Smv_AudioActivity a = open();
        row(a).performClick();
        // the user backs out of the progress and chooses again; one preview opens
        ShadowDialog.getLatestDialog().cancel();
        row(a).performClick();
        Intent cut = shadowOf(a).getNextStartedService();
        // endTime "2" comes from the row's duration of 2000 ms.
        assertEquals("2", cut.getStringExtra("endTime"));
        serve(CutSongForPreview.class, cut);
        Intent p = next(a, Smv_PreviewAddSelectedAudioActivity.class);
        assertEquals(video.getPath(), p.getStringExtra("videoUri"));
        String au = p.getStringExtra("audioUri");
        // The preview receives the cut copy, not the original file, and its length is about 2 s,
        // within 0.2 s.
        assertNotEquals(song.getPath(), au);
        assertEquals(2, Double.parseDouble(Host.probe(au, "a", "format=duration")), 0.2);
        assertTrue(new File(CutSongForPreview.getAudioTextFilePath()).length() > 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The first click was followed by a cancel, so the single intent already taken by next()
        // must be the only screen started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void previewSaveGivesVideoWithSong() throws Exception {
        Host.registerMedia(video.getPath());
        Host.registerMedia(song.getPath());
        Activity p = Robolectric.buildActivity(Smv_PreviewAddSelectedAudioActivity.class, new Intent()
                .putExtra("videoUri", video.getPath()).putExtra("audioUri", song.getPath())).setup().get();
        p.findViewById(R.id.btn_save).performClick();
        serve(AddExternalAudio.class, shadowOf(p).getNextStartedService());
        String out = next(p, Smv_SaveActivity.class).getStringExtra("VideoPath");
        assertTrue(out, out.contains("/VideoMotion/video/") && out.endsWith(".mp4"));
        songOnly(out);
        assertTrue(p.isFinishing());
    }

    @Test
    public void addExternalAudioFlags() throws Exception {
        File mkv = Host.clip(dir, "v.mkv", "color=s=160x120:d=3", "sine=f=200:d=3");
        File mute = Host.clip(dir, "m.mp4", "color=s=160x120:d=2", null);
        for (File v : new File[]{video, mkv, mute}) Host.registerMedia(v.getPath());
        for (File v : new File[]{video, mkv}) {
            // Strips "v." from the file name to get the container extension, "mp4" or "mkv".
            String e = v.getName().substring(2);
            songOnly(add(v, "single", e));
            String o = add(v, "multiple", e);
            // With "multiple", the song and the video tone must keep the ratio 0.25 : 0.75, that
            // is 20 * log10(1/3) ≈ -9.5 dB, within 2 dB.
            assertEquals(20 * Math.log10(0.25 / 0.75), db(o, "0", "high") - db(o, "0", "low"), 2);
            o = add(v, "segments", e);
            // With "segments", only the window between mintime 1 and maxvalue 2 s must be
            // song-dominated (more than 20 dB); the windows before and after keep the video's
            // tone.
            for (String t : new String[]{"0.2:0.8", "1.2:1.8", "2.2:2.8"}) {
                double d = db(o, t, "high") - db(o, t, "low");
                assertTrue(t + " " + d, t.startsWith("1") ? d > 20 : d < -20);
            }
        }
        // A video with no audio track still ends up with the song alone.
        songOnly(add(mute, "multiple", "mp4"));
        // The progress file ffmpeg writes must record that the run finished.
        assertTrue(new String(Files.readAllBytes(new File(AddExternalAudio.getAudioProgressTextPath()).toPath())).contains("progress=end"));
    }

    @Test
    public void unreadableSongFails() throws Exception {
        File bad = new File(dir, "bad.mp3");
        Files.write(bad.toPath(), "not audio".getBytes());
        song("Bad", bad);
        Smv_AudioActivity a = open();
        row(a).performClick();
        File cut = new File(Smv_Const.audioPreviewUri);
        // A stale file is placed where the cut would go, so the test can check that a failed cut
        // removes it.
        Files.write(cut.toPath(), "x".getBytes());
        serve(CutSongForPreview.class, shadowOf(a).getNextStartedService());
        Host.waitUntil(a::isFinishing);
        assertFalse(cut.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("issue with this file"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backOpensHub() throws Exception {
        Host.registerMedia(song.getPath());
        // Both the song list and the preview screen go back to the hub with the original video.
        for (Activity a : new Activity[]{open(), Robolectric.buildActivity(Smv_PreviewAddSelectedAudioActivity.class,
                new Intent().putExtra("videoUri", video.getPath()).putExtra("audioUri", song.getPath())).setup().get()}) {
            a.onBackPressed();
            assertEquals(video.getPath(), next(a, Smv_SaveActivity.class).getStringExtra("VideoPath"));
            assertTrue(a.isFinishing());
        }
    }
}
