/*
 * Tests the hub screen reached after each edit: the preview's size and looping, saving a copy,
 * sharing, back, the edit buttons and the promo links. The test clip is red for its first second
 * and blue for its second, so frame colours show the effect of the filter and reverse screens. A
 * shadow media scanner answers each scan at once with a fixed content Uri, which sharing is
 * expected to send. Results that are not intents are found by searching the window's views for
 * their text.
 */
package com.prisaren.motionsvideos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HubTest.AnsweringScanner.class)
public class HubTest {
    private File clip;
    private Smv_SaveActivity hub;

    /** The phone's media scanner, which answers each scan with a content Uri. */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], Uri.parse("content://media/external/video/media/7"));
        }
    }

    @Before
    public void startHub() throws Exception {
        // The concat graph joins 1 s of red and 1 s of blue; the clip sits in an "in" folder under
        // external storage.
        clip = Host.clip(new File(Environment.getExternalStorageDirectory(), "in"), "rb.mp4",
                "color=c=red:s=160x120:d=1[a];color=c=blue:s=160x120:d=1[b];[a][b]concat", "sine=d=2");
        hub = Robolectric.buildActivity(Smv_SaveActivity.class, new Intent().putExtra("VideoPath", clip.getPath())).setup().get();
    }

    /**
     * Returns the activity the click started, or null when none was started.
     */
    private Intent click(int id) {
        hub.findViewById(id).performClick();
        Host.idle();
        return shadowOf(hub).getNextStartedActivity();
    }

    /**
     * A depth-first search for a TextView whose text equals the given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void previewFitsAndLoops() throws Exception {
        VideoView videoView = hub.findViewById(R.id.save_videoview);
        View area = hub.findViewById(R.id.layout_surface_view);
        MediaPlayer mp = Host.prepare(videoView);
        assertEquals(area.getWidth(), videoView.getLayoutParams().width);
        // The clip is 160x120, a 4:3 frame, so the preview's height must be three quarters of the
        // area's width.
        assertEquals(area.getWidth() * 3 / 4, videoView.getLayoutParams().height);
        mp.pause();
        // Finishing playback must start it again.
        shadowOf(videoView).getOnCompletionListener().onCompletion(mp);
        assertTrue(mp.isPlaying());
    }

    @Test
    public void saveCopiesOnceAfterAFailedTryThenRefuses() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "VideoMotion/video");
        File away = new File(clip.getPath() + ".away");
        // With the clip renamed away the first save fails. After the clip is restored, exactly one
        // Vid_<digits>.mp4 copy with identical bytes is written, and a third save writes nothing
        // more.
        assertTrue(clip.renameTo(away));
        hub.findViewById(R.id.save).performClick();
        Host.waitUntil(() -> shows(hub.getWindow().getDecorView(), "Failed to save Video"));
        assertTrue(away.renameTo(clip));
        hub.findViewById(R.id.save).performClick();
        Host.waitUntil(() -> shows(hub.getWindow().getDecorView(), "File Saved"));
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Vid_\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved[0].toPath()));
        hub.findViewById(R.id.save).performClick();
        Host.waitUntil(() -> shows(hub.getWindow().getDecorView(), "File Already Saved"));
        assertEquals(1, folder.listFiles().length);
    }

    @Test
    public void shareSendsTheScannedUri() {
        Intent chooser = click(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("content://media/external/video/media/7"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backDeletesTheInputAndFinishes() {
        click(R.id.btn_back_save);
        assertFalse(clip.exists());
        assertTrue(hub.isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreensWithTheVideo() {
        Intent text = click(R.id.video_text);
        assertEquals(AddTextToVideo.class.getName(), text.getComponent().getClassName());
        // Only the text button adds the default sticker text; every edit button passes the clip as
        // VideoPath.
        assertEquals("Double Tap To Edit", text.getStringExtra("defaulttext"));
        for (Object[] button : new Object[][]{{R.id.video_music, Smv_AudioActivity.class},
                {R.id.video_filter, Smv_FilterActivity.class}, {R.id.video_reverse, Smv_VideoReverseActivity.class}}) {
            Intent intent = click((Integer) button[0]);
            assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
            assertEquals(clip.getPath(), intent.getStringExtra("VideoPath"));
        }
    }

    @Test
    public void promoOpensTheLinkAndSurvivesNoViewer() {
        Intent view = click(R.id.app_gifmaker);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://"));
        // checkActivities(true) makes startActivity throw when no activity can handle the intent.
        // The screen must survive this, show a toast and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(null, click(R.id.app_loopvideo));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    /** Runs the filter or reverse screen's save and returns the video the hub then opens. */
    private <T extends Smv_FilterActivity> String edit(int button, Class<T> type) throws Exception {
        // The bound on T implies that the reverse screen extends the filter screen, so one helper
        // saves either. Each screen is built from the intent its hub button produced.
        T screen = Robolectric.buildActivity(type, click(button)).setup().get();
        screen.findViewById(R.id.btn_save).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it took.
        Host.waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Smv_SaveActivity.class.getName(), next[0].getComponent().getClassName());
        String out = next[0].getStringExtra("VideoPath");
        assertTrue(out, out.startsWith(new File(Environment.getExternalStorageDirectory(), "VideoMotion/video").getPath()));
        return out;
    }

    @Test
    public void filterAndReverseMakeNewVideos() throws Exception {
        int[] gray = Host.rgb(edit(R.id.video_filter, Smv_FilterActivity.class), 0.2);
        // After the filter, the frame at 0.2 s must be gray, with all channels within 10 of each
        // other.
        assertTrue(Arrays.toString(gray), Math.abs(gray[0] - gray[1]) < 10 && Math.abs(gray[1] - gray[2]) < 10);
        int[] first = Host.rgb(edit(R.id.video_reverse, Smv_VideoReverseActivity.class), 0.2);
        // Reversed, the video must start with the blue second: blue above 150 and red below 60.
        assertTrue(Arrays.toString(first), first[2] > 150 && first[0] < 60);
    }
}
