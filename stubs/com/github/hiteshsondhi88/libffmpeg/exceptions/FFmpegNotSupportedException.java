package com.github.hiteshsondhi88.libffmpeg.exceptions;

/* Stand-in for the FFmpeg Android library's exception of the same name */
public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
