/*
 * Lets the user browse image folders and pick one image or several, then hands the choice to
 * another screen or back to the caller. onCreate reads intent extras to choose among plain, edit,
 * result, collage and panorama behaviour, starts BucketListLoader to fill the folder list, and
 * shows that list. Tapping a folder calls showImageGrid, which shows the grid and starts a
 * BucketImageLoader that keeps loading thumbs from gridStartLocation onward and recycles thumbs
 * that fall outside a fixed ring of cached indices. The adapters, loaders, cache array, grid range
 * and imageCollection are static and shared between the UI thread and the loader threads. Every
 * exit goes through the overridden finish, which cancels the loaders and purges the collection.
 */
package com.calravio.bollecommon.imagepicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.bollecommon.Calisma;
import com.calravio.bollecommon.Collage;
import com.calravio.bollecommon.Connection;
import com.calravio.bollecommon.Edit;
import com.calravio.bollecommon.Helpchoose;
import com.calravio.bollecommon.MultiPrint;
import com.calravio.bollecommon.PanoramaPreview;
import com.calravio.bollecommon.Preview;
import com.calravio.bollecommon.R;
import com.calravio.bollecommon.SharedData;

import java.io.File;

public class ImageSelector extends Activity {

	/**
	 * Rebuilt by each showBucketList call over imageCollection.buckets, and refreshed by
	 * BucketListLoader once loading ends.
	 */
	static BucketArrayAdapter IMAGEBUCKETS;
	static BucketImagesAdapter ImagesInFolder;	
	static BucketListLoader bucketListLoader;
	static BucketImageLoader bucketImageLoader;
	
	/**
	 * Default upper limit for plain multi-selection; collage mode replaces it with the "maxphotos"
	 * extra.
	 */
	final int MAX_IMAGE_SELECTION_COUNT = 10;
	/**
	 * Thumb gridview variables
	 */
	private GridView imageGrid;
	/**
	 * Shown in multi-selection mode only while imageSelectedCount is at least minSelectionCount.
	 */
	public static Button imageSelectionOKButton;
	private TextView bucketNameTextView;
	static int gridCellWidth;
	/**
	 * Display density, set in onCreate.
	 */
	static float scale;
	/**
	 * Compared against the "DoEdit" extra to choose which screen receives a single picked image; 0
	 * means no edit screen.
	 */
	public static int EDIT_MODE_COLOR = 1;
	public static int EDIT_MODE_SHARPEN = 2;
	public static int EDIT_MODE_CALISMA = 3;
	
	
	/**
	 * Index into imageCollection.buckets of the folder shown in the grid; grid clicks look their
	 * image up in this bucket.
	 */
	public int currentBucket;
	/**
	 * First grid position to load thumbs from
	 */
	public static int gridStartLocation = 0;
	/**
	 * Last grid position to load thumbs up to
	 */
	public static int gridEndLocation = 0;

	/**
	 * Ring of image indices whose thumbs are loaded, with -1 marking a free slot; cachePosition is
	 * the next slot to probe and wraps back to 0.
	 */
	public static int[] imageCache = new int[50];
	public static int cachePosition = 0;
	/**
	 * Image selector modes variables
	 */
	private ListView bucketList;
	private View bucketImages;
	private ImageButton imageSelectionModeButton;
	public Button imageHelpButton;
	
	public ProgressBar ImageLoadProgress;
	/**
	 * 0 while the folder list is shown, 1 while a folder's grid is shown; onBackPressed branches
	 * on it.
	 */
	private int currentMode;
	/**
	 * 0 means a tap opens the image at once, 1 means a tap toggles its selection.
	 */
	public int currentImageSelectionMode;
	private static final int CWJ_HEAP_SIZE = 62914560;
	
	/**
	 * Image management objects
	 */
	public static ImageCollection imageCollection;
	private static Bitmap tempBitmap = null;
	
	/**
	 * Stays non-null once a single pick has started, so further grid taps do nothing.
	 */
	ProgressDialog proDialog; 
	
