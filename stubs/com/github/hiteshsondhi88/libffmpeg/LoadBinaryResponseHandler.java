package com.github.hiteshsondhi88.libffmpeg;

/* Stand-in for the FFmpeg Android library's load callbacks; each does nothing until overridden */
public class LoadBinaryResponseHandler {
    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onStart() {
    }

    public void onFinish() {
    }
}
