/*
 * Plays the input video muted of nothing and looping, loads the ffmpeg binary, and closes the
 * screen if the device can't run it. Save pauses playback, picks a timestamped output path, shows
 * a modal dialog and runs the arguments from buildCommand, which subclasses replace.
 * FilterResponseHandler turns ffmpeg's time= output into a percent. On success it opens the new
 * file; back opens the original path instead.
 */
package com.prisaren.motionsvideos;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

/**
 * The filter screen: plays the video and offers the colour filters of R.array.filter_names.
 * Save runs ffmpeg with the chosen filter into VideoMotion/video and opens the result in
 * Smv_SaveActivity.
 */
public class Smv_FilterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Smv_FilterActivity";
    /**
     * Protected so subclasses such as the reverse screen can reuse the path and hide the filter
     * list.
     */
    protected String videoPath;
    protected ListView filterList;
    /**
     * Set in onClick just before the job starts and read in onSuccess, so it names the file of the
     * latest save.
     */
    private String output_path;
    private VideoView videoView;
    private ProgressDialog progressDialog;
    private FFmpeg ffmpeg;
    /**
     * Input length in milliseconds and the divisor of the progress percent; at zero or below no
     * percent is shown.
     */
    private long durationInMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_preview);
        videoPath = getIntent().getStringExtra("VideoPath");
        durationInMs = VideoControl.getDuration(this, Uri.parse(videoPath));
        ((TextView) findViewById(R.id.toolbarTitle)).setText("Filter");
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        filterList = findViewById(R.id.filter_list);
        filterList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.filter_names)));
        // Checking the first row up front gives getCheckedItemPosition in buildCommand a valid
        // index even if the user never picks a filter.
        filterList.setItemChecked(0, true);
        filterList.setVisibility(View.VISIBLE);

        videoView = findViewById(R.id.preview_videoview);
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.start();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait. ");
        progressDialog.setCancelable(false);
        // mutate() gives this drawable its own state, so the tint doesn't spread to other progress
        // bars sharing it.
        Drawable pd = new ProgressBar(this).getIndeterminateDrawable().mutate();
        pd.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        progressDialog.setIndeterminateDrawable(pd);

        ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    Toast.makeText(Smv_FilterActivity.this, R.string.device_not_supported, Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Toast.makeText(this, R.string.device_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /* The ffmpeg arguments that make the new video from the input */
    protected String[] buildCommand(String input, String output) {
        // Relies on R.array.filter_commands matching R.array.filter_names index for index, so the
        // checked row picks its own filter.
        String filter = getResources().getStringArray(R.array.filter_commands)[filterList.getCheckedItemPosition()];
        // The audio stream is copied unchanged, and -y overwrites the output if the name already
        // exists.
        return new String[]{"-i", input, "-vf", filter, "-c:a", "copy", "-y", output};
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onBackPressed();
            return;
        }
        videoView.pause();
        // The millisecond timestamp gives each save its own file name, video_<millis>.mp4, inside
        // VideoMotion/video on external storage.
        output_path = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/video_" + System.currentTimeMillis() + ".mp4";
        try {
            progressDialog.show();
            ffmpeg.execute(buildCommand(videoPath, output_path), new FilterResponseHandler());
        } catch (FFmpegCommandAlreadyRunningException e) {
            // ffmpeg runs one command at a time; a save started while a job is still running is
            // only logged.
            Log.e(TAG, "onClick: " + e);
        }
    }

    class FilterResponseHandler extends ExecuteBinaryResponseHandler {
        @Override
        public void onFailure(String s) {
            Log.e(TAG, "Failure command : ffmpeg " + s);
            progressDialog.dismiss();
            Toast.makeText(Smv_FilterActivity.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(String s) {
            progressDialog.dismiss();
            openSaveActivity(output_path, true);
        }

        @Override
        public void onProgress(String s) {
            // Takes the last time= stamp in the line and up to 11 characters after it, the width
            // of HH:MM:SS.cc. If that stamp converts to 5000 ms and the input lasts 10000 ms, the
            // percent is 5000 * 100 / 10000 = 50. The sum uses long, so the multiplication doesn't
            // overflow.
            int at = s.lastIndexOf("time=");
            if (at >= 0 && durationInMs > 0) {
                long done = VideoControl.progressDurationInMs(s.substring(at + 5, Math.min(s.length(), at + 16)));
                progressDialog.setMessage("Please wait. " + (int) (done * 100 / durationInMs) + "%");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the hub with the unedited path, sliding backwards.
        openSaveActivity(videoPath, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }
}
