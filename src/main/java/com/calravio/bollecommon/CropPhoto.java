/*
 * Lets the user pan and pinch-zoom a photo inside a preview shaped like the current template
 * layer, then renders that framing at full layer resolution and composites it into the template
 * image. onResume loads a downscaled bitmap and resets the shared matrix, and onTouch and
 * updateImagePosition edit that matrix. Done starts a worker thread that reloads the photo at
 * layer size, draws it through the same matrix with its offsets rescaled, and calls doTransform.
 * The worker reports through the Handler: what 0 opens Preview, and -1 flags a return home and
 * finishes.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileOutputStream;

public class CropPhoto extends Activity implements View.OnTouchListener, View.OnClickListener, Handler.Callback 
{
	/**
	 * Unscaled pixel size of the preview bitmap, multiplied by the current zoom to get its
	 * on-screen extent.
	 */
	private float width, height;	
	/**
	 * Bounds for the matrix scale m[0] during a pinch, set to 1 and 4 in onResume.
	 */
	private float minZoom, maxZoom;
	/**
	 * Preview bounds in view coordinates, which drags are clamped against.
	 */
	private RectF viewRect;
	/**
	 * Kept so the worker can reload the same photo at full layer size.
	 */
	Uri originalUri;
	
	private Bitmap image, cropped;
	ImageView preview;
	private int previewWidth;
	private int previewHeight;
	
	/**
	 * Fits the preview to the display width minus 20 px while keeping the current layer's
	 * height-to-width ratio f.
	 */
	private void computePreviewSize()
	{
		Display display = getWindowManager().getDefaultDisplay();
		previewWidth = display.getWidth() - 20;
		
		float f = ((float)SharedData.currentLayer.height)/SharedData.currentLayer.width;
		previewHeight = (int)(previewWidth*f);
		// Portrait layers get the display width as their height instead. Example: display 720 and
		// layer 600x900 give f=1.5, then 700x1050, then 466x700; a 900x600 layer stays at 700x466.
		if (SharedData.currentLayer.width<SharedData.currentLayer.height)
		{
			previewHeight = previewWidth;
			previewWidth = (int)(previewHeight/f);
			
			if (f<=1)
			{
				previewWidth = display.getWidth() - 20;
				previewHeight = (int)(previewWidth*f);
			}			
		}
	}
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		setContentView(R.layout.crop_photo);		
		// The handler calls back into this activity, so the worker's messages are handled on the
		// UI thread by handleMessage.
		handler = new Handler(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// The onResume that follows reads the URI extra from getIntent(), so the newest intent
		// must replace the old one.
		setIntent(intent);
	}
	
	public void onBackPressed() 
	{
		Log.d("test", "crop back pressed");
		SharedData.backFromCropPhoto = true;
	    finish();
	}

	
	protected void onResume()
	{
		super.onResume();
		// goBackToHome is set by every failure path here, so once it is set the activity closes as
		// soon as it resumes.
		if (SharedData.goBackToHome)
		{
			finish();
			return;
		}
		
		// Recomputed on every resume because it depends on SharedData.currentLayer.
		computePreviewSize();
		ImageView preview = (ImageView)findViewById(R.id.imgPreview);		
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(previewWidth,previewHeight);
		preview.setLayoutParams(l);		
		preview.setOnTouchListener(this);
		
		Button done = (Button)findViewById(R.id.btnDone);
		done.setOnClickListener(this);
		
		if (getIntent()!=null)
		{
			Intent i = getIntent();
			String uri = i.getStringExtra("URI");
			if (uri!=null)
			{				
				originalUri = Uri.parse(uri);
				// A failed or skipped load leaves image null, which the check below turns into a
				// return home.
				image = null;
				try
				{
					// Loaded at preview size; both Exception and Error, such as OutOfMemoryError,
					// are caught so they fall through to that check.
					image = SharedData.getScaledAndRotatedBitmap(originalUri, previewWidth, previewHeight);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				catch (Error e)
				{
					e.printStackTrace();
				}
			}
		}
		if (image==null || preview==null)
		{
			SharedData.goBackToHome = true;
			finish();
			return;
		}
		
		// A fresh identity matrix drops any earlier pan and zoom, so the image starts at the view
		// origin at scale 1.
		matrix = new Matrix();
		preview.setImageBitmap(image);
		preview.setImageMatrix(matrix);
		viewRect = new RectF(0,0,previewWidth,previewHeight);
		maxZoom = 4;
        minZoom = 1.f;
		
        height = image.getHeight();
		width = image.getWidth();
	}
	
	protected void onDestroy()
	{
		Runtime.getRuntime().gc();
    	System.gc(); 
		super.onDestroy();
	}
	
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;
	Matrix matrix = new Matrix();
	/**
	 * Snapshot taken at gesture start; each move rebuilds from it, so motion deltas are measured
	 * from the first touch and never pile up.
	 */
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the pinch began, the denominator of the zoom ratio.
	 */
	float oldDist = 1f;
	private float[] matrixValues = new float[9];

	/**
	 * Returns true on success and false on any caught failure. Rectangular templates have the crop
	 * pasted into layer rectangles of a cached mutable template bitmap, which is saved back to the
	 * template file. Other templates have the crop written to disk and handed with the current
	 * layer's corners to SharedData.DoTransform.
	 */
	private boolean doTransform()
	{
		String tempCoverFilename = getApplicationContext().getFilesDir().getAbsolutePath() +  "/" + SharedData.defaultTemplateName;
		String croppedFilename = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultCroppedName;
		
		if (SharedData.layerToApplyCroppedImage!=-1)
		{
			// Example: layer index 2 gives "cropped2.png" in the app's files directory.
			croppedFilename = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + "cropped" + SharedData.layerToApplyCroppedImage + ".png";
		}
		
		TemplateSet.Template.Layer cl = SharedData.currentLayer; 
		if (SharedData.selectedTemplate.isRectangular)
		{
			{
				try
				{
					if (SharedData.tempBitmapForSimpleComposition==null)
					{
						try
						{
							// Loaded once and cached in SharedData; later calls draw onto the same
							// bitmap.
							SharedData.tempBitmapForSimpleComposition = SharedData.convertToMutable(tempCoverFilename);
							if (SharedData.tempBitmapForSimpleComposition == null)
							{								
								return false;
							}
						}
						catch (OutOfMemoryError o)
						{
							o.printStackTrace();
							return false;
						}	
					}
					Bitmap template = SharedData.tempBitmapForSimpleComposition;
					if (SharedData.layerToApplyCroppedImage==-1)
					{
						// Index -1 means every layer gets the same crop, so layerUri is rebuilt
						// with one entry per layer, each holding the default name.
						SharedData.layerUri = new String[SharedData.selectedTemplate.layers.size()];
						for (int i=0; i<SharedData.selectedTemplate.layers.size(); i++)
						{
							cl = SharedData.selectedTemplate.layers.get(i);
							doSimpleComposition(template, cropped, cl.topLeft.x, cl.topLeft.y, cl.width, cl.height);
							SharedData.layerUri[i] = SharedData.defaultCroppedName;
						}
					}
					else
					{
						cl = SharedData.selectedTemplate.layers.get(SharedData.layerToApplyCroppedImage);
						doSimpleComposition(template, cropped, cl.topLeft.x, cl.topLeft.y, cl.width, cl.height);
						// This path needs layerUri to be allocated already, with the index inside
						// it.
						SharedData.layerUri[SharedData.layerToApplyCroppedImage] = "cropped" + SharedData.layerToApplyCroppedImage + ".png";
					}
							
					SharedData.recreateImages = false;
					String saveFileName = getApplicationContext().getFilesDir().getAbsolutePath() +  "/" + SharedData.defaultTemplateName;
					// Overwrites the same file the template was loaded from, at JPEG quality 80.
					SharedData.saveBitmapAsJpeg(template, saveFileName, 80);
				}				
				catch (Exception ex)
				{
					ex.printStackTrace();
					return false;
				}				
			}
			
		}
		else
		{
			try
			{
				String cropName;
				cropName = SharedData.defaultCroppedName;
				// The crop goes to the file that the transform below reads.
				if (SharedData.layerToApplyCroppedImage!=-1)
				{
					cropName = "cropped" + SharedData.layerToApplyCroppedImage + ".png";
				}
				FileOutputStream fos = openFileOutput(cropName, Context.MODE_PRIVATE);
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				// Closed before the transform reads the file back.
				fos.close();
					
				String overlayFilename=null;
				if (!(SharedData.selectedTemplate.overlayImageName.contentEquals("")))
				{
					// Drops the last four characters, for example "frame.png" becomes "frame". An
					// empty name leaves overlayFilename null.
					String tmp = SharedData.selectedTemplate.overlayImageName.substring(0, SharedData.selectedTemplate.overlayImageName.length()-4);
					SharedData.copyFileFromRawToDataDirectory(tmp, SharedData.defaultOverlayName);
					overlayFilename = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultOverlayName;
				}

				// cl is still SharedData.currentLayer here, because only the rectangular branch
				// reassigns it.
				SharedData.DoTransform(tempCoverFilename, croppedFilename, overlayFilename, 
						cl.width, cl.height,
						cl.topLeft.x, cl.topLeft.y, cl.topRight.x, cl.topRight.y,
						cl.bottomRight.x, cl.bottomRight.y, cl.bottomLeft.x, cl.bottomLeft.y,
						cl.borderWidth, cl.borderR, cl.borderG, cl.borderB, cl.alpha, 
						SharedData.selectedTemplate.overlayTopLeft.x, SharedData.selectedTemplate.overlayTopLeft.y);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	private ProgressDialog pd;
	/**
	 * Blocks further touches and gates handling of the success message.
	 */
	boolean doneClicked = false;
	/**
	 * Joined in onPause and handleMessage so the worker has finished before the activity moves on.
	 */
	Thread transformThread = null;
	public void onClick(View v) 
	{
		if (v.getId()==R.id.btnDone)
		{
			doneClicked = true;
			// Indeterminate and not cancelable, so the user waits for the worker's message.
			pd = ProgressDialog.show(this, "", "", true, false);
			
			ImageView preview = (ImageView)findViewById(R.id.imgPreview);
			// Detaches the bitmap from the view before the worker recycles it.
			preview.setImageBitmap(null);
			
			transformThread = new Thread(new Runnable() 
			{
				public void run() 
				{			
					try
					{
						image.recycle();
						image = null;
						// Ratio from preview pixels to layer pixels along the longer preview side.
						// Example: preview 700x466 and layer 900x600 give 900/700, about 1.286.
						float scale = 1;
						if (previewWidth>previewHeight)
							scale = ((float)SharedData.currentLayer.width)/previewWidth;
						else
							scale = ((float)SharedData.currentLayer.height)/previewHeight;
						
						try 
						{
							// Reloaded at layer size less the border, which is also the size of
							// the cropped canvas below.
							image = SharedData.getScaledAndRotatedBitmap(originalUri, 
									SharedData.currentLayer.width - SharedData.currentLayer.borderWidth, 
									SharedData.currentLayer.height - SharedData.currentLayer.borderWidth,
									true);
						}
						catch (OutOfMemoryError ex)
						{
							ex.printStackTrace();
							image = null;
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							image = null;
						}
						if (image != null)
						{
							try
							{
								cropped = Bitmap.createBitmap(SharedData.currentLayer.width - SharedData.currentLayer.borderWidth, 
										SharedData.currentLayer.height - SharedData.currentLayer.borderWidth, SharedData.bitmapConfig);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								cropped = null;
							}
							catch (Error e)
							{
								e.printStackTrace();
								cropped = null;
							}
							if (cropped == null)
							{
								// This failure also posts -1, which handleMessage reports as out
								// of memory.
								handler.sendEmptyMessage(-1);
								return;
							}
							Canvas c = new Canvas(cropped);
			        		Paint paint = new Paint();
			        		paint.setFilterBitmap(true);
			        		
			        		float[] m = new float[9];
			        		matrix.getValues(m);
			        		
			        		Log.d("bolle", "Image matrix: ");
			        		Log.d("bolle", String.valueOf(m[0]) + "," + String.valueOf(m[1]) + "," + String.valueOf(m[2]));
			        		Log.d("bolle", String.valueOf(m[3]) + "," + String.valueOf(m[4]) + "," + String.valueOf(m[5]));
			        		Log.d("bolle", String.valueOf(m[6]) + "," + String.valueOf(m[7]) + "," + String.valueOf(m[8]));
			        		
			        		// translate the preview offset to the full-size layer coordinates
			        		m[2] *= scale;
			        		// Zoom terms stay as they are because the reloaded bitmap is already
			        		// larger by about the same factor. Example: an offset of -50 becomes
			        		// about -64 with scale 1.286.
			        		m[5] *= scale;
			        		
			        		matrix.setValues(m);
			        		
			        		c.drawBitmap(image, matrix, paint);
			        		image.recycle();
			        		image = null;
			        		
			        		// doTransform reads cropped, so it is recycled only after the call
			        		// returns.
			        		boolean result = doTransform();				
							cropped.recycle();
							System.gc();
							if (result)
				    		{
				    			Message msg = Message.obtain(handler, 0, 0, 0);
								handler.sendMessage(msg);
				    		}
				    		else
				    		{
				    			handler.sendEmptyMessage(-1);
				    		}
						}
						else
			    		{
			    			handler.sendEmptyMessage(-1);
			    		}
					}
					catch (Exception e)
					{						
						// Exceptions post -1 too, as the preview image is already freed.
						handler.sendEmptyMessage(-1);
						// Cleared here so that a later success message is ignored.
						doneClicked = false;
						e.printStackTrace();
					}
					catch (Error err)
					{						
						handler.sendEmptyMessage(-1);
						doneClicked = false;
						err.printStackTrace();
					}
				}
			});
			transformThread.start();		
		}				
	}

	public Handler handler;
	@Override
	protected void onPause() 
	{
		System.gc();
		// Pausing blocks the UI thread until the worker ends, so the worker never outlives the
		// activity's pause; its result, already posted, is handled after the pause.
		if (transformThread!=null)
		{
			try 
			{
				transformThread.join();
			} 
			catch (Exception e)
			{				
				e.printStackTrace();
			}
			transformThread = null;
		}
		super.onPause();
	}
	
	// Drags the image, clamped so that it keeps covering the preview area
	private void updateImagePosition(MotionEvent event)
	{
		// Starting from savedMatrix applies the whole delta since ACTION_DOWN exactly once.
		matrix.set(savedMatrix);
		matrix.getValues(matrixValues);				
		float currentY = matrixValues[5];
		float currentX = matrixValues[2];
		float currentScale = matrixValues[0];
		
		float currentHeight = height * currentScale; 
		float currentWidth = width * currentScale;
		float dx = event.getX() - start.x;
		float dy = event.getY() - start.y;
		float newX = currentX + dx;
		float newY = currentY + dy;
		
		RectF drawingRect = new RectF(newX, newY, newX+currentWidth, newY+currentHeight);
		// Each diff pair is the gap at both edges of one axis. When both have the same sign, the
		// image has left an edge uncovered, and the smaller shift realigns it. Example: view
		// height 466, image 600 at y=-200 gives gaps 200 and 66, so dy grows by 66 and the bottoms
		// align. An image smaller than the view is kept inside it instead.
		float diffUp = Math.min(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
		float diffDown = Math.max(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
		float diffLeft = Math.min(viewRect.left - drawingRect.left, viewRect.right -drawingRect.right);
		float diffRight = Math.max(viewRect.left - drawingRect.left, viewRect.right - drawingRect.right);
		
		if (diffUp>0)
            dy += diffUp;
		if (diffDown<0)
            dy += diffDown;
		if (diffLeft>0)
            dx += diffLeft;
		if (diffRight<0)
            dx += diffRight;
		matrix.postTranslate(dx, dy);
	}
	
	public boolean onTouch(View v, MotionEvent event) 
	{
		// After Done, touches are ignored and not consumed.
		if (doneClicked)
			return false;
		
		ImageView view = (ImageView) v;
		float newDist;
		
		// ACTION_MASK strips the pointer index, so secondary-finger events match the cases below.
		switch (event.getAction() & MotionEvent.ACTION_MASK) 
		{		
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			// Lifting any finger ends the gesture, and the remaining finger does not drag until a
			// new ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP: 
			case MotionEvent.ACTION_UP:
				mode = NONE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Spacing under 10 px is ignored to avoid extreme zoom ratios.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE: 
				if (mode == DRAG) {
					updateImagePosition(event);					
				} 
				else if (mode == ZOOM) {
					newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// The ratio is relative to the spacing at pinch start and is clamped so
						// that m[0] stays within minZoom and maxZoom. Example: scale 3 with ratio
						// 2 would reach 6, so the ratio becomes 4/3.
						float scale = newDist / oldDist;
						
						matrix.getValues(matrixValues);				
						float currentScale = matrixValues[0];
						if (scale*currentScale>maxZoom)
							scale = maxZoom/currentScale;
						else if (scale*currentScale<minZoom)
							scale = minZoom/currentScale;
						
						// The pivot is the midpoint saved at pinch start, so the point between the
						// fingers stays put.
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
		}

		view.setImageMatrix(matrix);
		return true;
	}	

	/**
	 * Reads pointers 0 and 1, so it is called only while two fingers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Every -1 is shown as out of memory, whatever step failed.
		if (msg.what == -1)
		{
			pd.dismiss();
			SharedData.goBackToHome = true;
			Toast.makeText(this, "Out of memory", Toast.LENGTH_SHORT).show();
			finish();
			return true;
		}
		
		// Success is only acted on if Done is still pending.
		if (msg.what==0 && doneClicked)
		{
			if (transformThread!=null)
			{
				try 
				{
					// Waits for the worker to finish before the next activity starts.
					transformThread.join();
				} 
				catch (Exception e)
				{				
					e.printStackTrace();
				}
				transformThread = null;
			}
			doneClicked = false;
			pd.dismiss();
			Intent i = new Intent();				
    		i.setClass(getBaseContext(), Preview.class);    			
    		i.putExtra("CreatePhoto", true);
    		startActivity(i);			
    		return true;
		}
		return false;
	}
	
	/**
	 * Scales the whole cropped bitmap into the rectangle x,y to x+w,y+h and draws it onto template
	 * in place, so template must be mutable. Example: 10,20,300,200 gives the rectangle 10,20 to
	 * 310,220.
	 */
	void doSimpleComposition(Bitmap template, Bitmap cropped, int x, int y, int w, int h)
	{
		Canvas c = new Canvas(template);
		Rect rect = new Rect(x, y, x+ w, y+h);
		c.drawBitmap(cropped,null, rect, null);
	}
}
