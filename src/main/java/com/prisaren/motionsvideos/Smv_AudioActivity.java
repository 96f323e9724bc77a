/*
 * Lists the device's music from MediaStore in a searchable list, has a cutting service produce a
 * trimmed copy of a chosen song, and then opens the preview screen with that copy and the video.
 * onCreate loads songs through getList and getSongsFromCursor and hands them to SongsListAdapter,
 * and typing in the query box filters that adapter. setSelectedURI takes a song with start and end
 * times, registers a fresh FFMPEGBroadcast, empties the service's text file, builds the output
 * path with getAudioPath and starts CutSongForPreview. The receiver acts on its first broadcast
 * only: on success it opens Smv_PreviewAddSelectedAudioActivity, and otherwise it deletes the
 * output and finishes. The output path is shared through Smv_Const.audioPreviewUri.
 */
package com.prisaren.motionsvideos;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvania.ffmpeg.CutSongForPreview;
import com.elvania.ffmpeg.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

public class Smv_AudioActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Shared by getList and closeCrs: each query stores its cursor here, and closeCrs closes
     * whatever this field holds, not a cursor passed as a parameter.
     */
    private Cursor cursor = null;
    /**
     * The seven columns that getSongsFromCursor looks up by name, so a column dropped here makes
     * its getColumnIndex return -1 there.
     */
    private final String[] projectionSongs = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID
    };
    ArrayList<SongDetail> songDetailsList = new ArrayList<>();
    RelativeLayout relative_layout_error;
    private SongsListAdapter songsListAdapter;
    EditText editTextQuery;
    /**
     * Set both by setSelectedURI and by OperationCheckListener when a radio button in the trim
     * dialog is checked.
     */
    String operation;
    String videoUri, audioUri;
    public int displayWidth, displayHeight;
    public String songName;
    ProgressDialog progressDialog;

    private Intent intent;
    IntentFilter intentFilter;
    /**
     * Only one receiver is kept at a time; setSelectedURI unregisters the previous one before
     * storing a new one, and onDestroy unregisters the last.
     */
    FFMPEGBroadcast audioBroadcast;

    private AdView adView;
    private AdView mAdView;

    private Toolbar toolbar;

    /**
     * Written by setSelectedURI from the song path and read by getAudioPath, so it must be set
     * before the output path is built.
     */
    public String extension;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flags are set before setContentView, so the layout is inflated into a
        // window that already has no status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.smv_activity_allsongs);

        if (Smv_Const.isActive_adMob) {
            try {
                mAdView = findViewById(R.id.adView);
                AdRequest request = new AdRequest.Builder().build();
                mAdView.loadAd(request);
            } catch (Exception e) {
            }
        }

        // Clears the shared preview path, so nothing from an earlier visit remains until
        // setSelectedURI stores a new one.
        Smv_Const.audioPreviewUri = "";

        recyclerView = findViewById(R.id.recycler_allSongs);
        editTextQuery = findViewById(R.id.edit_query);
        relative_layout_error = findViewById(R.id.relative_layout_error);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        Display display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        videoUri = getIntent().getStringExtra("VideoPath");

        // The All case ignores both the id and the filter, so -1 and "" only fill the parameters.
        songDetailsList = getList(this, -1, MediaControl.SonLoadFor.All, "");

        // With no songs the adapter is never created, so later calls through songsListAdapter
        // throw, and the try blocks in onPause and QueryTextWatcher swallow that.
        if (songDetailsList.size() <= 0) {
            relative_layout_error.setVisibility(View.VISIBLE);
        } else {
            if (songsListAdapter != null) {
                recyclerView.setAdapter(songsListAdapter);
            } else {
                songsListAdapter = new SongsListAdapter(this, songDetailsList);
                recyclerView.setAdapter(songsListAdapter);
            }
        }
        editTextQuery.addTextChangedListener(new QueryTextWatcher());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // onPause has already paused the preview, so it is released whether it plays or not.
            if (songsListAdapter.mediaPlayer != null) {
                songsListAdapter.mediaPlayer.stop();
                songsListAdapter.mediaPlayer.release();
            }
            if (audioBroadcast != null) {
                unregisterReceiver(audioBroadcast);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (songsListAdapter.mediaPlayer != null && songsListAdapter.mediaPlayer.isPlaying()) {
                songsListAdapter.mediaPlayer.pause();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called with the picked song; the order matters because extension must be derived before
     * getAudioPath uses it, and the receiver must be registered before the service can answer.
     */
    public void setSelectedURI(String songName, String audioUri, String operation, String starttime, String endtime) {
        this.operation = operation;
        this.audioUri = audioUri;
        this.songName = songName;
        // Pauses any song preview playing in the list so it does not overlap with the cut being
        // produced.
        if (songsListAdapter.mediaPlayer != null && songsListAdapter.mediaPlayer.isPlaying()) {
            songsListAdapter.mediaPlayer.pause();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Audio Processing...");
        progressDialog.show();

        // A song chosen before this one has its receiver taken off, so one broadcast opens one
        // preview.
        if (audioBroadcast != null) {
            unregisterReceiver(audioBroadcast);
        }
        audioBroadcast = new FFMPEGBroadcast();
        intentFilter = new IntentFilter("com.elvania.ffmpeg.FFMPEGBroadcast");
        registerReceiver(audioBroadcast, intentFilter);
        // Empties the service's text file before the new job starts, so the run does not begin
        // with text left over from an earlier job.
        freeFile();
        final Intent intent = new Intent(this, CutSongForPreview.class);
        intent.putExtra("audioUri", audioUri);
        intent.putExtra("videoUri", videoUri);
        // Takes the text after the last dot of the trimmed path; for "/sdcard/Music/song.mp3" this
        // gives "mp3". With no dot, lastIndexOf gives -1, so the whole trimmed path becomes the
        // extension.
        extension = audioUri.trim().substring(audioUri.trim().lastIndexOf(".") + 1, audioUri.trim().length());
        // Stored in the shared constant so the receiver, deleteAudioFile and the preview screen
        // all use the same output path.
        Smv_Const.audioPreviewUri = getAudioPath();
        intent.putExtra("startTime", starttime);
        intent.putExtra("outputPath", Smv_Const.audioPreviewUri);
        intent.putExtra("endTime", endtime);
        startService(intent);
    }

    /**
     * Forwards every edit of the query box to the adapter's filter; the other two callbacks do
     * nothing.
     */
    class QueryTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                songsListAdapter.getFilter().filter(s.toString());
            } catch (Exception e) {
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Picks the MediaStore query by type: All selects every row whose IS_MUSIC is nonzero, Artis
     * and Album match the id with IS_MUSIC=1, and Gener reads the members of genre id without a
     * music condition. The first three sort by TITLE_KEY. A type matched by no case returns the
     * empty list.
     */
    public ArrayList<SongDetail> getList(Context context, long id, MediaControl.SonLoadFor type, String filter) {
        ArrayList<SongDetail> res = new ArrayList<>();
        switch (type) {
            case All:
                ContentResolver musicResolver = context.getContentResolver();
                cursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projectionSongs, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE_KEY);
                return getSongsFromCursor(cursor);
            case Artis:
                cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projectionSongs, MediaStore.Audio.Media.ARTIST_ID + "=" + id + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.TITLE_KEY);
                return getSongsFromCursor(cursor);
            case Album:
                cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projectionSongs, MediaStore.Audio.Media.ALBUM_ID + "=" + id + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.TITLE_KEY);
                return getSongsFromCursor(cursor);
            case Gener:
                cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", id), projectionSongs, null, null, null);
                return getSongsFromCursor(cursor);
        }
        return res;
    }

    /**
     * Opening a PrintWriter on the path truncates the file to zero length, and printing "" then
     * leaves it empty; a missing folder or other failure is ignored.
     */
    public void freeFile() {
        try {
            PrintWriter pw = new PrintWriter(new File(CutSongForPreview.getAudioTextFilePath()));
            pw.print("");
            pw.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns an empty list for a null or empty cursor. On an exception partway through, the rows
     * read so far are kept, and the cursor is closed both in the catch and again afterwards.
     */
    private ArrayList<SongDetail> getSongsFromCursor(Cursor cursor) {
        ArrayList<SongDetail> res = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.getCount() >= 1) {
                    int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    int albumIDIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int urlIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                    int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

                    while (cursor.moveToNext()) {
                        // The artist column is passed twice, once as the fourth argument and once
                        // as the last, and the duration is read as a string.
                        res.add(new SongDetail(false, cursor.getInt(idIndex), cursor.getInt(albumIDIndex), cursor.getString(artistIndex), cursor.getString(titleIndex), cursor.getString(urlIndex), cursor.getString(nameIndex), cursor.getString(durationIndex), cursor.getString(artistIndex)));
                    }
                }
            } catch (Exception e) {
                closeCrs();
                e.printStackTrace();
            }
        }
        closeCrs();
        return res;
    }

    private void closeCrs() {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e("tmessages", e.toString());
            }
        }
    }

    /**
     * Removes both the file on disk and any MediaStore audio row whose DATA equals that path, so
     * the deleted cut no longer appears in media queries.
     */
    public void deleteAudioFile(String audioPath) {
        File file = new File(audioPath);
        file.delete();
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{audioPath});
    }

    /**
     * Sends the video path and the shared preview path to the preview screen; this activity is not
     * finished, so back returns here.
     */
    private void setResultForAudio() {
        intent = new Intent(this, Smv_PreviewAddSelectedAudioActivity.class);
        intent.putExtra("videoUri", videoUri);
        intent.putExtra("audioUri", Smv_Const.audioPreviewUri);
        startActivity(intent);
    }


    /**
     * The dialog cannot be cancelled, so only its two buttons close it. Done opens the preview
     * screen with the same two extras as setResultForAudio.
     */
    public void showTrimAudioDialog(String songName) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_trim_audio);
        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
        Button btn_done = dialog.findViewById(R.id.btn_done);
        TextView textView = dialog.findViewById(R.id.tv_songname);
        textView.setText(songName);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        radioGroup.setOnCheckedChangeListener(new OperationCheckListener());
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                intent = new Intent(Smv_AudioActivity.this, Smv_PreviewAddSelectedAudioActivity.class);
                intent.putExtra("videoUri", videoUri);
                intent.putExtra("audioUri", Smv_Const.audioPreviewUri);
                startActivity(intent);

            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Maps the three radio buttons to the operation strings "single", "multiple" and "segment";
     * any other id leaves operation unchanged.
     */
    class OperationCheckListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.radioButton1) {
                operation = "single";
            } else if (checkedId == R.id.radioButton2) {
                operation = "multiple";
            } else if (checkedId == R.id.radioButton3) {
                operation = "segment";
            }
        }
    }

    // Picks the output folder for the trimmed preview audio, falling back to primary storage
    public String getAudioPath() {
        File mediaStorageDir;
        // From KitKat onward the folder is always VideoMotion/audio on primary external storage.
        // Before that, the hidden folder on SECONDARY_STORAGE is used only when that volume has at
        // least 150,000,000 free bytes and the folder exists or can be created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoMotion/audio");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
        } else if (System.getenv("SECONDARY_STORAGE") != null) {
            mediaStorageDir = new File(System.getenv("SECONDARY_STORAGE") + "/AddAudioToVideo/.temp");
            File file = new File(System.getenv("SECONDARY_STORAGE"));
            if (file.getFreeSpace() < 150000000) {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoMotion/audio");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            } else if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoMotion/audio");
                    if (!mediaStorageDir.exists()) {
                        mediaStorageDir.mkdirs();
                    }
                }
            }
        } else {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoMotion/audio");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
        }
        // The file name is always "AdToV." plus the extension, so each cut with the same extension
        // overwrites the last; with "mp3" on Android 5 this gives
        // <external>/VideoMotion/audio/AdToV.mp3.
        return mediaStorageDir.getAbsolutePath() + "/" + "AdToV." + extension;

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Smv_SaveActivity.class);
        intent.putExtra("VideoPath", videoUri);
        startActivity(intent);
        finish();
    }

    /**
     * Created afresh in each setSelectedURI call, so only_once starts at 0 for every new cut.
     */
    private class FFMPEGBroadcast extends BroadcastReceiver {
        public int only_once;
        Settings settings;

        public FFMPEGBroadcast() {
            this.only_once = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            settings = Settings.getSettings(context);
            // 100 is written on every broadcast before the check, so later broadcasts still
            // overwrite the flag even though they are otherwise ignored; the first one then sets 1
            // on success or 0 on failure.
            settings.SetSuccessFlagVideo(100);
            // Handle only the first broadcast
            if (this.only_once == 0) {
                this.only_once++;
                // Any status other than "success" takes the failure branch.
                if (intent.getStringExtra("status").equals("success")) {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        setResultForAudio();
                        settings.SetSuccessFlagVideo(1);
                    } catch (Exception e) {
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Deletes the partial output, clears the shared path and finishes, so the
                    // preview screen is never opened with a bad file.
                    deleteAudioFile(Smv_Const.audioPreviewUri);
                    Smv_Const.audioPreviewUri = "";
                    settings.SetSuccessFlagVideo(0);
                    Toast.makeText(context, "There appears to be some issue with this file.\n Please try with another File.", Toast.LENGTH_LONG).show();
                    setResultCode(0);
                    finish();
                }
            }
        }
    }

    /**
     * Closes this activity when its view is clicked.
     */
    class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

}
