/*
 * Draws text from a lazily built StaticLayout whose size is the sticker's size.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Stand-in for the sticker library's TextSticker: text in the given colour, typeface and
 * alignment, in a box as wide as its longest line.
 */
public class TextSticker extends Sticker {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private StaticLayout layout;

    public TextSticker(Context context) {
        paint.setColor(Color.WHITE);
        paint.setTextSize(24 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public TextSticker setText(String text) {
        this.text = text == null ? "" : text;
        layout = null;
        return this;
    }

    public TextSticker setTextColor(int color) {
        paint.setColor(color);
        return this;
    }

    public TextSticker setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        layout = null;
        return this;
    }

    public TextSticker setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        layout = null;
        return this;
    }

    /* Lays the text out again, so the box fits the current text, size and typeface */
    public TextSticker resizeText() {
        // Unlike the library, which shrinks the text size to fit fixed bounds, this stub sizes the
        // box to the text.
        float width = 1;
        for (String line : text.split("\n", -1)) {
            width = Math.max(width, Layout.getDesiredWidth(line, paint));
        }
        layout = new StaticLayout(text, paint, (int) Math.ceil(width), alignment, 1f, 0f, false);
        return this;
    }

    private StaticLayout layout() {
        if (layout == null) {
            resizeText();
        }
        return layout;
    }

    @Override
    int getWidth() {
        return layout().getWidth();
    }

    @Override
    int getHeight() {
        return layout().getHeight();
    }

    @Override
    void draw(Canvas canvas) {
        layout().draw(canvas);
    }
}
