/*
 * A plain record of one MediaStore song with public mutable fields. selected holds the row's pick
 * state, and duration stays a string that SongsListAdapter parses with Long.parseLong and divides
 * by 1000.
 */
package com.prisaren.motionsvideos;

/* One song row of Smv_AudioActivity, read from MediaStore */
public class SongDetail {
    public boolean selected;
    public int id;
    public int album_id;
    public String artist;
    public String title;
    public String path;
    public String display_name;
    /* Milliseconds, as MediaStore gives it */
    public String duration;
    public String album;

    public SongDetail(boolean selected, int id, int album_id, String artist, String title, String path, String display_name, String duration, String album) {
        this.selected = selected;
        this.id = id;
        this.album_id = album_id;
        this.artist = artist;
        this.title = title;
        this.path = path;
        this.display_name = display_name;
        this.duration = duration;
        this.album = album;
    }
}
