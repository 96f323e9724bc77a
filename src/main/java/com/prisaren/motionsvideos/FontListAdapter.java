/*
 * Lists asset font files and draws each row as "Abc" in its own typeface, with a grey background
 * on the row whose position is in the shared font list. A tap replaces that list's content with
 * the tapped position and pushes the font name and typeface into AddTextToVideo and its edit text.
 * It then redraws so the highlight moves.
 */
package com.prisaren.motionsvideos;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/* The font list of the text dialog, one item per font file in assets inputfont/ */
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontHolder> {
    private final Context context;
    private final ArrayList<String> fontName;
    /* Holds the position of the chosen font, which is marked in the list */
    private final ArrayList<Integer> font;

    public FontListAdapter(Context context, ArrayList<String> fontName, ArrayList<Integer> font) {
        this.context = context;
        this.fontName = fontName;
        this.font = font;
    }

    @Override
    public FontHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setPadding(24, 16, 24, 16);
        textView.setTextSize(18);
        return new FontHolder(textView);
    }

    @Override
    public void onBindViewHolder(final FontHolder holder, int position) {
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "inputfont/" + fontName.get(position));
        holder.textView.setTypeface(typeface);
        holder.textView.setText("Abc");
        // The font list is the caller's own object, so the chosen position is visible to the
        // caller after the adapter changes it.
        holder.textView.setBackgroundColor(font.contains(position) ? Color.LTGRAY : Color.TRANSPARENT);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing before adding keeps a single position in the list, so only one row is
                // ever grey after a tap.
                font.clear();
                // The position is read when the tap happens rather than when the row was bound, so
                // it follows the row if items have moved since.
                font.add(holder.getAdapterPosition());
                AddTextToVideo.font_Name_check = fontName.get(holder.getAdapterPosition());
                AddTextToVideo.defaultFont = typeface;
                AddTextToVideo.etName.setTypeface(typeface);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return fontName.size();
    }

    static class FontHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        FontHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
