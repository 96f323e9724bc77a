package com.prisaren.motionsvideos;

import android.content.Context;

import java.io.File;

public class FileUtil {

    static File getDataFolder(Context context, String name) {
        File folder = new File(context.getFilesDir(), name);
        folder.mkdirs();
        return folder;
    }

    /* A new, not yet written PNG file in the app's data folder; null if the folder can't be made */
    public static File getNewFile(Context context, String folder) {
        File dir = getDataFolder(context, folder);
        return dir.isDirectory() ? new File(dir, System.currentTimeMillis() + ".png") : null;
    }
}
