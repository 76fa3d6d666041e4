/*
 * Android activity that builds a photo collage from the image paths in SharedData.imagesToPrint,
 * placed on a free or a fixed template picked by image count, with tabs to choose layout,
 * background and frame. Button changes re-render a screen-sized preview bitmap through
 * placeImages(), which runs the renderer on a worker thread under mutex and reports back through
 * handler; touch handling instead calls placeImages(false) directly on the UI thread. In the free
 * layout layers can be selected, dragged, rotated and scaled with a corner handle, while in the
 * fixed layout each image is panned inside its clipped cell. doneClick renders again at print
 * size, saves a JPEG to the app's files directory and opens Preview, and onPause and onResume free
 * and rebuild every bitmap.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calravio.bollecommon.TemplateSet.Template.Layer;
import com.calravio.bollecommon.imagepicker.ImageSelector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Collage extends Activity implements OnTouchListener {

	/**
	 * Progress dialog shown while a render or save runs; the handler dismisses and clears it on
	 * every message it gets.
	 */
	private ProgressDialog pd = null;
	/**
	 * Rotate-handle size in dp; onResume turns it into rotateSize pixels, which sets both the
	 * handle bitmap size and its square touch area.
	 */
	private static final int ROTATESIZE = 32;
	private int rotateSize = ROTATESIZE;
	/**
	 * Set only for COLLAGE_GENERAL_PORTRAIT; it picks the portrait template files, the preview
	 * shape, the rotated layout buttons and the 1200x1800 output.
	 */
	private boolean portraitMode = false;
	
	/**
	 * Layer scale at the moment the rotate handle was pressed; each move sets the new scale as
	 * this value times a distance ratio.
	 */
	private float originalScale = 0;
	/**
	 * In the free layout this is set to the selected layer's own center Point, not a copy, so each
	 * move adds only the delta since the last move.
	 */
	private Point originalPoint = new Point();
	
	/**
	 * Last touch position in view pixels; moves are measured from here.
	 */
	private Point lastTouch = new Point();
	/**
	 * True between ACTION_DOWN and ACTION_UP; a second DOWN is ignored while set, and moves do
	 * nothing when it is false.
	 */
	private boolean touchDown = false;
	/**
	 * Set when a DOWN lands on the rotate handle, so moves rotate and scale the layer instead of
	 * dragging it.
	 */
	private boolean rotateDown = false;
	
	private TemplateSet setFree, setFixed;
	/**
	 * selectedTemplate always refers to templateFree or templateFixed, and the code compares it by
	 * reference to choose free or fixed behaviour.
	 */
	private TemplateSet.Template templateFree, templateFixed, selectedTemplate;
	
	private Bitmap rotate = null;
	private ImageView imageView = null;
	/**
	 * Layer that is highlighted and moved: the handle-bearing layer in the free layout or the cell
	 * being panned in the fixed one; null when none.
	 */
	private Layer selectedLayer;
	/**
	 * Bitmap every render draws into: screen-sized for the preview, replaced by the full output
	 * size inside doneClick.
	 */
	private Bitmap image = null;
	
	/**
	 * Drawable IDs of the two layout buttons; getIdentifier gives 0 when no resource matches, and
	 * tabButtonClick then leaves that button out.
	 */
	int layoutFreeKeyID;
	int layoutFixedKeyID;
	
	
	/**
	 * Index into bgIDs, -1 for none; the background buttons carry IDs i+1, so the listener
	 * subtracts 1.
	 */
	int selectedBackground = -1;
	/**
	 * Parallel arrays indexed by background or frame number, filled by loadBackgroundsAndFrames.
	 */
	private int[] bgIDs;
	private int[] bgKeyIDs;
	private int[] frameKeyIDs;
	private int[] frameCornerIDs;
	private int[] frameBorderIDs;
	/**
	 * Index into the frame arrays, -1 for none.
	 */
	int selectedFrame = -1;
	
	Bitmap background = null;
	Bitmap frameCorner = null;
	Bitmap frameBorder = null;
	/**
	 * Values below 2 select the general collage resources; larger values select panorama
	 * resources, appear inside resource names and multiply the width of the option buttons.
	 */
	private int collageType;
	
	/**
	 * Set by the render thread when it starts and cleared by the handler on message -2;
	 * placeImages() starts no new thread while it is set.
	 */
	private boolean inProgress = false;
	
	/**
	 * Image pixels per template unit on each axis, recomputed at the start of every render; touch
	 * code divides by them to turn view pixels into template units.
	 */
	private float wScale, hScale;
	private Paint paint;
	
	/**
	 * Lock shared by the render thread and onPause so bitmaps are not recycled while a render is
	 * drawing with them.
	 */
	Object mutex = new Object();  
	/**
	 * Image file paths; their count minus 2 selects the template, so at least two images are
	 * needed and each template must have at least that many layers.
	 */
	List<String> selectedImages;
	/** Layers decoded at half size after running out of memory, whose scale holds a factor of 2. */
	private List<Layer> halfSize = new ArrayList<Layer>();
	
	/**
	 * Loads the free and fixed template sets for the collage type and orientation, takes from each
	 * the template at index imageCount-2 (three images pick index 1) and writes the i-th image
	 * path into the i-th layer of both.
	 */
	public void loadTemplates()
	{
		if (collageType < 2)
		{
			if (portraitMode)
			{
				setFree = TemplateSet.loadTemplateSet(this, "collage_portrait_free");
				setFixed = TemplateSet.loadTemplateSet(this, "collage_portrait_fixed");
			}
			else
			{
				setFree = TemplateSet.loadTemplateSet(this, "collage_landscape_free");
				setFixed = TemplateSet.loadTemplateSet(this, "collage_landscape_fixed");
			}
			
		}
		else if (collageType == SharedData.COLLAGE_PANORAMA_2PAGE)
		{
			setFree = TemplateSet.loadTemplateSet(this, "pano_collage_2page_free");
			setFixed = TemplateSet.loadTemplateSet(this, "pano_collage_2page_fixed");
		}
		else 
		{
			setFree = TemplateSet.loadTemplateSet(this, "pano_collage_3page_free");
			setFixed = TemplateSet.loadTemplateSet(this, "pano_collage_3page_fixed");
		}
			
		// A template list shorter than the image count, or a layer list shorter than it in the
		// loop below, throws here.
		templateFree = setFree.templates.get(selectedImages.size()-2);
		templateFixed = setFixed.templates.get(selectedImages.size()-2);
		
		for (int i = 0; i < selectedImages.size(); i++)
		{
			templateFree.layers.get(i).bitmapSource = selectedImages.get(i);
			templateFixed.layers.get(i).bitmapSource = selectedImages.get(i);
		}
		
		// Cleared so it cannot point at a layer of the templates that were just replaced.
		selectedLayer = null;
	}
	
	/**
	 * Resolves all option resource IDs by name. For background 1 the general names are "bg_1_key"
	 * (drawable) and "bg_pattern_big_1" (raw); a panorama of type 2 uses "bg_2_1_key" for the key
	 * while the raw pattern name stays the same, and frames follow that rule with shared corner
	 * and border files.
	 */
	public void loadBackgroundsAndFrames()
	{
		Resources r = getResources();
		int numBackgrounds = SharedData.NumCollageBackgrounds;
		
		// Panorama collages have their own background count.
		if (collageType > 1)
			numBackgrounds = SharedData.NumPanoramaCollageBackgrounds;
		bgKeyIDs = new int[numBackgrounds];
		bgIDs = new int[numBackgrounds];
		
		for (int i = 0; i < bgKeyIDs.length; i++)
		{
			int id;
			if (collageType < 2)
			{
				id = r.getIdentifier("bg_" + (i+1) + "_key", "drawable",
						getPackageName());
				bgKeyIDs[i] = id;

				id = r.getIdentifier("bg_pattern_big_" + (i+1), "raw",
						getPackageName());
				bgIDs[i] = id;
			}
			else
			{
				id = r.getIdentifier("bg_" + collageType + "_" + (i+1) + "_key", "drawable",
						getPackageName());
				bgKeyIDs[i] = id;

				id = r.getIdentifier("bg_pattern_big_" + (i+1), "raw",
						getPackageName());
				bgIDs[i] = id;
			}
		}
		
		// The frame count is the same for every collage type.
		int numFrames = SharedData.NumCollageFrames;
		frameKeyIDs = new int[numFrames];
		frameCornerIDs = new int[numFrames];
		frameBorderIDs = new int[numFrames];
		
		for (int i = 0; i < frameKeyIDs.length; i++)
		{
			int id;
			if (collageType < 2)
			{
				id = r.getIdentifier("frame_" + (i+1) + "_key", "drawable",
						getPackageName());
				frameKeyIDs[i] = id;
	
				id = r.getIdentifier("frame_" + (i+1) + "_corner", "raw",
						getPackageName());
				frameCornerIDs[i] = id;
	
				id = r.getIdentifier("frame_" + (i+1) + "_border", "raw",
						getPackageName());
				frameBorderIDs[i] = id;
			}
			else
			{
				id = r.getIdentifier("frame_" + collageType + "_" + (i+1) + "_key", "drawable",
						getPackageName());
				frameKeyIDs[i] = id;
	
				id = r.getIdentifier("frame_" + (i+1) + "_corner", "raw",
						getPackageName());
				frameCornerIDs[i] = id;
	
				id = r.getIdentifier("frame_" + (i+1) + "_border", "raw",
						getPackageName());
				frameBorderIDs[i] = id;
			}
		}
		
		// Layout keys are named by image count: three images in a general collage give
		// "layout_3_1_key" for free and "layout_3_2_key" for fixed.
		int numLayouts = selectedImages.size();
		if (collageType < 2)
		{
			layoutFreeKeyID = r.getIdentifier("layout_" + numLayouts + "_1_key", "drawable",
					getPackageName());
			layoutFixedKeyID = r.getIdentifier("layout_" + numLayouts + "_2_key", "drawable",
					getPackageName());
		}
		else
		{
			layoutFreeKeyID = r.getIdentifier("layout_" + collageType + "_" + numLayouts + "_1_key", "drawable",
					getPackageName());
			layoutFixedKeyID = r.getIdentifier("layout_" + collageType + "_" + numLayouts + "_2_key", "drawable",
					getPackageName());
		}
	}
	
    /**
     * Reads the collage type and images from SharedData, loads templates starting on the free one,
     * resolves option resources and opens the first tab. The preview bitmap is not built here;
     * onResume builds it because image is still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		try
		{
	        collageType = SharedData.collageType;
	        selectedImages = SharedData.imagesToPrint;
	        if (collageType == SharedData.COLLAGE_GENERAL_PORTRAIT)
	        	portraitMode = true;
	        
	        loadTemplates();
	        selectedTemplate = templateFree;
	        
	        loadBackgroundsAndFrames();
	        
	
	        setContentView(R.layout.collage);
	        // When panoramas hide the layout tab, the background tab opens instead.
	        if (collageType > 1 && SharedData.PanoramaCollageHideLayout)
	        {
				((Button)findViewById(R.id.buttonLayout)).setVisibility(View.GONE);
				tabButtonClick(findViewById(R.id.buttonBG));
	        }
			else
				tabButtonClick(findViewById(R.id.buttonLayout));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any failure during setup goes to the handler's out-of-memory path, which sets
			// goBackToHome and closes the screen.
			handler.sendEmptyMessage(-3);
		}
		catch (java.lang.Error e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(-3);
		}
    }

    /**
     * Leaves the collage and reopens ImageSelector in collage mode with the photo limits of
     * SharedData.selectedTemplate so the images can be picked again.
     */
    @Override
    public void onBackPressed() {
        Log.d("test", "collage back pressed");
        finish();
        Intent i = new Intent();

        i.putExtra("collage", true);
        i.putExtra("minphotos", SharedData.selectedTemplate.minPhotos);
        i.putExtra("maxphotos", SharedData.selectedTemplate.maxPhotos);

        i.setClass(this, ImageSelector.class);
        startActivity(i);
    }

    @Override
	protected void onPause()
	{
		super.onPause();

		// All bitmaps are recycled while paused, once a preview render still running has ended.
		// onResume sees image as null, loads the chosen background and frame again and rebuilds
		// the preview through prepareCollage and placeImages.
		imageView = (ImageView) findViewById(R.id.imageView1);
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled
		// bitmap.
		imageView.setImageBitmap(null);
		// Waits for a preview render already in progress before freeing what it draws with.
		synchronized (mutex)
		{
		if (image != null)
			image.recycle();
		if (rotate != null)
			rotate.recycle();
		if (background != null)
			background.recycle();
		if (frameCorner != null)
			frameCorner.recycle();
		if (frameBorder != null)
			frameBorder.recycle();
		
		image = null;
		rotate = null;
		background = null;
		frameCorner = null;
		frameBorder = null;
		// Only the current template's layer bitmaps are held; switching layouts frees the old
		// template's bitmaps before the switch.
		for (int i = 0; i < selectedTemplate.layers.size(); i++)
		{
			if (selectedTemplate.layers.get(i).layerBitmap != null)
			{
				selectedTemplate.layers.get(i).layerBitmap.recycle();
				selectedTemplate.layers.get(i).layerBitmap = null;
			}
		}
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        if(SharedData.goBackToHome)
            finish();
        else {
            if (rotate == null) {
                try {
                    // At density 2 the 32 dp handle becomes 64 pixels.
                    rotateSize = (int) (ROTATESIZE * getResources().getDisplayMetrics().density);
                    Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.rotate);

                    // If this fails, rotate stays null and renders just leave out the handle.
                    rotate = Bitmap.createScaledBitmap(temp, rotateSize, rotateSize, true);
                    temp.recycle();
                } catch (Exception e) {
                } catch (java.lang.Error e) {
                }
            }

            // image is null on the first resume and after every pause.
            if (image == null) {
                // The background and frame that onPause freed are loaded again.
                try {
                    InputStream is;
                    if (selectedBackground >= 0) {
                        is = getResources().openRawResource(bgIDs[selectedBackground]);
                        background = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                    if (selectedFrame >= 0) {
                        is = getResources().openRawResource(frameBorderIDs[selectedFrame]);
                        frameBorder = BitmapFactory.decodeStream(is);
                        is.close();
                        is = getResources().openRawResource(frameCornerIDs[selectedFrame]);
                        frameCorner = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // prepareCollage must run first because placeImages draws into the bitmap and uses
                // the paint it creates.
                prepareCollage();
                placeImages();
            }
        }
    }
	
    /**
     * Created while the activity is constructed, so it handles messages on the main thread, where
     * dialogs, toasts and activity starts belong.
     */
    private Handler handler = new Handler()
    {
        @Override 
        public void handleMessage(Message msg) 
        {
            if (pd != null)
            {
                pd.dismiss();
                pd = null;
            }

            // -1 means the final image is saved and opens Preview. -2 means a preview render has
            // finished. -3 means out of memory or a failed save and closes the screen.
            if (msg.what == -1)
            {
				Intent i = new Intent();
	            i.setClass(getBaseContext(), Preview.class);
	            i.putExtra("CreatePhoto", true);
	            i.putExtra("Collage", collageType);
	            startActivity(i);
            }
            else if (msg.what == -2)
            {
            	// Lets the next placeImages() call start a render.
            	inProgress = false;
            	if (imageView != null)
            		imageView.invalidate();
            }
            else if (msg.what == -3)
            {
            	Toast.makeText(Collage.this, "Out of memory", Toast.LENGTH_SHORT).show();
            	SharedData.goBackToHome = true;
            	finish();
            }
        }    
    };
	
	/**
	 * Layout buttons carry ID 1 for free and 2 for fixed. Switching frees the current template's
	 * layer bitmaps, reloads both templates and selects the other one; tapping the layout already
	 * active skips both steps and only re-renders.
	 */
	public OnClickListener layoutButtonClickListener = new OnClickListener()
    {
        public void onClick(View view)
        {
        	if (view.getId() == 1 && selectedTemplate != templateFree)
        	{
	        	try
	        	{
					for (int i = 0; i < selectedTemplate.layers.size(); i++)
					{
						Layer l = selectedTemplate.layers.get(i);
						if (l != null && l.layerBitmap != null)
						{
	            			l.layerBitmap.recycle();
	            			l.layerBitmap = null;
						}
					}
	        	}
	        	catch (Exception e)
	        	{
	        	}
	        	
	        	try
	        	{
	        		// Reloading reassigns every layer's image path before the new template is
	        		// selected.
	        		loadTemplates();
	    			selectedTemplate = templateFree;
	        	}
	        	catch (Exception e)
	        	{
	        	}
        	}
        	else if (view.getId() == 2 && selectedTemplate != templateFixed)
        	{
	        	try
	        	{
					for (int i = 0; i < selectedTemplate.layers.size(); i++)
					{
						Layer l = selectedTemplate.layers.get(i);
						if (l != null && l.layerBitmap != null)
						{
	            			l.layerBitmap.recycle();
	            			l.layerBitmap = null;
						}
					}
	        	}
	        	catch (Exception e)
	        	{
	        	}
	        	
	        	try
	        	{
	        		loadTemplates();
	    			selectedTemplate = templateFixed;
	        	}
	        	catch (Exception e)
	        	{
	        	}
        	}
        	
        	// Any earlier selection is dropped, since it may belong to the old template.
        	selectedLayer = null;
			placeImages();
       }
    };
    
	/**
	 * Selects background number id-1, frees the old tile and decodes the new full pattern by name;
	 * on failure background stays null and the render fills with white.
	 */
	public OnClickListener bgButtonClickListener = new OnClickListener()
    {
        public void onClick(View view)
        {
        	selectedBackground = view.getId()-1;

        	if (background != null)
    			background.recycle();
    		background = null;
    		try
    		{
    			Resources r = getResources();
    			// Builds the same name loadBackgroundsAndFrames stored in bgIDs for this index.
    			int id = r.getIdentifier("bg_pattern_big_" + (selectedBackground+1), "raw",
    					getPackageName());
    			InputStream is = r.openRawResource(id);
    			background = BitmapFactory.decodeStream(is);
    			is.close();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
        	
            placeImages();
       }
    };
    
	/**
	 * Selects frame number id-1 and decodes its border and corner; if a decode fails, the part
	 * left null is simply not drawn.
	 */
	public OnClickListener frameButtonClickListener = new OnClickListener()
    {
        public void onClick(View view)
        {
        	selectedFrame = view.getId()-1;
        	
    		if (frameCorner != null)
    			frameCorner.recycle();
    		if (frameBorder != null)
    			frameBorder.recycle();
    		
    		frameCorner = null;
    		frameBorder = null;
    		try
    		{
    			Resources r = getResources();
    			
    			int id = r.getIdentifier("frame_" + (selectedFrame+1) + "_border", "raw",
    					getPackageName());
    			InputStream is = r.openRawResource(id);
    			frameBorder = BitmapFactory.decodeStream(is);
    			is.close();
    			
    			id = r.getIdentifier("frame_" + (selectedFrame+1) + "_corner", "raw",
    					getPackageName());
    			is = r.openRawResource(id);
    			frameCorner = BitmapFactory.decodeStream(is);
    			is.close();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
        	placeImages();
       }
    };
       
    /**
     * Sizes the preview from the display and makes a bitmap that exactly fills the ImageView, so
     * touch coordinates equal bitmap pixels. The aspect ratios match doneClick's output: 1800x1200
     * (0.6667), 3364x1200 (about 0.357) and 4928x1200 (about 0.2435).
     */
    private void prepareCollage()
	{
        imageView = (ImageView) findViewById(R.id.imageView1);
        imageView.setBackgroundColor(Color.WHITE);
        imageView.setImageBitmap(null);
        try
        {	
	        Display display = getWindowManager().getDefaultDisplay();
	
	        // On a 1080-pixel-wide display: width 1060, height (int)(1060*0.6667) = 706.
	        int width = display.getWidth() - 20;
	        int height = (int)(width * (float)0.6667);
	        if (portraitMode)
	        {
	        	float density = getResources().getDisplayMetrics().density;
	        	// Portrait fits height instead: at density 2 on a 1920-pixel display, 1920-324-120
	        	// = 1476 high and (int)(1476*0.6667) = 984 wide.
	        	int occupied = (int)(162 * density);
	        	height = (int) (display.getHeight() - occupied - 60 * density);
	        	width = (int) (height * (float)0.6667);

	        }
	        
	        if (collageType == SharedData.COLLAGE_PANORAMA_2PAGE)
	        {
	        	width = display.getWidth() - 20;
	        	// A two-page panorama 1060 wide gets (int)(1060*0.357) = 378 high.
	        	height = (int)(width * (float).357);
	        }
	        else if (collageType == SharedData.COLLAGE_PANORAMA_3PAGE)
	        {
	        	width = display.getWidth() - 20;
	        	height = (int)(width * (float).2435);
	        }
	        
	        try
	        {
		        // On OutOfMemoryError the handler closes the screen; other exceptions are
		        // swallowed and image stays null.
		        image = Bitmap.createBitmap(width, height, SharedData.bitmapConfig);
		        imageView.setImageBitmap(image);
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		        imageView.setLayoutParams(lp);
		        imageView.setAdjustViewBounds(true);
		        imageView.setScaleType(ScaleType.MATRIX);
		        imageView.setBackgroundColor(Color.WHITE);
		        imageView.setOnTouchListener(this); // bind the touch listener
		        
		        // Shared paint for all drawing: filtered bitmaps plus a stroke style for layer
		        // outlines, whose width placeImages rescales.
		        paint = new Paint();
		        paint.setFilterBitmap(true);
		        paint.setDither(false);
		        paint.setAntiAlias(true);
		        paint.setColor(Color.GREEN);
		        paint.setStyle(Style.STROKE);
		        paint.setStrokeWidth(12);
	        }
	        catch (OutOfMemoryError ex)
	        {
	        	handler.sendEmptyMessage(-3);
	        }
        }
        catch (Exception ex)
        {
        	
        }
	}

	/**
	 * Draws the whole collage into image: tiled background or white, then layers in list order so
	 * the last is on top, then frame borders and corners. With finalize, each layer bitmap is
	 * recycled right after it is drawn to keep memory low at output size. Requires image and paint
	 * from prepareCollage or doneClick.
	 */
	private void placeImages(boolean finalize)
	{
		TemplateSet.Template t;
		t = selectedTemplate;
		
		Canvas c = new Canvas(image);
		Matrix m = new Matrix();
		
		// If a 1060-pixel image spans a template 1800 units wide, wScale is about 0.589.
		wScale = image.getWidth() / (float)t.width;
		hScale = image.getHeight() / (float)t.height;
		// A 12-unit outline keeps the same look at preview and output sizes.
		paint.setStrokeWidth(12 * wScale);
		
		if (background != null)
		{
			// The canvas works in template units here, so tiles are drawn at image-pixel steps
			// divided by the scale.
			m.reset();
			m.setScale(wScale, hScale);
			c.save();
			c.setMatrix(m);
			// Tile size in image pixels: a 200-unit tile at scale 0.5 steps 100 pixels, drawn at
			// template positions 0, 200, 400 and on.
			int width = (int)(background.getWidth() * wScale);
			int height = (int)(background.getHeight() * hScale);
			
			for (int i = 0; i < image.getWidth(); i += width)
			{
				for (int j = 0; j < image.getHeight(); j += height)
				{
					c.drawBitmap(background, (float)i/wScale, (float)j/hScale, paint);
				}
			}
			c.restore();
		}
		else
			c.drawColor(Color.WHITE);
		
		
		// Images beyond the template's layer count are skipped.
		for (int i = 0; i < selectedImages.size(); i++)
		{
			int size = t.layers.size();

			try
			{
				if (i < size)
				{
					Layer l = t.layers.get(i);
	
					// bitmapSource holds a file path, turned into a file URI for the decoder.
					File f = new File(l.bitmapSource);
					Uri uri = Uri.fromFile(f);
	
					// Bitmaps are decoded only when missing, so repeated renders reuse them at the
					// size for the current wScale and hScale.
					if (l.layerBitmap == null)
					{
						// A layer decoded at half size before drops the factor that made up for it.
						if (halfSize.remove(l))
							l.scale /= 2;
						try
						{ 
							l.layerBitmap = SharedData.getScaledAndRotatedBitmap(uri, (int)(l.width * wScale), (int)(l.height * hScale), false);
							// Transforms, outlines and hit tests use the decoded bitmap's own size
							// rather than the requested one.
							l.actualWidth = l.layerBitmap.getWidth();
							l.actualHeight = l.layerBitmap.getHeight();
						}
						catch (OutOfMemoryError ex)
						{
							ex.printStackTrace();
							try
							{
								// On out of memory the decode is retried at half size, and scale
								// is doubled so the layer still appears at the same size, until its
								// next decode.
								l.layerBitmap = SharedData.getScaledAndRotatedBitmap(uri, (int)(l.width * wScale)/2, (int)(l.height * hScale)/2, false);
								l.actualWidth = l.layerBitmap.getWidth();
								l.actualHeight = l.layerBitmap.getHeight();
								l.scale *= 2;
								halfSize.add(l);
							}
							catch (OutOfMemoryError e)
							{
								// With both decodes failed, the layer is left out of this render
								// and the next render tries again.
								l.layerBitmap = null;
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							l.layerBitmap = null;
						}
					}
					
					if (l.layerBitmap != null) 
					{
						m.reset();
						c.save();
		
						// Fixed layout: clip to the cell and place the bitmap at topLeft. A cell
						// centered at (300,200), 400x300 units, at scale 0.5 clips to
						// (50,25)-(250,175).
						if (t == templateFixed)
						{
							c.clipRect((l.center.x - l.width/2)*wScale, (l.center.y - l.height/2)*hScale, 
									(l.center.x + l.width/2)*wScale, (l.center.y + l.height/2)*hScale);
						
							
							m.postTranslate(l.topLeft.x*wScale, l.topLeft.y*hScale);
						}
						else
						{
							// Free layout: center the bitmap on the origin, rotate, apply the
							// layer's own scale, then move to the layer center in image pixels;
							// wScale is not applied again because the bitmap was decoded in image
							// pixels.
							m.postTranslate(-l.actualWidth/2, -l.actualHeight/2);
							
							m.postRotate(l.angleDegrees);
							m.postScale(l.scale, l.scale);
							m.postTranslate(l.center.x * wScale, l.center.y * hScale);
						}
						c.drawBitmap(l.layerBitmap, m, paint);
						
						paint.setColor(Color.WHITE);
						// The outline below uses only actualWidth and actualHeight, so it still
						// draws after the bitmap is freed.
						if (finalize && l.layerBitmap != null)
						{
							l.layerBitmap.recycle();
							l.layerBitmap = null;
							System.gc();
							try
							{
								Thread.sleep(100);
							}
							catch (Exception e) {}
							
						}
						
						// Outlines are drawn in the bitmap's own coordinates. The selected layer
						// gets green plus the handle, where scaling by 1/scale keeps the handle at
						// rotateSize pixels while still rotated, and offsets of actualWidth*scale
						// minus half its size center it on the bitmap's bottom-right corner.
						if (t == templateFree)
						{
							c.setMatrix(m);
							if (selectedLayer == l)
							{
								paint.setColor(Color.GREEN);
								c.drawRect(0, 0, l.actualWidth, l.actualHeight, paint);
								c.scale((float)1/l.scale, (float)1/l.scale);
		
								if (rotate != null)
								{
									c.drawBitmap(rotate, l.actualWidth * l.scale - rotateSize/2, l.actualHeight * l.scale - rotateSize/2, paint);
								}
							}
							else
							{
								paint.setColor(Color.WHITE);
								c.drawRect(0, 0, l.actualWidth, l.actualHeight, paint);
							}
						}
						
						// Undoes this layer's clip and matrix before the next layer.
						c.restore();
					}
				}
			}
			catch (Exception e)
			{
				
			}
		}
		
		m.reset();
		// Frames are drawn directly in image pixels.
		c.setMatrix(m);
		if (frameBorder != null)
		{
			// Border tile size in image pixels; it is also the step along every edge.
			int width = (int)(frameBorder.getWidth() * wScale);
			int height = (int)(frameBorder.getHeight() * hScale);
			
			int iWidth = image.getWidth();
			int iHeight = image.getHeight();
			
			m.reset();
			m.postScale(wScale, hScale);
			
			for (int i = 0; i < iWidth; i += width)
			{
				c.drawBitmap(frameBorder, m, paint);
					
				m.postTranslate(width, 0);
			}
			
			// Bottom edge: turning 180 degrees makes each tile cover the width to the left of its
			// anchor, so the loop runs one tile further to reach the right edge.
			m.reset();
			m.postRotate(180);
			m.postScale(wScale, hScale);
			m.postTranslate(0, iHeight);
			for (int i = 0; i < iWidth + width; i += width)
			{
				c.drawBitmap(frameBorder, m, paint);
					
				m.postTranslate(width, 0);
			}
			
			m.reset();
			// Right edge: turned 90 degrees and moved to x = iWidth, so the border's thickness
			// points inward and tiles run downward.
			m.postRotate(90);
			m.postScale(wScale, hScale);
			m.postTranslate(iWidth, 0);
			for (int i = 0; i < iHeight; i += width)
			{
				c.drawBitmap(frameBorder, m, paint);
					
				m.postTranslate(0, width);
			}
			
			m.reset();
			// Left edge: turned -90 degrees, which places the tile above its anchor, so starting
			// at y = width puts the first tile at the top.
			m.postRotate(-90);
			m.postScale(wScale, hScale);
			m.postTranslate(0, width);
			for (int i = 0; i < iHeight; i += width)
			{
				c.drawBitmap(frameBorder, m, paint);
					
				m.postTranslate(0, width);
			}
		}
		
		if (frameCorner != null)
		{
			// The same corner bitmap is turned 0, 90, 180 and -90 degrees about the origin and
			// moved to the top-left, top-right, bottom-right and bottom-left image corners.
			m.reset();
			m.postScale(wScale, hScale);
			c.drawBitmap(frameCorner, m, paint);
			
			m.postRotate(90);
			m.postTranslate(image.getWidth(), 0);
			c.drawBitmap(frameCorner, m, paint);
			
			m.reset();
			m.postScale(wScale, hScale);
			m.postRotate(180);
			m.postTranslate(image.getWidth(), image.getHeight());
			c.drawBitmap(frameCorner, m, paint);
			
			m.reset();
			m.postScale(wScale, hScale);
			m.postRotate(-90);
			m.postTranslate(0, image.getHeight());
			c.drawBitmap(frameCorner, m, paint);
		}
	}
	
	/**
	 * Runs a preview render on a new thread under mutex, showing a dialog if none is open; the -2
	 * message closes the dialog, clears inProgress and invalidates the view, because drawing into
	 * the bitmap alone does not redraw it. Exceptions are swallowed so -2 is still sent.
	 */
	private void placeImages()
	{	
		if (!inProgress)
		{
			if (pd == null)
				pd = ProgressDialog.show(Collage.this, "", "", true, false);
			
			Thread t = new Thread(new Runnable()
		    {
		        public void run()
		        {
		        	inProgress = true;
		        	try
		        	{
		        		synchronized (mutex)
		        		{
		        			placeImages(false);
		        		}
		        	}
		        	catch (Exception e)
		        	{
		        		
		        	}
		        	handler.sendEmptyMessage(-2);
		        }
		    });
			
			t.start();
		}
	}
	 
	 /**
	  * Turns finger input into selection, dragging and handle rotation in the free layout and into
	  * panning in the fixed one, using view pixels, which match bitmap pixels. Every change
	  * re-renders by calling placeImages(false) directly on the UI thread, and returning true
	  * keeps later MOVE and UP events of the gesture coming here.
	  */
	 public boolean onTouch(View v, MotionEvent event) 
	 {
	     int x = (int)event.getX();
	     int y = (int)event.getY();
	     
		 switch (event.getAction() & MotionEvent.ACTION_MASK) 
		 {
			 case MotionEvent.ACTION_DOWN:
			 {
				if (touchDown == true)
					break;
				
				touchDown = true;
		        if (selectedTemplate == templateFree)
		        {
			        if (selectedLayer != null)
			        {
			        	rotateDown = false;
			        	// touch landed on the rotate handle at the layer's bottom-right corner
			        	if (x > selectedLayer.bottomRight.x - rotateSize/2 && x < selectedLayer.bottomRight.x + rotateSize/2 &&
			        			y > selectedLayer.bottomRight.y - rotateSize/2 && y < selectedLayer.bottomRight.y + rotateSize/2)
			        	{
					        lastTouch.x = x;
					        lastTouch.y = y;
					        originalScale = selectedLayer.scale;
				        	rotateDown = true;
				        	placeImages(false);
				        	break;
			        	}
			        }
			        
			        // getLayer searches from the top of the stack and also refreshes bottomRight,
			        // which the handle test above reads.
			        int selected = getLayer(x, y);
		        	if (selected >= 0)
		        	{
		        		if (selectedLayer == selectedTemplate.layers.get(selected))
		        		{
		        			
		        		}
		        		else
		        		{
			        		selectedLayer = selectedTemplate.layers.get(selected);
			        		Layer temp = selectedLayer;
			        		// Moving the selected layer to the end of the list draws it on top and
			        		// makes later hit tests find it first.
			        		selectedTemplate.layers.remove(selected);
			        		selectedTemplate.layers.add(temp);
			        		placeImages(false);
		        		}
				        
				        lastTouch.x = x;
				        lastTouch.y = y;
				        // Because this is the center object itself, a 10-pixel move at wScale 0.5
				        // turns center.x 300 into 320, and lastTouch then moves on.
				        originalPoint = selectedLayer.center;
		        	}
		        	else
		        	{
		        		// Tapping empty space drops the selection and redraws without the handle.
		        		if (selectedLayer != null)
		        		{
		        			selectedLayer = null;
		        			placeImages(false);
		        		}
		        	}
		        }
		        else
		        {
		        	// In the fixed layout a tap outside every cell keeps the previous selection.
		        	int selected = getLayer(x, y);
		        	if (selected >= 0)
		        	{
		        		if (selectedLayer == selectedTemplate.layers.get(selected))
		        		{
		        			
		        		}
		        		else
		        		{
			        		selectedLayer = selectedTemplate.layers.get(selected);
		        		}
		        		originalPoint = new Point(selectedLayer.topLeft);
		        	}
			        lastTouch.x = x;
			        lastTouch.y = y;
		        }
		        break;
			 }
		     case MotionEvent.ACTION_UP:
		     {
		        lastTouch.x = x;
		        lastTouch.y = y;
		        // Ends the gesture and redraws.
		        touchDown = false;
		        rotateDown = false;
		        placeImages(false);
		        
		        break;
		     }
		     // Extra fingers are ignored.
		     case MotionEvent.ACTION_POINTER_DOWN:
		     {
		        break;
		     }
		     case MotionEvent.ACTION_MOVE:
		     {
		        if (selectedLayer != null && touchDown)
		        {
			        int xDiff = x - lastTouch.x;
			        int yDiff = y - lastTouch.y;
			        
			        if (selectedTemplate == templateFree)
			        {
			        	if (!rotateDown)
			        	{
			        		// Dividing by the scale turns the finger's pixel delta into template
			        		// units.
			        		selectedLayer.center.x = (int)(originalPoint.x + xDiff/wScale);
			        		selectedLayer.center.y = (int)(originalPoint.y + yDiff/hScale);
			        		
			        		placeImages(false);
			        		lastTouch.x = x;
					        lastTouch.y = y;
			        	}
				        else
				        {
				        	// The angle between the layer's horizontal axis (actualWidth, 0) and
				        	// the vector from the layer center to the finger comes from acos of
				        	// the normalised dot product, 0 to 180 degrees; a finger above the
				        	// center makes it negative.
				        	Layer cl = selectedLayer;
				        	
				        	float ax = cl.actualWidth;
				        	float ay = 0 * hScale;
				        	float bx = x - cl.center.x*wScale;
				        	float by = y - cl.center.y*hScale;
				        	float dot = ax * bx + ay * by; 
				        	double normala = Math.sqrt(ax*ax+ay*ay);
				        	double normalb = Math.sqrt(bx*bx+by*by);
				        	double angle = Math.acos(dot/(normala * normalb));
				        	angle = angle*180/Math.PI;
				        	
				        	// offsetAngle is the bitmap diagonal's angle from horizontal;
				        	// subtracting it below makes the bottom-right corner, where the handle
				        	// is, follow the finger. A 400x300 bitmap gives about 36.87, so a
				        	// finger at 45 degrees gives about 8.
				        	bx = cl.actualWidth;
				        	by = cl.actualHeight;
				        	dot = ax * bx + ay * by; 
				        	normala = Math.sqrt(ax*ax+ay*ay);
				        	normalb = Math.sqrt(bx*bx+by*by);
				        	double offsetAngle = Math.acos(dot/(normala * normalb));
				        	offsetAngle = offsetAngle*180/Math.PI;
				        	
				        	if (y < cl.center.y*hScale)
				        		cl.angleDegrees = -(int)angle;
				        	else
				        		cl.angleDegrees = (int)angle;
				        		
				        	// lastTouch is not updated in this branch, so xDiff and yDiff hold the
				        	// total drag since the handle was pressed. Scale is original times the
				        	// ratio of the dragged diagonal to the diagonal: 400x300 dragged by
				        	// (40,30) gives 550/500, so 1.0 becomes 1.1, with 0.1 as the floor.
				        	float distance1 = (float) Math.sqrt((cl.actualWidth + xDiff)*(cl.actualWidth + xDiff) + (cl.actualHeight + yDiff)*(cl.actualHeight + yDiff));
				        	float distance2 = (float) Math.sqrt(cl.actualWidth*cl.actualWidth + cl.actualHeight*cl.actualHeight);
				        	
				        	float tempScale = distance1 / distance2;
				        	cl.scale = (originalScale * tempScale);
				        	
				        	if (cl.scale < (float)0.1)
				        		cl.scale = (float)0.1;
				        	
				        	selectedLayer.angleDegrees -= offsetAngle;
				        	
			        		placeImages(false);
				        }
			        }
			        else
			        {
			        	if (selectedLayer != null)
			        	{
							Layer l = selectedLayer;
			
			        		// Fixed layout pan: move the bitmap's top-left in image pixels, then
			        		// clamp it so the bitmap still covers the whole cell.
			        		int tx = (int)(l.topLeft.x*wScale);
							int ty = (int)(l.topLeft.y*hScale);
							int w = (int)(l.width*wScale);
							int h = (int)(l.height*hScale);
							int ctx = (int)(l.center.x*wScale) - w/2;
							int cty = (int)(l.center.y*hScale) - h/2;
							
							tx += xDiff;
							ty += yDiff;
							
							// keep the image covering the fixed cell
							if (tx > ctx)
								tx = ctx;
							else if (ctx - tx > l.actualWidth - w)
								tx = ctx + w - l.actualWidth;
							
							if (ty > cty)
								ty = cty;
							else if (cty - ty > l.actualHeight - h)
								ty = cty + h - l.actualHeight;
							
							// Converted back to template units, truncating toward zero.
							l.topLeft.x = (int)(tx/wScale);
							l.topLeft.y = (int)(ty/hScale);
							
			        		
							placeImages(false);
			        	}
				        lastTouch.x = x;
				        lastTouch.y = y;
			        }
		        }
		        break;
		     }
		 }
		 
		 // Redraws the view after every event.
		 if (imageView != null)
			 imageView.invalidate();
		 
	     return true;
	 }

	/**
	 * Signed area that tells which side of the line through p2 and p3 the point p1 lies on.
	 */
	float sign(PointF p1, PointF p2, PointF p3)
	{
	    return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
	}
	
	/**
	 * The point is inside when it lies on the same side of all three edges, which works for both
	 * winding orders.
	 */
	boolean pointInTriangle(PointF pt, PointF v1, PointF v2, PointF v3)
	{
	    boolean b1, b2, b3;

	    b1 = sign(pt, v1, v2) < 0.0f;
	    b2 = sign(pt, v2, v3) < 0.0f;
	    b3 = sign(pt, v3, v1) < 0.0f;

	    return ((b1 == b2) && (b2 == b3));
	}
	
	/**
	 * Splits the quad along the v2-v4 diagonal into two triangles; this holds for convex quads
	 * such as the rotated rectangles tested here.
	 */
	boolean pointInQuad(PointF pt, PointF v1, PointF v2, PointF v3, PointF v4)
	{
		boolean inFirst = pointInTriangle(pt, v1, v2, v4);
		boolean inSecond = pointInTriangle(pt, v2, v3, v4);

		return (inFirst || inSecond);
	}

	
	/**
	 * Returns the index of the topmost layer under (tx, ty) in view pixels, or -1. In the free
	 * layout it maps the bitmap corners through the same transform used to draw, tests the quad
	 * and stores the mapped bottom-right corner in bottomRight; layers without a bitmap are
	 * skipped. In the fixed layout it tests the cell rectangle, edges excluded.
	 */
	public int getLayer(float tx, float ty)
	{
		TemplateSet.Template t = selectedTemplate;
		float[] p = new float[8];
		
		for (int i = t.layers.size() - 1; i >= 0; i--)
		{
			if (t == templateFree)
			{
				if (i < t.layers.size() && t.layers.get(i).layerBitmap != null)
				{
					Layer l = t.layers.get(i);
					
					Matrix m = new Matrix();
					
					m.postTranslate(-l.actualWidth/2, -l.actualHeight/2);
					m.postRotate(l.angleDegrees);
					m.postScale(l.scale, l.scale);
					m.postTranslate(l.center.x * wScale, l.center.y * hScale);
					
					p[0] = 0;
					p[1] = 0;
					p[2] = l.actualWidth;
					p[3] = 0;
					p[4] = l.actualWidth;
					p[5] = l.actualHeight;
					p[6] = 0;
					p[7] = l.actualHeight;

					
					m.mapPoints(p);
					
					boolean hit = pointInQuad(new PointF(tx, ty), new PointF(p[0], p[1]), new PointF(p[2], p[3]), new PointF(p[4], p[5]), new PointF(p[6], p[7]));
					l.bottomRight.x = (int)p[4];
					l.bottomRight.y = (int)p[5];
					if (hit)
					{
						return i;
					}
				}
			}
			else
			{
				Layer l = t.layers.get(i);

				Point tl = new Point(l.center);
				
				tl.x = (int)(tl.x * wScale - l.width/2 * wScale);
				tl.y = (int)(tl.y * hScale - l.height/2 * hScale);
				
				if (tx > tl.x && ty > tl.y && tx < tl.x + (int)(l.width * wScale) &&
						ty < tl.y + (int)(l.height * hScale))
				{
					return i;
				}
			}
		}
			
		return -1;
	}
	
	 /**
	  * Marks the chosen tab, replaces the option buttons with that tab's buttons and scrolls back
	  * to the start. Button IDs (1 and 2 for layouts, i+1 for backgrounds and frames) are what the
	  * click listeners decode, and resources whose ID is 0 get no button.
	  */
	 public void tabButtonClick(View view)
	 {
		 	Button layout = (Button)findViewById(R.id.buttonLayout);
			Button bg = (Button)findViewById(R.id.buttonBG);
			Button frames = (Button)findViewById(R.id.buttonFrames);
			Drawable deselected = getResources().getDrawable(R.drawable.tab_deselected);
			Drawable selected = getResources().getDrawable(R.drawable.tab_selected);
			
			layout.setBackgroundDrawable(deselected);
			bg.setBackgroundDrawable(deselected);
			frames.setBackgroundDrawable(deselected);

            // Buttons are 60 dp square with 10 dp side margins.
            int size = (int)(60 * getResources().getDisplayMetrics().density);
            int margin = (int)(10 * getResources().getDisplayMetrics().density);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, 0, margin, 0);

			LinearLayout content = (LinearLayout)findViewById(R.id.collage_buttons_panel);
			HorizontalScrollView scroll = (HorizontalScrollView)content.getParent();
			content.removeAllViews();

			Resources r = getResources();
			if (view.getId() == layout.getId())
			{
                // Layout buttons are 70 dp on their long side, wide in landscape and tall in
                // portrait.
                int sizeLayout = (int)(70 * getResources().getDisplayMetrics().density);
				if (!portraitMode)
					lp = new LinearLayout.LayoutParams(sizeLayout, size);
				else
					lp = new LinearLayout.LayoutParams(size, sizeLayout);
                lp.setMargins(margin, 0, margin, 0);

				layout.setBackgroundDrawable(selected);
				ImageButton img = new ImageButton(this);
				if (layoutFreeKeyID > 0)
				{
					img.setImageDrawable(r.getDrawable(layoutFreeKeyID));
					img.setPadding(0, 0, 0, 0);
					img.setOnClickListener(layoutButtonClickListener);

					// Portrait layout keys are turned 90 degrees and shifted by the button size to
					// stay in view.
					if (portraitMode)
					{
						Matrix m = new Matrix();
						m.setRotate(90);
						m.postTranslate(size, 0);
						img.setImageMatrix(m);
						img.setScaleType(ScaleType.MATRIX);
					}

					if (collageType > 1)
					{
						// Panorama buttons are collageType times wider: type 2 at density 2 gives
						// 240x120 pixels.
						lp = new LinearLayout.LayoutParams(size*collageType, size);
			            lp.setMargins(margin, 0, margin, 0);

			            img.setBackgroundDrawable(null);
			            img.setScaleType(ScaleType.FIT_CENTER);
					}
					
					img.setId(1);
					content.addView(img, lp);
				}
				
				if (layoutFixedKeyID > 0)
				{
					ImageButton img2 = new ImageButton(this);
					img2.setImageDrawable(r.getDrawable(layoutFixedKeyID));
					img2.setPadding(0, 0, 0, 0);
					img2.setOnClickListener(layoutButtonClickListener);

					if (portraitMode)
					{
						Matrix m = new Matrix();
						m.setRotate(90);
						m.postTranslate(size, 0);
						img2.setImageMatrix(m);
						img2.setScaleType(ScaleType.MATRIX);
					}

		            if (collageType > 1)
		            {
		            	lp = new LinearLayout.LayoutParams(size*collageType, size);
		                lp.setMargins(margin, 0, margin, 0);
		
		                img2.setBackgroundDrawable(null);
		                img2.setScaleType(ScaleType.FIT_CENTER);
		            }
	            	img2.setId(2);
					content.addView(img2, lp);
				}
			}
			else if (view.getId() == bg.getId())
			{
				bg.setBackgroundDrawable(selected);
				int bgs = SharedData.NumCollageBackgrounds;
				
				if (collageType > 1)
					bgs = SharedData.NumPanoramaCollageBackgrounds;

				for (int i = 0; i < bgs; i++)
				{
					ImageButton img = new ImageButton(this);
					
					if (bgKeyIDs[i] > 0)
					{
						img.setImageDrawable(getResources().getDrawable(bgKeyIDs[i]));
						img.setPadding(0, 0, 0, 0);
						img.setId(i+1);
	
						img.setOnClickListener(bgButtonClickListener);
            
			            if (collageType > 1)
			            {
				            lp = new LinearLayout.LayoutParams(size*collageType, size);
				            lp.setMargins(margin, 0, margin, 0);

			            	img.setBackgroundDrawable(null);
			            	img.setScaleType(ScaleType.FIT_CENTER);
			            }
				        
						content.addView(img, lp);
					}
				}
			}
			else
			{
				frames.setBackgroundDrawable(selected);
				int fs = SharedData.NumCollageFrames;
				
				for (int i = 0; i < fs; i++)
				{
					ImageButton img = new ImageButton(this);
					if (frameKeyIDs[i] > 0)
					{
						img.setImageDrawable(getResources().getDrawable(frameKeyIDs[i]));
						img.setPadding(0, 0, 0, 0);

						img.setOnClickListener(frameButtonClickListener);
						img.setId(i+1);
			            if (collageType > 1)
			            {
				            lp = new LinearLayout.LayoutParams(size*collageType, size);
				            lp.setMargins(margin, 0, margin, 0);

			            	img.setBackgroundDrawable(null);
			            	img.setScaleType(ScaleType.FIT_CENTER);
			            }
						content.addView(img, lp);
					}
				}
			}
			
            // New buttons are shown from the beginning of the strip.
            scroll.scrollTo(0, 0);
	 }
	 
    /**
     * Builds the final collage on a worker thread: frees the preview and layer bitmaps, makes a
     * print-size bitmap, renders with finalize, saves a quality-90 JPEG to the files directory
     * under SharedData.defaultTemplateName and frees everything again. Success sends -1 to open
     * Preview; a failure sends -3.
     */
    public void doneClick(View view)
    {
    	pd = ProgressDialog.show(Collage.this, "", "", true, false);
    	
   		if (imageView != null)
   			imageView.setImageBitmap(null);
		
    	Thread t = new Thread(new Runnable()
    	{
	        public void run()
	        {
	    		if (image != null)
	    			image.recycle();
    			image = null;
    			for (int i = 0; i < selectedTemplate.layers.size(); i++)
    			{
    				if (selectedTemplate.layers.get(i).layerBitmap != null)
    				{
    					selectedTemplate.layers.get(i).layerBitmap.recycle();
    					selectedTemplate.layers.get(i).layerBitmap = null;
    				}
    			}
    			// The collection and pause give memory back before the large output bitmap is
    			// allocated.
    			System.gc();
    			
    			try
    			{
    				Thread.sleep(500);
    			}
    			catch (Exception e){}
    			
    			// With no selection the output shows only white outlines and no handle.
    			selectedLayer = null;
    	        int width = 1800;
    	        int height = 1200;
    	        
    	        if (portraitMode)
    	        {
    	        	width = 1200;
    		        height = 1800;
    	        }
    	        
    	        if (collageType == SharedData.COLLAGE_PANORAMA_2PAGE)
    	        {
    	        	width = 3364;
    	        	height = 1200;
    	        }
    	        else if (collageType == SharedData.COLLAGE_PANORAMA_3PAGE)
    	        {
    	        	width = 4928;
    	        	height = 1200;
    	        }

    	        try
    	        {
	    	        try
	    	        {
	    	        	image = Bitmap.createBitmap(width, height, SharedData.bitmapConfig);
	    	        }
	    	        catch (OutOfMemoryError ex)
	    	        {
	    	        	ex.printStackTrace();
	    	        	// RGB_565 uses 2 bytes per pixel, so 1800x1200 needs about 4.3 MB instead
	    	        	// of 8.6 MB at 4 bytes.
	    	        	image = Bitmap.createBitmap(width, height, Config.RGB_565);
	    	        }
	    	        // wScale and hScale are recomputed for the output size, so each layer is
	    	        // decoded again at print resolution and freed right after it is drawn.
	    	        placeImages(true);
	    	        
	    	        try
	    	        {
	    	        	String saveFileName = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultTemplateName;
	    	        	FileOutputStream fos = new FileOutputStream(new File(saveFileName));
	    	        	image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
	    	        	fos.close();
	    	        		
	    	        }
	    	        catch (Exception e)
	    	        {
	    	        	e.printStackTrace();
	    	        	handler.sendEmptyMessage(-3);
	    	        	return;
	    	        }
	    	        // The output is already on disk; onResume builds a new preview when the user
	    	        // comes back.
	    	        image.recycle();
	    	        image = null;
	    			for (int i = 0; i < selectedTemplate.layers.size(); i++)
	    			{
	    				if (selectedTemplate.layers.get(i).layerBitmap != null)
	    				{
	    					selectedTemplate.layers.get(i).layerBitmap.recycle();
	    					selectedTemplate.layers.get(i).layerBitmap = null;
	    				}
	    			}
    	        }
    	        catch (Exception ex)
    	        {
    	        	ex.printStackTrace();
    	        	handler.sendEmptyMessage(-3);
    	        	return;
    	        }
    	        
    	        // Preview opens only once the collage is saved.
    	        handler.sendEmptyMessage(-1);
	        }
    	});
    	
    	t.start();
    }
}
