/*
 * Lets the user place a movable text sticker over a looping video preview, then burns it into a
 * new video file with ffmpeg. onCreate reads the input path and start text from the intent, reads
 * the frame size and rotation from the file's metadata, starts playback and loads the ffmpeg
 * binary. When the player is prepared, the preview is fitted to its container and the sticker view
 * is set up with the start text. A double tap on the sticker opens the text dialog, whose Done
 * button replaces the stickers with one built from the chosen font, color and alignment. Save
 * renders the sticker view to a PNG, scales it to the frame width, overlays it at the video's
 * top-left corner and, on success, opens the save screen with the new file.
 */
package com.prisaren.motionsvideos;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/*This class Add TextSticker on user video*/
public class AddTextToVideo extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AddTextToVideo";
    /**
     * Rotation tag read from the metadata as text, such as "90". It stays null when the read
     * fails, and Save then scales to the video width.
     */
    String rotation;
    /**
     * Filled from the file's metadata in onCreate; Save scales the sticker render to them. They
     * are static, so a failed read keeps the previous screen's values.
     */
    public static float videoheight, videowidth;
    /**
     * Length of the input, used as the divisor when onProgress turns ffmpeg's time= position into
     * a percentage.
     */
    private long durationInMs;
    private ColorAdapter adapter;
    public static ArrayList<ColorModel> colorList;
    private StickerView stickerView;
    private TextSticker sticker;
    VideoView videoView;

    // Vars
    private String command = "null";
    /**
     * Alignment for stickers built by addTextSticker. The dialog's alignment buttons change it, so
     * a new choice only shows on the sticker after the next Done.
     */
    private Layout.Alignment defaultAlignment = Layout.Alignment.ALIGN_CENTER;
    private ProgressDialog progressDialog;
    /**
     * Text for the next sticker: first the intent's defaulttext extra, then whatever the user
     * confirmed with Done.
     */
    public static String defaultText;
    public static Typeface defaultFont;
    /**
     * Color for new stickers. onCreate resets it to white each time the screen opens.
     */
    public static int textcolor;

    /**
     * Path of the ffmpeg result, set on Save and handed to the save screen by onSuccess.
     */
    String output_path;
    private GridView gridView;
    FFmpeg ffmpeg;
    /**
     * Either 0 or 1, choosing which case the capital button applies next. It lives on the
     * activity, so its state carries over from one dialog to the next.
     */
    private int capitalFlag;
    private String videoPath;
    RelativeLayout relativeLayout;
    private TextView titleBar;
    public static EditText etName;
    public static RecyclerView mRecyclerView;
    private LinearLayout text_effect_layout, color_effect_layout;
    ArrayList<String> fontName;
    ArrayList<Integer> font;

    /**
     * Size in pixels of the fitted preview, set in onPrepared.
     */
    public static float layoutheight, layoutwidth;
    public static ImageView btn_save, btn_back;

    RecyclerView.Adapter fontAdapter;
    RecyclerView.LayoutManager fontLayoutManager;
    public static String font_Name_check;
    LinearLayout demoLinearLayout, ad_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_text_to_video);

        textcolor = Color.WHITE;

        /* Default font for the text sticker */
        defaultFont = setCustomFont();

        /* Sub App Folder Making*/
        String subfolder = "video";
        makeSubAppFolder(makeAppFolder("VideoMotion"), subfolder);
        // Names for the horizontal font list built in addTextDialog.
        fontName = new ArrayList<String>(getAllFont("inputfont"));
        // Get video path and default text
        Intent intentGet = getIntent();
        if (intentGet != null) {
            videoPath = intentGet.getStringExtra("VideoPath");
            defaultText = intentGet.getStringExtra("defaulttext");
            Log.e(TAG, "Incoming Input File: " + videoPath);
        }

        // Must come after the intent read, because it parses videoPath.
        durationInMs = VideoControl.getDuration(AddTextToVideo.this, Uri.parse(videoPath));

        // Init
        titleBar = findViewById(R.id.txt_TitleBar);
        titleBar.setTypeface(setCustomFont());

        relativeLayout = findViewById(R.id.videoLayout);
        demoLinearLayout = findViewById(R.id.demoLinearLayout);
        videoView = findViewById(R.id.demovideoview);
        videoView.setVideoPath(videoPath);

        // The keys come back as strings. A missing one makes parseFloat throw, and the catch
        // absorbs that, leaving the previous sizes in place.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        String height = null, width = null;
        try {
            metaRetriever.setDataSource(videoPath);
            height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            rotation=metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            Log.e("Video", "Resolution:  Width: "+ width + " Height: " + height+" :Rotation: "+rotation);
            videoheight = Float.parseFloat(height);
            videowidth = Float.parseFloat(width);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs in finally, so the retriever is freed whether or not the read succeeded.
                metaRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // stickerView is only assigned inside onPrepared. Adding text or saving needs the video to
        // have prepared first; a save before that only shows a failure.
        videoView.setOnPreparedListener(new VideoPreparedListener());

        // Play Video
        videoView.start();
        videoView.setOnCompletionListener(new VideoCompletionListener());

        videoView.setOnErrorListener(new VideoErrorListener());

        // Creates progressDialog, which Save shows and the ffmpeg handler dismisses.
        initUI();

        ffmpeg = FFmpeg.getInstance(this);
        // A failed load either throws here at once or is reported later to FFmpegLoadHandler. Both
        // paths show the blocking exit dialog.
        loadFFMpegBinary();

        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        btn_back = findViewById(R.id.btnback_text);
        btn_back.setOnClickListener(this);
    }

    /**
     * Builds and shows a new dialog on each call: an EditText seeded with defaultText, a font
     * list, and a color grid whose list is rebuilt with nothing selected. The dialog is not
     * cancellable, so only Done and Cancel close it.
     */
    private void addTextDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.input_text_dialog);
        dialog.setCancelable(false);

        text_effect_layout = dialog.findViewById(R.id.text_effect_layout);
        text_effect_layout.setVisibility(View.VISIBLE);

        color_effect_layout = dialog.findViewById(R.id.color_effect_layout);

        TextView toolbar_title = dialog.findViewById(R.id.txt_toolbar_title_dialog);
        toolbar_title.setText("Input Text");
        toolbar_title.setTypeface(setCustomFont());

        etName = dialog.findViewById(R.id.et_save);
        etName.setTypeface(defaultFont);
        etName.setText(defaultText);
        // Puts the cursor after the last character.
        etName.setSelection(etName.getText().length());
        etName.requestFocus();

        // Show keyboard
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open. Both buttons hide it again through etName's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        // Starts empty and is passed to FontListAdapter together with the font names.
        font = new ArrayList<Integer>();

        mRecyclerView = dialog.findViewById(R.id.font_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        fontLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(fontLayoutManager);

        // specify an adapter
        fontAdapter = new FontListAdapter(this, fontName, font);
        mRecyclerView.setAdapter(fontAdapter);

        // For Color Effect
        int[] colorNumberList = getResources().getIntArray(R.array.colorNumberList);
        // Rebuilt from the colorNumberList resource, one unselected ColorModel per entry, so an
        // earlier selection is not shown again.
        colorList = new ArrayList<>();
        for (int aColorNumberList : colorNumberList) {
            ColorModel colorModel = new ColorModel();
            colorModel.setColor(aColorNumberList);
            colorModel.setSelected(false);
            colorList.add(colorModel);
        }

        gridView = dialog.findViewById(R.id.grid_view_color);
        // adapter is cleared first, so each dialog gets its own ColorAdapter and the grid is sized
        // for the current orientation.
        adapter = null;
        if (adapter == null) {
            adapter = new ColorAdapter(this, colorList);
            gridView.setAdapter(adapter);
            gridView.setVisibility(View.VISIBLE);
            orientationBasedUI(getResources().getConfiguration().orientation);
        } else {
            adapter.notifyDataSetChanged();
        }
        Button btnDone = dialog.findViewById(R.id.btn_add_text_dialog);
        btnDone.setTypeface(setCustomFont());
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text is refused with a toast. Otherwise the untrimmed
                // text is kept, all stickers are cleared, and one new sticker is built from the
                // current text, color, alignment and font.
                if (etName.getText().toString().trim().length() >= 1) {
                    imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                    defaultText = etName.getText().toString();
                    dialog.dismiss();
                    stickerView.removeAllStickers();
                    addTextSticker(textcolor);
                } else {
                    Toast.makeText(AddTextToVideo.this, "Please Enter Text", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancel leaves defaultText and the stickers unchanged. An alignment picked in this dialog
        // still stays in defaultAlignment.
        Button btnCancel = dialog.findViewById(R.id.btn_cancel_text_dialog);
        btnCancel.setTypeface(setCustomFont());
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

        ImageView capCharacter = dialog.findViewById(R.id.btn_cap);
        ImageView btntxtLeft = dialog.findViewById(R.id.btn_left_text);
        ImageView btntxtCenter = dialog.findViewById(R.id.btn_center_text);
        ImageView btntxtRight = dialog.findViewById(R.id.btn_right_text);
        ImageView btntxtColor = dialog.findViewById(R.id.btn_color);
        capCharacter.setOnClickListener(new CapitalToggleListener());
        btntxtLeft.setOnClickListener(new LeftAlignListener());
        btntxtCenter.setOnClickListener(new CenterAlignListener());
        btntxtRight.setOnClickListener(new RightAlignListener());
        // This button and the set-color button swap between the text panel and the color panel
        // inside the same dialog.
        btntxtColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_effect_layout.setVisibility(View.GONE);
                color_effect_layout.setVisibility(View.VISIBLE);
            }
        });

        Button btnSetColor = dialog.findViewById(R.id.btn_set_color);
        btnSetColor.setTypeface(setCustomFont());
        btnSetColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                color_effect_layout.setVisibility(View.GONE);
                text_effect_layout.setVisibility(View.VISIBLE);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnback_text:
                backActivity();
                break;
            case R.id.btn_save:
                // stickerView comes with the prepared video; a video that never prepared has no
                // text to save.
                if (stickerView == null) {
                    Toast.makeText(AddTextToVideo.this, "Failed to save Video", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (videoView != null)
                    videoView.pause();

                // file gets the full-size render of the sticker view. outputPath gets a copy scaled
                // to the width of the video frame, and that copy is what ffmpeg overlays.
                String outputPath = new File(makeAppDataFolder("Sticker")).getPath() + "/" + System.currentTimeMillis() + ".png";
                File file = FileUtil.getNewFile(AddTextToVideo.this, "Sticker");
                if (file != null) {
                    // Renders the sticker view at its on-screen size.
                    stickerView.save(file);
                    Log.e(TAG, "onClick: Video Width: " + videowidth + " Video Height: " + videoheight);

                    // The frame is as wide as the video, or as high when it is turned 90 or 270 degrees.
                    Bitmap b1 = decodeFile(file.getPath(), "90".equals(rotation) || "270".equals(rotation) ? videoheight : videowidth);

                    try {
                        FileOutputStream out = new FileOutputStream(outputPath);
                        b1.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(AddTextToVideo.this, "the file is null", Toast.LENGTH_SHORT).show();

                // The result goes in the app's video folder, named by the current time in
                // milliseconds.
                output_path = makeSubAppFolder(makeAppFolder("VideoMotion"), "video") + "/video_" + System.currentTimeMillis() + ".mp4";

                // The ffmpeg arguments are: input video, input PNG, the second input overlaid at
                // x=0 and y=0, then the output. The string is split on single spaces to form the
                // argument array.
                command = "-i " + videoPath + " -i " + outputPath + " -filter_complex overlay=0:0 " + output_path;
                String[] cmd = command.split(" ");

                if (cmd.length != 0) {
                    // Shown before the run starts. The handler's onFailure or onSuccess dismisses
                    // it.
                    progressDialog.show();
                    execFFmpegBinary(cmd);
                } else {
                    Toast.makeText(this, "null command", Toast.LENGTH_LONG).show();
                }
        }
    }

    private void backActivity() {
        // Returns to the save screen with the unchanged input path. The slide animation runs in
        // the opposite direction to the one used after a successful save.
        Intent savePreviewIntent = new Intent(AddTextToVideo.this, Smv_SaveActivity.class);
        savePreviewIntent.putExtra("VideoPath", videoPath);
        startActivity(savePreviewIntent);
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /* Decodes the image and scales it to the given width, keeping the aspect ratio */
    private Bitmap decodeFile(String path, float height) {
        // The argument named height is the target width. For example, a 1080x1500 render with 720
        // gives newh = 720*1500/1080 = 1000, so a 720x1000 bitmap. The method returns null when
        // the file cannot be decoded.
        Bitmap b = BitmapFactory.decodeFile(path);
        if (b == null)
            return b;

        float width = b.getWidth();
        int newh = (int) (height * b.getHeight() / width);
        b = Bitmap
                .createScaledBitmap(b, (int) height, newh, true);

        return b;
    }

    /**
     * Builds a sticker from the given color and the current defaultText, defaultAlignment and
     * defaultFont. If stickerView is still null or the sticker fails to build, the exception is
     * logged and nothing is added.
     */
    public void addTextSticker(int color) {
        try {
            TextSticker sticker = new TextSticker(this);
            sticker.setText(defaultText);
            sticker.setTextColor(color);
            sticker.setTextAlign(defaultAlignment);
            sticker.resizeText();
            sticker.setTypeface(defaultFont);

            stickerView.addSticker(sticker);

        } catch (Exception e) {
            Log.e(TAG, "addTextSticker: " + e);
            e.printStackTrace();
        }
    }

    /* Aligment */
    class RightAlignListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // ALIGN_OPPOSITE is the right edge for left-to-right text. The EditText gravity only
            // previews the choice.
            etName.setGravity(Gravity.RIGHT);
            defaultAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
    }

    class CenterAlignListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            etName.setGravity(Gravity.CENTER);
            defaultAlignment = Layout.Alignment.ALIGN_CENTER;
        }
    }

    class LeftAlignListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            etName.setGravity(Gravity.LEFT);
            // ALIGN_NORMAL is the left edge for left-to-right text.
            defaultAlignment = Layout.Alignment.ALIGN_NORMAL;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the color grid for the new orientation.
        orientationBasedUI(newConfig.orientation);
    }

    /**
     * Portrait shows 8 color columns and landscape 15. The adapter gets the screen width divided
     * by that count: a 1080-pixel-wide screen gives 135 in portrait and 72 in landscape.
     */
    private void orientationBasedUI(int orientation) {
        final WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        if (adapter != null) {
            adapter.setLayoutParams(orientation == Configuration.ORIENTATION_PORTRAIT ? metrics.widthPixels / 8
                    : metrics.widthPixels / 15);
        }
        gridView.setNumColumns(orientation == Configuration.ORIENTATION_PORTRAIT ? 8
                : 15);
    }

    private void initUI() {
        progressDialog = new ProgressDialog(AddTextToVideo.this);
        progressDialog.setMessage("Please wait. ");
        progressDialog.setCancelable(false);

        ProgressBar progressbar = new ProgressBar(AddTextToVideo.this);
        // mutate() gives this drawable its own state, so the accent tint does not spill onto other
        // progress bars that share it.
        Drawable pd = progressbar.getIndeterminateDrawable().mutate();
        pd.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        progressDialog.setIndeterminateDrawable(pd);
    }

    class FFmpegLoadHandler extends LoadBinaryResponseHandler {
        @Override
        public void onFailure() {
            // Only failure is handled; a successful load needs no action.
            showUnsupportedExceptionDialog();
        }
    }

    private void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new FFmpegLoadHandler());
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    private void showUnsupportedExceptionDialog() {
        // The dialog is not cancellable, and its only button finishes the activity.
        new AlertDialog.Builder(AddTextToVideo.this)
                .setIcon(getResources().getDrawable(R.mipmap.icon128))
                .setTitle("devise not supported")
                .setMessage("devise not supported")
                .setCancelable(false)
                .setPositiveButton("Cancel",
                        new ExitDialogClickListener()).create().show();
    }

    class ExitDialogClickListener implements
            DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    class FFmpegExecuteHandler extends ExecuteBinaryResponseHandler {
        /**
         * Kept only for the start and finish log lines.
         */
        final String[] commandArgs;

        FFmpegExecuteHandler(String[] command) {
            commandArgs = command;
        }

        @Override
        public void onFailure(String s) {
            Log.e(TAG, "Failure command : ffmpeg " + s);
            // Dismisses the dialog so the user can press Save again, which builds a fresh command.
            progressDialog.dismiss();
            Toast.makeText(AddTextToVideo.this, "Failed to save Video",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(String s) {
            Log.e(TAG, "Succes " + s);

            // Cleanup runs before the screen is left. videoPath is passed to deleteTempFile, and
            // the save screen receives only output_path.
            deleteTemp();
            deleteTempFile(videoPath);
            progressDialog.dismiss();

            // Goto SaveActivity
            Intent savePreviewIntent = new Intent(AddTextToVideo.this,
                    Smv_SaveActivity.class);
            savePreviewIntent.putExtra("VideoPath", output_path);
            startActivity(savePreviewIntent);
            finish();
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        }

        @Override
        public void onProgress(String s) {
            Log.e(TAG, "Progress command : ffmpeg " + s);
            // ffmpeg status lines carry time=HH:MM:SS.xx, and the 11 characters after the last
            // time= are that stamp. For example, a stamp worth 5000 ms against a 20000 ms input
            // shows 25%.
            if (s.contains("time=")) {
                String progressTime = s.substring(
                        s.lastIndexOf("time=") + 5,
                        s.lastIndexOf("time=") + 16);
                long progressDuration = VideoControl.progressDurationInMs(progressTime);
                double progressPercentage = ((double) progressDuration / durationInMs) * 100;
                int percentage = (int) progressPercentage;

                progressDialog.setMessage("Please wait. " + percentage + "%             ");
            }
        }

        @Override
        public void onStart() {
            Log.d(TAG, "Started command : ffmpeg " + commandArgs);
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "Finished command : ffmpeg " + commandArgs);
        }
    }

    private void execFFmpegBinary(final String[] command) {
        try {
            // The handler gets the same array for its logs. FFmpegCommandAlreadyRunningException
            // is caught and nothing more is done.
            ffmpeg.execute(command, new FFmpegExecuteHandler(command));
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    /* Other Listener Implementation */
    @Override
    public void onBackPressed() {
        backActivity();
    }

    class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Change The Video Height According to aspect ratio
            float videoProportion = (float) mp.getVideoWidth() / mp.getVideoHeight();
            // Fits the video inside demoLinearLayout and keeps its shape. A 1920x1080 video (1.78)
            // in a 1080x1500 container (0.72) is the wider of the two, so it gets width 1080 and
            // height 1080/1.78 = 607. A taller video is fitted to the container height instead.
            float screenWidth = demoLinearLayout.getWidth();
            float screenHeight = demoLinearLayout.getHeight();
            float screenProportion = screenWidth / screenHeight;
            // Take BackGround Height and width
            ViewGroup.LayoutParams lp = videoView.getLayoutParams();
            if (videoProportion > screenProportion) {
                lp.width = (int) screenWidth;
                lp.height = (int) (screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * screenHeight);
                lp.height = (int) screenHeight;
            }

            Log.e("Aspect Video", "Resolution: W: " + lp.width + " H: " + lp.height);

            layoutheight = lp.height;
            layoutwidth = lp.width;

            // Assign
            videoView.setLayoutParams(lp);

            // configure sticker view
            stickerView = findViewById(R.id.sticker_view);

            final BitmapStickerIcon deleteIcon = new BitmapStickerIcon(ContextCompat.getDrawable(AddTextToVideo.this, R.drawable.sticker_ic_close_white_18dp), 1);
            deleteIcon.setIconEvent(new com.xiaopo.flying.sticker.DeleteIconEvent());

            final BitmapStickerIcon zoomIcon = new BitmapStickerIcon(ContextCompat.getDrawable(AddTextToVideo.this, R.drawable.sticker_ic_scale_white_18dp), 3);
            zoomIcon.setIconEvent(new ZoomIconEvent());

            final BitmapStickerIcon flipIcon = new BitmapStickerIcon(ContextCompat.getDrawable(AddTextToVideo.this, R.drawable.sticker_ic_flip_white_18dp), 0);
            flipIcon.setIconEvent(new FlipHorizontallyEvent());

            final BitmapStickerIcon helloIcon = new BitmapStickerIcon(ContextCompat.getDrawable(AddTextToVideo.this, R.drawable.sticker_ic_close_white_18dp), 2);
            helloIcon.setIconEvent(new HelloIconEvent());

            // Only these three icons appear on the sticker's frame.
            stickerView.setIcons(Arrays.asList(deleteIcon, zoomIcon, flipIcon));
            stickerView.setBackgroundColor(Color.TRANSPARENT);
            stickerView.setLocked(false);
            stickerView.setConstrained(true);

            sticker = new TextSticker(AddTextToVideo.this);
            sticker.setText(defaultText);
            sticker.setTextColor(Color.WHITE);
            sticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
            sticker.resizeText();
            // Every callback only logs, except the double tap, which reopens the text dialog.
            stickerView.setOnStickerOperationListener(new StickerOperationListener());
            // Adds the sticker only once stickerView exists, and only when it holds none: the video
            // prepares again after the app returns from the background, and the user's sticker
            // stays as it was. Its color comes from textcolor, so a color changed earlier carries
            // over.
            if (stickerView.getStickerCount() == 0)
                addTextSticker(textcolor);
        }

        class StickerOperationListener implements StickerView.OnStickerOperationListener {

            @Override
            public void onStickerAdded(@NonNull Sticker sticker) {
                Log.d(TAG, "onStickerAdded");
            }

            @Override
            public void onStickerClicked(@NonNull Sticker sticker) {
                Log.d(TAG, "onStickerClicked");
            }

            @Override
            public void onStickerDeleted(@NonNull Sticker sticker) {
                Log.d(TAG, "onStickerDeleted");
            }

            @Override
            public void onStickerDragFinished(@NonNull Sticker sticker) {
                Log.d(TAG, "onStickerDragFinished");
            }

            @Override
            public void onStickerZoomFinished(@NonNull Sticker sticker) {
                Log.d(TAG, "onStickerZoomFinished");
            }

            @Override
            public void onStickerFlipped(@NonNull Sticker sticker) {
                Log.d(TAG, "onStickerFlipped");
            }

            @Override
            public void onStickerDoubleTapped(@NonNull Sticker sticker) {
                Log.d(TAG, "onDoubleTapped: double tap will be with two click");
                // Opens the dialog through the UI thread's queue.
                runOnUiThread(new DoubleTapRunnable());
            }

            class DoubleTapRunnable implements Runnable {
                @Override
                public void run() {
                    addTextDialog();
                }
            }
        }
    }

    class VideoCompletionListener implements
            MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Restarting on completion makes the preview loop.
            mp.start();// Play again
        }
    }

    class VideoErrorListener implements android.media.MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, " videoView setOnErrorListener(: " + what);
            // Returning true marks the error as handled, so the completion listener is not called
            // and VideoView shows no error dialog of its own.
            return true;
        }
    }

    /* Toggle Button Listener */
    class CapitalToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The first press uppercases and the next lowercases. The original mixed case is not
            // brought back.
            if (capitalFlag == 0) {
                capitalFlag = 1;
                etName.setText(etName.getText().toString().toUpperCase());
            } else {
                capitalFlag = 0;
                etName.setText(etName.getText().toString().toLowerCase());

            }
        }
    }

    /* Only For Lifecyle */
    @Override
    protected void onPause() {
        super.onPause();
        // Preview playback follows the activity, pausing here and restarting in onResume.
        if (videoView != null)
            videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null)
            videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stopPlayback releases the player held by the VideoView.
        if (videoView != null)
            videoView.stopPlayback();
    }

}
