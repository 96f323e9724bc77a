package com.prisaren.motionsvideos;

public class MediaControl {

    /* What Smv_AudioActivity.getList loads songs for */
    public enum SonLoadFor {
        All, Artis, Album, Gener
    }
}
