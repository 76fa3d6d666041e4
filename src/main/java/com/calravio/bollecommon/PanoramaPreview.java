/*
 * Shows the image named by the "URI" intent extra in a preview box whose height follows the chosen
 * panorama type (one, two or three pages), and lets the user pan and pinch-zoom it through one
 * shared image matrix. A popup picks the type, rebuilding the preview each time, and closes itself
 * after a few seconds without a touch. On print, a worker thread reads the current matrix, zoom
 * bounds and type, asks SharedData.preparePanorama to write page files, and joins them into one
 * byte buffer stored on a Connection. The thread then posts -1 to the main-thread handler, which
 * starts the connection, or posts -3 on failure.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

public class PanoramaPreview extends Activity implements OnClickListener,
        OnTouchListener {
    /**
     * Stays null until onCreate parses the extra. It is read again by every preview rebuild and by
     * the print worker.
     */
    private Uri originalUri = null;
    /**
     * The three type values are 0, 2 and 3, not 1, 2 and 3. The print worker copies the chosen
     * value into conn.panoramaMode as it stands.
     */
    public final static int PANORAMA_TYPE_ONEPAGE = 0;
    public final static int PANORAMA_TYPE_TWOPAGE = 2;
    public final static int PANORAMA_TYPE_THREEPAGE = 3;
    /**
     * Passed unchanged to preparePanorama. It also accounts for the print widths: two pages are
     * 2*1800-236 = 3364 px and three pages are 3*1800-2*236 = 4928 px.
     */
    public final static int OVERLAP = 236;

    private int panoramaType = PANORAMA_TYPE_THREEPAGE;

    /**
     * Both bounds are set by preparePreview and limit the pinch scale in onTouch. minZoom is also
     * passed on to preparePanorama.
     */
    private float minZoom;
    private float maxZoom;

    /**
     * matrix is the live transform applied to the ImageView. savedMatrix is a snapshot taken when
     * a gesture starts, so every move is recomputed from it instead of piling up small steps.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    /**
     * start holds the first finger at ACTION_DOWN and mid holds the pinch pivot. oldDist holds the
     * finger spread when the second finger landed.
     */
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Scratch array filled by Matrix.getValues. It is reused by onTouch and by the print worker
     * thread.
     */
    private float matrixValues[] = new float[9];


    /**
     * Pixel size of the preview bitmap, not of the view. viewRect is the preview box in view
     * coordinates, anchored at 0,0.
     */
    private float height;
    private float width;
    private RectF viewRect;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * DRAG is set by one finger down, ZOOM by a second finger, and NONE on any finger up. MOVE
     * events are ignored while the mode is NONE.
     */
    int mode = NONE;

    /**
     * A null value means the preview must be rebuilt, and onResume checks for that.
     */
    Bitmap image = null;

    Connection conn = null;
    
    private Handler m_hTimer = new Handler();
    private PopupWindow pw;
    public int iStopCount = 0;
    /**
     * Delay in ms before the popup timer first runs. iStopCount counts its runs and is reset only
     * when it reaches 3.
     */
    public int iSleep_Time = 3000;
    
    /**
     * Shared by printClick, which creates it, and by the handler and onPause, which dismiss it and
     * set it to null.
     */
    private ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra ends in the null branch below, which closes the activity before any
        // layout is set.
        originalUri = getIntent().getStringExtra("URI") == null ? null : Uri.parse(getIntent().getStringExtra("URI"));
        if (originalUri == null) {

            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        // Each creation starts in three-page mode, whatever the field held before.
        panoramaType = PANORAMA_TYPE_THREEPAGE;

        setContentView(R.layout.panorama_preview);

        ((AlphaImageButton) findViewById(R.id.button_panoramatypes))
                .setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clearing conn here is what makes the handler's -1 branch skip startConnection.
        if (conn != null) {
            conn.destroy();
            conn = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view drops the bitmap before the bitmap is recycled, so nothing draws a recycled
        // bitmap. Setting image to null makes onResume rebuild the preview.
        ImageView iv = (ImageView) findViewById(R.id.imageView1);
        iv.setImageBitmap(null);
        if (image != null) {
            image.recycle();
        }
        image = null;
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The rebuild is skipped while a bitmap is still held or while Connection.alertActive is
        // set.
        if(!Connection.alertActive && image == null)
        	preparePreview();
    }

    /**
     * Created on the main thread, so its messages run there. -1 means the page buffer is ready, -3
     * means building it failed, and any other what value rebuilds the preview and drops conn.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The progress dialog from printClick is closed for every message code.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            if (msg.what == -1) {
                // conn was created by printClick before its thread posts -1, but onStop clears it
                // when the user leaves meanwhile, and the print is then dropped. It is cleared
                // after the call returns.
                if (conn != null)
                    conn.startConnection(PanoramaPreview.this, handler);
            } else if (msg.what == -3) {
                // Logs the free, allocated and total native heap sizes, and the toast below shows
                // the same three numbers.
                Log.d("bolle", "Out of memory:"
                        + android.os.Debug.getNativeHeapFreeSize() + "/"
                        + android.os.Debug.getNativeHeapAllocatedSize() + "/"
                        + android.os.Debug.getNativeHeapSize());

                Toast.makeText(
                        PanoramaPreview.this,
                        "Out of memory "
                                + android.os.Debug.getNativeHeapFreeSize()
                                + "/"
                                + android.os.Debug.getNativeHeapAllocatedSize()
                                + "/" + android.os.Debug.getNativeHeapSize(),
                        Toast.LENGTH_SHORT).show();

                // Sets the flag as homeClick does, then closes the activity.
                SharedData.goBackToHome = true;
                finish();

            } else {
                // printClick recycled the preview bitmap, so it is rebuilt here from originalUri.
                preparePreview();
                conn = null;
            }
            if (conn != null) {
                conn = null;
            }

        }
    };

    /**
     * Sizes the box from the display and loads a bitmap of that size, then sets the zoom bounds
     * and an initial matrix. For example, a 1080 px wide display gives iWidth 1060, and the height
     * is 706 for one page, 378 for two pages or 258 for three pages. The matrix is reset on each
     * call, so changing the type discards any pan or zoom.
     */
    private void preparePreview() {
        ImageView iv = (ImageView) findViewById(R.id.imageView1);
        iv.setBackgroundColor(Color.WHITE);
        iv.setImageBitmap(null);
        try {
            // Resize and rotate bitmap
	        Display display = getWindowManager().getDefaultDisplay(); 
            // Leaves a 20 px margin across the display width.
            int iWidth = display.getWidth() - 20;
            int iHeight = (int) (iWidth * 0.6667);
            if (panoramaType == PANORAMA_TYPE_TWOPAGE)
                iHeight = (int) (iWidth * 0.3567);
            else if (panoramaType == PANORAMA_TYPE_THREEPAGE)
                iHeight = (int) (iWidth * 0.2435);

            // The bitmap is requested at box size, so for two or three pages it is shown unscaled
            // and centred by the translate below.
            image = SharedData.getScaledAndRotatedBitmap(originalUri, iWidth,
                    iHeight);

            iv.setImageBitmap(image);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    iWidth, iHeight);
            iv.setLayoutParams(params);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ScaleType.MATRIX);
            iv.setBackgroundColor(Color.WHITE);
            iv.setOnTouchListener(this);

            viewRect = new RectF(0f, 0f, iWidth, iHeight);

            float TranslateLeft = 0;
            float TranslateUp = 0;

            maxZoom = 2;
            minZoom = 1;

            height = image.getHeight();
            width = image.getWidth();

            // A bitmap taller than the box is fitted to the box height and centred across. For
            // example, a 3000x1412 bitmap in a 1060x706 box gives minZoom 0.5 and a scaled width
            // of 1500, so 440 px spill over and TranslateLeft becomes -220. Otherwise the bitmap
            // is fitted to the box width and centred vertically.
            if (height > iHeight) {
                minZoom = (float) iHeight / height;
                TranslateLeft = (float) (int) (width * minZoom - iWidth);
                TranslateLeft = -(int) (TranslateLeft / 2);
                TranslateUp = 0;
            } else {
                minZoom = (float) iWidth / width;
                TranslateUp = (float) (int) (height * minZoom - iHeight);
                TranslateUp = -(int) (TranslateUp / 2);
                TranslateLeft = 0;
            }

            matrix.reset();

            // For two or three pages the fit scale is not applied: the bitmap stays at 1:1 and is
            // centred by half the size difference. minZoom still bounds the pinch.
            if (panoramaType != PANORAMA_TYPE_ONEPAGE) {
                TranslateLeft = iWidth - image.getWidth();
                TranslateLeft = (int) (TranslateLeft / 2);

                TranslateUp = (float) (iHeight - image.getHeight());
                TranslateUp = (int) (TranslateUp / 2);
            } else {
                // For one page the fit scale is applied first, so the translation below acts on
                // scaled coordinates.
                matrix.setScale(minZoom, minZoom);
            }
            matrix.postTranslate(TranslateLeft, TranslateUp);

            // Applies the matrix and redraws the enclosing panel, because the view's size was just
            // changed.
            iv.setImageMatrix(matrix);
            View pannel = findViewById(R.id.mainlayout_panel);
            pannel.invalidate();

        } catch (Exception ex) {
        }
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        // Needs at least two pointers, which holds because it is called only on POINTER_DOWN and
        // on moves in ZOOM mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public boolean onTouch(View v, MotionEvent rawEvent) {
        ImageView view = (ImageView) v;

        // Handle touch events here...
        switch (rawEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshot taken so that MOVE can rebuild the transform from it and the total
                // offset since the finger went down.
                savedMatrix.set(matrix);
                start.set(rawEvent.getX(), rawEvent.getY());
                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The spread and the pivot are fixed for the whole pinch. Later moves scale by the
                // ratio to this spread about this point.
                oldDist = spacing(rawEvent);
                savedMatrix.set(matrix);
                midPoint(mid, rawEvent);
                mode = ZOOM;
                break;

            // Any finger lifting ends the gesture, so a finger left down after a pinch does not
            // start dragging. After a pinch below scale 1, the image is shifted along one axis so
            // that it touches the box edges.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM) {
                    matrix.getValues(matrixValues);

                    float currentY = matrixValues[Matrix.MTRANS_Y];
                    float currentX = matrixValues[Matrix.MTRANS_X];
                    float currentScale = matrixValues[Matrix.MSCALE_X];
                    float currentHeight = height * currentScale;
                    float currentWidth = width * currentScale;

                    if (currentScale < 1) {
                        // If the image is shorter than the box, a gap at the right is closed by
                        // moving it right. For example, a box width of 1060, image width 1200 and
                        // x of -200 give a right edge at 1000, so it moves right by 60. Otherwise
                        // a left edge past 0 is moved back to 0.
                        if (currentHeight < viewRect.height()) {
                            if (currentWidth + currentX < viewRect.width()) {
                                // This local int width, like the height two branches below, hides
                                // the field of the same name only inside its block. The gap is cut
                                // to a whole number of pixels.
                                int width = (int) (viewRect.width() - (currentWidth
                                        + currentX));
                                matrix.postTranslate(width, 0);
                            } else if (currentX > 0) {
                                matrix.postTranslate(-currentX, 0);
                            }
                        } else if (currentWidth < viewRect.width()) {
                            if (currentHeight + currentY < viewRect.height()) {
                                int height = (int) (viewRect.height() - (currentHeight + currentY));
                                matrix.postTranslate(0, height);
                            } else if (currentY > 0) {
                                matrix.postTranslate(0, -currentY);
                            }
                        }
                    }
                }

                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // Starts again from the snapshot, because the delta below is the total
                    // movement since ACTION_DOWN, not since the last event.
                    matrix.set(savedMatrix);

                    matrix.getValues(matrixValues);

                    float currentY = matrixValues[Matrix.MTRANS_Y];
                    float currentX = matrixValues[Matrix.MTRANS_X];
                    float currentScale = matrixValues[Matrix.MSCALE_X];
                    float currentHeight = height * currentScale;
                    float currentWidth = width * currentScale;

                    float moveDeltaX = rawEvent.getX() - start.x;
                    float moveDeltaY = rawEvent.getY() - start.y;
                    float finalX = currentX + moveDeltaX;
                    float finalY = currentY + moveDeltaY;

                    // Where the image would land if the delta were applied as it stands.
                    RectF drawingRect = new RectF(finalX, finalY, finalX
                            + currentWidth, finalY + currentHeight);

                    // With a = top of box minus top of image and b = bottom of box minus bottom of
                    // image, min(a,b) > 0 means the image hangs over the top while leaving a gap
                    // at the bottom. It is then moved down by the smaller amount. For example, a
                    // 400 px image in a 258 px box dragged to y -200 gives a = 200 and b = 58, so
                    // it moves down 58 and its bottom meets the box bottom.
                    float offsetY = Math.min(
                            viewRect.bottom - drawingRect.bottom, viewRect.top
                                    - drawingRect.top);
                    // max(a,b) < 0 is the mirror case, a gap at the top with the image hanging
                    // over the bottom, and it moves the image up. The X offsets below apply the
                    // same rule across the width.
                    float offsetYAlt = Math.max(viewRect.bottom
                            - drawingRect.bottom, viewRect.top
                            - drawingRect.top);
                    float offsetX = Math.min(viewRect.left - drawingRect.left,
                            viewRect.right - drawingRect.right);
                    float offsetXAlt = Math.max(viewRect.left - drawingRect.left,
                            viewRect.right - drawingRect.right);
                    if (offsetY > 0) {
                        moveDeltaY += offsetY;
                    }
                    if (offsetYAlt < 0) {
                        moveDeltaY += offsetYAlt;
                    }
                    if (offsetX > 0) {
                        moveDeltaX += offsetX;
                    }
                    if (offsetXAlt < 0) {
                        moveDeltaX += offsetXAlt;
                    }

                    matrix.postTranslate(moveDeltaX, moveDeltaY);

                } else if (mode == ZOOM) {
                    float newDist = spacing(rawEvent);
                    // Spreads of 10 px or less are ignored, so fingers that nearly touch cannot
                    // give huge ratios.
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // The ratio is taken against the spread when the pinch began and applied
                        // to the snapshot, so the scale does not compound from one event to the
                        // next.
                        float scale = newDist / oldDist;

                        matrix.getValues(matrixValues);
                        float currentScale = matrixValues[Matrix.MSCALE_X];

                        // The total scale is held within minZoom..maxZoom. For example,
                        // currentScale 0.5 with a pinch ratio of 5 would reach 2.5, so scale
                        // becomes 4 and the total becomes 2.
                        if (scale * currentScale > maxZoom)
                            scale = maxZoom / currentScale;
                        else if (scale * currentScale < minZoom)
                            scale = minZoom / currentScale;

                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;

            default:
                break;
        }

        // Perform the transformation
        view.setImageMatrix(matrix);
        // Returning true keeps the rest of the gesture coming to this listener.
        return true; // indicate event was handled
    }

    /**
     * Does nothing unless SharedData.checkDebuggingMode returns true. It shows an indeterminate
     * dialog that cannot be cancelled, frees the preview bitmap, and builds the print data on a
     * new thread.
     */
    public void printClick(View view) {
        if (SharedData.checkDebuggingMode(this)) {
            if (pd == null) {
                pd = ProgressDialog.show(this, "", "", true, false);
            }
            ImageView iv = (ImageView) findViewById(R.id.imageView1);
            iv.setImageBitmap(null);
            if (image != null) {
                image.recycle();
            }
            image = null;
            System.gc();
            // The worker keeps its own reference, since onStop clears the field if the user
            // leaves while it runs.
            final Connection conn = this.conn = new Connection();
            // Reads matrix, width, minZoom and panoramaType as they stand when it runs. It reports
            // only through handler messages -1 and -3.
            Thread t = new Thread(new Runnable() {

                public void run() {

                    int iSize1 = 0;
                    int iSize2 = 0;
                    int iSize3 = 0;
                    // Output size of one page. The wider values for two and three pages are
                    // explained at OVERLAP.
                    int iOptWidth = 1800;
                    int iOptHeight = 1200;

                    if (panoramaType == PANORAMA_TYPE_TWOPAGE)
                        iOptWidth = 3364;
                    else if (panoramaType == PANORAMA_TYPE_THREEPAGE)
                        iOptWidth = 4928;


                    // A copy is taken so the live matrix of the view is not changed.
                    Matrix myMat = new Matrix();
                    myMat.set(matrix);

                    myMat.getValues(matrixValues);

                    float currentY = matrixValues[Matrix.MTRANS_Y];
                    float currentX = matrixValues[Matrix.MTRANS_X];
                    float currentScale = matrixValues[Matrix.MSCALE_X];
                    float currentHeight = iOptHeight * currentScale;
                    float currentWidth = iOptWidth * currentScale;

                    // Converts the translation from preview bitmap pixels to output pixels. For
                    // example, three pages with a 1060 px bitmap give a factor of about 4.65, so x
                    // -100 becomes about -465. The scale is passed on unconverted.
                    float factor = iOptWidth / width;
                    matrixValues[Matrix.MTRANS_X] = currentX * factor;
                    matrixValues[Matrix.MTRANS_Y] = currentY * factor;
                    myMat.setValues(matrixValues);
                    
                    String imagePath = "";
                    // Falls back to the raw Uri path when the lookup throws.
                    try{
                    	imagePath = SharedData.getRealPathFromURI(originalUri);
                    }catch(Exception e){
                    	imagePath = originalUri.getPath();
                    }

                    // Writes pano1.jpg, plus pano2.jpg and pano3.jpg for more pages, into the app
                    // files directory, where the code below reads them.
                    SharedData.preparePanorama(imagePath, getApplicationContext().getFilesDir().getAbsolutePath(), matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], currentScale, minZoom, OVERLAP, panoramaType);
                    
                    // iSize3 holds the size of pano1, iSize2 of pano2 and iSize1 of pano3. Sizes
                    // for pages the type does not use stay 0.
                    try {
                        iSize3 = (int) (new File(getApplicationContext()
                                .getFilesDir().getAbsolutePath() + "/pano1.jpg")
                                .length());
                        if (panoramaType != PANORAMA_TYPE_ONEPAGE) {
                            iSize2 = (int) (new File(getApplicationContext()
                                    .getFilesDir().getAbsolutePath()
                                    + "/pano2.jpg").length());
                        }
                        if (panoramaType == PANORAMA_TYPE_THREEPAGE) {
                            iSize1 = (int) (new File(getApplicationContext()
                                    .getFilesDir().getAbsolutePath()
                                    + "/pano3.jpg").length());
                        }

                        // Filled in the order pano3, pano2, pano1. Each read loop stops when its
                        // size is reached or at end of stream (-1).
                        byte[] buffer = new byte[iSize1 + iSize2 + iSize3];

                        int offset = 0;
                        int numRead = 0;
                        int offset2 = 0;
                        if (panoramaType == PANORAMA_TYPE_THREEPAGE) {
                            FileInputStream fIS3 = openFileInput("pano3.jpg");
                            while (offset2 < iSize1
                                    && (numRead = fIS3.read(buffer, offset
                                            + offset2, iSize1 - offset2)) >= 0) {
                                offset2 += numRead;
                            }
                            offset += offset2;
                            fIS3.close();
                        }

                        if (panoramaType != PANORAMA_TYPE_ONEPAGE) {
                            FileInputStream fIS2 = openFileInput("pano2.jpg");
                            offset2 = 0;
                            while (offset2 < iSize2
                                    && (numRead = fIS2.read(buffer, offset
                                            + offset2, iSize2 - offset2)) >= 0) {
                                offset2 += numRead;
                            }
                            offset += offset2;
                            fIS2.close();
                        }

                        FileInputStream fIS = openFileInput("pano1.jpg");
                        offset2 = 0;
                        while (offset2 < iSize3
                                && (numRead = fIS.read(buffer, offset + offset2,
                                        iSize3 - offset2)) >= 0) {
                            offset2 += numRead;
                        }

                        fIS.close();
                        offset += offset2;
                        conn.fileData = buffer;
                    } catch (Exception | OutOfMemoryError ex) {
                        ex.printStackTrace();
                        handler.sendEmptyMessage(-3);
                        return;
                    }


                    // panoramaSize1 is always the size of the first chunk in the buffer: pano3,
                    // pano2, pano1 for three pages, pano2, pano1 for two pages, and pano1 alone
                    // for one page. Unused slots are 0.
                    conn.panoramaMode = panoramaType;
                    if (panoramaType == PANORAMA_TYPE_THREEPAGE) {
                        conn.panoramaSize1 = iSize1;
                        conn.panoramaSize2 = iSize2;
                        conn.panoramaSize3 = iSize3;
                    } else if (panoramaType == PANORAMA_TYPE_TWOPAGE) {
                        conn.panoramaSize1 = iSize2;
                        conn.panoramaSize2 = iSize3;
                        conn.panoramaSize3 = 0;
                    } else {
                        conn.panoramaSize1 = iSize3;
                        conn.panoramaSize2 = 0;
                        conn.panoramaSize3 = 0;
                    }

                    conn.printComplete = false;
                    conn.numCopies = 1;
                    // Hands control back to the main thread, where the handler starts the
                    // connection if conn is still set.
                    handler.sendEmptyMessage(-1);
                }
            });
            t.start();
        }
    }

    /**
     * Shows a full-width, focusable popup at the bottom of the screen. Only stage 1 shows the type
     * buttons, with the current type highlighted.
     */
    private void showPopup(int stage) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_layout,
                (ViewGroup) findViewById(R.id.popup_menu_root));
        // A measure with spec 0 (UNSPECIFIED) lets the layout report its natural size.
        layout.measure(0, 0);
        // 120 dp converted to pixels and rounded. For example, density 2 gives 240.5, which
        // becomes 240.
        int popupHeight = (int) (120 * this.getResources().getDisplayMetrics().density + 0.5);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int iWidth = display.getWidth();
        pw = new PopupWindow(layout, iWidth, popupHeight, true);

        Button buttonClose = (Button) layout.findViewById(R.id.close_button);
        buttonClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pw.dismiss();
            }
        });

        if (stage == 1) {
            ((TextView) layout.findViewById(R.id.popup_text))
                    .setText(getString(R.string.types));
            layout.findViewById(R.id.panorama_buttons)
                    .setVisibility(View.VISIBLE);
            setupPanoramaButtons(layout);

            if (panoramaType == PANORAMA_TYPE_ONEPAGE)
                (layout.findViewById(R.id.panorama_onepage))
                        .setBackgroundResource(R.drawable.page_1_push);
            else if (panoramaType == PANORAMA_TYPE_TWOPAGE)
                (layout.findViewById(R.id.panorama_twopage))
                        .setBackgroundResource(R.drawable.page_2_push);
            else if (panoramaType == PANORAMA_TYPE_THREEPAGE)
                (layout.findViewById(R.id.panorama_threepage))
                        .setBackgroundResource(R.drawable.page_3_push);
        }

        // Closes the popup window when touched outside of it
        pw.setAnimationStyle(android.R.style.Animation_InputMethod);
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setOutsideTouchable(true);
        // Any touch stops the auto-close timer, so a popup that has been touched stays open until
        // Close or an outside touch. Returning false lets touches inside reach the buttons.
        pw.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                StopTimer();
                boolean handled = false;
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                    handled = true;
                }
                return handled;
            }
        });
        pw.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
        // The popup auto-closes on the timer's third run, iSleep_Time ms and then two one-second
        // steps on, unless it is touched or a type is picked.
        StartTimer();
    }

    /**
     * The three buttons share one listener. Each click highlights one button, stores the type and
     * rebuilds the preview at the new box height, then restarts the auto-close timer. The inner
     * class reads layout, so the parameter must stay effectively final.
     */
    private void setupPanoramaButtons(View layout) {
        // Set up the panorama type buttons
        OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.panorama_onepage) {
                    layout.findViewById(R.id.panorama_onepage)
                            .setBackgroundResource(R.drawable.page_1_push);
                    layout.findViewById(R.id.panorama_twopage)
                            .setBackgroundResource(R.drawable.page_2_pull);
                    layout.findViewById(R.id.panorama_threepage)
                            .setBackgroundResource(R.drawable.page_3_pull);
                    panoramaType = PANORAMA_TYPE_ONEPAGE;
                    preparePreview();
                } else if (v.getId() == R.id.panorama_twopage) {
                    layout.findViewById(R.id.panorama_onepage)
                            .setBackgroundResource(R.drawable.page_1_pull);
                    layout.findViewById(R.id.panorama_twopage)
                            .setBackgroundResource(R.drawable.page_2_push);
                    layout.findViewById(R.id.panorama_threepage)
                            .setBackgroundResource(R.drawable.page_3_pull);
                    panoramaType = PANORAMA_TYPE_TWOPAGE;
                    preparePreview();
                } else if (v.getId() == R.id.panorama_threepage) {
                    layout.findViewById(R.id.panorama_onepage)
                            .setBackgroundResource(R.drawable.page_1_pull);
                    layout.findViewById(R.id.panorama_twopage)
                            .setBackgroundResource(R.drawable.page_2_pull);
                    layout.findViewById(R.id.panorama_threepage)
                            .setBackgroundResource(R.drawable.page_3_push);
                    panoramaType = PANORAMA_TYPE_THREEPAGE;
                    preparePreview();
                }

                StopTimer();
                StartTimer();
            }
        };
        Button onepage = (Button) layout.findViewById(R.id.panorama_onepage);
        Button twopage = (Button) layout.findViewById(R.id.panorama_twopage);
        Button threepage = (Button) layout.findViewById(R.id.panorama_threepage);

        onepage.setOnClickListener(listener);
        twopage.setOnClickListener(listener);
        threepage.setOnClickListener(listener);
    }

    private void StartTimer() {
        // Removing first keeps at most one pending run, so repeated starts do not stack.
        m_hTimer.removeCallbacks(m_oUpdateTimeTask);
        m_hTimer.postDelayed(m_oUpdateTimeTask, iSleep_Time);
    }

    private void StopTimer() {
        m_hTimer.removeCallbacks(m_oUpdateTimeTask);
    }

    private Runnable m_oUpdateTimeTask = new Runnable() {

        public void run() {
            // Reposts itself before counting, so it runs every second until the third run. The
            // StopTimer call below cancels that repost.
            m_hTimer.postDelayed(this, 1000);
            iStopCount++;
            if (iStopCount == 3) {
                pw.dismiss();
                iStopCount = 0;
                StopTimer();
            }
        }
    };

    /**
     * The panorama types button is the only view this activity registers itself on.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_panoramatypes)
            showPopup(1);
    }

    public void helpPrintClick(View view) {
        // Finalization and a GC are requested before the help screen opens. The next lines start
        // Helppreview without finishing this activity.
        System.runFinalization();
        System.gc();
        Intent helppreview = new Intent();
        helppreview.setClass(getBaseContext(), Helppreview.class);
        this.startActivity(helppreview);
    }

    public void homeClick(View view) {
        // Sets the shared flag before finishing, as the -3 branch of the handler does.
        SharedData.goBackToHome = true;
        finish();
    }
}
