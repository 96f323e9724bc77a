/*
 * Holds one colour int and whether it is the current pick; a tap in ColorAdapter leaves only the
 * tapped model selected.
 */
package com.prisaren.motionsvideos;

/* One cell of the text colour grid */
public class ColorModel {
    private int color;
    private boolean selected;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
