/*
 * Lets the user pick a song from the device's audio files, choose where it starts with a two-thumb
 * seek bar, and lay it over a video as its sound track. Picking a song copies it in the background
 * to a fixed app file. playSong then plays that copy in a loop while StateObserver moves the seek
 * bar's progress every 50 ms and, once the thumbs have moved, keeps playback between them. Saving
 * runs two FFmpeg commands in order: audioFlag marks the first, which cuts the song from
 * startingTime, and its success starts the merge with the incoming video. After the merge the save
 * screen opens with the new video path and this screen finishes.
 */
package com.prisaren.motionsvideos;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Smv_VideoMusicActivity extends BaseActivity implements View.OnClickListener {
    private TextView toolbarTitle;
    private ImageView btnBack,btnSave,btn_play;
    private ListView audioListView;
    private MusicAdapter adapter;
    private ArrayList<MusicInfo> allAudio;
    private LinearLayout music_control_layout;
    private ProgressDialog progressDialog;
    private FFmpeg ffmpeg;
    private String videoInputPath;
    /**
     * Left-thumb position in milliseconds last acted on; StateObserver seeks back to it when
     * playback reaches the right thumb.
     */
    int startPos;
    /**
     * Set to 1 by the first seek bar change, and this class's code never sets it back; from then
     * on StateObserver stops or loops playback at the right thumb instead of just following the
     * song.
     */
    private int oneTimeFlag;
    private String output_audio_path;
    /**
     * 1 while the audio cut is the running command, so its onSuccess starts the merge; it is reset
     * to 0 before the merge, so the merge's onSuccess opens the save screen.
     */
    private int audioFlag=0;
    private String commandStr="";
    private MediaPlayer player = null;
    private VideoSliceSeekBar seekbars = null;
    private  String video_output_path;
    /**
     * hh:mm:ss forms of the two thumbs, set by SeekBarValueChanged; startingTime is the -ss value
     * of the cut.
     */
    private String startingTime = "00:00:00",endingTime = "00:00:00";
    /**
     * noselectSong becomes 1 once a song is picked, and saving is refused while it is 0;
     * selectSongRange is reset to 0 on each pick and chooses the branch in mergeAudioVideo.
     */
    private int noselectSong,selectSongRange;
    /**
     * Path of the copied song now playing, set by playSong and used as the cut's input.
     */
    private String input_audio_path;
    private TextView total_time,current_time,song_name,play_stop;
    private final static String TAG = "Smv_VideoMusicActivity";
    // Progress Observer for MediaPlayer
    private StateObserver videoStateObserver = new StateObserver();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.videomusic);
        Intent intent = getIntent();
        if(intent!=null){
            // The video to merge arrives under the "VideoPath" extra; without an intent it stays
            // null.
            videoInputPath = intent.getStringExtra("VideoPath");
        }
        allAudio = getAudioFiles(getApplicationContext());
        audioListView = findViewById(R.id.audioListView);
        if (adapter == null) {
            adapter = new MusicAdapter(this, allAudio);
            audioListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        total_time=findViewById(R.id.total_time);
        current_time=findViewById(R.id.current_time);
        song_name=findViewById(R.id.song_name);
        seekbars=findViewById(R.id.seek_bar);
        btn_play=findViewById(R.id.play_music);
        play_stop=findViewById(R.id.play_stop);
        toolbarTitle=findViewById(R.id.toolbarTitle);
        music_control_layout=findViewById(R.id.music_control_layout);
        btnBack=findViewById(R.id.btn_back);
        btnSave=findViewById(R.id.btn_save);
        btnBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        // Must come after the adapter is created above; list taps go to SongSelectCallback.
        adapter.setItemClickCallback(new SongSelectCallback());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.apply_loader));
        progressDialog.setCancelable(false);
        // The FFmpeg binary is loaded once here; if the load fails, a dialog appears that closes
        // the screen.
        loadFFMpegBinary();
    }

    private void copyAudioFile(String audiopath,String audioname,long duration){
        // Replaces the progressDialog field, so later show and dismiss calls, including those in
        // onPostExecute and mergeAudioVideo, act on this newest dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.apply_loader));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
     // The copy runs off the main thread, and the spinner stays up until onPostExecute dismisses
     // it.
     new CopyAudioTask(audiopath,audioname,duration).execute("");
    }
    private class CopyAudioTask extends AsyncTask<String, Void, Boolean>{
        String songTitle,audioPath,copyAudioPath;
        long songDuration;

        public CopyAudioTask(String audiopath,String audioname,long duration) {
            this.audioPath = audiopath;
            this.songTitle = audioname;
            this.songDuration = duration;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Every pick copies to the same audio.mp3, overwriting the previous song's copy.
                copyAudioPath = makeSubAppFolder(makeAppFolder("VideoMotion"),"audio")+ "/audio.mp3";
                // Both streams are closed whether the copy ends or fails.
                try (FileInputStream inStream = new FileInputStream(audioPath);
                     FileOutputStream outStream = new FileOutputStream(copyAudioPath)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of file, which ends the loop.
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy is reported, so onPostExecute plays only a whole copy.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            if (aBoolean) {
                // playSong gets the copy, not the original path, so the copy becomes
                // input_audio_path for the cut.
                playSong(copyAudioPath,songTitle);
            } else {
                Toast.makeText(Smv_VideoMusicActivity.this,"Fail",Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Reacts to a song tapped in the list: marks a song as chosen, shows the player controls,
     * stops current playback and starts copying the new song.
     */
    class SongSelectCallback implements SingleCallback<Boolean, MusicInfo, Integer> {

        @Override
        public void onSingleCallback(Boolean b, MusicInfo audioList, Integer position) {
            if(audioList!=null){
                adapter.notifyDataSetChanged();
                noselectSong=1;
                selectSongRange=0;
                music_control_layout.setVisibility(View.VISIBLE);
                if(player!=null) {
                    if (player.isPlaying()) {
                        player.stop();

                    }
                }
                // The current player is released and replaced later in playSong, once the copy
                // finishes.
                copyAudioFile(audioList.getAudiopath(),audioList.getAudioname(),audioList.getDuration());
            }
        }
    }
    // Formats milliseconds as minutes:seconds, optionally zero-padding the minutes
    public  static String getTimeForTrackFormat(int timeInMillis, boolean padMinutes) {
        // For 125000 ms: minutes 2, seconds (125000 - 120000) / 1000 = 5, giving "02:05" when
        // padded and "2:05" when not; minutes are not wrapped at 60.
        int minutes = timeInMillis / 60000;
        int seconds = (timeInMillis - minutes * 60 * 1000) / 1000;
        String result = (padMinutes && minutes < 10 ? "0" : "") + minutes + ":";
        if (seconds < 10) {
            return result + "0" + seconds;
        }
        return result + seconds;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                mergeAudioVideo();
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.play_music:
                // play_stop's text holds the play state: "isPlaying" pauses, and any other text
                // starts the player, which exists only after playSong has run.
                if(play_stop.getText().equals("isPlaying")){
                    player.pause();
                    play_stop.setText("isPause");
                    btn_play.setImageResource(R.drawable.ic_btn_play);
                }else{
                    player.start();
                    play_stop.setText("isPlaying");
                    btn_play.setImageResource(R.drawable.ic_btn_pause);
                }
                break;
        }
    }

    /**
     * Starts the save: shows a toast when no song is picked, otherwise pauses playback, sets the
     * play button to paused and runs the cut command, whose success runs the merge.
     */
    private void mergeAudioVideo(){
        progressDialog.show();
        String outPutPath = makeAppFolder("SlowMotion");
        String outpath=makeSubAppFolder(outPutPath,"Audio");
        // Each save writes a new video file named by the current time in milliseconds, while the
        // cut audio always overwrites default.mp3 in the Audio subfolder, as -y allows.
        output_audio_path = outpath+"/default.mp3";
        video_output_path = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/video_" + System.currentTimeMillis() + ".mp4";
        if(noselectSong==0){
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Select song", Toast.LENGTH_SHORT).show();
        }else if(selectSongRange == 1) {
            // Marks the command about to run as the cut, so onSuccess in execFFmpegBinary chains
            // the merge.
            audioFlag = 1;
             commandStr="";
                if (player.isPlaying()) {
                    player.pause();
                }
                play_stop.setText("isPause");
                btn_play.setImageResource(R.drawable.ic_btn_play);
            try {
                // This cut runs first: it copies the audio stream of the chosen song from
                // startingTime onward into output_audio_path, and its success starts the merge.
                commandStr ="-i "+input_audio_path+" -strict experimental -acodec copy -ss "+startingTime+" -y "+output_audio_path;
                // Arguments are split on single spaces; for example, startingTime "00:01:05" makes
                // the cut copy the audio from 65 seconds on.
                final String cmds[] = commandStr.split(" ");
                if (cmds.length != 0)
                    execFFmpegBinary(cmds);
                else {
                    progressDialog.dismiss();
                    Toast.makeText(this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                progressDialog.dismiss();
                e.printStackTrace();
            }
        }else{
            // Runs the same cut as above, with startingTime from the left thumb, or its initial
            // 00:00:00 if the seek bar has not reported a change.
            audioFlag = 1;
            commandStr="";
                if (player.isPlaying()) {
                    player.pause();
                }
            play_stop.setText("isPause");
            btn_play.setImageResource(R.drawable.ic_btn_play);
            try {
                commandStr ="-i "+input_audio_path+" -strict experimental -acodec copy -ss "+startingTime+" -y "+output_audio_path;
                final String cmds[] = commandStr.split(" ");
                if (cmds.length != 0)
                    execFFmpegBinary(cmds);
                else {progressDialog.dismiss();
                    Toast.makeText(this, getString(R.string.empty_command_toast), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                progressDialog.dismiss();
                e.printStackTrace();
            }
        }
    }

    /**
     * loadBinary reports through FFmpegLoadHandler; devices the library rejects throw
     * FFmpegNotSupportedException, which shows the exit dialog.
     */
    private void loadFFMpegBinary() {
        try {
            if (ffmpeg == null) {
                Log.d(TAG, "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new FFmpegLoadHandler());
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        } catch (Exception e) {
            Log.d(TAG, "EXception no controlada : " + e);
        }
    }

    class FFmpegLoadHandler extends LoadBinaryResponseHandler{
        @Override
        public void onFailure() {
            // Without the binary no command can run, so the dialog's only button closes the
            // screen.
            showUnsupportedExceptionDialog();
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "ffmpeg : correct Loaded");
        }
    }
    @SuppressLint("ResourceType")
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(Smv_VideoMusicActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.device_not_supported))
                .setMessage(getResources().getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new ExitDialogClickListener())
                .create()
                .show();

    }
    class ExitDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The alert cannot be cancelled, so this button is its only way out, and it finishes
            // the activity.
            Smv_VideoMusicActivity.this.finish();
        }
    }

    /**
     * Runs one FFmpeg command and routes its result: the cut's success queues the merge, the
     * merge's success opens the save screen, and onFinish dismisses the progress dialog.
     */
    private void execFFmpegBinary(final String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.d(TAG, "FAILED with output : " + s);
                    // Failure only logs and shows a toast; the chain stops here, since neither the
                    // merge nor the save screen is started.
                    Toast.makeText(Smv_VideoMusicActivity.this,"Fail",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String s) {
                    Log.d(TAG, "SUCCESS with output : " + s);
                    if (audioFlag == 1) {
                        // The cut song is ready: the merge puts it on the video as its sound. It is
                        // posted so that this command's onFinish runs before the merge starts.
                        audioFlag = 0;
                        // Takes the first video stream of the input video and the first audio
                        // stream of the cut song; -shortest ends the output when the shorter of
                        // the two ends.
                        final String[] mergeCmds = ("-i " + videoInputPath + " -i " + output_audio_path + " -strict experimental -vcodec mpeg4 -b 2097152 -c copy -map 0:v:0 -map 1:a:0 -shortest " + video_output_path).split(" ");
                        audioListView.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.show();
                                execFFmpegBinary(mergeCmds);
                            }
                        });
                        return;
                    }
                    // After the merge, the earlier save screen is closed through its static
                    // reference before a new one opens with video_output_path.
                    Smv_SaveActivity.saveActivity.finish();
                    Intent intent = new Intent(Smv_VideoMusicActivity.this,Smv_SaveActivity.class);
                    intent.putExtra("VideoPath", video_output_path);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onProgress(String s) {
                    Log.d(TAG, "progress : " + s);
                    // FFmpeg progress lines carry "time=", and the message is reset to the same
                    // loader text.
                    if (s.contains("time=")) {

                        progressDialog.setMessage(getResources().getString(R.string.apply_loader));
                    }
                }

                @Override
                public void onStart() {
                        Log.d(TAG, "Started command : ffmpeg " + command);
                        progressDialog.setMessage(getResources().getString(R.string.apply_loader));
                }

                @Override
                public void onFinish() {

                        Log.d(TAG, "Finished command : ffmpeg " + command);
                        progressDialog.dismiss();

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Thrown when another command is still running; this command is then dropped, with
            // only a log entry.
            Log.e(TAG, "execFFmpegBinary: "+e );
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(player!=null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes on return whenever a player exists, whatever play_stop shows.
        if(player!=null) {

            player.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The 50 ms progress chain and the song's player end with the screen.
        videoStateObserver.removeCallbacksAndMessages(null);
        if(player!=null) {
            player.release();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first; stopping here ends the sound at once rather than at the
        // release in onDestroy.
        super.onBackPressed();
        if(player!=null) {
            player.stop();
        }
    }

    /**
     * Plays the song at path in a loop, resets the seek bar to span it and restarts progress
     * observing.
     */
    public  void playSong(String path,String name){

        input_audio_path = path;

        song_name.setText(name);
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            player.release();
        }
        // A new MediaPlayer is made for each song; the earlier one is released here.
        player = new MediaPlayer();
        try {
            player.setDataSource(input_audio_path);
            player.prepare();
            player.setLooping(true);
            player.start();
            // Once playback has started, the thumbs span the whole song (for example 0 and 180000
            // for a three-minute track), and playback restarts from 0 before observing begins.
            if (player.isPlaying()) {
                seekbars.setLeftProgress(0);
                seekbars.setRightProgress(player.getDuration());

                player.pause();
                player.seekTo(0);
                player.start();
                videoStateObserver.startVideoProgressObserving();
            }
            // The seek bar's range is the song length in milliseconds, and its changes go to a new
            // SeekBarChangeHandler.
            seekbars.setMaxValue(player.getDuration());
            seekbars.setSeekBarChangeListener(new SeekBarChangeHandler());
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    class SeekBarChangeHandler implements VideoSliceSeekBar.SeekBarChangeListener {

        @Override
        public void SeekBarValueChanged(int leftThumb, int rightThumb) {
            // The left thumb's time goes into total_time and the right thumb's into current_time.
            total_time.setText(getTimeForTrackFormat(leftThumb, true));
            current_time.setText(getTimeForTrackFormat(rightThumb, true));
            // From now on StateObserver keeps playback between the thumbs.
            oneTimeFlag = 1;

            // For leftThumb 3725000 ms: hours 1, minutes 62 % 60 = 2, seconds 3725 % 60 = 5, so
            // startingTime is "01:02:05"; hours wrap at 24.
            int hours = (int) TimeUnit.MILLISECONDS.toHours(leftThumb) % 24;
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(leftThumb) % 60;
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(leftThumb) % 60;
            startingTime = String.format("%02d:%02d:%02d", hours,minutes,seconds);
            Log.e(TAG, "SeekBarValueChanged startingTime: "+startingTime );
            hours = (int) TimeUnit.MILLISECONDS.toHours(rightThumb) % 24;
            minutes = (int) TimeUnit.MILLISECONDS.toMinutes(rightThumb) % 60;
            seconds = (int) TimeUnit.MILLISECONDS.toSeconds(rightThumb) % 60;
            endingTime = String.format("%02d:%02d:%02d", hours,minutes,seconds);
            Log.e(TAG, "SeekBarValueChanged endingTime: "+endingTime );
            // Only a moved left thumb, while playing, restarts playback and observing from the new
            // start; moving only the right thumb leaves playback where it is.
            if (startPos == leftThumb) {

                startPos = leftThumb;
            } else if (startPos != leftThumb && player.isPlaying()) {
                player.pause();
                player.seekTo(seekbars.getLeftProgress());
                startPos = leftThumb;
                seekbars.videoPlayingProgress(seekbars.getLeftProgress());
                player.start();
                videoStateObserver.startVideoProgressObserving();
            }
        }
    }

    /**
     * Runs the progress loop on the activity's thread: each message updates the seek bar and
     * queues ProgressLogRunnable 50 ms later, which queues the next message.
     */
    private class StateObserver extends Handler {
        /**
         * Keeps at most one start message queued; handleMessage clears it so the next round can
         * queue again.
         */
        private boolean alreadyStarted = false;
        private Runnable observerWork = new ProgressLogRunnable();

        // Starting the handler to call observerWork Runnable.
        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            alreadyStarted = false;
            // Observing starts only from playSong and the seek bar handler, both of which run
            // after a player exists.
            seekbars.videoPlayingProgress(player.getCurrentPosition());
            // Before any thumb change, progress simply follows the looping song.
            if (oneTimeFlag == 0) {
                postDelayed(observerWork, 50); // 50 is time in miliseconds.
            } else {
                // Past the right thumb, or when paused, the loop stops; if still playing, it seeks
                // back to startPos and starts a new loop, so a range of 10000 to 20000 restarts at
                // 10000 once the position reaches 20000.
                if (player.isPlaying() && player.getCurrentPosition() < seekbars.getRightProgress()) {
                    postDelayed(observerWork, 50); // 50 is time in miliseconds.
                } else {
                    if (player.isPlaying()) {
                        player.pause();
                        player.seekTo(startPos);
                        seekbars.videoPlayingProgress(seekbars.getLeftProgress());
                        player.start();
                        videoStateObserver.startVideoProgressObserving();
                    }
                    seekbars.setSliceBlocked(false);
                    seekbars.removeVideoStatusThumb();
                }
            }

        }

        class ProgressLogRunnable implements Runnable {
            @Override
            public void run() {
                // For 125000 ms: totalSecs 125, minutes 2, seconds 5, logged as "02:05"; then the
                // next round is queued.
                int totalSecs = player.getCurrentPosition() / 1000;
                int minutes = (totalSecs % 3600) / 60;
                int seconds = totalSecs % 60;
                Log.e(TAG, "run: "+String.format("%02d:%02d", minutes, seconds));
                startVideoProgressObserving();
            }
        }
    }
}
