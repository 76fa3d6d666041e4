/*
 * Lets the user adjust one photo before printing. In normal mode a color matrix filter on the
 * preview sets brightness, contrast and saturation; in sharpen mode SharedData runs a sharpen pass
 * on files in app storage. onResume starts loadImages, which builds a preview bitmap on a worker
 * thread at the size onCreate worked out. The seek bars feed the current* fields that shape either
 * the matrix or the sharpen amount. Worker threads report back through the handler, and doneClick
 * renders the chosen edit at full resolution to the template file before Preview opens.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.bollecommon.imagepicker.ImageSelector;

import java.io.File;
import java.io.FileOutputStream;

public class Edit extends Activity implements SeekBar.OnSeekBarChangeListener {

    private static final int EDIT_MODE_NORMAL = 0;
    private static final int EDIT_MODE_SHARPEN = 2;
    /**
     * Height is width times this ratio, a 3:2 frame; in portrait mode the ratio instead gives
     * width from height.
     */
    private static final double WIDTH_HEIGHT_RATIO = 0.6667;
    /**
     * Output size in landscape; doneClick swaps the two values for portrait images.
     */
    private static final int FULL_RESOLUTION_WIDTH = 1800;
    private static final int FULL_RESOLUTION_HEIGHT = 1200;

    private ProgressDialog pd = null;
    private Uri imageUri = null;
    private Bitmap bitmap = null;
    private Bitmap original = null;
    /**
     * Read from the launching intent in onCreate; it chooses between the color-matrix path and the
     * sharpen path in every handler below.
     */
    private int editMode = EDIT_MODE_NORMAL;
    private boolean portraitMode = false;

    private ImageView imageView = null;

    private SeekBar seekbar1 = null;
    private SeekBar seekbar2 = null;
    private SeekBar seekbar3 = null;

    /**
     * Filter matrix shared by the preview and by doneClick's full-resolution render. A new
     * ColorMatrix is the identity, so until setColorMatrix runs, and throughout sharpen mode, the
     * filter leaves colors unchanged.
     */
    ColorMatrix cm = new ColorMatrix();

    /**
     * Set by onProgressChanged. Brightness becomes an offset from -100 to +100 added to each
     * channel; contrast and saturation become factors from 0 to 2.
     */
    float currentBrightness = (float) 1;
    float currentContrast = (float) 1;
    float currentSaturation = (float) 1; // value between 0 and 2.0

    // editMode is Sharpening
    float currentSharpness = (float) 0;
    /**
     * Every bar runs from 0 to MAX_GAIN and starts at HALF_GAIN, which is the neutral point of
     * each mapping in onProgressChanged.
     */
    private static final int MAX_GAIN = 100;
    private static final int HALF_GAIN = MAX_GAIN / 2;

    int[] offsetX = new int[] {-1, 1, 0, 0};
    int[] offsetY = new int[] {0, 0, -1, 1};

    /**
     * Each of R, G and B is scaled by contrast and then has brightness added. setConcat(cm, cmSat)
     * multiplies the matrices so that the saturation matrix acts on a color first and the
     * contrast/brightness matrix acts second. The values (1, 0, 1) give the identity, which the
     * Before tab relies on.
     */
    void setColorMatrix(float contrast, float brightness, float saturation)
    {
        cm.set(new float[]
                { contrast, 0, 0, 0, brightness,
                  0, contrast, 0, 0, brightness,
                  0, 0, contrast, 0, brightness,
                  0, 0, 0, 1, 0 });

        ColorMatrix cmSat = new ColorMatrix();
        cmSat.setSaturation(saturation);
        cm.setConcat(cm, cmSat);

    }
    /**
     * Template file path shared with SharedData.loadImageForEdit and applySharpenFilter. Only
     * loadImages sets it, and only in sharpen mode, so applySharpenFilter depends on that load
     * having run first; doneClick's normal path declares a local with the same name.
     */
    String saveFileName;

    /**
     * Created on the UI thread as a field initialiser, so handleMessage runs there and can update
     * views and start activities for the worker threads. Every message dismisses the progress
     * dialog before it is handled.
     */
    private Handler handler = new Handler ()
    {
        @Override public void handleMessage (Message msg)
        {
            if (pd != null)
            {
                pd.dismiss(); // dismiss progress bar on top of the screen
                // Cleared so that loadImages knows it must show a new dialog next time.
                pd = null;
            }

            if (msg.what == -1)
            {
                Intent i = new Intent ();
                i.setClass(getBaseContext(), Preview.class);
                i.putExtra ("CreatePhoto", true);
                i.putExtra ("Collage", 0);
                startActivity(i);
            }
            else if (msg.what == -2)
            {
                if (imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate ();
                }
            }
            else if (msg.what == -3)
            {
                Toast.makeText(Edit.this, "Out of memory", Toast.LENGTH_SHORT).show();
                // onResume here checks this same flag, so after an out-of-memory failure any
                // screen resumed later finishes at once.
                SharedData.goBackToHome = true;
                finish ();
            }
        }
    };

    /**
     * Preview size in pixels, set in onCreate and used for every preview-sized load, including the
     * reload in applySharpenFilter.
     */
    private int width;
    private int height;

    /**
     * Shows an indeterminate, non-cancelable dialog only when none is already up, then loads on a
     * worker thread. The bitmap is decoded only when it is null, and onPause always nulls it, so
     * each resume reloads from imageUri.
     */
    private void loadImages()
    {
        if (pd==null)
        {
            pd = ProgressDialog.show(Edit.this, "", "", true, false);

        }

        // start a different thread to do the work; it holds the activity's lock, which onPause
        // takes before it frees the bitmaps
        new Thread(new Runnable()
        {
            public void run()
            {
                synchronized (Edit.this)
                {
                try
                {
                    if (bitmap == null)
                    {
                        bitmap = SharedData.getScaledAndRotatedBitmap(imageUri, width, height, true);
                    }

                    // Sharpen mode writes the preview bitmap as a JPEG at quality 90 to the print
                    // file, then passes that path and the template path to SharedData;
                    // applySharpenFilter later reads the sharpened result back from saveFileName.
                    if (editMode == EDIT_MODE_SHARPEN)
                    {
                        if (original == null)
                        {
                            String tempfilename = getApplicationContext().getFilesDir().getAbsolutePath()
                                                + "/" + SharedData.defaultPrintName;
                            saveFileName = getApplicationContext().getFilesDir().getAbsolutePath()
                                                +"/" + SharedData.defaultTemplateName;

                            FileOutputStream fos = new FileOutputStream(new File(tempfilename));
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.close();

                            SharedData.loadImageForEdit(tempfilename, saveFileName);

                            // original and bitmap refer to the same Bitmap until
                            // applySharpenFilter replaces bitmap with the sharpened load; the
                            // Before tab shows original.
                            original = bitmap; // already the correct size
                        }
                    }

                    handler.sendEmptyMessage(-2);
                } catch (Exception ex) { // in case we missed any error
                    handler.sendEmptyMessage(-3);
                }
                catch (Error e)
                {
                    handler.sendEmptyMessage(-3);
                }
                }
            }
        }).start();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        imageUri = null;

        // edit mode set in previous screen
        editMode = getIntent ().getIntExtra("EditMode", EDIT_MODE_NORMAL);

        String uriString = getIntent().getStringExtra("URI");
        if (uriString != null)
        {
            imageUri = Uri.parse(uriString);
        }

        // Orientation decides the shape of the preview frame below and the output size in
        // doneClick.
        portraitMode = SharedData.isPortraitImage(imageUri.getPath());

        setContentView(R.layout.edit);

        imageView = (ImageView)findViewById(R.id.imageView1);

        seekbar1 = (SeekBar)findViewById (R.id.seekBar1);
        seekbar2 = (SeekBar)findViewById (R.id.seekBar2);
        seekbar3 = (SeekBar)findViewById (R.id.seekBar3);

        seekbar1.setMax(MAX_GAIN);
        seekbar1.setProgress(HALF_GAIN);
        seekbar1.setOnSeekBarChangeListener(this);

        seekbar2.setMax(MAX_GAIN);
        seekbar2.setProgress(HALF_GAIN);
        seekbar2.setOnSeekBarChangeListener(this);

        seekbar3.setMax(MAX_GAIN);
        seekbar3.setProgress(HALF_GAIN);
        seekbar3.setOnSeekBarChangeListener(this);

        // Sharpen mode keeps only the middle bar, relabelled, so seekbar2 carries the sharpen
        // amount.
        if (editMode == EDIT_MODE_SHARPEN)
        {
            // hide brightness, saturation
            seekbar1.setVisibility(View.GONE);
            seekbar3.setVisibility(View.GONE);
            ((TextView)findViewById (R.id.textview1)).setVisibility(View.GONE);
            ((TextView)findViewById (R.id.textview3)).setVisibility(View.GONE);

            // change sharpen's name
            ((TextView)findViewById (R.id.textview2)).setText(getString(R.string.sharpen));

            ((TextView)findViewById (R.id.progress1)).setVisibility(View.GONE);
            ((TextView)findViewById (R.id.progress3)).setVisibility(View.GONE);
        }

        Display display = getWindowManager().getDefaultDisplay();
        // Landscape example: a 720-pixel-wide display gives width 700 and height (int)(700 ×
        // 0.6667) = 466.
        width = display.getWidth() - 20; // some margin on left and right

        // try to fit that according to width first
        height = (int)((width) * WIDTH_HEIGHT_RATIO);

        if (portraitMode == true)
        {
            // make sure it fits in window first,
            // then apply ratio to figure out width

            float fDensity = getResources ().getDisplayMetrics ().density;
            // Portrait takes 220 dp for the rest of the layout and a further 60 dp from the
            // display height, then derives width from the ratio. At density 2 on a 1280-pixel
            // display: 1280 − 440 − 120 = 720 high and (int)(720 × 0.6667) = 480 wide.
            int iOccupiedSize = (int)(220 * fDensity);

            height = (int)((display.getHeight()) - iOccupiedSize - 60 * fDensity);
            width = (int)(height * WIDTH_HEIGHT_RATIO);
        }

        if (imageView != null)
        {
            // Fixes the view to the computed frame, whatever the bitmap's own size.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            imageView.setLayoutParams(lp);
        }
    }

    /**
     * Finishes this screen and reopens ImageSelector, passing the edit mode back as DoEdit.
     */
    @Override
    public void onBackPressed() {


        Log.d("test", "edit back pressed");
        Edit.this.finish();

        Intent i = new Intent ();
        // pass along edit mode
        i.putExtra ("DoEdit", editMode);
        i.setClass(this, ImageSelector.class);
        startActivity (i);
    }

    @Override
    protected void onPause ()
    {
        super.onPause();

        // Takes the same lock as loadImages' worker, so a load in progress completes before the
        // bitmaps are recycled. Nulling them makes the next loadImages decode afresh; any
        // exception in this block is swallowed.
        synchronized (this)
        {
        try
        {
            SharedData.finishEdit ();

            if (bitmap != null)
            {
                bitmap.recycle();
                bitmap = null;
            }

            if (original != null)
            {
                original.recycle();
                original = null;
            }

            if (imageView != null)
            {
                imageView.setImageBitmap(null);
            }
        }
        catch (Exception e)
        {}
        }
    }

    @Override
    protected void onResume ()
    {
        super.onResume();

        // The -3 handler sets this flag, so after a failure this screen closes at once instead of
        // reloading.
        if (SharedData.goBackToHome == true)
        {
            // leave this screen asap
            // (meaning it should return to main home screen)
            finish ();
            return;
        }
        // load in images to work on
        loadImages ();

        // The reload brings back the unsharpened image, so the amount restarts at zero. If the bar
        // had been moved, setProgress(50) fires onProgressChanged, which maps 50 to 50 / 25 − 2 =
        // 0 as well.
        currentSharpness = 0;
        seekbar2.setProgress(HALF_GAIN);
    }

    /**
     * Before shows the unedited look, either an identity matrix or the original bitmap, and
     * disables the bars; After restores the current edit and re-enables them. In normal mode
     * Before overwrites cm, so After must rebuild it from the current* fields.
     */
    public void tabButtonClick (View view)
    {
        Button before = (Button)findViewById(R.id.buttonBefore);
        Button after = (Button)findViewById(R.id.buttonAfter);

        if (view.getId () == R.id.buttonBefore)
        {
            if (editMode != EDIT_MODE_SHARPEN)
                setColorMatrix((float)1, (float)0, (float)1);
            else
            {
                if (imageView != null)
                {
                    imageView.setImageBitmap(original);
                    imageView.invalidate();
                }
            }
            before.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_beforeafter_on));
            after.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_beforeafter_off));

            seekbar1.setEnabled(false);
            seekbar2.setEnabled(false);
            seekbar3.setEnabled(false);
        }
        else
        {
            if (editMode != EDIT_MODE_SHARPEN)
                setColorMatrix(currentContrast, currentBrightness, currentSaturation);
            else
            {
                // show the sharpened image
                if (imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                }
            }
            before.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_beforeafter_off));
            after.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_beforeafter_on));

            seekbar1.setEnabled(true);
            seekbar2.setEnabled(true);
            seekbar3.setEnabled(true);
        }

        // Applied in both modes; in sharpen mode cm is never built from the bars, so it stays the
        // identity.
        imageView.setColorFilter(new ColorMatrixColorFilter(cm));
        imageView.invalidate();
    }
    /**
     * Maps the bar's 0..100 to each setting, with 50 as neutral. Progress 75 gives brightness (75
     * − 50) × 2 = +50, contrast or saturation 75 / 50 = 1.5, and the label "+50%"; progress 25
     * gives −50, 0.5 and "-50%". It also runs for setProgress calls made in code, not only for
     * drags.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        TextView tv = null;
        int currentProgress = (progress - HALF_GAIN) * 2;

        if (seekBar == seekbar1)
        {
            currentBrightness = (float)(progress - HALF_GAIN) * 2;
            tv = (TextView)findViewById (R.id.progress1);
        }
        else if (seekBar == seekbar2)
        {
            currentContrast = (float) progress / (float) HALF_GAIN;
            tv = (TextView)findViewById (R.id.progress2);
        }
        else if (seekBar == seekbar3)
        {
            currentSaturation = (float)progress / HALF_GAIN;
            tv = (TextView)findViewById (R.id.progress3);
        }

        if (tv!= null)
        {
            if (currentProgress == 0)
            {
                tv.setText("0");
            }
            else if (currentProgress > 0)
            {
                tv.setText("+" + currentProgress + "%");
            }
            else
                tv.setText(currentProgress + "%");
        }

        // The color filter updates live on every step; a sharpen amount is only recorded here and
        // is applied when the drag stops.
        if (editMode != EDIT_MODE_SHARPEN)
        {
            Log.d("test", "edit: "+currentBrightness+", "+currentContrast+", "+currentSaturation);
            setColorMatrix(currentContrast, currentBrightness, currentSaturation);
            imageView.setColorFilter(new ColorMatrixColorFilter(cm));
            imageView.invalidate();
        }
        else
        {
            // HALF_GAIN / 2 is the integer 25, so the range is −2 to +2: progress 75 gives 3 − 2 =
            // 1.0, and progress 0 gives −2.
            currentSharpness = (float)progress / (HALF_GAIN / 2) - 2;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        Log.d("test", "Start tracking");
    }

    /**
     * In sharpen mode the sharpen runs once per release on a worker thread, with the view cleared
     * and a dialog showing until the -2 or -3 message arrives.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        Log.d("test", "stop tracking");
        if (editMode == EDIT_MODE_SHARPEN)
        {
            pd = ProgressDialog.show(Edit.this, "", "", true, false);

            imageView.setImageBitmap(null);
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        applySharpenFilter(currentSharpness);
                        handler.sendEmptyMessage(-2);
                    }
                    catch (Exception ex) { // in case we missed any error
                        handler.sendEmptyMessage(-3);
                    }
                    catch (Error e)
                    {
                        handler.sendEmptyMessage(-3);
                    }
                }
            }).start();
        }
    }

    /**
     * Asks SharedData to sharpen by the given amount (−2 to +2 from the bar), then reloads the
     * result from saveFileName at preview size into bitmap. If the load fails, bitmap is left null
     * and the -2 handler shows an empty view.
     */
    public void applySharpenFilter (float sharpen)
    {
        SharedData.sharpen (sharpen);
        try
        {
            Uri uri = Uri.fromFile(new File(saveFileName));
            bitmap = SharedData.getScaledAndRotatedBitmap(uri, width, height, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bitmap = null;
        }
    }

    /**
     * Renders the final image at 1800×1200, or 1200×1800 for portrait, on a worker thread. It
     * sends -1 to open Preview, or -3 on any exception or Error. The preview bitmaps are recycled
     * first and the view is cleared so that it no longer draws them.
     */
    public void doneClick (View view)
    {
        // generate full resolution file
        pd = ProgressDialog.show(Edit.this, "", "", true, false);

        if (imageView != null)
            imageView.setImageBitmap(null);

        new Thread(new Runnable()
        {
            public void run()
            {
                if (bitmap != null)
                {
                    bitmap.recycle();
                }

                if (original != null)
                {
                    original.recycle();
                }

                // These locals shadow the preview-size fields, but applySharpenFilter still reads
                // the fields, so in sharpen mode bitmap ends up preview-sized.
                int width = FULL_RESOLUTION_WIDTH;
                int height = FULL_RESOLUTION_HEIGHT;

                // apply color matrix to full resolution photo
                // create canvas to draw stuff

                try {
                    if (portraitMode == true)
                    {
                        height = FULL_RESOLUTION_WIDTH;
                        width = FULL_RESOLUTION_HEIGHT;
                    }

                    // Normal mode draws the source at output size through a paint that carries cm,
                    // so the preview's matrix is baked into the saved pixels. RGB_565 uses half
                    // the memory of ARGB_8888 and has no alpha.
                    if (editMode != EDIT_MODE_SHARPEN)
                    {
                        // create bitmap to save to
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bitmap);

                        Paint paint = new Paint();
                        paint.setFilterBitmap(true);
                        paint.setDither(false);
                        paint.setAntiAlias(true);
                        paint.setColorFilter (new ColorMatrixColorFilter (cm));

                        SharedData.clearCache ();
                        SharedData.drawBitmapToCanvas(canvas, imageUri, 0, 0, width, height, paint, portraitMode, false);
                        SharedData.clearCache ();

                        // A local that shadows the field; it still names the same template file
                        // that the sharpen path uses.
                        String saveFileName = null;

                        try {
                            saveFileName = getApplicationContext().getFilesDir().getAbsolutePath()
                                    + "/" + SharedData.defaultTemplateName;
                            FileOutputStream fos = new FileOutputStream(new File(saveFileName));
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(-3);
                            return;
                        }

                        bitmap.recycle(); // no longer need it
                        bitmap = null;
                    }
                    else
                    {
                        // Sharpen mode writes the full-size source to the print file, reloads
                        // SharedData with it and the template path saved by loadImages, and
                        // sharpens at the last chosen amount.
                        String tempfilename = getApplicationContext().getFilesDir().getAbsolutePath()
                                + "/" + SharedData.defaultPrintName;

                        Bitmap fullBitmap = SharedData.getScaledAndRotatedBitmap(imageUri, width, height);
                        FileOutputStream fos = new FileOutputStream(new File(tempfilename));
                        fullBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();

                        fullBitmap.recycle();
                        SharedData.finishEdit ();
                        SharedData.loadImageForEdit(tempfilename, saveFileName);
                        applySharpenFilter (currentSharpness);
                        SharedData.finishEdit ();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.sendEmptyMessage(-3);
                    return;
                } catch (Error e)
                {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-3);
                    return;
                }
                // Reached only when neither branch returned early on failure.
                handler.sendEmptyMessage(-1);
            }
        }).start();
    }
}