	/**
	 * Loads the bucket list and the first thumb of every bucket
	 */
	class BucketListLoader extends AsyncTask<Void, Integer, Void> {
		
		final static int BUCKET_LIST_UPDATED = 0;

		@Override
		protected void onPreExecute() {
			bucketList.setVisibility(View.GONE);
			// Counts running loaders: each one raises it in onPreExecute and lowers it in
			// onPostExecute.
			progressVisibilityCount ++;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The collection is filtered to panoramas when the "panoramaimagesonly" extra was set.
			imageCollection.loadData(panoramaImagesOnly);
			// Stops early once cancelled; a bucket with no images keeps no thumb.
			for(int i = 0; i < imageCollection.buckets.size() && !isCancelled() ; i++) {
				ImageBucket b = imageCollection.buckets.get(i);
				if(b.images.size() > 0)
				{
					// A failure on one folder's first thumb is swallowed so the remaining folders
					// still get theirs.
					try
					{
						ImageCollection.loadThumb(b.images.get(0));
						b.thumb = b.images.get(0).thumb;
					}
					catch(Exception ex) {}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			int task = progress[0];
			
			if(task == BUCKET_LIST_UPDATED) {
				IMAGEBUCKETS.notifyDataSetChanged();
			}
			
		}
		@Override
		protected void onPostExecute(Void result) {
			progressVisibilityCount --;
			// Runs on the UI thread only if the task was not cancelled, so a cancelled load leaves
			// the list hidden.
			IMAGEBUCKETS.notifyDataSetChanged();
			bucketList.setVisibility(View.VISIBLE);
			// Reopens the folder the user was last in, when this list has that many folders (a
			// panorama-only list may have fewer). onBackPressed resets lastDirectory to -1 when
			// leaving the selector.
			if(SharedData.lastDirectory != -1 && SharedData.lastDirectory < imageCollection.buckets.size())
			{
				showImageGrid(SharedData.lastDirectory);
			}
		}
	}
	
	class BucketImageLoader extends AsyncTask<Void, Integer, Void> {
		/**
		 * Both codes must stay different and negative, because onProgressUpdate treats every
		 * other value as an image index.
		 */
		final static int BUCKET_LIST_UPDATED = -1;
		final static int BUCKET_LIST_INVALIDATED = -2;
		
		/**
		 * Fixed at construction, so this loader keeps indexing the same bucket even if
		 * currentBucket changes later.
		 */
		int bucketToLoad;

		public BucketImageLoader(int bucketToLoad) {
			this.bucketToLoad = bucketToLoad;
		}

		@Override
		protected void onPreExecute() {
			progressVisibilityCount ++;			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.v("imageselector", "Doing in background");
			ImageBucket b = imageCollection.buckets.get(bucketToLoad);
			
			// Resets the shared scroll start and marks every cache slot free, so slots only ever
			// hold indices from this loader's bucket.
			gridStartLocation = 0;
			cachePosition = 0;
			for(int i = 0; i < imageCache.length; i++)
			{
				imageCache[i] = -1;
			}
			
			// Keeps looping until cancelled, so this loader runs for as long as the grid is shown.
			// cancel(true) from back, OK, item selection or finish is the only way out.
			while(!isCancelled())
			{
				int tempStart = gridStartLocation;
				// Loads up to four thumbs past gridEndLocation, clamped to the bucket; e.g. end 20
				// in a 22-image bucket gives 24, cut to 22.
				int tempEnd = gridEndLocation + 4;
				if(tempEnd > b.images.size())
				{
					tempEnd = b.images.size();
				}
				// Starts from the current gridStartLocation rather than tempStart, which is kept
				// only to detect a change.
				for(int i = gridStartLocation; i < tempEnd ; i++) 
				{
					// Only when loadThumb returns true does the image need a cache slot.
					if(ImageCollection.loadThumb(b.images.get(i)))
					{
						int tempCount = 0;
						// Probes from cachePosition: an occupant outside [gridStartLocation,
						// gridStartLocation + 50) is released and its slot reused, while an
						// occupant inside is skipped. E.g. with start 100, a slot holding 30 is
						// freed and one holding 120 is passed over; after 50 skips the search
						// gives up.
						while(imageCache[cachePosition] != -1)
						{
							if((imageCache[cachePosition] < gridStartLocation) || (imageCache[cachePosition] >= (gridStartLocation + imageCache.length)))
							{
								//Wiping contents at this cache location .. conetnts must be out of view
								Image tempImage = b.images.get(imageCache[cachePosition]);
								if(tempImage.thumb != null)
								{
									// Release goes through publishProgress so the view and bitmap
									// are touched on the UI thread.
									publishProgress(imageCache[cachePosition]);
								}
								imageCache[cachePosition] = -1;
							}
							else
							{
								//wrong place .. try next
								cachePosition ++;
								if(cachePosition >= imageCache.length)
								{
									cachePosition = 0;
								}
								tempCount ++;
								if(tempCount >= imageCache.length)
								{
									break;
								}
							}
						}
						// tempCount below the cache length means a free slot was found at
						// cachePosition.
						if(tempCount < imageCache.length)
						{
							imageCache[cachePosition] = i;
							cachePosition ++;
							if(cachePosition >= imageCache.length)
							{
								cachePosition = 0;
							}
							publishProgress(BUCKET_LIST_UPDATED);
						}
						else
						{
							//Cache full and no free slots to put this image, release its thumb
							publishProgress(i);
						}
					}
					// If the grid start moved during this pass, the outer loop restarts from the
					// new start so thumbs near the new position load first.
					if(tempStart != gridStartLocation)
					{
						break;
					}
				}
			}
			
			publishProgress(BUCKET_LIST_INVALIDATED);
			// Runs on the background thread; clearCache is synchronized, so it cannot interleave
			// with the OK button's call.
			clearCache(bucketToLoad);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Values below 0 are control codes, and any other value is an image index whose thumb
			// should be released.
			int task = progress[0];
			
			if(task == BUCKET_LIST_UPDATED) {
				ImagesInFolder.notifyDataSetChanged();
			}
			else if(task == BUCKET_LIST_INVALIDATED)
			{
				ImagesInFolder.notifyDataSetInvalidated();				
			}
			else
			{
				try
				{
					// Any failure here, such as an index past the end of the list, is ignored.
					Image i = imageCollection.buckets.get(bucketToLoad).images.get(progress[0]);
					// The view is cleared before the bitmap is recycled so the grid does not keep
					// drawing a recycled bitmap.
					if(i.thumbView != null) {
						i.thumbView.setImageBitmap(null);					
					}
					
					if(i.thumb != null) {
						i.thumb.recycle();
						i.thumb = null;
					}
					ImagesInFolder.notifyDataSetChanged();
				}
				catch(Exception ex){}
			}
			
		}
		@Override
		protected void onPostExecute(Void result) {
			progressVisibilityCount --;
		}
	}
	
	
	public synchronized void clearCache(int bucket)
	{
		// The cached indices belong to the loader's bucket, which the user may have left for
		// another one by now. The loader and OK can both call this, so one waits for the other.
		ImageBucket b = imageCollection.buckets.get(bucket);
		// Walks all 50 slots and skips free ones, so a second call over an already cleared cache
		// changes nothing.
		for(int i = 0; i < imageCache.length; i++)
		{
			if(imageCache[i] != -1)
			{
				Image img = b.images.get(imageCache[i]);
				if(img.thumb != null)
				{
					img.thumb.recycle();
					img.thumb = null;
				}
				imageCache[i] = -1;
			}
		}
	}
			
	@Override
	public void onBackPressed()
	{
		// From the folder list this leaves the selector: the last folder is forgotten, queued
		// paths are cleared and RESULT_CANCELED is set.
		if(currentMode == 0)
		{			
			// If no folder was ever opened bucketImageLoader is null and the cancel throws; the
			// catch lets setResult and finish below still run.
			try {
				SharedData.lastDirectory = -1;
				bucketListLoader.cancel(true);
				bucketImageLoader.cancel(true);
				bucketImages.setVisibility(View.GONE);
				bucketList.setVisibility(View.VISIBLE);		
				SharedData.imagesToPrint.clear();
				System.gc();
				this.finish();
			}catch (Exception ex) { }
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
            // From the grid this returns to the folder list without finishing, dropping any queued
            // print paths and stopping the thumb loader.
            System.gc();
            //Cancel image loading and go back to the bucket list
            SharedData.imagesToPrint.clear();
            bucketListLoader.cancel(true);
			bucketImageLoader.cancel(true);
			bucketImages.setVisibility(View.GONE);
			bucketList.setVisibility(View.VISIBLE);
			currentMode = 0;
			Log.v("backImagesel", "FirstThing");
		}
	}
	
	Connection conn=null;
	  @Override
	    protected void onStop() {
	        super.onStop();
	        // Releases conn if one was set and clears the reference.
	        if(conn!= null){
	            conn.destroy();
	            conn=null;
	        }
	    }

	@Override
    public void onLowMemory()
    {
		Log.v("imageselector", "ON LOWMEMORY");
		System.gc();
		Runtime.getRuntime().gc();
		// Drops the loaded images and then finishes, and the overridden finish purges once more.
		imageCollection.purge();
		this.finish();
    	super.onLowMemory();
    }
	
	boolean returnResult = false;
	private int editMode = 0;
	static boolean Multion=false;
	static int printWidth = 1800;
	static int printHeight = 1200;
	boolean panoramaImagesOnly = false;
	boolean collageMode = false;
	String DebugTag = "ImageSelector";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// "GetResult" returns the pick to the caller through setResult; Multion starts true only
		// when neither that nor an edit mode was requested.
		returnResult = getIntent().getBooleanExtra("GetResult", false);
		editMode = getIntent().getIntExtra("DoEdit", 0);
		
		Multion=false;
		if(!returnResult && editMode == 0)
		{
			Multion=true;
		}
		
		panoramaImagesOnly = getIntent().getBooleanExtra("panoramaimagesonly", false);
		collageMode = getIntent().getBooleanExtra("collage", false);
		
		
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		setContentView(R.layout.image_selector);
		
		scale = getBaseContext().getResources().getDisplayMetrics().density;
		
		bucketList = (ListView) findViewById(R.id.imageBucketList);
		imageGrid = (GridView) findViewById(R.id.gridview);			
		imageGrid.setKeepScreenOn(true); 
		imageGrid.setAlwaysDrawnWithCacheEnabled(true);
		
		imageGrid.setSmoothScrollbarEnabled(true);
		imageGrid.setFastScrollEnabled(true);
		
		bucketNameTextView = (TextView) findViewById(R.id.txtBucketName);
		imageSelectionModeButton = (ImageButton) findViewById(R.id.btnImageSelectionMode);
		imageSelectionOKButton = (Button) findViewById(R.id.btnImageSelectionOK);
		imageHelpButton = (Button) findViewById(R.id.btnImageHelp);
		
		bucketImages = findViewById(R.id.bucketImages);
		selectedCountTextView = (TextView) findViewById(R.id.txtSelectedCount);
	
		imageSelectedCount = 0;
		minSelectionCount = 1;
		maxSelectionCount = MAX_IMAGE_SELECTION_COUNT;
		
		// Panorama mode hides the mode toggle, help and counter. Collage mode forces
		// multi-selection with limits taken from the "minphotos" and "maxphotos" extras,
		// defaulting to 1 and 3.
		if(panoramaImagesOnly || collageMode)
		{
			imageSelectionModeButton.setVisibility(View.GONE);
			imageHelpButton.setVisibility(View.GONE);			
			if(panoramaImagesOnly)
			{
				selectedCountTextView.setVisibility(View.GONE);
			}
			else
			{
				imageSelectedCount = 0;
				currentImageSelectionMode = 1;
				imageSelectionOKButton.setVisibility(View.GONE);
				minSelectionCount = getIntent().getIntExtra("minphotos", 1);
				maxSelectionCount = getIntent().getIntExtra("maxphotos", 3);
				selectedCountTextView.setText(imageSelectedCount + "/" + maxSelectionCount);
				selectedCountTextView.setVisibility(View.VISIBLE);
				String collageSelectionTip = getResources().getString(R.string.collageselectiontip);				
				// Every "2" in the tip becomes the minimum and then every "9" becomes the maximum.
				collageSelectionTip = collageSelectionTip.replace("2", minSelectionCount + "");
				collageSelectionTip = collageSelectionTip.replace("9", maxSelectionCount + "");
				Toast.makeText(this,collageSelectionTip, Toast.LENGTH_LONG).show();
			}
		}
		if(!Multion)
		{
			imageSelectionModeButton.setVisibility(View.GONE);
			imageHelpButton.setVisibility(View.GONE);
		}
		bucketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The multi-selection tip appears only in plain browsing, where the mode toggle is
				// offered.
				if(!panoramaImagesOnly && !collageMode && Multion) 
				{
					Toast.makeText(ImageSelector.this, getResources().getString(R.string.multiselectiontip), Toast.LENGTH_LONG).show();
				}
				showImageGrid(arg2);
			}
		});
		
		
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				// arg2 is the tapped grid position, which matches the image index in the current
				// bucket.
				final Image img = imageCollection.buckets.get(currentBucket).images.get(arg2);
				if(currentImageSelectionMode == 1)
				{
					//Multi-selection mode
					if(img.isSelected)
					{
						imageSelectedCount --;						
						img.isSelected = false;
						ImagesInFolder.notifyDataSetChanged();
						selectedCountTextView.setText(imageSelectedCount + "/" + maxSelectionCount);
						// With a minimum of 2, selecting one image keeps OK hidden, a second shows
						// it, and deselecting one hides it again.
						if(imageSelectedCount < minSelectionCount)
						{
							imageSelectionOKButton.setVisibility(View.GONE);
						}
					}
					else
					{
						if(imageSelectedCount < maxSelectionCount)
						{
							img.isSelected = true;							
							imageSelectedCount ++;
							ImagesInFolder.notifyDataSetChanged();
							selectedCountTextView.setText(imageSelectedCount + "/" + maxSelectionCount);
							if(imageSelectedCount >= minSelectionCount)
							{
								imageSelectionOKButton.setVisibility(View.VISIBLE);
							}
						}
						else {
							//Toast only when the selection limit is reached
							String maxString = getResources().getString(R.string.maximum9collageselectiontip);
							// "9" is replaced with the real limit.
							maxString = maxString.replace("9", maxSelectionCount + "");
							Toast.makeText(ImageSelector.this,maxString, Toast.LENGTH_SHORT).show();
						}
					}
				}
				else
				{
					// Single-pick path, entered only once because proDialog is never reset.
					if(proDialog==null)
					{
					proDialog = ProgressDialog.show(ImageSelector.this, "", 
		                "", true,false);
				try
				{
					bucketImages.setVisibility(View.GONE);
					bucketImages.destroyDrawingCache();
					// The work runs on a separate thread: it stops both loaders, purges the
					// collection and then hands the image on, with short sleeps between the steps.
					new Thread (new Runnable() {				
					public void run() {
						
							try
							{						
							Thread.sleep(100);
							bucketListLoader.cancel(true);
							bucketImageLoader.cancel(true);						
							Thread.sleep(100);
							// The URI is built from img.path before purge runs.
							Uri uri = Uri.fromFile(new File(img.path));														
							imageCollection.purge();
										        	
						    System.gc();
						    Thread.sleep(100);
						    // Without "GetResult" the target screen is chosen by edit mode first,
						    // then by panorama mode. With it, the URI is returned to the caller.
						    if(!returnResult)
												
							{	
								Intent i = new Intent();
								if(editMode == EDIT_MODE_COLOR || editMode == EDIT_MODE_SHARPEN)
								{
									i.setClass(SharedData.main, Edit.class);
									i.putExtra("EditMode", editMode);
								}
								else if(editMode == EDIT_MODE_CALISMA)
								{
									i.setClass(SharedData.main, Calisma.class);
								}
								else if(!panoramaImagesOnly)
								{
									i.setClass(SharedData.main, Preview.class);									
								}
								else
								{
									i.setClass(SharedData.main, PanoramaPreview.class);
								}
								i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								i.putExtra("URI", uri.toString());
								startActivity(i);
							}
							else
							{							
								Intent intent = new Intent();
								intent.setData(uri);								
								setResult(android.app.Activity.RESULT_OK, intent);							
							}
							}catch (Exception e) {
								e.printStackTrace();
							}
							catch (Error e) {
								e.printStackTrace();
							}
							// Reached whether the hand-off succeeded or threw, so the dialog
							// always closes and the selector finishes.
							proDialog.dismiss();
							ImageSelector.this.finish();
						}
					}).start();
								
				}catch (Exception ex) { proDialog.dismiss(); }			 
				}
				}
			}
		});
		
		
		imageSelectionModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entering multi-selection clears isSelected in every bucket and resets the count
				// to 0.
				if(currentImageSelectionMode == 0)
				{
		            // unchecked all images when multiselection start
		            for(int i = 0; i < imageCollection.buckets.size(); i++) {
		                ImageBucket b = imageCollection.buckets.get(i);
		                for(int j = 0; j < b.images.size(); j++) {
		                    Image image = b.images.get(j);
		                    image.isSelected = false;
		                }
		            }  
		            
		            Multion = true;
					//Switch to select mode
					imageSelectedCount = 0;
					currentImageSelectionMode = 1;
					imageHelpButton.setVisibility(View.GONE);
					imageSelectionOKButton.setVisibility(View.GONE);
					selectedCountTextView.setVisibility(View.VISIBLE);
					selectedCountTextView.setText(imageSelectedCount + "/" + maxSelectionCount);
					imageSelectionModeButton.setBackgroundResource(R.drawable.multi_selection_active);
				}
				else
				{		
					//switch to single mode					
					currentImageSelectionMode = 0;
					Multion=false;
					imageHelpButton.setVisibility(View.VISIBLE);
					imageSelectionOKButton.setVisibility(View.GONE);
					selectedCountTextView.setVisibility(View.GONE);
					imageSelectionModeButton.setBackgroundResource(R.drawable.multi_selection_inactive);
				}
				ImagesInFolder.notifyDataSetChanged();
			}
		});
		
		// A fresh collection for each creation; THUMB_SIZE is 75 dp in pixels, e.g. density 2
		// gives 150.
		imageCollection = new ImageCollection(this);
		ImageCollection.THUMB_SIZE =(int)( 75 * getBaseContext()
				.getResources().getDisplayMetrics().density);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int widthPixels = displayMetrics.widthPixels;
		int heightPixels = displayMetrics.heightPixels;
		
		
		// execute runs onPreExecute at once, which needs bucketList already bound; onPostExecute
		// runs after onCreate returns, by which time showBucketList has set IMAGEBUCKETS.
		bucketListLoader = new BucketListLoader();
		bucketListLoader.execute();
		showBucketList();
		
		// Stops loading, recycles cached thumbs and rebuilds imagesToPrint from every selected
		// image in every bucket, so selections made in other folders count too. Collage mode
		// always opens Collage; otherwise MultiPrint opens only when something was selected.
		imageSelectionOKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				bucketListLoader.cancel(true);
				bucketImageLoader.cancel(true);
				bucketImages.setVisibility(View.GONE);				
				bucketList.setVisibility(View.GONE);
				clearCache(currentBucket);
				
				if(!SharedData.imagesToPrint.isEmpty())
				{
					SharedData.imagesToPrint.clear();					
				}
				
    			for(int i = 0; i < imageCollection.buckets.size(); i++) 
    			{
    				ImageBucket b = imageCollection.buckets.get(i);
    				for(int j = 0; j < b.images.size(); j++) 
    				{
    					Image img = b.images.get(j);
    					if(img.isSelected)
    					{
    						SharedData.imagesToPrint.add(img.path);
    					}
    				}
    			}
				if(collageMode)
				{
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), Collage.class);
					startActivity(intent);
				}
				else if(SharedData.imagesToPrint.size() > 0)
				{
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), MultiPrint.class);
					startActivity(intent);
				}
			}
		});
		
		
		
		// Logs the mode flags chosen from the intent extras.
		Log.d("\u00c5\u00b0\u00b8\u00a6 \u00be\u00cb\u00be\u00c6\u00ba\u00b8\u00c0\u00da", "returnResult:" + returnResult + ", editMode:" + editMode + " ,Multion:" + Multion + ", panoramaImagesOnly:" + panoramaImagesOnly +
				", collageMode:" + collageMode + ", currentImageSelectionMode:" + currentImageSelectionMode);
	}
	
	
	int progressVisibilityCount = 0;
	int minSelectionCount = 1;
	int maxSelectionCount = MAX_IMAGE_SELECTION_COUNT;
	private TextView selectedCountTextView;
	
	int tempCurrentPrintIndex = 0;
	/**
	 * Opens the Helpchoose screen.
	 */
	public void HelpImageClick(View v)
	{
		Intent i= new Intent();
		i.setClass(this, Helpchoose.class);
		startActivity(i);
	    System.gc();    		
	}
	
	/**
	 * Number of images selected in multi-selection mode, checked against minSelectionCount and
	 * maxSelectionCount.
	 */
	int imageSelectedCount = 0;

	@Override
	public void finish() {
		// Overrides finish so every exit path stops the loaders, hides the views and purges the
		// image collection.
		bucketListLoader.cancel(true);
		// bucketImageLoader exists only after a folder has been opened, while bucketListLoader is
		// always created in onCreate.
		if(bucketImageLoader != null)
			bucketImageLoader.cancel(true);
		bucketImages.setVisibility(View.GONE);
		bucketList.setVisibility(View.GONE);
		imageCollection.purge();
		super.finish();
	}
	
	/**
	 * Populate bucket(Folder) list
	 */
	public void showBucketList() {
		// The adapter wraps the same buckets list that BucketListLoader fills in the background.
		currentMode = 0;
		IMAGEBUCKETS =  new BucketArrayAdapter(this, R.layout.category_item, imageCollection.buckets);
		bucketList.setAdapter(IMAGEBUCKETS);
	}

	
	/**
	 * Saving lastDirectory lets BucketListLoader reopen this folder; each call makes a new adapter
	 * and starts a new loader, and the back path cancels the earlier loader first.
	 */
	public void showImageGrid(final int currentBucket) {
		SharedData.lastDirectory = currentBucket;
		this.currentBucket = currentBucket;
		bucketList.setVisibility(View.GONE);
		bucketImages.setVisibility(View.VISIBLE);
		bucketNameTextView.setText(imageCollection.buckets.get(currentBucket).name);		
		currentMode = 1;
		Log.v("ImageSelector", "Show Image Grid");
		ImagesInFolder = new BucketImagesAdapter(this, R.layout.category_item,imageCollection.buckets.get(currentBucket).images);
		
		imageGrid.setAdapter(ImagesInFolder);
		
		bucketImageLoader = new BucketImageLoader(currentBucket);
		bucketImageLoader.execute();
	}
}
