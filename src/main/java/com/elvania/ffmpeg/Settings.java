/*
 * Keeps job flags in a private SharedPreferences file named by PREFS. Each getSettings call wraps
 * a fresh handle, and SetSuccessFlagVideo stores the video flag under "success_flag_video" with
 * apply(), which writes in the background rather than blocking the caller.
 */
package com.elvania.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;

/* The outcome of the last ffmpeg job, kept in SharedPreferences */
public class Settings {
	private static final String PREFS = "ffmpeg_settings";
	private final SharedPreferences preferences;

	private Settings(Context context) {
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static Settings getSettings(Context context) {
		return new Settings(context);
	}

	public void SetSuccessFlagVideo(int flag) {
		preferences.edit().putInt("success_flag_video", flag).apply();
	}
}
