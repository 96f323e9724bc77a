/*
 * Touch state carries between events: a down picks the touched corner icon or else the topmost
 * sticker under the finger and copies its matrix, each move rebuilds the matrix from that copy,
 * and an up runs the icon's event, reports a drag past touch slop, or reports a double tap on the
 * same sticker within the timeout.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sticker library's StickerView, which no registry serves. It draws its stickers,
 * lets a touch choose and drag one, runs the chosen sticker's corner icons, reports a double tap,
 * and save() writes the sticker layer, without icons, as a PNG of the view's size.
 */
public class StickerView extends FrameLayout {
    private final List<Sticker> stickers = new ArrayList<>();
    private List<BitmapStickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Sticker currentSticker;
    private BitmapStickerIcon touchedIcon;
    private boolean locked, constrained, moved;
    private float downX, downY;
    private final Matrix downMatrix = new Matrix();
    private long lastUpTime;
    private Sticker lastUpSticker;
    private OnStickerOperationListener listener;

    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerClicked(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerZoomFinished(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    public void setIcons(List<BitmapStickerIcon> icons) {
        this.icons = icons;
        invalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    /* Adds the sticker in the middle of the view, shrunk to fit when it is wider or taller */
    public void addSticker(Sticker sticker) {
        // The library instead scales each new sticker to half of what would fit and waits for
        // layout; here a sticker keeps its size unless it is too big, and a view not yet laid out
        // (0 divided by the width gives scale 0) falls back to scale 1.
        float scale = Math.min(1f, Math.min((float) getWidth() / sticker.getWidth(), (float) getHeight() / sticker.getHeight()));
        if (scale <= 0) {
            scale = 1f;
        }
        sticker.matrix.setScale(scale, scale);
        sticker.matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f, (getHeight() - sticker.getHeight() * scale) / 2f);
        stickers.add(sticker);
        currentSticker = sticker;
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
        invalidate();
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public void removeAllStickers() {
        stickers.clear();
        currentSticker = null;
        invalidate();
    }

    void removeCurrentSticker() {
        if (currentSticker != null && stickers.remove(currentSticker) && listener != null) {
            listener.onStickerDeleted(currentSticker);
        }
        currentSticker = null;
        invalidate();
    }

    void flipCurrentSticker() {
        if (currentSticker != null) {
            float[] center = currentSticker.center();
            currentSticker.matrix.postScale(-1, 1, center[0], center[1]);
            if (listener != null) {
                listener.onStickerFlipped(currentSticker);
            }
            invalidate();
        }
    }

    /* Scales and turns the chosen sticker about its centre, following the touch from where it went down */
    void zoomAndRotateCurrentSticker(MotionEvent event) {
        if (currentSticker == null) {
            return;
        }
        currentSticker.matrix.set(downMatrix);
        float[] center = currentSticker.center();
        float scale = (float) (Math.hypot(event.getX() - center[0], event.getY() - center[1])
                / Math.max(1, Math.hypot(downX - center[0], downY - center[1])));
        double degrees = Math.toDegrees(Math.atan2(event.getY() - center[1], event.getX() - center[0])
                - Math.atan2(downY - center[1], downX - center[0]));
        currentSticker.matrix.postScale(scale, scale, center[0], center[1]);
        currentSticker.matrix.postRotate((float) degrees, center[0], center[1]);
        invalidate();
    }

    void zoomFinished() {
        if (currentSticker != null && listener != null) {
            listener.onStickerZoomFinished(currentSticker);
        }
    }

    /* Keeps a centred sticker centred when the view takes its size after the sticker was added */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (Sticker sticker : stickers) {
            sticker.matrix.postTranslate((w - oldw) / 2f, (h - oldh) / 2f);
            keepInside(sticker);
        }
    }

    private void keepInside(Sticker sticker) {
        if (!constrained) {
            return;
        }
        RectF bounds = sticker.bounds();
        float dx = bounds.left < 0 ? -bounds.left : Math.min(0, getWidth() - bounds.right);
        float dy = bounds.top < 0 ? -bounds.top : Math.min(0, getHeight() - bounds.bottom);
        sticker.matrix.postTranslate(dx, dy);
    }

    private BitmapStickerIcon iconAt(float x, float y) {
        if (currentSticker == null) {
            return null;
        }
        float[] corners = currentSticker.corners();
        for (BitmapStickerIcon icon : icons) {
            if (Math.hypot(x - corners[icon.gravity * 2], y - corners[icon.gravity * 2 + 1]) <= BitmapStickerIcon.RADIUS) {
                return icon;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }
        // Only one pointer is followed here; the library also zooms and rotates the chosen sticker
        // with two fingers.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                touchedIcon = iconAt(downX, downY);
                if (touchedIcon == null) {
                    currentSticker = null;
                    for (int i = stickers.size() - 1; i >= 0 && currentSticker == null; i--) {
                        if (stickers.get(i).contains(downX, downY)) {
                            currentSticker = stickers.get(i);
                        }
                    }
                }
                if (currentSticker != null) {
                    downMatrix.set(currentSticker.matrix);
                }
                if (touchedIcon != null && touchedIcon.iconEvent != null) {
                    touchedIcon.iconEvent.onActionDown(this, event);
                } else if (currentSticker != null && listener != null) {
                    listener.onStickerClicked(currentSticker);
                }
                invalidate();
                return currentSticker != null;
            case MotionEvent.ACTION_MOVE:
                moved |= Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (touchedIcon != null && touchedIcon.iconEvent != null) {
                    touchedIcon.iconEvent.onActionMove(this, event);
                } else if (currentSticker != null) {
                    currentSticker.matrix.set(downMatrix);
                    currentSticker.matrix.postTranslate(event.getX() - downX, event.getY() - downY);
                    keepInside(currentSticker);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchedIcon != null && touchedIcon.iconEvent != null) {
                    touchedIcon.iconEvent.onActionUp(this, event);
                } else if (currentSticker != null && moved && listener != null) {
                    listener.onStickerDragFinished(currentSticker);
                } else if (currentSticker != null && currentSticker == lastUpSticker
                        && event.getEventTime() - lastUpTime <= ViewConfiguration.getDoubleTapTimeout() && listener != null) {
                    listener.onStickerDoubleTapped(currentSticker);
                }
                lastUpSticker = touchedIcon == null && !moved ? currentSticker : null;
                lastUpTime = event.getEventTime();
                touchedIcon = null;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawStickers(canvas);
        if (currentSticker != null) {
            float[] c = currentSticker.corners();
            canvas.drawLines(new float[]{c[0], c[1], c[2], c[3], c[2], c[3], c[6], c[7], c[6], c[7], c[4], c[5], c[4], c[5], c[0], c[1]}, borderPaint);
            for (BitmapStickerIcon icon : icons) {
                icon.draw(canvas, c[icon.gravity * 2], c[icon.gravity * 2 + 1]);
            }
        }
    }

    private void drawStickers(Canvas canvas) {
        for (Sticker sticker : stickers) {
            canvas.save();
            canvas.concat(sticker.matrix);
            sticker.draw(canvas);
            canvas.restore();
        }
    }

    /* Writes the stickers, without border or icons, on a clear layer of the view's size */
    public void save(File file) {
        // The library's save draws the whole view, children included, and also registers the file
        // with the system gallery; this stub draws only the sticker layer.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        drawStickers(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
