/*
 * Tests the text-sticker screen under Robolectric with native graphics, so the sticker and its
 * touch handling behave as on a device. Touches are sent straight to the StickerView. The
 * sticker's private list, bounds, text, alignment and paint are read by reflection. The save test
 * checks the output frame's pixels and recomputes the progress percentage from the logged ffmpeg
 * time. The failure test swaps in a fake ffmpeg through the ffmpeg.binary property, which clear()
 * removes after every test.
 */
package com.prisaren.motionsvideos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.xiaopo.flying.sticker.StickerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddTextToVideoTest {
    /**
     * Holds the input clip and the frame extracted from the output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AddTextToVideo a;
    private StickerView sv;
    private String in;

    @After
    public void clear() {
        // Clearing the property here also covers a test that fails before its own clearProperty
        // call.
        System.clearProperty("ffmpeg.binary");
    }

    /**
     * The input is a 2 s blue 160x120 clip with a sine tone. With prepare set, Host.prepare plays
     * the role of the video being ready, which is when the screen gets its sticker. Without it,
     * the video stays unprepared.
     */
    private void start(boolean prepare) throws Exception {
        in = Host.clip(tmp.getRoot(), "in.mp4", "color=c=blue:s=160x120:d=2", "sine=d=2").getPath();
        Host.registerMedia(in);
        a = Robolectric.buildActivity(AddTextToVideo.class, new Intent().putExtra("VideoPath", in)
                .putExtra("defaulttext", "Double Tap To Edit")).setup().get();
        if (prepare) {
            Host.prepare(a.findViewById(R.id.demovideoview));
            sv = a.findViewById(R.id.sticker_view);
        }
    }

    /**
     * Reads the view's private "stickers" list and asserts it holds exactly one sticker.
     */
    private Object sticker() {
        List<?> list = ReflectionHelpers.getField(sv, "stickers");
        assertEquals(1, list.size());
        return list.get(0);
    }

    private RectF bounds() {
        return ReflectionHelpers.callInstanceMethod(sticker(), "bounds");
    }

    private void touch(int action, float x, float y, long t) {
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        sv.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Two down/up pairs 60 ms apart, each pressed for 20 ms, fall within the platform's double-tap
     * timeout and open the edit dialog.
     */
    private Dialog doubleTap() {
        RectF b = bounds();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), t + 60 * i);
            touch(MotionEvent.ACTION_UP, b.centerX(), b.centerY(), t + 60 * i + 20);
        }
        Host.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void savedVideoShowsTextWhereStickerStood() throws Exception {
        Robolectric.setupContentProvider(Host.Media.class, "media");
        start(true);
        RectF b = bounds();
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), t);
        // Drags the sticker from its centre by a whole view width and height toward the
        // bottom-right, away from the top-left corner checked later.
        touch(MotionEvent.ACTION_MOVE, b.centerX() + sv.getWidth(), b.centerY() + sv.getHeight(), t + 50);
        touch(MotionEvent.ACTION_UP, b.centerX() + sv.getWidth(), b.centerY() + sv.getHeight(), t + 100);
        b = bounds();
        // back from the background, the video prepares again: the moved sticker stays, alone
        Host.prepare(a.findViewById(R.id.demovideoview));
        assertEquals(b, bounds());
        // The input's duration in ms is the base for the expected percentage.
        long dur = (long) (Double.parseDouble(Host.probe(in, "a", "format=duration")) * 1000);
        a.findViewById(R.id.btn_save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Smv_SaveActivity.class.getName(), next.getComponent().getClassName());
        String out = next.getStringExtra("VideoPath");
        assertTrue(out, out.matches(".*/VideoMotion/video/video_\\d+\\.mp4"));
        assertTrue(a.isFinishing());
        // The input is deleted both as a file and through the MediaStore, whose delete records its
        // path.
        assertFalse(new File(in).exists());
        assertEquals(in, Host.Media.deleted);
        assertEquals(0, new File(a.getFilesDir(), "Sticker").list().length);
        String msg = shadowOf((ProgressDialog) progress).getMessage().toString().trim();
        String line = null;
        // Keeps the last "Progress" log line whose time starts with 0, which skips N/A times. The
        // dialog is expected to show that time as a truncated share of the duration: for example,
        // time=00:00:01.50 against 2000 ms gives 75%.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("AddTextToVideo")) {
            line = i.msg.startsWith("Progress") && i.msg.contains("time=0") ? i.msg : line;
        }
        String[] hms = line.replaceAll(".*time=(\\S+).*", "$1").split(":");
        double ms = (Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Double.parseDouble(hms[2])) * 1000;
        assertEquals(line, "Please wait. " + (int) (ms / dur * 100) + "%", msg);

        File png = new File(tmp.getRoot(), "f.png");
        Host.run("ffmpeg", "-v", "error", "-y", "-ss", "1", "-i", out, "-frames:v", "1", png.getPath());
        BufferedImage img = ImageIO.read(png);
        // Scales the sticker's view coordinates onto the 160-pixel-wide frame.
        float k = 160f / sv.getWidth();
        int white = 0;
        for (int x = (int) (b.left * k); x < (int) (b.right * k); x++) {
            for (int y = (int) (b.top * k); y < (int) (b.bottom * k); y++) {
                // The mask keeps each channel's top three bits, so a pixel counts as white only
                // when all three channels are at least 224.
                white += (img.getRGB(x, y) & 0xE0E0E0) == 0xE0E0E0 ? 1 : 0;
            }
        }
        assertTrue("white " + white, white > 20);
        for (int x = 0; x < 50; x += 5) {
            for (int y = 0; y < 40; y += 5) {
                // A masked value of 0xF0 means red and green are below 16 and blue is at least
                // 240, which is the untouched blue background.
                assertEquals(x + "," + y, 0xF0, img.getRGB(x, y) & 0xF0F0F0);
            }
        }
    }

    @Test
    public void dialogSetsCaseAlignmentColourAndRefusesBlank() throws Exception {
        start(true);
        Dialog d = doubleTap();
        EditText et = d.findViewById(R.id.et_save);
        assertEquals("Double Tap To Edit", et.getText().toString());
        et.setText("hello");
        click(d, R.id.btn_left_text);
        click(d, R.id.btn_cap);
        assertEquals("HELLO", et.getText().toString());
        click(d, R.id.btn_add_text_dialog);
        assertFalse(d.isShowing());
        assertEquals("HELLO", ReflectionHelpers.getField(sticker(), "text"));
        assertEquals(Layout.Alignment.ALIGN_NORMAL, ReflectionHelpers.getField(sticker(), "alignment"));

        d = doubleTap();
        click(d, R.id.btn_right_text);
        click(d, R.id.btn_color);
        GridView grid = d.findViewById(R.id.grid_view_color);
        // Picks the third colour in the grid; the chosen colour is held in the static
        // AddTextToVideo.textcolor.
        grid.getChildAt(2).performClick();
        int colour = a.getResources().getIntArray(R.array.colorNumberList)[2];
        assertEquals(colour, AddTextToVideo.textcolor);
        click(d, R.id.btn_set_color);
        click(d, R.id.btn_add_text_dialog);
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, ReflectionHelpers.getField(sticker(), "alignment"));
        android.graphics.Paint p = ReflectionHelpers.getField(sticker(), "paint");
        assertEquals(colour, p.getColor());

        d = doubleTap();
        ((EditText) d.findViewById(R.id.et_save)).setText("   ");
        click(d, R.id.btn_add_text_dialog);
        assertEquals("Please Enter Text", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        click(d, R.id.btn_cancel_text_dialog);
        assertFalse(d.isShowing());
        assertEquals("HELLO", ReflectionHelpers.getField(sticker(), "text"));
    }

    @Test
    public void backFailedSaveAndFfmpegNotLoading() throws Exception {
        File ff = tmp.newFile("ff");
        // The fake ffmpeg prints one progress line whose time is N/A and exits with status 1.
        Files.writeString(ff.toPath(), "#!/bin/sh\necho 'frame=1 time=N/A bitrate=N/A'\nexit 1\n");
        ff.setExecutable(true);
        System.setProperty("ffmpeg.binary", ff.getPath());
        start(true);
        Host.idle();
        // With the fake binary, a non-cancelable AlertDialog appears once the screen starts.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog);
        assertFalse(shadowOf(d).isCancelable());
        a.findViewById(R.id.btn_save).performClick();
        Host.waitUntil(() -> "Failed to save Video".equals(ShadowToast.getTextOfLatestToast()));
        // The N/A time yields 0%.
        assertEquals("Please wait. 0%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().trim());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        System.clearProperty("ffmpeg.binary");

        // With the real ffmpeg but an unprepared video, save fails at once, so the toast is
        // checked without waiting.
        start(false);
        ShadowToast.reset();
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("Failed to save Video", ShadowToast.getTextOfLatestToast());
        // Back opens the hub with the original input and finishes.
        a.findViewById(R.id.btnback_text).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Smv_SaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(in, next.getStringExtra("VideoPath"));
        assertTrue(a.isFinishing());
    }
}
