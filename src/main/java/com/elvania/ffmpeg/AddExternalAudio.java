/*
 * Adds an external audio track to a video as a started Android service, running one ffmpeg command
 * through NativeKit on a background thread and announcing the outcome by broadcast. onStartCommand
 * goes foreground, looks up a process id, checks whether the video already has audio, copies the
 * intent extras into static fields and then calls addAudio. addAudio snapshots those statics and
 * picks one command from three inputs: whether the video has audio, the extension, and the flag.
 * The flag selects replacing the audio ("single"), mixing it at a set volume ("multiple") or
 * splicing it into a time range ("segments"). Each worker writes ffmpeg progress to the file named
 * by getAudioProgressTextPath and ends in sendBroadcast, which stops the service and kills the
 * process.
 */
package com.elvania.ffmpeg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.prisaren.motionsvideos.R;
import com.prisaren.motionsvideos.Smv_PreviewAddSelectedAudioActivity;

import java.io.File;
import java.util.List;

/**
 * Foreground service that adds an external audio track to a video with NativeKit. It reports the
 * result as a broadcast with action com.elvania.ffmpeg.FFMPEGBroadcast and status "success" or
 * "fail", then stops itself and ends the process found in onStartCommand.
 */
public class AddExternalAudio extends Service {
	MediaPlayer mp;
	String CHANNEL_ID ="my_channel_01" ;
	NotificationManager notificationManager ;
	Notification myNotification;
	/**
	 * These are static, so they keep their values across starts; onStartCommand overwrites them
	 * only for the matching flag, and a "single" start keeps whatever times and volume an earlier
	 * start left.
	 */
	public static String starttime="0",endtime="0",audioVolume="0",videoVolume="0";
	public static String counters;
	public static String path;
	public static int counter=1;
	public static String extension = "";
	private static final int MY_NOTIFICATION_ID=1;
	public static String audioString = "";
	public static long audiomax;
	public static long videomax;
	/**
	 * Holds the retriever's has-audio value, null when no audio track is reported, or "" when
	 * probing throws; addAudio branches on null only.
	 */
	public static String flag_check_video_mute_or_not;
	/**
	 * Process id of the last running service whose process name contains "addAudio"; sendBroadcast
	 * kills this process after reporting.
	 */
	private int processid;
	public static String audext;
	/**
	 * Progress file path handed to ffmpeg's -progress option, reset at the start of each addAudio
	 * call.
	 */
	private static String Progpath;
	/**
	 * Mode selector read from the "flag" extra: "single", "multiple" or "segments".
	 */
	static String flag;
	public static String outputpath;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startIds) {
		CHANNEL_ID = "my_channel_01";
		Intent previewIntent = null;
		// The intent must carry openActivityFlag, or this throws. For any value other than
		// "singleAudio", previewIntent stays null.
		if(intent.getStringExtra("openActivityFlag").equalsIgnoreCase("singleAudio")) {
			previewIntent = new Intent(this, Smv_PreviewAddSelectedAudioActivity.class);
		}
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O a notification needs a channel, so the channel is created before the
		// notification is built with setChannelId; both branches go foreground with id 2000.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(notificationChannel);

			myNotification = new NotificationCompat.Builder(this).setContentTitle("Add Audio To Video").setContentText("Video generation in Progress...")
					.setTicker("Notification!").setWhen(System.currentTimeMillis()).setContentIntent(
							PendingIntent.getActivity(this, 0, previewIntent, 0)).setAutoCancel(false).setChannelId(CHANNEL_ID)
					.setSmallIcon(R.mipmap.icon128).build();
			startForeground(2000, myNotification);
		}else {
			myNotification = new NotificationCompat.Builder(this).setContentTitle("Add Audio To Video").setContentText("Video generation in Progress...")
					.setTicker("Notification!").setWhen(System.currentTimeMillis()).setContentIntent(
							PendingIntent.getActivity(this, 0, previewIntent, 0)).setAutoCancel(false)
					.setSmallIcon(R.mipmap.icon128).build();
			startForeground(2000, myNotification);
		}

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Checks up to 1000 running services; when several match, the last one in the list decides
		// processid.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
		for (int i = 0; i < services.size(); i++) {
			if (services.get(i).process.contains("addAudio")) {
				processid = services.get(i).pid;
			}
		}

		// The extra is passed to setDataSource as a file path, not parsed as a content Uri.
		String videoUri = intent.getStringExtra("videoUri");
		MediaMetadataRetriever retr = new MediaMetadataRetriever();
		try {
			retr.setDataSource(videoUri);
			// A probe that throws leaves "" instead of null, so the video is then treated as
			// having audio.
			flag_check_video_mute_or_not = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
		} catch (Exception ex) {
			flag_check_video_mute_or_not = "";
		} finally {
			try {
				retr.release();
			} catch (Exception ex) {
			}
		}

		String audioUri = intent.getStringExtra("audioUri");
		// The extra key is spelled "ouputPath"; callers must use that spelling.
		outputpath = intent.getStringExtra("ouputPath");
		extension = intent.getStringExtra("extension");
		flag = intent.getStringExtra("flag");
		// The intent must carry "flag" or this throws; only "multiple" reads the volume extra and
		// only "segments" reads the time extras.
		if(flag.equalsIgnoreCase("multiple")) {
			audioVolume = intent.getStringExtra("value");
		}
		else if(flag.equalsIgnoreCase("segments")) {
			starttime = intent.getStringExtra("mintime");
			endtime = intent.getStringExtra("maxvalue");
		}
		// addAudio only starts a worker thread and returns at once, so the result arrives later
		// through the broadcast.
		addAudio(videoUri,audioUri,this);

		// After being killed, the service is not restarted.
		return START_NOT_STICKY;
	}

	public void addAudio(final String videopath,final String audiopath,final Context context) {
		Progpath = getAudioProgressTextPath();
		// The workers read these locals, so a later start that sets the statics again changes no
		// earlier job's output path, times or volume.
		final String outputpath = AddExternalAudio.outputpath, starttime = AddExternalAudio.starttime, endtime = AddExternalAudio.endtime, audioVolume = AddExternalAudio.audioVolume;
		// null means the video has no audio track: the external audio is mapped in directly
		if(flag_check_video_mute_or_not == null) {
			// Silent video: the external audio becomes the only audio track. For "mp4" the video
			// stream is copied without re-encoding; any other extension re-encodes video at
			// quality 5 with 32k audio.
			if(extension.equals("mp4")) {
				new Thread(new Runnable()
				{
					public void run()
					{
						NativeKit ffmpeg = NativeKit.getInstance();
						String out = outputpath;
						// Maps the first video stream of the video and the first audio stream of
						// the audio file; -shortest ends the output at the shorter input and -y
						// overwrites an existing file.
						boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress", Progpath, "-i", videopath, "-i", audiopath, "-strict", "experimental", "-c:v", "copy", "-map", "0:v:0", "-map", "1:a:0", "-shortest", "-y", out});
						if (isFFmpegSuccess) {
							sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
						} else {
							sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
						}
					}
				}).start();
			}
			else {
				new Thread(new Runnable()
				{
					public void run()
					{
						NativeKit ffmpeg = NativeKit.getInstance();
						String out = outputpath;
						boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress", Progpath, "-i", videopath, "-i", audiopath, "-strict", "experimental", "-map", "0:v:0", "-map",
								"1:a:0", "-b:a", "32k", "-qscale:v","5","-shortest", "-y", out});
						if (isFFmpegSuccess) {
							sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
						} else {
							sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
						}
					}
				}).start();
			}
		}
		else {
			// Video that already has audio, or whose probe failed; the flag decides how the two
			// audio sources are combined.
			if (extension.equals("mp4")) {
				if(flag.equalsIgnoreCase("single")) {
					if(extension.equals("3gp")) {
						new Thread(new Runnable()
						{
							public void run()
							{
								NativeKit ffmpeg = NativeKit.getInstance();
								String out = outputpath;
								boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress", Progpath, "-i", videopath, "-i", audiopath, "-strict", "experimental",
										"-map", "0:v:0", "-map", "1:a:0","-q:v","5","-b:a","32k", "-shortest", "-y", out});
								if (isFFmpegSuccess) {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
								} else {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
								}
							}
						}).start();
					}
					else {
						new Thread(new Runnable()
						{
							public void run()
							{
								NativeKit ffmpeg = NativeKit.getInstance();
								String out = outputpath;
								// Replaces the original audio with the external track while
								// copying the video stream, so only the audio is encoded.
								boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress", Progpath, "-i", videopath, "-i", audiopath, "-strict", "experimental",
										"-q:v","5","-map", "0:v:0","-map", "1:a:0", "-c:v","copy","-shortest", "-y", out});
								if (isFFmpegSuccess) {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
								} else {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
								}
							}
						}).start();
					}
				}
				else if(flag.equalsIgnoreCase("multiple")) {
					// The video's own audio gets the rest of the volume: audioVolume "0.25" gives
					// "0.75". This parse runs on the calling thread, so a missing or non-numeric
					// value throws before any worker starts.
					final String videoVolume = 1.0-Float.parseFloat(audioVolume)+"";
					new Thread(new Runnable()
					{
						public void run()
						{
							NativeKit ffmpeg = NativeKit.getInstance();
							String out = outputpath;
							// The inputs are reversed here, audio first and video second, which is
							// why the map uses 1:v. Both tracks become 44.1 kHz float stereo at
							// their volumes; amerge yields four channels and pan folds c0+c2 into
							// left and c1+c3 into right.
							boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress", Progpath, "-i", audiopath, "-i", videopath,"-q:v","5","-strict", "experimental",
									"-filter_complex", "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume="+audioVolume+"[a1];[1:a]aformat=sample_fmts=fltp:"+"sample_rates=44100:channel_layouts=stereo,volume="+videoVolume+"[a2];[a1][a2]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[out]",
									"-map", "1:v","-map","[out]","-ac","2","-c:v","copy","-shortest", "-y", out});
							if (isFFmpegSuccess) {
								sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
							} else {
								sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
							}
						}
					}).start();
				}
				else if(flag.equalsIgnoreCase("segments")) {
					String duration;
					// The times must be whole-number strings, or parseLong throws before any
					// worker starts. With starttime 10 and endtime 25, duration is "15".
					long startt = Long.parseLong(starttime);
					long endt = Long.parseLong(endtime);
					duration = "" + (endt - startt);
					if(extension.equals("mp4")) {
						new Thread(new Runnable()
						{
							public void run()
							{
								NativeKit ffmpeg = NativeKit.getInstance();
								String out = outputpath;
								// Builds new audio from three parts: the video's audio up to
								// starttime, the first duration seconds of the external track,
								// then the video's audio from endtime on. With 10 and 25 that
								// gives video 0-10 s, external 0-15 s, then video from 25 s, while
								// the video stream is copied.
								boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress",Progpath,"-i",videopath,"-i",audiopath,"-strict","experimental",
										"-filter_complex","[0:a]atrim=end="+starttime+",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:"+duration+",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start="+endtime+",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]",
										"-map", "0:v","-map","[aout]","-c:v","copy", "-q:v","5","-shortest","-y", out});
								if (isFFmpegSuccess) {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
								} else {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
								}
							}
						}).start();
					}
					else {
						new Thread(new Runnable()
						{
							public void run()
							{
								NativeKit ffmpeg = NativeKit.getInstance();
								String out = outputpath;
								boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress",Progpath,"-i",videopath,"-i",audiopath,"-strict","experimental",
										"-filter_complex","[0:a]atrim=end="+starttime+",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:"+duration+",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start="+endtime+",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]",
										"-map", "0:v","-map","[aout]", "-b:a","32k","-q:v","5","-shortest","-y", out});
								if (isFFmpegSuccess) {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
								} else {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
								}
							}
						}).start();
					}
				}
			} else {
				// Extension other than "mp4": none of these commands copy the video stream, so it
				// is re-encoded.
				if(flag.equalsIgnoreCase("single")) {
					if(extension.equals("3gp")) {
						new Thread(new Runnable()
						{
							public void run()
							{
								NativeKit ffmpeg = NativeKit.getInstance();
								String out = outputpath;
								// For "3gp" the original audio is replaced, with video at quality
								// 5 and audio at 32k.
								boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress", Progpath, "-i", videopath, "-i", audiopath, "-strict", "experimental",
										"-q:v","5","-map", "0:v:0", "-map", "1:a:0", "-b:a", "32k", "-shortest", "-y", out});
								if (isFFmpegSuccess) {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
								} else {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
								}
							}
						}).start();
					}
					else {
						new Thread(new Runnable()
						{
							public void run()
							{
								NativeKit ffmpeg = NativeKit.getInstance();
								String out = outputpath;
								boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress", Progpath, "-i", videopath, "-i", audiopath, "-strict", "experimental",
										"-map", "0:v:0", "-map", "1:a:0", "-b:a", "32k", "-qscale:v","5","-shortest", "-y", out});
								if (isFFmpegSuccess) {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
								} else {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
								}
							}
						}).start();
					}
				}
				else if(flag.equalsIgnoreCase("multiple")) {
					final String videoVolume = 1.0-Float.parseFloat(audioVolume)+"";
					new Thread(new Runnable()
					{
						public void run()
						{
							NativeKit ffmpeg = NativeKit.getInstance();
							String out = outputpath;
							// Same two-track mix as the mp4 case, but the video is re-encoded at
							// quality 5 instead of copied.
							boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress", Progpath, "-i", audiopath, "-i", videopath,"-strict", "experimental",
									"-filter_complex", "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume="+audioVolume+"[a1];[1:a]aformat=sample_fmts=fltp:"+"sample_rates=44100:channel_layouts=stereo,volume="+videoVolume+"[a2];[a1][a2]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[out]",
									"-map", "1:v","-map","[out]","-ac","2","-q:v","5","-shortest", "-y", out});
							if (isFFmpegSuccess) {
								sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
							} else {
								sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
							}
						}
					}).start();
				}
				else if(flag.equalsIgnoreCase("segments")) {
					String duration;
					long startt = Long.parseLong(starttime);
					long endt = Long.parseLong(endtime);
					duration = "" + (endt - startt);
					if(extension.equals("mp4")) {
						new Thread(new Runnable()
						{
							public void run()
							{
								NativeKit ffmpeg = NativeKit.getInstance();
								String out = outputpath;
								boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress",Progpath,"-i",videopath,"-i",audiopath,"-strict","experimental",
										"-filter_complex","[0:a]atrim=end="+starttime+",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:"+duration+",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start="+endtime+",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]",
										"-map", "0:v","-map","[aout]", "-q:v","5","-shortest","-y", out});
								if (isFFmpegSuccess) {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
								} else {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
								}
							}
						}).start();
					}
					else {
						new Thread(new Runnable()
						{
							public void run()
							{
								NativeKit ffmpeg = NativeKit.getInstance();
								String out = outputpath;
								// Splices the external audio between starttime and endtime as in
								// the mp4 case, re-encoding video at quality 5 and audio at 32k.
								boolean isFFmpegSuccess = ffmpeg.process(new String[]{"-progress",Progpath,"-i",videopath,"-i",audiopath,"-strict","experimental",
										"-filter_complex","[0:a]atrim=end="+starttime+",asetpts=PTS-STARTPTS[aud1];[1:a]atrim=0:"+duration+",asetpts=PTS-STARTPTS[aud2];[0:a]atrim=start="+endtime+",asetpts=PTS-STARTPTS[aud3];[aud1][aud2][aud3]concat=n=3:v=0:a=1[aout]",
										"-map", "0:v","-map","[aout]", "-q:v","5","-b:a","32k","-shortest","-y", out});
								if (isFFmpegSuccess) {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "success",context,out);
								} else {
									sendBroadcast("com.elvania.ffmpeg.FFMPEGBroadcast", "fail",context,out);
								}
							}
						}).start();
					}
				}
			}
		}
	}
	/**
	 * Runs on the worker thread. Only a successful broadcast carries the worker's output path. Both outcomes
	 * stop the service and then kill the process found in onStartCommand.
	 */
	private void sendBroadcast(String broadcast,String result,Context context,String out)
	{
		Intent intent = new Intent();

		// Only success adds "outputpath"; a receiver must not expect that extra on "fail".
		if (result.equals("success") ){
			intent.setAction(broadcast);
			intent.putExtra("status", result);
			intent.putExtra("outputpath", out);
			// The broadcast goes out before stopSelf and killProcess, since killing first would
			// end the process before anything was sent.
			context.sendBroadcast(intent);
			stopSelf();
			android.os.Process.killProcess(processid);
		} else {
			intent.setAction(broadcast);
			intent.putExtra("status", result);
			context.sendBroadcast(intent);
			stopSelf();
			android.os.Process.killProcess(processid);
		}
	}
	/**
	 * Asks the media scanner to index one file; the completion callback does nothing and any
	 * exception is swallowed.
	 */
	private static void scanMediaCardClient(Context context, File file) {
		try{
			MediaScannerConnection.scanFile(context, new String[]{ file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener(){
				@Override
				public void onScanCompleted(String path, Uri uri) {
				}
			});
		}catch (Exception e){}
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service works only through startService
		// intents.
		return null;
	}

	/**
	 * Picks a folder named AddAudioToVideo/.temp, creating it when absent, and returns the path of
	 * progress.txt inside it.
	 */
	public static String getAudioProgressTextPath() {
		File mFolder;
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// From KitKat on, the folder always sits on primary external storage.
		if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
			mFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/AddAudioToVideo/.temp");
			if (!mFolder.exists()) {
				mFolder.mkdirs();
			}
		} else {
			// Below KitKat, a SECONDARY_STORAGE root is used only when it has at least 150,000,000
			// bytes free: 100,000,000 free bytes sends the folder to primary storage.
			if (System.getenv("SECONDARY_STORAGE") != null) {
				mFolder = new File(System.getenv("SECONDARY_STORAGE")+"/AddAudioToVideo/.temp");
				File file = new File(System.getenv("SECONDARY_STORAGE"));
				long freespace = file.getFreeSpace();
				int size = 150000000;
				if (freespace < size) {
					mFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/AddAudioToVideo/.temp");
					if (!mFolder.exists()) {
						mFolder.mkdirs();
					}
				} else {
					// fall back to primary storage when the secondary folder cannot be created
					if (!mFolder.exists() && !mFolder.mkdirs()) {
						mFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/AddAudioToVideo/.temp");
						if (!mFolder.exists()) {
							mFolder.mkdirs();
						}
					}
				}
			} else {

				mFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/AddAudioToVideo/.temp");
				if (!mFolder.exists()) {
					mFolder.mkdirs();

				}
			}
		}
		// Only the path is built here; ffmpeg creates and writes progress.txt itself.
		return mFolder.getAbsolutePath() + "/progress.txt";
	}
}
