package com.prisaren.motionsvideos;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The reverse screen: the filter screen without the filter list. Save makes the video play
 * backwards, picture and sound.
 */
public class Smv_VideoReverseActivity extends Smv_FilterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.toolbarTitle)).setText("Reverse");
        filterList.setVisibility(View.GONE);
    }

    @Override
    protected String[] buildCommand(String input, String output) {
        return new String[]{"-i", input, "-vf", "reverse", "-af", "areverse", "-y", output};
    }
}
