/*
 * Shows a grid of colour cells backed by a list of ColorModel. A tap marks only the tapped model
 * as selected, writes its colour to AddTextToVideo.textcolor and redraws the grid so the tick
 * moves. Cells use WRAP_CONTENT until setLayoutParams gives a size.
 */
package com.prisaren.motionsvideos;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/* The colour grid of the text dialog: a tap selects one cell and makes it the text colour */
public class ColorAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ColorModel> colorList;
    /**
     * Used for both width and height, so cells are square once a fixed pixel size is set.
     */
    private int cellSize = AbsListView.LayoutParams.WRAP_CONTENT;

    public ColorAdapter(Context context, ArrayList<ColorModel> colorList) {
        this.context = context;
        this.colorList = colorList;
    }

    public void setLayoutParams(int cellSize) {
        this.cellSize = cellSize;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return colorList.size();
    }

    @Override
    public Object getItem(int position) {
        return colorList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are, so every property below is set again on each
        // bind; otherwise a reused cell would keep another cell's colour or tick.
        TextView cell = convertView != null ? (TextView) convertView : new TextView(context);
        final ColorModel colorModel = colorList.get(position);
        cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
        cell.setGravity(Gravity.CENTER);
        cell.setBackgroundColor(colorModel.getColor());
        // The tick takes the opposite of the cell's brightness so it reads on light and dark cells.
        cell.setTextColor(Color.luminance(colorModel.getColor()) > 0.5f ? Color.BLACK : Color.WHITE);
        cell.setText(colorModel.isSelected() ? "✓" : "");
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ColorModel model : colorList) {
                    // Compares by reference, so exactly one model ends up selected even when two
                    // cells share the same colour value.
                    model.setSelected(model == colorModel);
                }
                AddTextToVideo.textcolor = colorModel.getColor();
                notifyDataSetChanged();
            }
        });
        return cell;
    }
}
