/*
 * A horizontal range picker drawn as one track with two round thumbs, plus an optional vertical
 * marker for the playing position. Progress values are turned into x positions by toX and back by
 * toProgress, and both keep a THUMB_RADIUS margin at each end. A touch-down picks the nearer
 * thumb, and each later move or lift clamps that thumb so the left one never passes the right one,
 * redraws the bar and calls the listener. The setters only store a value and redraw: they neither
 * clamp it nor call the listener.
 */
package com.prisaren.motionsvideos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar from 0 to maxValue with two thumbs that pick a range, and a marker for the playing
 * position. Each thumb move is reported to the SeekBarChangeListener.
 */
public class VideoSliceSeekBar extends View {
    private static final int THUMB_RADIUS = 24;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxValue = 100;
    /**
     * The defaults 0 and 100 match the default maxValue, so at first the whole bar is selected.
     */
    private int leftProgress, rightProgress = 100;
    /**
     * A value of -1 means no marker: onDraw draws the marker only for values of 0 or more.
     */
    private int playingProgress = -1;
    private boolean sliceBlocked;
    /* 1 while the left thumb is dragged, 2 for the right one, 0 for none */
    private int draggedThumb;
    private SeekBarChangeListener listener;

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setLeftProgress(int leftProgress) {
        this.leftProgress = leftProgress;
        invalidate();
    }

    public void setRightProgress(int rightProgress) {
        this.rightProgress = rightProgress;
        invalidate();
    }

    /* Blocks the thumbs while a slice plays */
    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
    }

    public void videoPlayingProgress(int progress) {
        playingProgress = progress;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        playingProgress = -1;
        invalidate();
    }

    /**
     * Maps progress onto the track between the two margins. For example, with a width of 448 the
     * track is 400 px, so progress 25 of 100 gives 24 + 400 * 25 / 100 = 124. Math.max keeps a
     * maxValue of 0 from dividing by zero.
     */
    private float toX(int progress) {
        return THUMB_RADIUS + (getWidth() - 2f * THUMB_RADIUS) * progress / Math.max(maxValue, 1);
    }

    /**
     * Inverse of toX, with the fraction clamped to 0..1 so that touches in the margins or outside
     * the view give 0 or maxValue. With a width of 448, x = 124 gives (124 - 24) / 400 = 0.25,
     * which is progress 25. The width guard covers a view that has not been laid out yet.
     */
    private int toProgress(float x) {
        float fraction = (x - THUMB_RADIUS) / Math.max(getWidth() - 2f * THUMB_RADIUS, 1);
        return Math.round(Math.max(0, Math.min(1, fraction)) * maxValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always the thumb diameter of 48 raw pixels, while the width comes from the
        // parent's measure spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 2 * THUMB_RADIUS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The gray full track is drawn first, then the selected segment and both thumbs in the
        // primary colour, and the accent marker last so that it sits on top.
        float y = getHeight() / 2f;
        paint.setStrokeWidth(8);
        paint.setColor(Color.GRAY);
        canvas.drawLine(toX(0), y, toX(maxValue), y, paint);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        canvas.drawLine(toX(leftProgress), y, toX(rightProgress), y, paint);
        canvas.drawCircle(toX(leftProgress), y, THUMB_RADIUS, paint);
        canvas.drawCircle(toX(rightProgress), y, THUMB_RADIUS, paint);
        if (playingProgress >= 0) {
            paint.setColor(getResources().getColor(R.color.colorAccent));
            canvas.drawLine(toX(playingProgress), 0, toX(playingProgress), getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves a blocked touch unconsumed, so no further events of that gesture
        // reach this view.
        if (sliceBlocked) {
            return false;
        }
        int progress = toProgress(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer to the touch is chosen, and ties go to the left thumb; with
                // left 20, right 60 and a touch at 40, the left one is dragged.
                draggedThumb = Math.abs(progress - leftProgress) <= Math.abs(progress - rightProgress) ? 1 : 2;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (draggedThumb == 1) {
                    // Clamping here keeps leftProgress <= rightProgress for every drag.
                    leftProgress = Math.min(progress, rightProgress);
                } else if (draggedThumb == 2) {
                    rightProgress = Math.max(progress, leftProgress);
                }
                // On ACTION_UP the final position is applied first, and only then is the drag
                // cleared.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    draggedThumb = 0;
                }
                invalidate();
                if (listener != null) {
                    listener.SeekBarValueChanged(leftProgress, rightProgress);
                }
                return true;
        }
        // Any other action is not consumed and leaves draggedThumb as it is.
        return false;
    }
}
