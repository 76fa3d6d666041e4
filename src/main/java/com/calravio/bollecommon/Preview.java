/*
 * Shows a print preview of one photo, a composed template, or a panorama, and lets the user pick
 * copies and a 1-up, 2-up or 4-up layout, replace cell images by touching the preview, save or
 * share the result, and send it to a printer through Connection. onCreate sets mode from the
 * launching intent: 2 for a shared stream, data URI or test print, 0 for a "URI" extra, and 1 for
 * a "CreatePhoto" template. Preview and print bitmaps are built on worker threads by
 * prepareImageToPrint, startConnection or panoramaPrint. Each worker reports to the main-thread
 * handler with -2 (preview ready), -1 (print data ready) or -3 (print dropped). The fields
 * original, pd and conn are shared between those threads and the UI. While pd or conn is set,
 * clicks and touches on the preview are ignored. onPause releases the bitmap and onResume builds
 * it again.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.bollecommon.imagepicker.ImageSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class Preview extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Request codes for the two ImageSelector launches from onTouch. 101 replaces one layout cell
     * in modes 0 and 2. 102 picks an image for a template layer in mode 1, and that result is
     * forwarded to CropPhoto.
     */
    private static final int REQ_IMAGE_SELECT = 101;
    private static final int REQ_CROP_IMAGE_SELECT = 102;
    /**
     * Set to the running instance in onCreate, and handed to conn.startConnection once print data
     * is ready.
     */
    static public Preview preview;
    public static boolean TestIMAGE = false;

    int HELPPREVIEW = 0;
    /**
     * Bitmap shown in the preview, or about to be encoded for printing. Worker threads write it
     * and several paths recycle it, so every recycle is followed by setting it to null; later null
     * checks then treat it as absent instead of touching a recycled bitmap.
     */
    private Bitmap original = null;
    /**
     * 0 for an image given by the "URI" extra, 1 for a template composition read from the private
     * template file, 2 for a shared, viewed or test image. It decides the resolution warning, the
     * back behaviour, the print data source and which touch handling applies.
     */
    private int mode;
    /**
     * Between 1 and 10, set only by the copies popup and copied into conn.numCopies when a normal
     * print starts.
     */
    int selectedNumCopies = 1;
    /**
     * 0 means 1-up, 1 means 2-up, 2 means 4-up. It picks the composition path in
     * prepareImageToPrint and the cell grid used in onTouch.
     */
    int selectedPartition = 0;
    /**
     * Non-null from the moment a print starts until onStop or a failure message clears it; onClick
     * and onTouch do nothing while it is set.
     */
    Connection conn = null;
    /**
     * Source image of the preview and of cell 0. A new pick in REQ_IMAGE_SELECT replaces it when
     * the layout is 1-up or when the touched cell is 0.
     */
    Uri originalUri;
    /**
     * Cell index computed in onTouch before launching the picker, read in onActivityResult to
     * decide which bitmapUri slot receives the picked image.
     */
    int selectedButtonIndex;

    /*
     * Stores the URI of the selected image for each cell.
     */
    Uri[] bitmapUri = new Uri[10];

    /*
     * -1 - no collage mode. Normal mode
     * 2 - 2:1 panorama mode.
     * 3 - 3:1 panorama mode.
     */
    int collageMode = -1;

    /*
     * size of the preview image on screen.
     */
    static int displayWidth = 256, displayHeight = 192;

    /**
     * Lets initialize run its work once per activity instance.
     */
    boolean initializationComplete = false;

    /**
     * Set from SharedData.isPortraitImage in initialize and again in prepareImageToPrint. It swaps
     * the preview size formula in setImageView, the argument order in preparePreviewImage and the
     * 2-up split in onTouch.
     */
    boolean portraitMode = false;
    static final int borderPixels = 2;

    /**
     * Copies or partition popup; a new one is created on each showPopup call and the auto-dismiss
     * timer closes it.
     */
    private PopupWindow pw;

    boolean test_printON = false;
    /**
     * Non-null while a worker thread is decoding or preparing print data. Besides blocking input,
     * it tells onPause not to recycle original while a worker may still be using it.
     */
    private ProgressDialog pd = null;
    AlertDialog alertDialog;

    /**
     * Reads the intent to set mode and originalUri, loads the layout, warns about a low-resolution
     * image, then wires the controls and sizes the preview. Any Exception or Error thrown along
     * the way sets SharedData.goBackToHome and closes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            preview = Preview.this;
            boolean modeOK = false;
            originalUri = null;
            if (getIntent() != null) {

                Intent intent = getIntent();

                // Defaults to -1, the normal non-collage mode, when the extra is absent.
                collageMode = intent.getIntExtra("Collage", -1);

                // The branches are tried in order and the first match wins, so a shared stream
                // takes precedence over a data URI, which takes precedence over the test, URI and
                // CreatePhoto extras.
                if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    originalUri = (Uri)intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
                    mode = 2;
                    Log.d("PreviewPhoto1:", "Place1");
                    modeOK = true;
                }

                else if (intent.getData() != null) {
                    originalUri = intent.getData();
                    mode = 2;
                    Log.d("PreviewPhoto1:", "Place2");
                    modeOK = true;
                }

                else if (intent.getStringExtra("TEST") != null) {
                    test_printON = true;
                    // The test print is an asset copied into the app's data directory and then
                    // opened as an ordinary file URI in mode 2.
                    originalUri = Uri.fromFile(new File(SharedData.copyFileFromAssetsToDataDirectory("testprint.jpg")));
                    mode = 2;
                    modeOK = true;
                }
                else if (intent.getStringExtra("URI") != null) {
                    originalUri = Uri.parse(intent.getStringExtra("URI"));
                    mode = 0;
                    modeOK = true;
                }
                else if (intent.getBooleanExtra("CreatePhoto", false) == true) {
                    // Mode 1 previews the composed template stored in the app's private files
                    // directory under SharedData.defaultTemplateName; save and mode 1 print read
                    // this same file.
                    String tempCoverFilename = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultTemplateName;
                    originalUri = Uri.fromFile(new File(tempCoverFilename));
                    mode = 1;
                    Log.d("PreviewPhoto1:", "Place4");
                    modeOK = true;
                }
            }

            if (modeOK) {
                // All cells start with the same picture, so a 2-up or 4-up layout shows repeats
                // until the user taps a cell and picks a different image.
                for (int i = 0; i < 10; i++) {
                    bitmapUri[i] = originalUri;
                }
                setContentView(R.layout.preview);
                InputStream fileInputStream = null;
                try {
                    // If the URI cannot be opened, the stack trace is printed and the null stream
                    // is still passed to the bounds decode below.
                    fileInputStream = getApplicationContext().getContentResolver().openInputStream(originalUri);
                }
                catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // With inJustDecodeBounds set, the decode fills only outWidth and outHeight and
                // allocates no pixels, so a large image costs no memory here.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fileInputStream, new Rect(), bounds);
                Integer width = bounds.outWidth;
                Integer height = bounds.outHeight;
                Log.d("PreviewBm :", width.toString());
                Log.d("PreviewBm1 :", height.toString());
                // Only mode 0 warns here, and only when both sides are at most 1000 pixels. For
                // example, 1000x800 warns, while 1001x500 does not because its width exceeds the
                // limit.
                if ((bounds.outWidth <= 1000) && (bounds.outHeight <= 1000) && mode == 0) {
                    Log.d("PreviewBm :", width.toString());
                    Log.d("PreviewBm1 :", height.toString());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Quality Alert").setMessage("Resolution too low for good quality print").setCancelable(false).setNegativeButton("OK",
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else
                finish();

            // initialize runs first because it sets portraitMode, which setImageView needs to size
            // the preview.
            initialize();
            setImageView();


            // Show the help button when Wi-Fi is enabled
            if (SharedData.wifiEnabled == true) {
                findViewById(R.id.helpPreview).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception | Error e) {
            SharedData.goBackToHome = true;
            finish();
        }
    }/* onCreate */

    /**
     * Sizes the preview from the display width, keeping a 3:2 landscape ratio by default. For a
     * 1080-pixel display, the width is 1060 and the height is (int)(1060 * 0.6667) = 706. The
     * static sizes set here are read by preparePreviewImage and onTouch.
     */
    public void setImageView() {
        Display display = getWindowManager().getDefaultDisplay();

        int availableHorizontalSpace = display.getWidth();

        // calculate size of the preview image
        Preview.displayWidth = availableHorizontalSpace - 20;
        Preview.displayHeight = (int)(Preview.displayWidth * 0.6667);

        // In portrait, the height is fixed first and the width derived from it. With density 3 and
        // a 1920-pixel display, the occupied space is 510, the height is 1920 - 510 - 180 = 1230,
        // and the width is (int)(1230 * 0.6667) = 820.
        if (portraitMode) {
            float density = getResources().getDisplayMetrics().density;

            int occupiedSize = (int)(170 * density);

            Preview.displayHeight = (int)(display.getHeight() - occupiedSize - 60 * density);
            Preview.displayWidth = (int)(Preview.displayHeight * 0.6667);
        }
        // The panorama modes are checked after portrait and override it, using a wider strip. For
        // a 1080 display, 2-page gives 1060 x 378 and 3-page gives 1060 x 258.
        if (collageMode == SharedData.COLLAGE_PANORAMA_2PAGE) {
            Preview.displayWidth = display.getWidth() - 20;
            Preview.displayHeight = (int)(Preview.displayWidth * 0.357);
        }
        else if (collageMode == SharedData.COLLAGE_PANORAMA_3PAGE) {
            Preview.displayWidth = display.getWidth() - 20;
            Preview.displayHeight = (int)(Preview.displayWidth * 0.244);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.mainLayout);
        if (imageView != null) {
            // LinearLayout params are used because the preview ImageView is placed inside a
            // LinearLayout; the view is then exactly displayWidth by displayHeight with no
            // padding.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Preview.displayWidth, Preview.displayHeight);
            imageView.setLayoutParams(lp);
            imageView.setPadding(0, 0, 0, 0);

            // original may still be null here, which leaves the view blank until a handler -2
            // message calls this method again.
            imageView.setImageBitmap(this.original);
        }
    }

    @Override
    public void onLowMemory() {
        // Asks the runtime several times to collect garbage and run finalizers before passing the
        // notice on; these calls are only hints, and the runtime may ignore them.
        Runtime.getRuntime().gc();
        System.gc();
        System.runFinalization();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        super.onLowMemory();

    }

    /**
     * Sets HELPPREVIEW, asks for finalization and collection, then opens Helppreview on top of the
     * preview.
     */
    public void helpPrintClick(View view) {
        HELPPREVIEW = 2;
        System.runFinalization();
        System.gc();
        Intent helppreview = new Intent();
        helppreview.setClass(this.getBaseContext(), Helppreview.class);
        startActivity(helppreview);
    }

    @Override
    public void onBackPressed() {
        // Re-enable the print button in the preview action bar...
        Log.d("test", "Preview back pressed");
        ((AlphaImageButton)findViewById(R.id.button_print)).setEnabled(true);
        // The back behaviour depends on mode. Mode 0 marks SharedData.restartLastSelected for the
        // screen it returns to, mode 1 releases the shared composition bitmap, and mode 2 simply
        // finishes.
        if (mode == 0) {
            finish();
            // finish only schedules the close, so this flag is still set before the previous
            // screen resumes.
            SharedData.restartLastSelected = true;
            Log.d("\u00b8\u00b6\u00c1\u00f6\u00b8\u00b7 restart", SharedData.restartLastSelected + "");
            Log.d("\u00b8\u00b6\u00c1\u00f6\u00b8\u00b7 restart", "mode0");
            super.onBackPressed(); // not going to the same activity again.
        }
        else if (mode == 1) {
            System.gc();
            // The shared composition bitmap is recycled and set to null together, so no later code
            // draws a recycled bitmap.
            if (SharedData.tempBitmapForSimpleComposition != null) {
                SharedData.tempBitmapForSimpleComposition.recycle();
                SharedData.tempBitmapForSimpleComposition = null;
            }
            super.onBackPressed();
        }
        else if (mode == 2) {
            System.gc();
            finish();
            super.onBackPressed(); // finish the activity and go back.
        }
        Log.d("test", "Preview back finished");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One handler serves every button in the action bar. Taps are dropped while a decode (pd) or a
     * print (conn) is in progress, so settings cannot change under a running worker.
     */
    public void onClick(View view) {
        if ((pd == null) && (conn == null)) {
           if (view.getId() == R.id.button_copies) {
                showPopup(0);
            }
            else if (view.getId() == R.id.button_partition) {
                showPopup(1);
            }
            else if (view.getId() == R.id.button_share) {
                // In mode 1 the composed template is already in the private file, so sharing only
                // runs the save button. After a successful save that button's listener is removed,
                // so this click then does nothing and only Share starts.
                if (mode == 1)
                    ((AlphaImageButton)findViewById(R.id.button_save)).performClick();
                else {
                    try {
                        // In other modes, a full-quality 1800x1200 render is made on the main
                        // thread and written as JPEG to the same private file. If any step throws,
                        // the method returns before Share is started.
                        prepareImageToPrint(1800, 1200, false);
                        FileOutputStream fos = openFileOutput(SharedData.defaultTemplateName, Context.MODE_PRIVATE);
                        this.original.compress(Bitmap.CompressFormat.JPEG, SharedData.compressionRatio, fos);
                        fos.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                startActivity(new Intent(this.getBaseContext(), Share.class));
            }
            else if (view.getId() == R.id.button_save) {
                // Copies the private template file into the appName folder on external storage.
                // The name is made from the day, abbreviated month, year and a 12-hour time, so
                // two saves in the same second get the same name.
                String imageDirectoryString = Environment.getExternalStorageDirectory() + "/" + SharedData.appName + "/";
                File imageDirectory = new File(imageDirectoryString);
                imageDirectory.mkdirs();

                String filename = DateFormat.format("ddMMMyyyy_hhmmss", new Date()).toString();
                filename = imageDirectoryString + filename + ".jpg";

                File file = new File(filename);

                String tempCoverFilename = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultTemplateName;

                File original = new File(tempCoverFilename);

                // The copy uses a 1024-byte buffer and stops when read returns 0 or -1. Any
                // exception shows a short toast with its text instead of marking the image as
                // saved.
                try {
                    InputStream in = new FileInputStream(original);
                    OutputStream out = new FileOutputStream(file);

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();

                    // The media scanner broadcast makes the new JPEG visible to gallery apps.
                    // After it, the save button shows the saved state and loses its listener, so
                    // the same preview cannot be saved twice; onActivityResult restores the
                    // listener when a cell image changes.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filename))));

                    ((AlphaImageButton)findViewById(R.id.button_save)).setImageResource(R.drawable.icon_saved);
                    ((TextView)findViewById(R.id.label_save)).setText(getString(R.string.saved));
                    ((AlphaImageButton)findViewById(R.id.button_save)).setOnClickListener(null);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this.getBaseContext(), "onClick: " + ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
            else if (view.getId() == R.id.button_print) {
                // Stops the popup timer so a stale dismiss cannot fire while printing starts.
                StopTimer();
                /*
                 * so that we don't lose time changing settings while connection alert is active.
                 */
                if ((conn == null) || (Connection.alertActive == false)) {
                    // The print button stays disabled during the print; onBackPressed and
                    // onWindowFocusChanged enable it again.
                    view.setEnabled(false);
                    // The print goes ahead only when SharedData.checkDebuggingMode allows it for
                    // this activity.
                    if (SharedData.checkDebuggingMode(this))
                    {
                        ((AlphaImageButton)findViewById(R.id.button_print)).setEnabled(false);
                        // Panorama modes (collageMode 2 or 3) send several page images through
                        // panoramaPrint; every other mode uses startConnection without a firmware
                        // update.
                        if (collageMode > 1)
                            panoramaPrint();
                        else {
                            startConnection(false);
                        }
                    }

                }
            }
            else if (view.getId() == R.id.button_home) {
                // Before closing, it asks the rest of the app to return home and resets the last
                // browsed directory to -1.
                SharedData.goBackToHome = true;
                SharedData.lastDirectory = -1;
                finish();
            }
        }
    }

    /**
     * Attaches one shared listener to the ten copy buttons. A tap resets all ten backgrounds,
     * highlights the tapped one and stores its number in selectedNumCopies. Each tap also restarts
     * the popup's auto-dismiss timer.
     */
    private void setupCopyButtons(final View layout) {
        View.OnClickListener copyListener = new View.OnClickListener() {
            public void onClick(View v) {
                if ((v.getId() == R.id.copies_1) || (v.getId() == R.id.copies_2) || (v.getId() == R.id.copies_3) || (v.getId() == R.id.copies_4) || (v.getId() == R.id.copies_5)
                        || (v.getId() == R.id.copies_6) || (v.getId() == R.id.copies_7) || (v.getId() == R.id.copies_8) || (v.getId() == R.id.copies_9) || (v.getId() == R.id.copies_10)) {
                    // All backgrounds are reset first, so exactly one button shows as selected
                    // after the highlight below.
                    layout.findViewById(R.id.copies_1).setBackgroundResource(R.drawable.copies_bg1);
                    layout.findViewById(R.id.copies_2).setBackgroundResource(R.drawable.copies_bg2);
                    layout.findViewById(R.id.copies_3).setBackgroundResource(R.drawable.copies_bg3);
                    layout.findViewById(R.id.copies_4).setBackgroundResource(R.drawable.copies_bg4);
                    layout.findViewById(R.id.copies_5).setBackgroundResource(R.drawable.copies_bg5);
                    layout.findViewById(R.id.copies_6).setBackgroundResource(R.drawable.copies_bg6);
                    layout.findViewById(R.id.copies_7).setBackgroundResource(R.drawable.copies_bg7);
                    layout.findViewById(R.id.copies_8).setBackgroundResource(R.drawable.copies_bg8);
                    layout.findViewById(R.id.copies_9).setBackgroundResource(R.drawable.copies_bg9);
                    layout.findViewById(R.id.copies_10).setBackgroundResource(R.drawable.copies_bg10);
                    v.invalidate();

                    if (v.getId() == R.id.copies_1) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected1);
                        selectedNumCopies = 1;
                    }
                    else if (v.getId() == R.id.copies_2) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected2);
                        selectedNumCopies = 2;
                    }
                    else if (v.getId() == R.id.copies_3) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected3);
                        selectedNumCopies = 3;
                    }
                    else if (v.getId() == R.id.copies_4) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected4);
                        selectedNumCopies = 4;
                    }
                    else if (v.getId() == R.id.copies_5) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected5);
                        selectedNumCopies = 5;
                    }
                    else if (v.getId() == R.id.copies_6) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected6);
                        selectedNumCopies = 6;
                    }
                    else if (v.getId() == R.id.copies_7) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected7);
                        selectedNumCopies = 7;
                    }
                    else if (v.getId() == R.id.copies_8) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected8);
                        selectedNumCopies = 8;
                    }
                    else if (v.getId() == R.id.copies_9) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected9);
                        selectedNumCopies = 9;
                    }
                    else if (v.getId() == R.id.copies_10) {
                        ((Button)v).setBackgroundResource(R.drawable.copies_selected10);
                        selectedNumCopies = 10;
                    }
                }
                // Restarting the timer after every tap keeps the popup open while the user is
                // still choosing.
                StopTimer();
                StartTimer();
            }
        };

        Button b1 = (Button)layout.findViewById(R.id.copies_1);
        Button b2 = (Button)layout.findViewById(R.id.copies_2);
        Button b3 = (Button)layout.findViewById(R.id.copies_3);
        Button b4 = (Button)layout.findViewById(R.id.copies_4);
        Button b5 = (Button)layout.findViewById(R.id.copies_5);
        Button b6 = (Button)layout.findViewById(R.id.copies_6);
        Button b7 = (Button)layout.findViewById(R.id.copies_7);
        Button b8 = (Button)layout.findViewById(R.id.copies_8);
        Button b9 = (Button)layout.findViewById(R.id.copies_9);
        Button b10 = (Button)layout.findViewById(R.id.copies_10);

        b1.setOnClickListener(copyListener);
        b2.setOnClickListener(copyListener);
        b3.setOnClickListener(copyListener);
        b4.setOnClickListener(copyListener);
        b5.setOnClickListener(copyListener);
        b6.setOnClickListener(copyListener);
        b7.setOnClickListener(copyListener);
        b8.setOnClickListener(copyListener);
        b9.setOnClickListener(copyListener);
        b10.setOnClickListener(copyListener);
    }

    /**
     * Attaches one listener to the three layout buttons. A tap highlights the chosen button,
     * stores 0, 1 or 2 in selectedPartition and rebuilds the preview on a worker thread.
     */
    private void setupPartitionButtons(final View layout) {
        View.OnClickListener partitionListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.partition_1up) {
                    layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up_selected);
                    layout.findViewById(R.id.partition_2up).setBackgroundResource(R.drawable.p2up);
                    layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up);

                    // The 1-up path in prepareImageToPrint keeps an existing low-quality bitmap,
                    // so original is recycled and set to null here to force a fresh decode. The
                    // 2-up and 4-up paths recycle it themselves.
                    selectedPartition = 0;
                    ImageView imageView = (ImageView)findViewById(R.id.mainLayout);
                    if (imageView != null)
                        imageView.setImageBitmap(null);
                    if (original != null)
                        original.recycle();
                    original = null;
                    preparePreviewImage();
                }
                else if (v.getId() == R.id.partition_2up) {
                    layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up);
                    layout.findViewById(R.id.partition_2up).setBackgroundResource(R.drawable.p2up_selected);
                    layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up);
                    selectedPartition = 1;
                    preparePreviewImage();
                }
                else if (v.getId() == R.id.partition_4up) {
                    layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up);
                    layout.findViewById(R.id.partition_2up).setBackgroundResource(R.drawable.p2up);
                    layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up_selected);
                    selectedPartition = 2;
                    preparePreviewImage();
                }
                StopTimer();
                StartTimer();
            }
        };

        Button b1 = (Button)layout.findViewById(R.id.partition_1up);
        Button b2 = (Button)layout.findViewById(R.id.partition_2up);
        Button b3 = (Button)layout.findViewById(R.id.partition_4up);

        b1.setOnClickListener(partitionListener);
        b2.setOnClickListener(partitionListener);
        b3.setOnClickListener(partitionListener);
    }

    /**
     * Builds a full-width bottom popup, 120dp tall, for option 0 (copies) or option 1 (layout).
     * For example, at density 2.0 the height is (int)(240 + 0.5) = 240 pixels. The popup is
     * focusable and is dismissed by the close button, an outside touch, or the timer.
     */
    private void showPopup(int option) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.popup_layout, (ViewGroup)findViewById(R.id.popup_menu_root));

        // Measures the inflated layout with no size limits before it is placed in the PopupWindow.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int height = (int)(120 * this.getResources().getDisplayMetrics().density + 0.5);
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int iWidth = display.getWidth();

        pw = new PopupWindow(layout, iWidth, height, true);
        Button closeButton = (Button)layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View vv) {
                pw.dismiss();
            }
        });

        // A newly inflated layout shows default backgrounds, so the current selection is
        // highlighted again after the listeners are wired.
        if (option == 0) {
            ((TextView)layout.findViewById(R.id.popup_text)).setText(getString(R.string.copies));
            layout.findViewById(R.id.copies_buttons).setVisibility(View.VISIBLE);
            setupCopyButtons(layout);

            if (selectedNumCopies == 1)
                layout.findViewById(R.id.copies_1).setBackgroundResource(R.drawable.copies_selected1);
            if (selectedNumCopies == 2)
                layout.findViewById(R.id.copies_2).setBackgroundResource(R.drawable.copies_selected2);
            if (selectedNumCopies == 3)
                layout.findViewById(R.id.copies_3).setBackgroundResource(R.drawable.copies_selected3);
            if (selectedNumCopies == 4)
                layout.findViewById(R.id.copies_4).setBackgroundResource(R.drawable.copies_selected4);
            if (selectedNumCopies == 5)
                layout.findViewById(R.id.copies_5).setBackgroundResource(R.drawable.copies_selected5);
            if (selectedNumCopies == 6)
                layout.findViewById(R.id.copies_6).setBackgroundResource(R.drawable.copies_selected6);
            if (selectedNumCopies == 7)
                layout.findViewById(R.id.copies_7).setBackgroundResource(R.drawable.copies_selected7);
            if (selectedNumCopies == 8)
                layout.findViewById(R.id.copies_8).setBackgroundResource(R.drawable.copies_selected8);
            if (selectedNumCopies == 9)
                layout.findViewById(R.id.copies_9).setBackgroundResource(R.drawable.copies_selected9);
            if (selectedNumCopies == 10)
                layout.findViewById(R.id.copies_10).setBackgroundResource(R.drawable.copies_selected10);
        }
        else if (option == 1) {
            ((TextView)layout.findViewById(R.id.popup_text)).setText(getString(R.string.partition));
            layout.findViewById(R.id.partition_buttons).setVisibility(View.VISIBLE);
            setupPartitionButtons(layout);

            if (selectedPartition == 0)
                layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.p1up_selected);
            else if (selectedPartition == 1)
                layout.findViewById(R.id.partition_2up).setBackgroundResource(R.drawable.p2up_selected);
            else if (selectedPartition == 2)
                layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.p4up_selected);
        }

        pw.setAnimationStyle(android.R.style.Animation_InputMethod);
        pw.setBackgroundDrawable(new BitmapDrawable());
        // Outside-touchable lets ACTION_OUTSIDE events reach the interceptor below, which
        // dismisses the popup.
        pw.setOutsideTouchable(true);
        pw.setTouchInterceptor(new View.OnTouchListener() {

            // Any touch inside the popup stops the timer, and the button listeners start it again.
            // A touch outside dismisses the popup and consumes the event.
            public boolean onTouch(View v, MotionEvent event) {
                StopTimer();
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });
        pw.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
        // Starts the auto-dismiss countdown for the popup that was just shown.
        StartTimer();
    }

    /**
     * Shows a spinner if none is showing, then builds the screen-sized preview on a worker thread.
     * Whatever happens, handler message -2 is sent so the spinner is dismissed and the result or
     * an error toast is shown.
     */
    private void preparePreviewImage() {
        try {
            if (pd == null)
                pd = ProgressDialog.show(Preview.this, "", "", true, false);

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // prepareImageToPrint expects its sizes in landscape order. In portrait
                        // the screen sizes are passed swapped, for example (1230, 820) for an
                        // 820x1230 preview, and the compose path swaps them back.
                        if (!portraitMode)
                            prepareImageToPrint(displayWidth, displayHeight, true);
                        else
                            prepareImageToPrint(displayHeight, displayWidth, true);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();

                    }
                    catch (Error e) {
                        e.printStackTrace();
                    }

                    // Sent after both success and failure, because the handler decides between
                    // showing the image and showing a toast by checking whether original is set.
                    handler.sendEmptyMessage(-2);
                }
            }).start();
        }
        catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(-2);
        }
        catch (Error e) {
            e.printStackTrace();
            handler.sendEmptyMessage(-2);
        }
    }

    /**
     * Created during construction, so it runs on the main thread; worker threads use it to report
     * back. Every message first dismisses the spinner.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (pd != null) {
                pd.dismiss();
                pd = null;
            }

            if (msg.what == -1) {
                // onStop clears conn when the user leaves while the print data is prepared, and
                // the print is then dropped.
                if (conn == null)
                    return;
                // A mode 1 print of the template named "idphoto" (case ignored) sets the
                // connection's ID-photo flag before the connection starts.
                if (SharedData.selectedTemplateXMLName != null) {
                    if ((mode == 1) && (SharedData.selectedTemplateXMLName.equalsIgnoreCase("idphoto"))) // ID photo
                    {
                        conn.idphotoMode = true;
                    }
                }
                // Hands the prepared print data to the connection, together with this activity and
                // this handler.
                conn.startConnection(preview, handler);
            }
            else if (msg.what == -2) {
                if (original != null)
                    setImageView();
                else
                    Toast.makeText(Preview.this, "Unable to load image", Toast.LENGTH_SHORT).show();
            }
            else {
                // Any other code, such as -3 from a failed print preparation, rebuilds the preview
                // that the worker cleared, and drops the connection so input works again.
                preparePreviewImage();
                conn = null;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends any print in progress; a worker that is still preparing data
        // then hits the null check in the -1 branch of the handler.
        if (conn != null) {
            conn.destroy();
            conn = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The preview bitmap is released on pause, and onResume decodes it again. While the
        // progress dialog shows, a decode or print thread is using it and releases it itself.
        ImageView imageView = (ImageView)findViewById(R.id.mainLayout);
        if (imageView != null)
            imageView.setImageBitmap(null);
        if ((original != null) && (pd == null)) {
            original.recycle();
            original = null;
            System.gc();
        }

        // The spinner is dismissed here so it does not leak with the paused window; the worker's
        // later message then finds pd already null.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a connection alert is showing, the preview is not rebuilt; the flag is static on
        // Connection.
        if (Connection.alertActive == false) {
            ImageView imageView = (ImageView)findViewById(R.id.mainLayout);
            if (imageView != null)
                imageView.setImageBitmap(null);
            Log.d("test", "Resuming preview");

            // The preview is rebuilt on every resume, including the return from the image picker,
            // so cells changed in onActivityResult appear here.
            preparePreviewImage();

        }
    }

    /**
     * Delay in milliseconds before the first popup timer tick.
     */
    private static final int SLEEP_TIME = 3000;
    public int iSleep_Time = SLEEP_TIME;
    /**
     * Counts timer ticks and is reset only when it reaches 3, so a timer that is stopped and
     * started again continues from the current count.
     */
    public int iStopCount = 0;

    /**
     * Any pending tick is removed first, so at most one countdown is queued.
     */
    private void StartTimer() {
        m_hTimer.removeCallbacks(m_oUpdateTimeTask);
        m_hTimer.postDelayed(m_oUpdateTimeTask, iSleep_Time);
    }

    private void StopTimer() {
        m_hTimer.removeCallbacks(m_oUpdateTimeTask);
    }

    private Handler m_hTimer = new Handler();
    /**
     * After the first 3000 ms delay, the task posts itself again every 1000 ms. From a count of 0,
     * ticks come at 3, 4 and 5 seconds, and the popup is dismissed on the third tick.
     */
    private Runnable m_oUpdateTimeTask = new Runnable() {
        public void run() {
            m_hTimer.postDelayed(this, 1000);
            iStopCount++;
            if (iStopCount == 3) {
                // Dismisses the popup that was shown most recently, which is the one pw points to.
                pw.dismiss();
                iStopCount = 0;
                StopTimer();
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Re-enable the print button in the preview action bar...
        ((AlphaImageButton)findViewById(R.id.button_print)).setEnabled(true);

        if ((pd != null) || ((conn != null) && (Connection.alertActive == true))) {
            // freeMemory only returns a number and frees nothing; the gc call that follows is only
            // a hint to the runtime.
            Runtime.getRuntime().freeMemory();
            Runtime.getRuntime().gc();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedpartition", selectedPartition);
        outState.putInt("selectedcopies", selectedNumCopies);

        // toString is called on every slot, so each slot must hold a URI at this point.
        for (int i = 0; i < 10; i++)
            outState.putString("bitmap" + i, bitmapUri[i].toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedPartition = savedInstanceState.getInt("selectedpartition");
        selectedNumCopies = savedInstanceState.getInt("selectedcopies");

        for (int i = 0; i < 10; i++)
            bitmapUri[i] = Uri.parse(savedInstanceState.getString("bitmap" + i));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // For a template layer, the picked URI is passed to CropPhoto with no-history, and
            // this preview finishes. A cancelled pick with null data throws inside the try and is
            // ignored, which leaves the preview open.
            case REQ_CROP_IMAGE_SELECT:
                try {
                    ((ImageView)findViewById(R.id.mainLayout)).setImageBitmap(null);

                    String curImgURI = data.getData().toString();
                    Intent i = new Intent();
                    i.setClass(this.getBaseContext(), CropPhoto.class);
                    i.putExtra("URI", curImgURI);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(i);
                    finish();
                }
                catch (Exception e) {

                }
                break;
            case REQ_IMAGE_SELECT:
                // A replacement for a layout cell. Nothing is redrawn here; onResume, which
                // follows on return, rebuilds the preview with the new URIs.
                if (data != null) {
                    try {

                        Uri uri = Uri.parse(data.getData().toString());

                        InputStream fileInputStream = null;
                        try {
                            fileInputStream = getApplicationContext().getContentResolver().openInputStream(uri);
                        }
                        catch (FileNotFoundException e1) {
                        }
                        // In 1-up, the pick replaces the source image and every cell. The
                        // low-resolution warning (both sides at most 1000) applies here in every
                        // mode, not only in mode 0 as in onCreate.
                        if (selectedPartition == 0) {
                            originalUri = uri;
                            for (int i = 0; i < 10; i++)
                                bitmapUri[i] = uri; // Set all cells to the same image.
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            bounds.inPurgeable = true;
                            BitmapFactory.decodeStream(fileInputStream, new Rect(), bounds);
                            fileInputStream.close();
                            if ((bounds.outWidth <= 1000) && (bounds.outHeight <= 1000)) {
                                Integer width = bounds.outWidth;
                                Integer height = bounds.outHeight;
                                Log.d("PreviewBm :", width.toString());
                                Log.d("PreviewBm1 :", height.toString());
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Quality Alert").setMessage("Resolution too low for good quality print").setCancelable(false).setNegativeButton("OK",
                                        new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();

                            }

                        }
                        // Stores the pick in the touched cell; in 1-up the value is the same as
                        // above. After that, the save button is reset, because the composed image
                        // has changed.
                        bitmapUri[selectedButtonIndex] = uri;

                        // Cell 0 is also the source image used by the 1-up path and by
                        // panoramaPrint.
                        if (selectedButtonIndex == 0)
                            originalUri = uri;

                        ((AlphaImageButton)findViewById(R.id.button_save)).setImageResource(R.drawable.icon_save);
                        ((AlphaImageButton)findViewById(R.id.button_save)).setOnClickListener(this);

                        System.gc();
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Runs once per instance. It sets portraitMode from the image's real path and falls back to
     * the URI path when path lookup throws. It then wires the action buttons and shows or hides
     * controls by mode.
     */
    public void initialize() {
        if (initializationComplete == false) {
            if (originalUri != null) {
                try {
                    String filename;
                    try {
                        filename = SharedData.getRealPathFromURI(originalUri);
                    }
                    catch (Exception e1) {
                        filename = originalUri.getPath();
                    }
                    portraitMode = SharedData.isPortraitImage(filename);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // Every new instance starts at one copy; a later restore of saved state can still
                // override it.
                selectedNumCopies = 1;

                ((ImageView)findViewById(R.id.mainLayout)).setOnTouchListener(this);

                ((AlphaImageButton)findViewById(R.id.button_home)).setOnClickListener(this);

                ((AlphaImageButton)findViewById(R.id.button_copies)).setOnClickListener(this);
                ((AlphaImageButton)findViewById(R.id.button_partition)).setOnClickListener(this);
                ((AlphaImageButton)findViewById(R.id.button_share)).setOnClickListener(this);
                ((AlphaImageButton)findViewById(R.id.button_save)).setOnClickListener(this);
                ((AlphaImageButton)findViewById(R.id.button_print)).setOnClickListener(this);

                findViewById(R.id.button_share).setVisibility(View.VISIBLE);
                findViewById(R.id.label_share).setVisibility(View.VISIBLE);

                // Panorama prints always send one copy, so the copies control is hidden in those
                // modes.
                if (collageMode > 1) {
                    findViewById(R.id.button_copies).setVisibility(View.GONE);
                    findViewById(R.id.label_copies).setVisibility(View.GONE);
                }

                // Mode 1 has a fixed template layout, so the layout control is hidden and save is
                // shown instead.
                if (mode == 1) {
                    ((AlphaImageButton)findViewById(R.id.button_partition)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.label_partition)).setVisibility(View.GONE);
                    findViewById(R.id.button_save).setVisibility(View.VISIBLE);
                    findViewById(R.id.label_save).setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            initializationComplete = true;
        }
    }

    /**
     * Shows a spinner, creates the connection and clears the preview image, then prepares the
     * print bytes on a worker thread; the handler starts the connection once it receives -1.
     */
    private void startConnection(final boolean updateFirmware) {
        if (pd == null)
            pd = ProgressDialog.show(Preview.this, "", "", true, false);

        // The worker keeps its own reference, since onStop clears the field if the user leaves
        // while it runs.
        final Connection conn = this.conn = new Connection();
        ((ImageView)Preview.this.findViewById(R.id.mainLayout)).setImageBitmap(null);

        new Thread(new Runnable() {

            public void run() {
                // Mode 0 and 2 send a freshly rendered 1800x1200 JPEG. Mode 1 sends the saved
                // template file. The handler is sent -1 afterwards, or -3 to drop the print when
                // the data can't be made, as in mode 1 when the composition bitmap is missing.
                conn.printComplete = false;
                // The copy count is read once, when the worker starts; later changes in the popup
                // do not affect this print.
                conn.numCopies = selectedNumCopies;

                try {
                    // The print render is requested in landscape order. Through the compose path,
                    // a portrait image is swapped to 1200x1800. The bitmap is recycled once its
                    // JPEG bytes are taken, and the preview is rebuilt later by onResume or a
                    // handler message.
                    if ((mode == 0) || (mode == 2)) {
                        prepareImageToPrint(1800, 1200, false);

                        conn.fileData = SharedData.getJpegBytes(original);
                        original.recycle();
                        original = null;
                    }
                    else {

                        // When recreateImages is set, the shared composition bitmap is saved as a
                        // JPEG at quality 90 under defaultPrintName first. If that bitmap is null,
                        // the print is dropped with -3.
                        if (SharedData.recreateImages == true) {
                            try {
                                if (SharedData.tempBitmapForSimpleComposition != null) {
                                    String saveFileName = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultPrintName;
                                    SharedData.saveBitmapAsJpeg(SharedData.tempBitmapForSimpleComposition, saveFileName, 90);
                                }
                                else {
                                    handler.sendEmptyMessage(-3);
                                    return;
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        InputStream is = openFileInput(SharedData.defaultTemplateName);

                        // The buffer size is taken from available(), and that many bytes are then
                        // read in a single call.
                        conn.fileData = new byte[is.available()];
                        is.read(conn.fileData, 0, is.available());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-3);
                    return;
                }
                handler.sendEmptyMessage(-1);
            }
        }).start();
    }

    /**
     * Passes the request on to the three-argument SharedData.getScaledAndRotatedBitmap.
     */
    Bitmap getScaledAndRotatedBitmapForPreview(Uri uri, int width, int height) {

        return SharedData.getScaledAndRotatedBitmap(uri, width, height);

    }

    /*
     * width and height are assumed to be for landscape mode
     */
    void prepareImageToPrint(int width, int height, boolean lowQualityOK) {

        // Only the fixed one-image path is taken for a composition (mode 1), for a preview of a
        // 1-up layout, or for a shared or test image (mode 2) in 1-up. In all other cases the
        // cells of the partition are composed through SharedData.preparePrint.
        if ((mode == 1) || ((selectedPartition == 0) && (lowQualityOK || (mode == 2)))) {
            // A full-quality request always decodes again, whereas a low-quality preview reuses
            // any existing bitmap. This is why the 1-up partition button nulls original before
            // calling here.
            if ((original != null) && (lowQualityOK == false)) {
                original.recycle();
                original = null;
                System.gc();
            }

            if (original == null) {

                // portraitMode is updated from the URI path here, so a new source image picked in
                // 1-up can change the orientation.
                portraitMode = SharedData.isPortraitImage(originalUri.getPath());

                original = SharedData.getScaledAndRotatedBitmap(originalUri, width, height, lowQualityOK);
            }
            return;
        }

        // The compose path always starts from a freshly decoded output, so the previous bitmap is
        // released first.
        if (this.original != null) {
            this.original.recycle();
            this.original = null;
            System.gc();
        }

        boolean useOpenCV = true;

        // In portrait the landscape-ordered sizes are swapped. For example, 1800x1200 becomes
        // 1200x1800, and a preview call with (1230, 820) becomes 820x1230.
        if (portraitMode) {
            int temp = width;
            width = height;
            height = temp;
        }

        if (useOpenCV == false)
        {
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            try {
                original = Bitmap.createBitmap(width, height, SharedData.bitmapConfig);

                Canvas c = new Canvas(this.original);
                c.drawColor(Color.WHITE);

                SharedData.clearCache();

                if (selectedPartition == 0) // One up
                {
                    SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width, height, paint, portraitMode, lowQualityOK);
                }
                else if (selectedPartition == 1) // Two up
                {
                    if (portraitMode) {
                        SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width, height / 2, paint, !portraitMode, lowQualityOK);
                        SharedData.drawBitmapToCanvas(c, bitmapUri[1], 0, (height / 2), width, height / 2, paint, !portraitMode, lowQualityOK);
                    }
                    else {

                        SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width / 2, height, paint, !portraitMode, lowQualityOK);
                        SharedData.drawBitmapToCanvas(c, bitmapUri[1], (width / 2), 0, width / 2, height, paint, !portraitMode, lowQualityOK);
                    }
                }
                else if (selectedPartition == 2) // Four up
                {
                    width = width / 2;
                    height = height / 2;

                    SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width, height, paint, portraitMode, lowQualityOK);
                    SharedData.drawBitmapToCanvas(c, bitmapUri[1], 0, height, width, height, paint, portraitMode, lowQualityOK);
                    SharedData.drawBitmapToCanvas(c, bitmapUri[2], width, 0, width, height, paint, portraitMode, lowQualityOK);
                    SharedData.drawBitmapToCanvas(c, bitmapUri[3], width, height, width, height, paint, portraitMode, lowQualityOK);
                }

                SharedData.clearCache();
            }
            catch (Exception e) {

            }
            catch (OutOfMemoryError e) {

            }
        }
        if (useOpenCV) {
            if (original != null) {
                original.recycle();
                original = null;
            }

            // The composed layout is written to the private defaultPrintName file and then decoded
            // back into original.
            String outputFile = this.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultPrintName;

            String path[] = new String[4];
            int orientations[] = new int[4];

            // The real paths and orientations of the first four cells are passed for every layout,
            // including 1-up and 2-up.
            for (int i = 0; i < 4; i++) {
                path[i] = SharedData.getRealPathFromURI(bitmapUri[i]);
                orientations[i] = SharedData.getOrientation(path[i]);
                Log.d("test", "ORIENTATION: " + orientations[i]);
            }

            SharedData.preparePrint(outputFile, selectedPartition, width, height, path[0], path[1], path[2], path[3], orientations[0], orientations[1], orientations[2],
                    orientations[3]);

            try {
                FileInputStream fis = openFileInput(SharedData.defaultPrintName);
                // If the file cannot be opened or decoded, original stays null; the handler then
                // shows the "Unable to load image" toast.
                original = BitmapFactory.decodeStream(fis);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a tap on the preview into an image-picker request. In mode 1 without a collage, the
     * tap picks a template layer; in modes 0 and 2 it picks a layout cell. It always returns
     * false, so the event is not consumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if ((pd == null) && (conn == null)) {
            if (mode == 1) // CreatePhoto
            {
                if (collageMode == -1) {
                    ImageView imageView = (ImageView)findViewById(R.id.mainLayout);
                    int width = imageView.getWidth(), height = imageView.getHeight();

                    // The offsets place the displayWidth x displayHeight image at the centre of
                    // the view; subtracting them turns the tap into image coordinates.
                    int startX = (width / 2) - (displayWidth / 2);
                    int startY = (height / 2) - (displayHeight / 2);

                    int dw = displayWidth, dh = displayHeight;
                    TemplateSet.Template t = SharedData.selectedTemplate;
                    // Template units are mapped to screen pixels. For example, a 1060-pixel-wide
                    // preview of a template 2120 units wide gives scaleX 0.5, so a layer from x
                    // 200 to 600 covers pixels 100 to 300.
                    float scaleX = (float)dw / t.width, scaleY = (float)dh / t.height;

                    int x = (int)event.getX(), y = (int)event.getY();

                    x -= startX;
                    y -= startY;

                    for (int i = 0; i < SharedData.selectedTemplate.layers.size(); i++) {
                        TemplateSet.Template.Layer l = SharedData.selectedTemplate.layers.get(i);
                        int left = (int)(l.topLeft.x * scaleX), right = (int)((l.topLeft.x + l.width) * scaleX), top = (int)(l.topLeft.y * scaleY), bottom = (int)((l.topLeft.y + l.height) * scaleY);
                        if ((x >= left) && (x <= right) && (y >= top) && (y <= bottom)) {
                            // Records which layer receives the cropped image, then opens the
                            // picker with request code 102.
                            SharedData.layerToApplyCroppedImage = i;
                            imageView.setImageBitmap(null);

                            Intent intent = new Intent();
                            intent.setClass(this, ImageSelector.class);
                            intent.putExtra("GetResult", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivityForResult(intent, REQ_CROP_IMAGE_SELECT);
                        }
                    }
                    return false;
                }
            }
            else if ((mode == 0) || (mode == 2)) {
                ImageView imageView = (ImageView)findViewById(R.id.mainLayout);
                int x = (int)event.getX(), y = (int)event.getY();
                int width = imageView.getWidth(), height = imageView.getHeight();
                int startX = (width / 2) - (displayWidth / 2);
                int startY = (height / 2) - (displayHeight / 2);

                // Taps outside the centred preview rectangle are ignored.
                if ((x > startX) && (x < width - startX) && (y > startY) && (y < height - startY)) {
                    Log.d("test", "Touch:" + x + ", " + y + ":" + displayWidth + "," + displayHeight + ": " + width + "," + height);
                    x -= startX;
                    y -= startY;

                    // panels is the number of cells along each side: 1 for 1-up and 2-up, 2 for
                    // 4-up.
                    int panels = 1;
                    if (selectedPartition == 1)
                        panels = 1;
                    else if (selectedPartition == 2)
                        panels = 2;

                    int w = displayWidth / panels, h = displayHeight / panels;

                    // 2-up splits only the long side: the height in portrait, the width in
                    // landscape.
                    if (selectedPartition == 1) {
                        w = displayWidth;
                        h = displayHeight;
                        if (portraitMode)
                            h = displayHeight / 2;
                        else
                            w = displayWidth / 2;
                    }
                    // The index is column * panels + row. In a 1060x706 landscape 4-up, cells are
                    // 530x353, so a tap at (600, 100) gives column 1, row 0 and index 2. In a
                    // landscape 2-up, the same tap gives index 1.
                    x = x / w;
                    y = y / h;
                    int index = (x * panels) + y;
                    // Larger indices are folded down: 4, 5, 8 and 9 become 4; 6, 7, 10 and 11
                    // become 5; anything above 11 is reduced by 6, so 12 becomes 6.
                    if (index == 4 || index == 5 || index == 8 || index == 9)
                        index = 4;
                    else if (index == 6 || index == 7 || index == 10 || index == 11)
                        index = 5;
                    else if (index > 11)
                        index -= 6;
                    Log.d("test", "Cell: " + index);

                    // Read by onActivityResult to decide which cell receives the picked image.
                    selectedButtonIndex = index;
                    try {
                        imageView.setImageBitmap(null);

                        Intent intent = new Intent();
                        intent.setClass(this, ImageSelector.class);
                        intent.putExtra("GetResult", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivityForResult(intent, REQ_IMAGE_SELECT);
                    }
                    catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the page images of a 2-page or 3-page panorama on a worker thread and joins them into
     * one byte buffer for the connection. Success sends -1 and any failure sends -3.
     */
    public void panoramaPrint() {
        if (pd == null)
            pd = ProgressDialog.show(Preview.this, "", "", true, false);

        conn = new Connection();

        ((ImageView)Preview.this.findViewById(R.id.mainLayout)).setImageBitmap(null);
        new Thread(new Runnable() {
            public void run() {
                try {
                    int fileSize1 = 0;
                    if (original != null)
                        original.recycle();
                    original = null;
                    System.gc();

                    String filename;

                    try {
                        filename = SharedData.getRealPathFromURI(originalUri);
                    }
                    catch (Exception e1) {
                        filename = originalUri.getPath();
                    }

                    // The whole source image is used (crop from 0,0 to 1,1) with the panorama
                    // overlap. The page files read below are taken from the files directory passed
                    // here.
                    SharedData.preparePanorama(filename, getApplicationContext().getFilesDir().getAbsolutePath(), 0.0f, 0.0f, 1.0f, 1.0f, PanoramaPreview.OVERLAP, collageMode);

                    int fileSize3 = 0, fileSize2 = 0;
                    try {
                        File f = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/pano1.jpg");
                        int position = 0;
                        byte[] d;
                        FileInputStream fis;
                        // fileSize3 holds the size of pano1.jpg, fileSize2 the size of pano2.jpg,
                        // and fileSize1 the size of pano3.jpg; fileSize1 stays 0 for a 2-page
                        // panorama.
                        fileSize3 = (int)f.length();
                        f = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/pano2.jpg");
                        fileSize2 = (int)f.length();
                        if (collageMode == SharedData.COLLAGE_PANORAMA_3PAGE) {
                            f = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/pano3.jpg");
                            fileSize1 = (int)f.length();
                        }

                        // The buffer holds every page back to back. For a 3-page print with pano3
                        // at 100 bytes, pano2 at 200 and pano1 at 300, bytes 0 to 99 are pano3,
                        // 100 to 299 are pano2, and 300 to 599 are pano1.
                        d = new byte[fileSize1 + fileSize2 + fileSize3];
                        int len = 0;
                        int read = 0;

                        // the parts are stored in the order pano3, pano2, pano1
                        if (collageMode == SharedData.COLLAGE_PANORAMA_3PAGE) {
                            fis = openFileInput("pano3.jpg");

                            // Reads until the page's size is reached or the stream ends; position
                            // then advances by the bytes actually read, so the next page starts
                            // right after them.
                            while (read < fileSize1) {
                                len = fis.read(d, position + read, fileSize1 - read);
                                if (len == -1)
                                    break;

                                read += len;
                            }
                            position += read;
                            fis.close();
                        }

                        fis = openFileInput("pano2.jpg");
                        read = 0;
                        while (read < fileSize2) {
                            len = fis.read(d, position + read, fileSize2 - read);
                            if (len == -1)
                                break;

                            read += len;
                        }
                        position += read;
                        fis.close();

                        fis = openFileInput("pano1.jpg");
                        read = 0;
                        while (read < fileSize3) {
                            len = fis.read(d, position + read, fileSize3 - read);
                            if (len == -1)
                                break;

                            read += len;
                        }
                        fis.close();

                        conn.fileData = d;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(-3);
                        return;
                    }

                    // Sizes are given in buffer order, so panoramaSize1 is always the first
                    // segment: pano3 for 3 pages, pano2 for 2 pages, with panoramaSize3 set to 0
                    // for 2 pages.
                    conn.panoramaMode = collageMode;
                    if (collageMode == SharedData.COLLAGE_PANORAMA_3PAGE) {
                        conn.panoramaSize1 = fileSize1;
                        conn.panoramaSize2 = fileSize2;
                        conn.panoramaSize3 = fileSize3;
                    }
                    else if (collageMode == SharedData.COLLAGE_PANORAMA_2PAGE) {
                        conn.panoramaSize1 = fileSize2;
                        conn.panoramaSize2 = fileSize3;
                        conn.panoramaSize3 = 0;
                    }

                    conn.printComplete = false;
                    // A panorama always prints a single copy, whatever the copies setting.
                    conn.numCopies = 1;

                    handler.sendEmptyMessage(-1);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // Errors are caught as well, such as running out of memory while building
                    // pages, and they also drop the print through -3.
                    handler.sendEmptyMessage(-3);
                }
                catch (Error e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(-3);
                }
            }
        }).start();
    }
}
