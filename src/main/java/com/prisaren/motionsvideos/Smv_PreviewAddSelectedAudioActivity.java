/*
 * Previews a video with its sound replaced: the video plays muted and looping, while a separate
 * MediaPlayer loops the chosen audio from its start. Save pauses both and builds an output path
 * that keeps the input's extension. It registers a receiver for the ffmpeg broadcast once and
 * starts AddExternalAudio with the paths. The receiver hides the dialog and opens the result on
 * "success"; onDestroy unregisters it.
 */
package com.prisaren.motionsvideos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.elvania.ffmpeg.AddExternalAudio;

import java.io.IOException;

/**
 * Plays the video without its own sound together with the chosen audio. Save hands both to the
 * AddExternalAudio service, which replaces the video's sound; its broadcast opens the result in
 * Smv_SaveActivity.
 */
public class Smv_PreviewAddSelectedAudioActivity extends BaseActivity implements View.OnClickListener {
    private String videoUri, audioUri;
    private VideoView videoView;
    private MediaPlayer audioPlayer;
    private ProgressDialog progressDialog;
    private AddAudioBroadcast addAudioBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_preview);
        videoUri = getIntent().getStringExtra("videoUri");
        audioUri = getIntent().getStringExtra("audioUri");
        ((TextView) findViewById(R.id.toolbarTitle)).setText("Preview");
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(audioUri);
            // prepare() blocks until the audio is ready, so it can start as soon as the video
            // reports prepared.
            audioPlayer.prepare();
            audioPlayer.setLooping(true);
        } catch (IOException e) {
            Toast.makeText(this, "Can't play the audio", Toast.LENGTH_SHORT).show();
        }
        videoView = findViewById(R.id.preview_videoview);
        videoView.setVideoPath(videoUri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The chosen audio replaces the video's own sound, as the saved video will.
                mp.setVolume(0f, 0f);
                mp.setLooping(true);
                mp.start();
                // Rewinding whenever the video is prepared starts both tracks together from zero.
                audioPlayer.seekTo(0);
                audioPlayer.start();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.apply_loader));
        progressDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            saveVideo();
        } else {
            onBackPressed();
        }
    }

    private void saveVideo() {
        videoView.pause();
        audioPlayer.pause();
        // Takes the text after the last dot, so "clip.mp4" gives "mp4" and an output named
        // video_<millis>.mp4. With no dot, lastIndexOf returns -1 and the whole string is used.
        String extension = videoUri.substring(videoUri.lastIndexOf('.') + 1);
        String outputPath = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/video_" + System.currentTimeMillis() + "." + extension;
        // Registering only on the first save stops repeated saves from adding receivers that would
        // each handle the same broadcast.
        if (addAudioBroadcast == null) {
            addAudioBroadcast = new AddAudioBroadcast();
            registerReceiver(addAudioBroadcast, new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast"));
        }
        Intent intent = new Intent(this, AddExternalAudio.class);
        intent.putExtra("openActivityFlag", "singleAudio");
        intent.putExtra("videoUri", videoUri);
        intent.putExtra("audioUri", audioUri);
        intent.putExtra("ouputPath", outputPath);
        intent.putExtra("extension", extension);
        intent.putExtra("flag", "single");
        // The dialog can't be cancelled, so it stays up until the broadcast arrives.
        progressDialog.show();
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        openSaveActivity(videoUri, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        audioPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        audioPlayer.release();
        // Null when Save was never pressed, since the receiver is only created on the first save.
        if (addAudioBroadcast != null) {
            unregisterReceiver(addAudioBroadcast);
        }
    }

    private class AddAudioBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressDialog.dismiss();
            if ("success".equals(intent.getStringExtra("status"))) {
                // The path comes from the broadcast's "outputpath" extra, not from the local
                // outputPath built in saveVideo.
                openSaveActivity(intent.getStringExtra("outputpath"), true);
            } else {
                Toast.makeText(context, "Failed to add the audio", Toast.LENGTH_LONG).show();
            }
        }
    }
}
