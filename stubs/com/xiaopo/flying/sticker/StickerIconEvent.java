package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

/* Stand-in for the sticker library's icon event: what a touch on an icon does */
public interface StickerIconEvent {
    void onActionDown(StickerView stickerView, MotionEvent event);

    void onActionMove(StickerView stickerView, MotionEvent event);

    void onActionUp(StickerView stickerView, MotionEvent event);
}
