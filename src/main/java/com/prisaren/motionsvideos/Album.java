/*
 * Plain holder for one album entry: id, cover id, image path, duration and name.
 */
package com.prisaren.motionsvideos;

public class Album {
    public String id;
    public long coverId;
    public String strImagePath;
    public String duration;
    public String name;
}
