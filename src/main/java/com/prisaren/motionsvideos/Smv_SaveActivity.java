/*
 * Shows an edited video looping in a VideoView fitted to its container, and lets the user save a
 * copy to the app's video folder, share it, or go on to another editing screen. Taps on save,
 * filter, reverse and music first store a choice in admob. If an interstitial ad is loaded, the ad
 * is shown and its close callback carries out that choice; otherwise the choice runs at once.
 * Saving copies the input file on an AsyncTask, adds the copy to MediaStore and reports the result
 * in a Snackbar anchored on the tapped view. The oneTimeSave flag is shared by saveFile and the
 * task, so after one successful copy further saves on this screen are refused.
 */
package com.prisaren.motionsvideos;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Random;

public class Smv_SaveActivity extends BaseActivity {
    public static Smv_SaveActivity saveActivity;
    ImageView app_avtrimmer;
    ImageView app_gifmaker;
    ImageView app_loopvideo;
    ImageView app_videokit;
    ImageView app_videoreverser;
    /**
     * The view from the last save tap, kept so that onAdClosed can anchor the save Snackbar on it
     * when the save waits behind an ad; it stays null until save is tapped.
     */
    private View view;
    private ImageView btn_back;
    private Button btn_save;
    private Button btn_share;
    private File outputFolder;
    private ProgressDialog mProgressDialog;
    private static final String TAG = "Smv_SaveActivity";
    private String videoInputPath;
    private VideoView videoView;
    private ImageView video_filter;
    private ImageView video_music;
    private ImageView video_reverse;
    private ImageView video_text;
    private TextView toolbarTitle;
    /**
     * Holds 0 while saving is allowed and 1 once a copy has started or succeeded; saveFile sets it
     * and a failed task resets it.
     */
    private int oneTimeSave = 0;
    private Typeface typeface;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Holds the action to run when the interstitial closes: 1 opens the filter screen, 2 opens the
     * reverse screen, 3 opens the audio screen and 4 saves. Each listener sets it before calling
     * show().
     */
    private int admob;
    public static int rateAppFlag;
    private RelativeLayout mLinearVideo;


