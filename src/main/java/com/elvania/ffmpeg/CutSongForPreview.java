package com.elvania.ffmpeg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/**
 * Cuts audioUri from startTime to endTime (seconds) into outputPath with NativeKit, writing
 * ffmpeg's progress to getAudioTextFilePath(). It reports the result as a broadcast with action
 * com.elvania.ffmpeg.FFMPEGBroadcast and status "success" or "fail", then stops itself.
 */
public class CutSongForPreview extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startIds) {
		final String audioUri = intent.getStringExtra("audioUri");
		final String outputPath = intent.getStringExtra("outputPath");
		final String startTime = intent.getStringExtra("startTime");
		final String endTime = intent.getStringExtra("endTime");
		final Context context = this;
		new Thread(new Runnable()
		{
			public void run()
			{
				NativeKit ffmpeg = NativeKit.getInstance();
				boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress", getAudioTextFilePath(), "-i", audioUri, "-ss", startTime, "-to", endTime, "-vn", "-y", outputPath});
				Intent broadcast = new Intent("com.elvania.ffmpeg.FFMPEGBroadcast");
				broadcast.putExtra("status", isFFmpegSuccess ? "success" : "fail");
				context.sendBroadcast(broadcast);
				stopSelf();
			}
		}).start();
		// After being killed, the service is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/* Beside AddExternalAudio's progress file, in the same folder */
	public static String getAudioTextFilePath() {
		return new File(AddExternalAudio.getAudioProgressTextPath()).getParent() + "/cutprogress.txt";
	}
}
