/*
 * Holds a device audio file's path, title and duration as BaseActivity.getAudioFiles reads them
 * from MediaStore. All fields are final, so an entry never changes after construction.
 */
package com.prisaren.motionsvideos;

/* One audio file of the device, as Smv_VideoMusicActivity lists it */
public class MusicInfo {
    private final String audiopath;
    private final String audioname;
    private final long duration;

    public MusicInfo(String audiopath, String audioname, long duration) {
        this.audiopath = audiopath;
        this.audioname = audioname;
        this.duration = duration;
    }

    public String getAudiopath() {
        return audiopath;
    }

    public String getAudioname() {
        return audioname;
    }

    public long getDuration() {
        return duration;
    }
}
