/*
 * Holds app-wide static state and helpers for an Android photo-printing application. It loads the
 * native library and declares its image-processing entry points, keeps the selected template,
 * layer and collage settings in static fields, and loads, scales, rotates and caches photos from
 * content URIs. Most helpers read the static context `main`, so it must be set before they run.
 * Photos flow from getImageFromCache to getScaledAndRotatedBitmap, which reads EXIF orientation
 * from the resolved file path and decodes via getBitmap or getPreview; drawBitmapToCanvas then
 * centre-crops the cached result into a rectangle. It also checks for updates online, copies
 * bundled files into the app's files directory, shows startup dialogs, and below API 17 watches
 * battery broadcasts to start a firmware-update connection on USB power.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedData extends Application{
	static 
	{
    	// Runs once when the class is first loaded, so every native method below is bound before
    	// any of them can be called; if the library cannot be found, class loading fails with an
    	// UnsatisfiedLinkError.
    	System.loadLibrary("BolleCommon");
	}
	
	/**
	 * Read by startup: when true, checkAoARequired runs and may show its dialog.
	 */
	public static boolean showStartMessage = true;
	public static boolean updateChecked = false;
	/**
	 * Read by startup: when true, P2PService is started; shutdown stops it either way.
	 */
	public static boolean useP2P = false;
	public static boolean backFromCropPhoto = false;
	public static int lastDirectory = -1;
	
	public static int maxCollage = 9;
	public static int minCollage = 1;
	/**
	 * Set by registerUSB and read by unregisterUSB; it holds only the latest receiver, so a second
	 * registration replaces the reference to the first.
	 */
	static BroadcastReceiver receiver = null;
	
	public static native void DoTransform(String inFilename, String outFilename, String ModelFilename, int TLX, int TRX, int TLY, int TRY, int BLX, int BRX, int BLY, int BRY, int optBorder, int LBlur, int rotation, int ratioX, int ratioY, int optResize, int optMirror, int cookieSize, int inv);
	public static native int squared(int stepping);
	public static native void preparePrint(String jpegname, int format, int autoLevelR, int autoLevelGB, String borderDir, String borderFile, String overlayFile, String SmallFrameFile, int transX, int transY, int scaleX, int scaleY);
	public static native void createLenticularPrint(String capture, String lutDir, int columns, int rows, float Row0);
	public static native void createParallaxPrint(String capture, String lutDir, int columns, int rows);
	public static native void sharpen(float threshold);
	public static native void loadImageForEdit(String filename, String ModelFilename);
	public static native void finishEdit();

	public static native void preparePanorama(String capture, String ModelFilename, float compression, float offset, float distance, float scale, int type, int side);
	
	public static native void saveAsJpeg(String filename, String ModelFilename, int type);
	
	public static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	public static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";
	
	public static TemplateSet set;
	public static Context main;
	/**
	 * Pixel format for full-quality output in getScaledAndRotatedBitmap and for the fallback copy
	 * in convertToMutable; the low-quality path uses RGB_565 instead.
	 */
	public static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	
	public static String appName = "Bolle Photo";
	public static String shareName = "Bolle Photo";

	public static int firmwareType = 1;
	public static int firmwareType1650 = 0;
		
	public static int NumCollageBackgrounds = 10;
	public static int NumPanoramaCollageBackgrounds = 9;
	public static int NumCollageFrames = 10;
	public static boolean PanoramaCollageHideLayout = true;
	
	public static boolean wifiEnabled = false;
	public static boolean btEnabled = false;
	public static boolean nfcEnabled = false;
	public static final int COLLAGE_GENERAL_LANDSCAPE = 0;
	public static final int COLLAGE_GENERAL_PORTRAIT = 1;
	public static final int COLLAGE_PANORAMA_2PAGE = 2;
	public static final int COLLAGE_PANORAMA_3PAGE = 3;
	/**
	 * Expected to hold one of the four COLLAGE_ constants above.
	 */
	public static int collageType;
	
	//jpeg compression quality
	public static int compressionRatio = 90;
	
	//definition of templates and temporary jpeg files
	public static String defaultTemplateName = "template.jpg";
	public static String defaultCroppedName = "cropped0.png";
	public static String defaultOverlayName = "overlay0.png";
	public static String defaultPrintName = "print.jpg"; 
	
	public static boolean pngUsed = false; 
	public static boolean recreateImages = false;
	
	//uris of the layers in the current selected template
	public static String [] layerUri = new String[50];	
	
	public static Bitmap tempBitmapForSimpleComposition = null;
	/**
	 * Possible values for mainMode; they are plain statics, not constants.
	 */
	public static int MAIN_MODE_TAKE_PHOTO = 0;
	public static int MAIN_MODE_CHOOSE_PHOTO = 1;
	public static int MAIN_MODE_CREATE_PHOTO = 2;
	public static int mainMode;
	
	public static boolean choosePhotoMultipleMode = false;
	public static List <String> imagesToPrint = new ArrayList <String>();
	
	public static boolean restartLastSelected = false;
	public static boolean goBackToHome = false;
	
	public static String selectedTemplateXMLName;	
	public static TemplateSet.Template selectedTemplate;
	public static TemplateSet.Template.Layer currentLayer;
	public static int layerToApplyCroppedImage;
	public static Bitmap customIDPhotoPreview;
	
	//cache in memory for scaled/rotated bitmaps based on uri
	public static Bitmap[] imageCache = new Bitmap[10];
	/**
	 * Parallel to imageCache: entry i is the key for imageCache[i]. imageCachePosition is the next
	 * slot to overwrite and wraps at 10, so the cache is a ring that replaces the oldest inserted
	 * entry.
	 */
	public static Uri[] imageCacheUri = new Uri[10];
	public static int imageCachePosition = 0;
	
	public static boolean enableCalisma = false;
	
	/**
	 * Compresses at compressionRatio, and if the result is under 100 KiB (102400 bytes) encodes
	 * again at quality 100. With quality 90, a 60 KB result is replaced by the quality-100
	 * encoding, while a 300 KB result is returned as is.
	 */
	public static byte[] getJpegBytes(Bitmap bmp)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, compressionRatio, bos);
		byte[] data = bos.toByteArray();
		
		if (data.length < 100*1024)
		{
			// Empties the buffer so the returned array holds only the second encoding, not both
			// back to back.
			bos.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			data = bos.toByteArray();
		}
		return data;		
	}
	
	/**
	 * Writes the bitmap as a JPEG at the given quality, replacing any existing file at that path;
	 * failures are only printed, so the caller gets no sign that nothing was written.
	 */
	public static void saveBitmapAsJpeg(Bitmap bmp, String saveFileName, int compression)
	{
	    try {
	          FileOutputStream fos = new FileOutputStream(new File(saveFileName));
	          bmp.compress(Bitmap.CompressFormat.JPEG, compression, fos);
	          fos.close();
	   	} catch (Exception e) {
	        e.printStackTrace();
	    }		
	}	
	
	/**
	 * Decodes a power-of-two downsampled bitmap whose longer side is close to maxLength. A first
	 * pass reads only the header bounds; the stream is then reopened for the real decode. Returns
	 * null when the bounds cannot be read.
	 */
	public static Bitmap getPreview(Uri uri, int maxLength) 
	{  
	    InputStream in = null;          
	    final int IMAGE_MAX_SIZE = maxLength; 
	    try 
	    {
	        in = main.getContentResolver().openInputStream(uri);
	    } 
	    catch (FileNotFoundException e) {}

	    //Decode image size
	    BitmapFactory.Options dbitmapOptions = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
	    // allocates no pixels.
	    dbitmapOptions.inJustDecodeBounds = true;	            	            
	    BitmapFactory.decodeStream(in,new Rect(), dbitmapOptions);
	            
	    int originalWidth = dbitmapOptions.outWidth;
	    int originalHeight = dbitmapOptions.outHeight;	                        
	         
	    // BitmapFactory leaves -1 in the bounds when it cannot decode the header, for example for
	    // a file that is not an image.
	    if (originalWidth == -1 || originalHeight == -1)
	    	return null;
	            
	    //close current stream and open again
	    try
	    {
	        // The bounds pass has already read into the stream and content streams cannot
	        // generally be rewound, so a fresh stream is opened.
	        in.close();
	        in = main.getContentResolver().openInputStream(uri);	            
	    }
	    catch (Exception e) {}

	    int scale = 1;	            
	            
	    if (originalHeight > IMAGE_MAX_SIZE || originalWidth > IMAGE_MAX_SIZE) 
	    {
	    	// The exponent is log base 0.5 of maxLength/longSide, rounded, giving the power of two
	    	// closest to longSide/maxLength on a log scale. For 4000x3000 and maxLength 1000, the
	    	// ratio is 0.25, the exponent 2, scale 4, giving 1000x750. For maxLength 1500, the
	    	// exponent 1.415 rounds to 1, scale 2, giving 2000x1500, larger than maxLength.
	    	scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(originalHeight, originalWidth)) / Math.log(0.5)));
	    }	      
	        	
	    Log.d("test", "Rescaling " + scale + " (" + originalWidth + "," + originalHeight + ")(" + maxLength + ")");
	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    // Images no larger than maxLength keep scale 1 and are decoded at full size.
	    bitmapOptions.inSampleSize = scale;
	    bitmapOptions.inScaled = true;
	    Rect rect = new Rect();
	    Bitmap bmp = BitmapFactory.decodeStream(in,rect,bitmapOptions);
	    try
	    {
	        in.close();
	    }
	    catch (Exception e) {}
	    return bmp;
	}
	
	/**
	 * Decodes the full-resolution image. IOException yields null, but an OutOfMemoryError is not
	 * caught here and reaches getScaledAndRotatedBitmap, which falls back to getPreview.
	 */
	public static Bitmap getBitmap(Uri uri) 
	{
		Bitmap tempBitmap = null;
		try 
        {        	
        	InputStream inputStream = main.getContentResolver().openInputStream(uri);        	                	
                	
        	tempBitmap = BitmapFactory.decodeStream(inputStream);
        	inputStream.close();
        } catch (IOException e1) {e1.printStackTrace();}
        return tempBitmap;
	}
	
	/**
	 * Looks up the media store DATA column for the URI through main cast to Activity. Any failure,
	 * including a non-media URI, a failed cast or an empty cursor making getString throw, falls
	 * back to the path part of the URI.
	 */
	public static String getRealPathFromURI(Uri contentUri)
	{
		String result = null;
		
		try
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = ((Activity)main).managedQuery(contentUri, proj, null, null, null);
			int column_index = 
				cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
			
		} catch (Exception e)
		{
			//if running from file explorer, path is not available
			result = contentUri.getPath();
		}
		return result;
	}	
	
	/**
	 * Same query without a fallback, so any exception reaches the caller.
	 */
	public static String getRealPathFromURIOLD(Uri contentUri)
	{
		String result = null;
		
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = ((Activity)main).managedQuery(contentUri, proj, null, null, null);
		int column_index = 
			cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		result = cursor.getString(column_index);
		
		return result;
	}
	
	/**
	 * Returns the numeric EXIF orientation tag, or ORIENTATION_NORMAL when the tag is missing, the
	 * file cannot be read or the value is not a number.
	 */
	public static int getOrientation(String imageFileName)
	{
		try
		{				
			ExifInterface exif = new ExifInterface(imageFileName);					
			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			int orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;
			return orientation;
		}
		catch (Exception e) 
		{
		}
		
		return ExifInterface.ORIENTATION_NORMAL;
	}
	
	/**
	 * EXIF orientations above 4 mean the stored pixels are turned a quarter turn, so they count as
	 * portrait outright; for 1 to 4 the decoded bounds decide, with width smaller than height
	 * meaning portrait. A missing tag counts as ORIENTATION_NORMAL. Exceptions leave the result
	 * false, while a file that cannot be opened returns true.
	 */
	public static boolean isPortraitImage(String imageFileName)
	{
		boolean res = false;
		
		try
		{				
			ExifInterface exif = new ExifInterface(imageFileName);					
			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			int orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;	
			
			// For values up to 4 the stored width and height are the displayed ones, so the pixel
			// bounds answer the question directly.
			if (orientation <= 4)
			{
					InputStream in = null;
			        try 
			        {
			            in = main.getContentResolver().openInputStream(Uri.fromFile(new File(imageFileName)));
			        } catch (FileNotFoundException e1) {e1.printStackTrace();return true;}		        
		        	BitmapFactory.Options dbitmapOptions = new BitmapFactory.Options();
		            dbitmapOptions.inJustDecodeBounds = true;	            	            
		            BitmapFactory.decodeStream(in,new Rect(), dbitmapOptions);
		            in.close();
		            
		            int originalWidth = dbitmapOptions.outWidth;
		            int originalHeight = dbitmapOptions.outHeight;	                        
		         
		            // Unreadable bounds give false; equal sides also stay false, so a square image
		            // is treated as landscape.
		            if (originalWidth == -1 || originalHeight == -1)
		            	res = false;
		            else if (originalWidth < originalHeight)
		        		res = true;

					// A set Preview.TestIMAGE forces one portrait answer and is then cleared, so
					// only the next call reaching this branch is affected.
					if (Preview.TestIMAGE)
					{
						res = true;
						Preview.TestIMAGE = false;
					}
			}		
			else if (orientation > 4)
				res = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return res;
	}

	public static Bitmap getScaledAndRotatedBitmap(Uri uri, int destWidth, int destHeight)
	{
		return getScaledAndRotatedBitmap(uri, destWidth, destHeight, false);
	}
	
	/**
	 * Returns a new bitmap turned upright according to EXIF and scaled to cover destWidth x
	 * destHeight. The larger of the two scale factors is used, so one side matches the target,
	 * give or take rounding, and the other overflows. The decoded source is recycled.
	 */
	public static Bitmap getScaledAndRotatedBitmap(Uri uri, int destWidth, int destHeight, boolean lowQualityOK)
	{
		//get real filename
		String imageFileName;
		try
		{
			imageFileName = getRealPathFromURI(uri);
		} catch (Exception e)
		{
			//if running from file explorer, path is not available
			imageFileName = uri.getPath();					
		}
		
		//get orientation from photo file
		int orientation = 0;
		// Orientation stays 0 when the tag is missing or not a number, which matches none of the
		// cases below, so no rotation is applied.
		try
		{				
			ExifInterface exif = new ExifInterface(imageFileName);					
			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			orientation = Integer.parseInt(orientString);					
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
        
		int angle = 0;
		
		// Values 3 and 4 turn by 180 degrees, 5 and 6 by 90 clockwise, and 7 and 8 by 90
		// counter-clockwise; each pair shares one angle.
		if (orientation == 3 || orientation == 4)
        {
         	//upside down
         	
        	angle = 180;
        }
        if (orientation == 5 || orientation == 6)
        {
        	//270 CCW
        	angle = 90;
        }
        if (orientation == 7 || orientation == 8)
        {
        	angle = -90;
        	//90 CCW
        }	
        
        Bitmap bmp = null;
        try
        {
        	// lowQualityOK decodes a downsampled preview sized to the longer destination side;
        	// otherwise the full image is decoded.
        	if (lowQualityOK)
        		bmp = getPreview(uri,(destWidth > destHeight) ? destWidth : destHeight);
        	else
        		bmp = getBitmap(uri);
        }
        catch (OutOfMemoryError memEx)
        {
        	//when image could not be loaded, retry again using preview image instead
        	//this will load a file size smaller than requested size
        	memEx.printStackTrace();

        	// A preview needs far less memory than a full decode; an OutOfMemoryError raised by
        	// this second attempt is not caught here and reaches the caller.
        	bmp = getPreview(uri,(destWidth > destHeight) ? destWidth : destHeight);
        }
        
        float resizeFactor = 1.0f;
        int tempWidth, tempHeight, rotationTempWidth, rotationTempHeight;
        
        float resizeFactorX = (float) destWidth / (float) bmp.getWidth();
        float resizeFactorY = (float) destHeight / (float) bmp.getHeight();
        // For quarter-turned orientations, the source height becomes the output width and vice
        // versa, so the factors are taken against swapped sides.
        if (orientation > 4)
        {
        	resizeFactorX = (float) destWidth / (float) bmp.getHeight();
            resizeFactorY = (float) destHeight / (float) bmp.getWidth();
        }
        
        // Taking the larger factor makes the image cover the target. For a 4000x3000 source and an
        // 800x800 target, the factors are 0.2 and 0.267; 0.267 is chosen, giving about 1067x800.
        resizeFactor = (resizeFactorX > resizeFactorY) ? resizeFactorX : resizeFactorY;
        
        tempWidth = (int)((float)bmp.getWidth() * resizeFactor + 0.5);
        tempHeight = (int)((float)bmp.getHeight() * resizeFactor + 0.5);
        
        rotationTempWidth = tempWidth;
        rotationTempHeight = tempHeight;        
        if (orientation > 4)
        {
        	// The canvas takes the rotated size. For a 4000x3000 source with orientation 6 and a
        	// 600x800 target, both factors are 0.2, so the canvas is 600x800 while the unrotated
        	// scaled image is 800x600.
        	rotationTempWidth = (int)((float)bmp.getHeight() * resizeFactor + 0.5);
        	rotationTempHeight = (int)((float)bmp.getWidth() * resizeFactor + 0.5);
        }
        
        Bitmap rotator;
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving the memory of the
        // low-quality result.
        if (!lowQualityOK)
        	rotator = Bitmap.createBitmap(rotationTempWidth,rotationTempHeight,bitmapConfig);
        else
        	rotator = Bitmap.createBitmap(rotationTempWidth,rotationTempHeight,Bitmap.Config.RGB_565);
        Canvas c = new Canvas(rotator);
        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        p.setDither(false);

        Matrix m = new Matrix();
        m.reset();
        // The matrix scales first, then rotates about the origin, then translates the rotated
        // image back into the canvas.
        m.setScale(resizeFactor, resizeFactor);
        
        //rotate
        if (angle != 0)
        {	        
	        m.postRotate(angle, 0, 0);
	        // Rotating about (0,0) moves the image out of view: a 90-degree clockwise turn puts it
	        // at negative x, so it is shifted right by the canvas width; 180 degrees puts it at
	        // negative x and y, so it is shifted by both; -90 puts it at negative y, so it is
	        // shifted down by the canvas height.
	        if (angle > 0)
	        {
	        	if (angle >= 180)
	        		m.postTranslate((float)rotationTempWidth,(float)rotationTempHeight);
	        	else
	        		m.postTranslate((float)rotationTempWidth,0);
	        }
	        else
	        {
	        	m.postTranslate(0, (float)rotationTempHeight);
	        }        
        }
        c.drawBitmap(bmp, m, p);
        // The decoded source is no longer needed once drawn onto the new bitmap.
        bmp.recycle();
        return rotator;
	}	
	

	/**
	 * Recycles every cached bitmap, clears all keys and restarts the ring at slot 0. Bitmaps
	 * returned earlier by getImageFromCache are recycled too, so callers must not draw them
	 * afterwards.
	 */
	public static void clearCache()
	{
		for (int i=0;i<imageCache.length;i++)
		{
			if (imageCache[i] != null)
				imageCache[i].recycle();
			
			imageCache[i]=null;
			imageCacheUri[i]=null;			
		}
		imageCachePosition = 0;
		System.gc();
        try
    	{
    		// The one-second sleep blocks the calling thread, including the UI thread when called
    		// from there.
    		Thread.sleep(1000);
    	}catch (InterruptedException e1){e1.printStackTrace();}
	}
	
	/**
	 * A hit is found by Uri equality alone and returned whatever size or quality is now requested,
	 * so a URI cached at one size comes back at that size. On a miss the image is loaded into the
	 * current ring slot.
	 */
	public static Bitmap getImageFromCache(Uri imageUri, int destWidth, int destHeight,boolean lowQualityOK)
	{
		//retrieve from cache
		for (int i=0; i<imageCacheUri.length; i++)
		{
			if ((imageCacheUri[i] != null) && (imageCacheUri[i].equals(imageUri)))
				return imageCache[i];
		}
		
		int retry = 0;
		while (true)
		{
			try
			{
				//load into cache
				int temp = imageCachePosition;
				imageCache[imageCachePosition] = getScaledAndRotatedBitmap(imageUri, destWidth, destHeight, lowQualityOK);
				imageCacheUri[imageCachePosition] = imageUri;		
				imageCachePosition++;
				if (imageCachePosition >= imageCache.length)
					imageCachePosition = 0;						
				return imageCache[temp];
			} catch (OutOfMemoryError e) 
			{
				e.printStackTrace();
				// Out of memory clears the whole cache and retries; the load is attempted three
				// times in all, each failure costing the one-second pause in clearCache, and the
				// third failure falls through to return null.
				clearCache();
				retry++;
				if (retry < 3)
					continue;
    		}	    			
			catch (Exception e2)
			{
				// Other failures, such as a null decode making getWidth throw, return null without
				// a retry.
				e2.printStackTrace();
			} 
			catch (Error e3)
			{
				e3.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Draws the cached image centre-cropped to fill the rectangle at (x, y) of size destWidth x
	 * destHeight, turning it a quarter turn when its shape does not match portraitMode. save and
	 * restore undo both the clip and the matrix set below.
	 */
	public static void drawBitmapToCanvas(Canvas c, Uri uri, int x, int y, int destWidth, int destHeight, Paint canvasPaint, boolean portraitMode, boolean lowQualityOK)
	{
        Bitmap bmp = getImageFromCache(uri, destWidth, destHeight, lowQualityOK);
       
		if (bmp != null)
		{
			c.save();
	        c.clipRect(x,y,x+destWidth,y+destHeight);	        
	        
			Matrix m = new Matrix();
			m.reset();
	     
	        // Rotates a taller-than-wide bitmap in landscape mode or a wider-than-tall one in
	        // portrait mode; a square bitmap is never rotated.
	        if ((bmp.getWidth() < bmp.getHeight()  &&  portraitMode == false) ||
    		(portraitMode == true && (bmp.getWidth() > bmp.getHeight())))
	        {
	        	//rotate by 90 degrees
	            float resizeFactorX = (float) destWidth / (float) bmp.getHeight();
	            float resizeFactorY = (float) destHeight / (float) bmp.getWidth();        	        
		        float resizeFactor = resizeFactorX > resizeFactorY ? resizeFactorX : resizeFactorY;
		        m.setScale(resizeFactor,resizeFactor);
		        m.postRotate(90, 0, 0);
		        // dw and dh are the overflow of the scaled image past the target; because the
		        // larger factor was taken, at least one of them is near zero.
		        int dw = (int)Math.abs(bmp.getHeight()*resizeFactor - destWidth);
			    int dh = (int)Math.abs(bmp.getWidth()*resizeFactor - destHeight);
		        // After the 90-degree clockwise turn, the image spans negative x; this offset
		        // places its left edge at x - dw/2 and its top at y - dh/2, centring both
		        // overflows inside the clip.
		        m.postTranslate(x + destWidth + dw/2, -dh/2 + y);	        
		        // setMatrix replaces the canvas's whole matrix rather than combining with it, so
		        // any transform already on the canvas is ignored until restore.
		        c.setMatrix(m);
	        }
	        else
	        {
	            float resizeFactorX = (float) destWidth / (float) bmp.getWidth();
	            float resizeFactorY = (float) destHeight / (float) bmp.getHeight();        	        
		        float resizeFactor = resizeFactorX > resizeFactorY ? resizeFactorX : resizeFactorY;
		        m.setScale(resizeFactor,resizeFactor);
		    	int dw = (int)Math.abs(bmp.getWidth()*resizeFactor - destWidth);
			    int dh = (int)Math.abs(bmp.getHeight()*resizeFactor - destHeight);	
		        // For a 1067x800 bitmap and an 800x800 target at (0,0), the factor is max(0.75, 1)
		        // = 1, dw is 267 and dh 0, so the image shifts left by 133 and the middle columns
		        // show.
		        m.postTranslate(-dw/2 + x, -dh/2 + y);	        
		        c.setMatrix(m);
	        }	        
	        
	        c.drawBitmap(bmp, 0, 0, canvasPaint);
	        c.restore();
		}	
		System.gc();
	}	
	
	//decode a file into a mutable bitmap
	public static Bitmap convertToMutable(String fileName){
	    Bitmap temp = null;
	    try {    
	        try {
	            //make an empty mutable bitmap 
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inMutable = true;
	            temp = BitmapFactory.decodeFile(fileName,options);
	        } catch (Error e)
	        {
	        	//make bitmap from file with required memory config and copy
	        	temp = BitmapFactory.decodeFile(fileName).copy(bitmapConfig, true);
	        }
	    } catch (Exception e) {}
	    return temp;
	}
	
	/**
	 * Runs a blocking HTTP GET on the calling thread, so it must be called off the UI thread, and
	 * posts any dialog through h, which must belong to the UI thread. The reply is read as JSON
	 * with a version string and a dialog.wbody HTML text, and the dialog appears only when that
	 * version is greater than the installed versionName.
	 */
	public static void checkUpdateAvailable(final Context c, Handler h)
	{
		//get locale
		final String locale = Locale.getDefault().toString();
		
		String url="http://androidquery.appspot.com/api/market?app=";
		url += c.getApplicationInfo().packageName + "&locale=" + locale;
				
		StringBuilder builder = new StringBuilder();
         
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);                
 		try
 		{
	 		HttpResponse response = client.execute(httpGet);
	        StatusLine statusLine = response.getStatusLine();
	        int statusCode = statusLine.getStatusCode();
	        // Any status other than 200 ends the method silently.
	        if(statusCode == 200)
	        {
	 			HttpEntity entity = response.getEntity();
	 			InputStream content = entity.getContent();
	 			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	 			String line;
	 			while((line = reader.readLine()) != null)
	 			{
	 				builder.append(line);
	 			}
	 			reader.close();
	        } else {
	            return;
	        }
        } catch(ClientProtocolException exceptionP)
        {      
        	// After a network error, builder stays empty, JSON parsing fails below and the method
        	// ends without a dialog.
        	exceptionP.printStackTrace();
        } catch (IOException exceptionIO)
        {       	
        	exceptionIO.printStackTrace();
        }
        
        final String wbody;
        final float newVersion;
        String read = builder.toString();
        try 
        {        	
        	JSONObject object = new JSONObject(read);
        	JSONObject dialog = object.getJSONObject("dialog");
        	wbody = dialog.getString("wbody");
        	// Both versions are compared as floats: 1.5 against an installed 1.4 shows the dialog,
        	// while a versionName that is not a valid float, such as 1.2.3, throws and ends the
        	// method silently.
        	newVersion = Float.parseFloat(object.getString("version"));
        	
        	//compare with current version
        	float currentVersion = Float.parseFloat(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
        	if (newVersion > currentVersion)
        	{            	
            	// Dialogs must be built on a thread with a looper, so building is handed to h
            	// instead of being done here.
            	h.post(new Runnable() 
            	{  
		            public void run() 
		            {  
		            	AlertDialog.Builder alert = new AlertDialog.Builder(c);            	
		            	LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            	View layout = inflater.inflate(R.layout.new_version, null);
		            	TextView text = (TextView) layout.findViewById(R.id.text);
		            	text.setMovementMethod(LinkMovementMethod.getInstance());
		            	// wbody is rendered as HTML, and LinkMovementMethod makes its links
		            	// clickable.
		            	text.setText(Html.fromHtml(wbody));
		            	alert.setTitle("New Version Available");
		            	alert.setView(layout);
			            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			            {
			                public void onClick(DialogInterface dialog, int whichButton) 
			                {
			                    dialog.dismiss();
			                }
			            });
			
			            alert.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() 
			            {
			                public void onClick(DialogInterface dialog, int whichButton) 
			                {
			                	// The update button opens the app store listing for this package
			                	// by its package name.
			                	Uri marketUri = Uri.parse("market://details?id=" + c.getApplicationInfo().packageName);
			                	Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			                	c.startActivity(marketIntent);
			                }
			            });		            	
			            
						alert.show();
		            }  
		        }); 
        	}
        	
        } catch (JSONException e1)
        {
        } catch (Exception e2)
        {        	
        }
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1, then closes both streams, so callers hand
	 * ownership of both to this method.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[1024];

	    while (true) 
	    {
	        int read = in.read(buffer);

	        if (read == -1) {
	            break;
	        }

	        out.write(buffer, 0, read);
	    }

	    in.close();
	    out.flush();
	    out.close();
	}	
	
	/**
	 * Copies the raw resource with the given name into the files directory under newFileName,
	 * always overwriting. It returns only newFileName, not the full path, or null on failure; an
	 * unknown name gives id 0, and openRawResource then throws.
	 */
	public static String copyFileFromRawToDataDirectory(String rawIDFileName, String newFileName)
	{
		main.getAssets();

		try
		{
			String outFileName = null;
			int id = main.getResources().getIdentifier(rawIDFileName, "raw", main.getPackageName());      	
		    	//always overwrite existing file
		    	outFileName = main.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + newFileName;
		    	InputStream in = main.getResources().openRawResource(id);
		    	OutputStream out = new FileOutputStream(outFileName);
		    	copy(in, out);		    	
		    	return newFileName;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Copies the asset into the files directory only when no file of that name exists there, so an
	 * existing copy is kept even if the asset differs. Returns the absolute path, or null on
	 * failure.
	 */
	public static String copyFileFromAssetsToDataDirectory(String fileName)
	{
		AssetManager assetManager = main.getAssets();

		try
		{
			String outFileName = null;
		
		    	outFileName = main.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + fileName;
		    	File f = new File(outFileName);
		        if(!f.exists())
		        {		
			    	InputStream in = assetManager.open(fileName);
			    	OutputStream out = new FileOutputStream(outFileName);
			    	copy(in, out);		    	
		        }
		    	return outFileName;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;		
	}
	

	/**
	 * Below API 17 it reads the ADB_ENABLED setting; when it is 0 or missing, a dialog offers to
	 * open the developer settings. The dialog does not block, so the method returns false at once.
	 * Only a value of 1 returns true, and on API 17 and newer it returns true without checking.
	 */
	static boolean checkDebuggingMode(final Context context)
	{	
		//bypass on API 17 and newer
		if (Build.VERSION.SDK_INT < 17)
		{
			//check if debugging mode is enabled
			int checkDebugMode = 0;
		    try 
		    {
		    	checkDebugMode = Settings.Secure.getInt(context.getContentResolver(),Settings.Secure.ADB_ENABLED);
		    } catch (Settings.SettingNotFoundException e){} 
		    
		    if (checkDebugMode == 0)
		    {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();	
				alertDialog.setTitle(context.getString(R.string.usb_enable));
				alertDialog.setMessage(context.getString(R.string.usb_on));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener()
				{	public void onClick(DialogInterface dialog, int id)
				   	{	alertDialog.dismiss(); 
				   		try
				   		{
				   			//open development settings
					   		context.startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
					   	} catch (Exception e)
					   	{
					   		try
					   		{
					   			context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
					   		} catch (Exception e2)
					   		{
					   			try
					   			{
					   				context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
					   			} catch (Exception e3)
					   			{
					   				try
					   				{
					   					//fallback open settings
					   					context.startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
					   				} catch (Exception e4)
					   				{
					   				}
					   			}
					   		}
				   		}
				   	}
			   	});   
				
				alertDialog.show();    		
		    }
		    return (checkDebugMode == 1);
			    
		}    
		return true;
	}
	
	/**
	 * Shows a firmware notice unless appName is one of two names or the user earlier chose not to
	 * see it again. The OK button only dismisses; the other button stores do_not_show as true in a
	 * private preferences file, so the check here skips the dialog on later calls.
	 */
	public static void checkAoARequired()
	{
		//Storyshot apps skip this check
		if (appName.equals("Storyshot") || appName.equals("Storyshot WiFi"))
			return;
		
		//check if user has checked don't show again
		final SharedPreferences settings = main.getSharedPreferences("bolleAoACheck", Context.MODE_PRIVATE);
		if (settings.getBoolean("do_not_show", false) == false)
		{			
			final AlertDialog alertDialog = new AlertDialog.Builder(main).create();	
			alertDialog.setTitle(main.getString(R.string.important));
			LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View layout = inflater.inflate(R.layout.update_firmware, null);
        	TextView text = (TextView) layout.findViewById(R.id.text);        	
        	// The message depends on the API level; on 17 and newer one specific appName gets an
        	// HTML text whose links are made clickable below.
        	if (android.os.Build.VERSION.SDK_INT >= 17)
        	{
        		if (appName.equals("Storyshot"))
        			text.setText(Html.fromHtml(main.getString(R.string.update_using_older_device_with_guide)));
        		else
        			text.setText(main.getString(R.string.update_using_older_device));
        	}
    		else
    			text.setText(main.getString(R.string.update_immediately));
        	        	
        	text.setMovementMethod(LinkMovementMethod.getInstance());
        	alertDialog.setView(layout);
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, main.getString(R.string.ok), new DialogInterface.OnClickListener()
			{	public void onClick(DialogInterface dialog, int id)
			   	{	
					alertDialog.dismiss();  				
			   	}
		   	});
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, main.getString(R.string.do_not_show_again), new DialogInterface.OnClickListener()
			{	public void onClick(DialogInterface dialog, int id)
			   	{	
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("do_not_show", true);
					// commit writes synchronously, so the flag is stored before the dialog closes.
					editor.commit();
					alertDialog.dismiss(); 
			   	}
		   	});			   
            alertDialog.show();
		}
	}
	
	/**
	 * Shows the firmware notice first, when enabled, then starts the P2P service when useP2P is
	 * set; main must be able to show dialogs and start services.
	 */
	public static void startup()
	{
		if (showStartMessage)
			checkAoARequired();
		
		if (useP2P)
		{
			//start P2P service
            Intent i = new Intent(main, P2PService.class);
            main.startService(i);
		}		

	}
	
	/**
	 * Only below API 17: it registers for battery-change broadcasts, and when power comes over USB
	 * with no Connection.conn, it starts an update-only Connection. A watchdog thread then waits
	 * up to 5 seconds for conn.updateFirmware; if it becomes set, the connection's dialog is shown
	 * on the UI thread, otherwise the connection is destroyed.
	 */
	public static void registerUSB(final Activity activity)
	{
		try {
		//check if android version and then register event
		if (android.os.Build.VERSION.SDK_INT < 17)
		{
		    receiver = new BroadcastReceiver() 
		    {		
				 public void onReceive(Context context, Intent intent) 
				 {
					 if (Connection.conn == null)
					 {
						 int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
						 // Are we plugged in?
						 if (plugged != BatteryManager.BATTERY_PLUGGED_AC)
						 {
					 		 //check if usb
							 if (plugged == BatteryManager.BATTERY_PLUGGED_USB)
							 {							
								 if (Connection.conn == null)
						         {
		                            Connection c = new Connection();		                                                            
		                            c.onlyUpdate = true;		                            
		                            // The Handler has no handleMessage override, so any message
		                            // sent to it is ignored.
		                            c.startConnection(activity, new Handler()
		                            {
		                            });

		                            //check if there are no client soon enough and stop
		                            final Connection conn = c;
		                            new Thread(new Runnable()
		                            {
		                                public void run()
		                                {
		                                    try
		                                    {	                                    
				                                    long startTime = new Date().getTime();
				                                    // Sleeps about 1 ms per pass, so it polls
				                                    // updateFirmware up to about 5000 times within the
				                                    // wall-clock limit below.
				                                    while (true)
				                                    {
				                                        long time = new Date().getTime();
				                                        final long dt = time - startTime;
				                                        try
				                                        {
				                                            Thread.sleep(1);
				                                        } catch (InterruptedException e)
				                                        {
				                                            e.printStackTrace();
				                                        }				                                        
				                                        if (conn.updateFirmware)
				                                        {
				                                            activity.runOnUiThread(new Runnable()
				                                            {
				                                                public void run()
				                                                {
				                                                    conn.alertDialog.show();
				                                                }
				                                            });
				                                            return;	                                            
				                                        }
				                                        // The 5000 ms limit is measured from startTime, not
				                                        // from a count of iterations.
				                                        if (dt >= 5000)
				                                            break;
				                                    }				                                   
				                                    if (!conn.updateFirmware)
				                                    {
				                                        Log.d("test","No client after 5 seconds");
				                                        
				                                        try
				                                        {
				                                        	conn.destroy();				                                        	
				                                        }catch (Exception e1)
				                                        {
				                                        	e1.printStackTrace();
				                                        }
				                                        
				                                    }				                                    
		                                    }
		                                    catch (Exception e)
		                                    {
		                                    	// Any exception in the watchdog also destroys the
		                                    	// connection.
		                                    	conn.destroy();
		                                    	return;	 
		                                    }
		                                }
		                            }).start();                                                       
						         }
			         		}
						 }
					 }
				 }
			};
		    
		    // ACTION_BATTERY_CHANGED can only be received by a receiver registered at runtime, and
		    // being sticky it is delivered once right away with the current plug state.
		    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		    activity.registerReceiver(receiver, filter);      		    
		}
		} catch (Exception e){e.printStackTrace();}
		
	}
	
	/**
	 * Undoes registerUSB under the same API check and also destroys and clears the static
	 * Connection.conn. If unregistering throws, for example when nothing was registered, the error
	 * is printed and the connection is left as is.
	 */
	public static void unregisterUSB(Activity a)
	{
		//unregister receiver on API levels below 17
		if (android.os.Build.VERSION.SDK_INT < 17)		
		{
			try {	
				a.unregisterReceiver(receiver);
				if (Connection.conn != null)
				{							
					Connection.conn.destroy();
					Connection.conn = null;
				}
			}catch (Exception e){e.printStackTrace();}    
		}		
	}
	
	/**
	 * Stops P2PService whether or not startup started it; stopping a service that is not running
	 * has no effect.
	 */
	public static void shutdown()
	{
		//stop P2P service
		main.stopService(new Intent(main, P2PService.class));
	}	

}