    /**
     * Loads the next interstitial into the shared mInterstitialAd. It is called once during setup
     * and again after each close branch, so a fresh ad can be ready for the next tap.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and setContentView, so the first layout
        // is already drawn without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smv_save_activity);
        getSupportActionBar().hide();

        // Creates the app folder and its video subfolder at startup. SaveVideoTask builds them
        // again before it writes.
        String Final_OutputPath = makeAppFolder("VideoMotion");

        makeSubAppFolder(Final_OutputPath, "video");
        saveActivity = Smv_SaveActivity.this;

        // With no extras, videoInputPath stays null, and both playback and saving then receive
        // null.
        if (getIntent().getExtras() != null) {
            videoInputPath = getIntent().getExtras().getString("VideoPath");
        }
        // The interstitial object is created even when ads are off, so the isLoaded() checks in
        // the listeners have an object to call. When it is never loaded, every tap goes straight
        // to its action.
        mInterstitialAd = new InterstitialAd(this);

        // Any exception during ad setup is caught and ignored, and the screen carries on without
        // ads.
        if (Smv_Const.isActive_adMob) {
            try {
                this.mAdView = findViewById(R.id.adView);
                this.mAdView.loadAd(new AdRequest.Builder().build());
                this.mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
                this.mInterstitialAd.setAdListener(new AdListener() {
                    public void onAdClosed() {
                        // Branches 1 to 3 replace this screen with the next editor and request a
                        // new ad after finish(). Branch 4 stays on this screen and saves using the
                        // view stored by SaveClickListener.
                        if (admob == 1) {
                            Intent intent = new Intent(Smv_SaveActivity.this, Smv_FilterActivity.class);
                            intent.putExtra("VideoPath", videoInputPath);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            requestNewInterstitial();

                        }
                        if (admob == 2) {
                            Intent intent2 = new Intent(Smv_SaveActivity.this, Smv_VideoReverseActivity.class);
                            intent2.putExtra("VideoPath", videoInputPath);
                            startActivity(intent2);
                            finish();
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            requestNewInterstitial();
                        }
                        if (admob == 3) {
                            Intent intent3 = new Intent(Smv_SaveActivity.this, Smv_AudioActivity.class);
                            intent3.putExtra("VideoPath", videoInputPath);
                            startActivity(intent3);
                            finish();
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            requestNewInterstitial();
                        }
                        if (admob == 4) {
                            rateDialog();
                            saveFile(view);
                            requestNewInterstitial();
                        }
                    }

                    public void onAdLoaded() {
                    }
                });

                requestNewInterstitial();

            } catch (Exception e) {

            }
        }

        this.btn_back = findViewById(R.id.btn_back_save);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setTypeface(typeface);

        this.btn_save = findViewById(R.id.save);
        btn_save.setTypeface(setCustomFont());
        this.btn_share = findViewById(R.id.share);
        btn_share.setTypeface(setCustomFont());


        // Each of the five promo images passes the same store address to rateApp.
        app_loopvideo = findViewById(R.id.app_loopvideo);
        app_gifmaker = findViewById(R.id.app_gifmaker);
        app_avtrimmer = findViewById(R.id.app_avtrimmer);
        app_videokit = findViewById(R.id.app_videokit);
        app_videoreverser = findViewById(R.id.app_videoreverser);

        app_loopvideo.setOnClickListener(new LoopVideoPromoClickListener());
        app_gifmaker.setOnClickListener(new GifMakerPromoClickListener());
        app_avtrimmer.setOnClickListener(new AvTrimmerPromoClickListener());
        app_videokit.setOnClickListener(new VideoKitPromoClickListener());
        app_videoreverser.setOnClickListener(new VideoReverserPromoClickListener());


        this.videoView = findViewById(R.id.save_videoview);
        mLinearVideo = findViewById(R.id.layout_surface_view);
        // playFile runs only after videoView and mLinearVideo are found, because its prepare
        // callback reads both.
        playFile();
        this.video_filter = findViewById(R.id.video_filter);
        this.video_reverse = findViewById(R.id.video_reverse);
        this.video_music = findViewById(R.id.video_music);
        this.video_text = findViewById(R.id.video_text);

        btn_save.setOnClickListener(new SaveClickListener());
        btn_share.setOnClickListener(new ShareClickListener());
        btn_back.setOnClickListener(new BackClickListener());
        video_music.setOnClickListener(new MusicClickListener());
        // The filter and reverse listeners set admob before show() so that onAdClosed knows which
        // screen to open. With no ad loaded, they open that screen directly and finish this one.
        this.video_filter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                admob = 1;
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Intent intent = new Intent(Smv_SaveActivity.this, Smv_FilterActivity.class);
                    intent.putExtra("VideoPath", videoInputPath);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }
        });
        this.video_reverse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                admob = 2;
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Intent intent = new Intent(Smv_SaveActivity.this, Smv_VideoReverseActivity.class);
                    intent.putExtra("VideoPath", videoInputPath);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                }
            }
        });
        // The text editor opens without an ad and passes a default caption along with the video
        // path.
        video_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Smv_SaveActivity.this, AddTextToVideo.class);
                intent.putExtra("VideoPath", videoInputPath);
                intent.putExtra("defaulttext", "Double Tap To Edit");
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

    }

    private void rateDialog() {
        Log.e(TAG, "rateDialog: " + rateAppFlag);
        if (rateAppFlag == 0) {
            new Random().nextInt(2);
        }
    }


    /**
     * Loads videoInputPath into the VideoView. Once it is prepared, the view is resized to keep
     * the video's aspect ratio inside mLinearVideo, and playback starts.
     */
    public void playFile() {
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoInputPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Example: a 1920x1080 video (ratio 1.78) in a 1080x1920 container (ratio 0.5625)
                // takes the first branch and gets width 1080 and height 1080/1.78 = 607. A
                // 1080x1920 video (0.5625) in a 1080x1600 container (0.675) takes the else branch
                // and gets width 1600*0.5625 = 900 and height 1600. If the container has zero
                // height, the float ratio is infinite or NaN, so the comparison is false and the
                // else branch gives width 0.
                float videoRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
                int screenWidth = mLinearVideo.getWidth();
                int screenHeight = mLinearVideo.getHeight();
                float screenRatio = (float) screenWidth / screenHeight;
                ViewGroup.LayoutParams lp = videoView.getLayoutParams();

                if (videoRatio > screenRatio) {
                    lp.width = screenWidth;
                    lp.height = (int) (screenWidth / videoRatio);
                } else {
                    lp.width = (int) (screenHeight * videoRatio);
                    lp.height = screenHeight;
                }

                videoView.setLayoutParams(lp);
                mp.start();
            }
        });


        // Restarting the player when playback ends makes the preview loop for as long as the
        // screen is open.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    /**
     * Shows a non-cancellable spinner, then either starts the background copy or reports that the
     * file is already saved. SaveVideoTask dismisses the spinner when it finishes.
     */
    private void saveFile(final View view) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.apply_loader));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        ProgressBar progress_bar = new ProgressBar(this);
        // mutate() gives this drawable its own state, so the tint does not change the shared
        // indeterminate drawable used by other progress bars.
        Drawable mDrawable = progress_bar.getIndeterminateDrawable().mutate();
        mDrawable.setColorFilter(ContextCompat.getColor(Smv_SaveActivity.this, R.color.circle_progress_color), PorterDuff.Mode.SRC_IN);

        mProgressDialog.setIndeterminateDrawable(mDrawable);
        mProgressDialog.show();
        String Final_OutputPath = makeAppFolder("VideoMotion");
        makeSubAppFolder(Final_OutputPath, "video");

        // Only the first call copies the file, unless its copy fails. The flag is set before the
        // background copy starts, so a second tap during the copy is also refused and gets the
        // "already saved" message.
        if (this.oneTimeSave == 0) {
            oneTimeSave = 1;
            saveVideoFile(videoInputPath, view);
        } else {
            mProgressDialog.dismiss();
            Snackbar.make(view, "File Already Saved", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The string passed to execute is not read by doInBackground.
     */
    private void saveVideoFile(String inputpath, View view) {
        new SaveVideoTask(inputpath, view).execute("");
    }

    /**
     * Passes the input path to deleteTempFile before leaving. The back button also ends up here,
     * but the routes to other editors keep the file.
     */
    public void onBackPressed() {
        deleteTempFile(this.videoInputPath);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * onPause pauses the preview and onResume restarts it, so playback follows the screen's
     * visibility.
     */
    protected void onPause() {
        this.videoView.pause();
        super.onPause();
    }

    protected void onDestroy() {
        this.videoView.stopPlayback();
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        this.videoView.start();
    }

    /**
     * Handles the result for request code 627 and reads the video and audio extras. The operation
     * extra must be present. A value of "single" opens the audio preview, and any OK result with
     * this code closes this screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 627 && resultCode == RESULT_OK) {
            String videoPath = data.getStringExtra("videoUri");
            String audioPath = data.getStringExtra("audioUri");
            if (data.getStringExtra("operation").equalsIgnoreCase("single")) {
                Intent intent = new Intent(this, Smv_PreviewAddSelectedAudioActivity.class);
                intent.putExtra("videoUri", videoPath);
                intent.putExtra("audioUri", audioPath);
                startActivity(intent);
            }
            finish();
        }
    }

    /* Save Video File */
    private class SaveVideoTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The destination path, built in doInBackground on the worker thread before any bytes are
         * copied.
         */
        String savedPath;
        View anchorView;
        String videoPath;

        public SaveVideoTask(String videoPath, View view) {
            this.videoPath = videoPath;
            this.anchorView = view;
        }


        protected Boolean doInBackground(String... strings) {
            // Only a whole copy counts as saved; a refused MediaStore row after it does not undo it.
            boolean copied = false;
            try {
                int len;
                String folder = makeAppFolder("VideoMotion");
                // Names the copy after the current epoch milliseconds. For example, a time of 1000
                // gives ".../video/Vid_1000.mp4", so saves made in different milliseconds never
                // overwrite each other.
                savedPath = makeSubAppFolder(folder, "video") + "/" + "Vid_" + String.valueOf(new Date().getTime()) + ".mp4";

                // Copies in 1 KB chunks. read() returns -1 at end of file, which ends the loop.
                // Both streams are closed whether the copy ends or fails.
                try (FileInputStream in = new FileInputStream(videoPath);
                     FileOutputStream out = new FileOutputStream(savedPath)) {
                    byte[] buf = new byte[1024];
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                copied = true;

                // Adds the copy to the external video table by its file path, date and MIME type
                // so that it shows up in media apps. The Uri returned by insert is not used.
                ContentValues values = new ContentValues();

                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.DATA, savedPath);

                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return copied;
        }

        /**
         * Runs on the UI thread after the copy. The spinner is dismissed before the outcome is
         * reported on the view captured when the task was created.
         */
        protected void onPostExecute(Boolean aBoolean) {
            mProgressDialog.dismiss();
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                Snackbar.make(this.anchorView, "File Saved", Snackbar.LENGTH_LONG).show();
            } else {
                // A failed copy leaves the save open for another try.
                oneTimeSave = 0;
                Snackbar.make(this.anchorView, "Failed to save Video", Snackbar.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Goes through onBackPressed so that the temp-file deletion and the slide transition also
     * apply to the on-screen button.
     */
    class BackClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Smv_SaveActivity.this.onBackPressed();
        }
    }

    class SaveClickListener implements View.OnClickListener {


        /**
         * The tapped view is stored in the field so that the ad's close callback can save with the
         * same Snackbar anchor. Without an ad, the save runs at once on v.
         */
        public void onClick(View v) {
            admob = 4;
            view = v;
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                rateDialog();
                saveFile(v);
            }
        }
    }

    class VideoReverserPromoClickListener implements View.OnClickListener {
        public void onClick(View view) {
            rateApp("https://play.google.com/store/apps/details?id=test");

        }
    }

    class VideoKitPromoClickListener implements View.OnClickListener {
        public void onClick(View view) {
            rateApp("https://play.google.com/store/apps/details?id=test");

        }
    }

    class AvTrimmerPromoClickListener implements View.OnClickListener {
        public void onClick(View view) {
            rateApp("https://play.google.com/store/apps/details?id=test");
        }
    }

    class GifMakerPromoClickListener implements View.OnClickListener {
        public void onClick(View view) {
            rateApp("https://play.google.com/store/apps/details?id=test");

        }
    }

    class LoopVideoPromoClickListener implements View.OnClickListener {
        public void onClick(View view) {
            rateApp("https://play.google.com/store/apps/details?id=test");

        }
    }

    /**
     * Same ad-or-navigate pattern as filter and reverse, with action 3. The return keeps the
     * direct navigation from running while an ad is showing.
     */
    class MusicClickListener implements View.OnClickListener {
        public void onClick(View v) {
            admob = 3;
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                return;
            }
            Intent intent = new Intent(Smv_SaveActivity.this, Smv_AudioActivity.class);
            intent.putExtra("VideoPath", videoInputPath);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * Scans the input path, not the saved copy, so that the media scanner supplies a content Uri.
     * The share chooser opens only in the scan callback.
     */
    class ShareClickListener implements View.OnClickListener {
        public void onClick(View v) {
            rateDialog();

            try {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{videoInputPath}, null, new ShareScanCompletedListener());
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }

        class ShareScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
            /**
             * The scanner passes a null uri when the scan fails, and that null would then be
             * placed in EXTRA_STREAM.
             */
            public void onScanCompleted(String path, Uri uri) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(Intent.createChooser(intent, "Share Video"));
            }
        }
    }


}
