package com.prisaren.motionsvideos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Helpers shared by the screens: the app's font, its folders on external storage and in its own
 * data, temp-file clean-up, store links and the device's audio list.
 */
public class BaseActivity extends AppCompatActivity {

    public Typeface setCustomFont() {
        return Typeface.createFromAsset(getAssets(), "app_font.ttf");
    }

    /* Creates <external storage>/name and returns its path */
    public String makeAppFolder(String name) {
        return makeSubAppFolder(Environment.getExternalStorageDirectory().getPath(), name);
    }

    public String makeSubAppFolder(String folder, String name) {
        File subFolder = new File(folder, name);
        subFolder.mkdirs();
        return subFolder.getAbsolutePath();
    }

    /* A folder in the app's own data, for temp files that no other app sees */
    public String makeAppDataFolder(String name) {
        return FileUtil.getDataFolder(this, name).getAbsolutePath();
    }

    /* The file names in an assets folder, such as the fonts of the text dialog */
    public ArrayList<String> getAllFont(String assetFolder) {
        try {
            return new ArrayList<>(Arrays.asList(getAssets().list(assetFolder)));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /* Removes the sticker renders left by a save */
    public void deleteTemp() {
        File[] files = new File(makeAppDataFolder("Sticker")).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /* Deletes the file and its MediaStore row, if it has one */
    public void deleteTempFile(String path) {
        if (path == null) {
            return;
        }
        new File(path).delete();
        try {
            getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (SecurityException e) {
            // MediaStore refuses rows that this app doesn't own, and may refuse a path with no row.
        }
    }

    public void rateApp(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show();
        }
    }

    /* Opens the hub with the video and closes this screen, sliding forward or back */
    protected void openSaveActivity(String videoPath, boolean forward) {
        Intent intent = new Intent(this, Smv_SaveActivity.class);
        intent.putExtra("VideoPath", videoPath);
        startActivity(intent);
        finish();
        overridePendingTransition(forward ? R.anim.slide_from_right : R.anim.slide_from_left, forward ? R.anim.slide_to_left : R.anim.slide_to_right);
    }

    public ArrayList<MusicInfo> getAudioFiles(Context context) {
        ArrayList<MusicInfo> audioFiles = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                audioFiles.add(new MusicInfo(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
            }
            cursor.close();
        }
        return audioFiles;
    }
}
