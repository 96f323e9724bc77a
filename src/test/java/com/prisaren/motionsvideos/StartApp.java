package com.prisaren.motionsvideos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: does the host's part for one screen. It opens the screen named by
 * -Dactivity (Smv_SaveActivity by default) with the video of -Dvideo as VideoPath (and as videoUri
 * and audioUri, for the audio preview screen), prepares the video as a phone would, writes
 * target/screen.png and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // new File(null) throws a NullPointerException, so -Dvideo must be given; a relative path
        // is resolved against the working directory before it goes into the intent.
        String video = new File(System.getProperty("video")).getAbsolutePath();
        String screen = System.getProperty("activity", "Smv_SaveActivity");
        Host.registerMedia(video);
        Intent intent = new Intent().putExtra("VideoPath", video).putExtra("defaulttext", "Double Tap To Edit")
                .putExtra("videoUri", video).putExtra("audioUri", video);
        // The simple name from -Dactivity gets the package prepended, so the default becomes
        // com.prisaren.motionsvideos.Smv_SaveActivity; an unknown name throws
        // ClassNotFoundException here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.prisaren.motionsvideos." + screen);
        // setup() runs create, start, postCreate, resume and visible, which attaches and lays out
        // the decor view that is measured and drawn below.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        VideoView videoView = find(root, VideoView.class);
        if (videoView != null) {
            Host.prepare(videoView);
        }
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File(System.getProperty("outDir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen + " started; screenshot: " + png);
        printTexts(root);
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, the first match
     * in child order wins, and null comes back when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // isShown() is false when the view or any ancestor is not VISIBLE, so hidden texts are
        // left out, as are empty ones.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
