/*
 * Drives the music screen end to end. setUp writes a 4 s mp3 and a 2 s blue clip into external
 * storage, makes the mp3 the only row of a content provider, and gives Robolectric's media player
 * a 4000 ms duration for the copy at VideoMotion/audio/audio.mp3. Each test opens the screen,
 * clicks the first list row, waits for the activity's player field, then drags the range bar's
 * left thumb; the song's silent first half lets the save test tell by loudness where the audio was
 * cut.
 */
package com.prisaren.motionsvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoMusicTest {
    static String song;
    File dir;
    String video;

    @Before
    public void setUp() throws Exception {
        dir = Environment.getExternalStorageDirectory();
        song = new File(dir, "song.mp3").getPath();
        // 2 s silence, then 2 s of tone
        Host.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=4,volume=0:enable='lt(t,2)'",
                "-c:a", "libmp3lame", song);
        video = Host.clip(dir, "v.mp4", "color=c=blue:s=160x120:d=2", null).getPath();
        // Host.Media.rows is static and outlives each test, so without this clear a second test
        // would list the song twice.
        Host.Media.rows.clear();
        // Tune is the name asserted later, and 4000 ms matches the 4 s file.
        Host.Media.rows.add(new Object[]{song, "Tune", 4000});
        Robolectric.setupContentProvider(Host.Media.class, "media");
        // MediaInfo takes the duration, then the preparation delay: 4000 ms, prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/VideoMotion/audio/audio.mp3"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    Activity open() {
        return Robolectric.buildActivity(Smv_VideoMusicActivity.class,
                new Intent().putExtra("VideoPath", video)).setup().get();
    }

    MediaPlayer choose(Activity a) throws Exception {
        // Idling first lets the list fill before its first row is clicked; the player field is
        // read by reflection, and the second idle runs what the screen queued once it was set.
        Host.idle();
        ((ListView) a.findViewById(R.id.audioListView)).getChildAt(0).performClick();
        Host.waitUntil(() -> ReflectionHelpers.getField(a, "player") != null);
        Host.idle();
        return ReflectionHelpers.getField(a, "player");
    }

    /** Drags the left thumb (at the bar's start) to x. */
    static void drag(View bar, float x) {
        for (int act : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0, so only the down event lands at x 24, where the left thumb sits;
            // move and up both go to x, at y 10 and event time 0.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, act == 0 ? 24 : x, 10, 0));
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int icon(Activity a) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so it can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(R.id.play_music)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void choosingSongPlaysItAndRangeBarFollowsIt() throws Exception {
        Activity a = open();
        MediaPlayer p = choose(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.music_control_layout).getVisibility());
        assertEquals(new File(song).length(), new File(dir, "VideoMotion/audio/audio.mp3").length());
        assertTrue(p.isPlaying() && p.isLooping());
        assertEquals("Tune", text(a, R.id.song_name));
        View bar = a.findViewById(R.id.seek_bar);
        assertTrue(bar.getWidth() > 100);
        // Half the bar on the 4000 ms song is 2000 ms, the position the player is expected to seek
        // to.
        drag(bar, bar.getWidth() / 2f);
        Host.idle();
        assertEquals("00:02", text(a, R.id.total_time));
        assertEquals("00:04", text(a, R.id.current_time));
        assertEquals(2000, p.getCurrentPosition());
        // Each click toggles playback, and the icon shows the other action: play while paused,
        // pause while playing.
        a.findViewById(R.id.play_music).performClick();
        assertFalse(p.isPlaying());
        assertEquals(R.drawable.ic_btn_play, icon(a));
        a.findViewById(R.id.play_music).performClick();
        assertTrue(p.isPlaying());
        assertEquals(R.drawable.ic_btn_pause, icon(a));
    }

    @Test
    public void saveNeedsSongThenPutsItOnVideoFromLeftThumb() throws Exception {
        Host.registerMedia(video);
        Activity hub = Robolectric.buildActivity(Smv_SaveActivity.class,
                new Intent().putExtra("VideoPath", video)).setup().get();
        // Runs the whole flow twice on fresh screens, so a second save over the files the first
        // one left must also work.
        for (int i = 0; i < 2; i++) {
            Activity a = open();
            a.findViewById(R.id.btn_save).performClick();
            Host.idle();
            assertEquals("Select song", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).peekNextStartedActivity());
            // Clears the Select song toast so the wait below sees only toasts from the save.
            ShadowToast.reset();
            choose(a);
            View bar = a.findViewById(R.id.seek_bar);
            // 0.6 of the bar is past the half that gave 2000 ms in the other test, so the start
            // falls inside the tone.
            drag(bar, bar.getWidth() * .6f);
            a.findViewById(R.id.btn_save).performClick();
            // Waiting on either outcome means a Fail toast ends the wait at once instead of
            // waiting for a screen that never comes.
            Host.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null
                    || "Fail".equals(ShadowToast.getTextOfLatestToast()));
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(Smv_SaveActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(a.isFinishing() && hub.isFinishing());
            String out = next.getStringExtra("VideoPath");
            assertTrue(out, out.startsWith(dir + "/VideoMotion/video/"));
            assertEquals("video", Host.probe(out, "v", "stream=codec_type"));
            // the song from 2 s on: loud from the start (silent if cut from 0)
            Matcher m = Pattern.compile("max_volume: (\\S+) dB")
                    .matcher(Host.run("ffmpeg", "-t", "0.5", "-i", out, "-af", "volumedetect", "-f", "null", "-"));
            assertTrue(m.find());
            // Over the first half second the tone peaks well above -30 dB, while silence reads far
            // below it.
            assertTrue(m.group(1), Double.parseDouble(m.group(1)) > -30);
        }
        assertTrue(new File(dir, "SlowMotion/Audio/default.mp3").exists());
    }
}
