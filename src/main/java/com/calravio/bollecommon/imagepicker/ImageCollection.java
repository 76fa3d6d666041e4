/*
 * Builds buckets of images from the MediaStore image table and loads their thumbnails. loadData
 * walks the rows newest first, optionally keeps only images with one side at least twice the
 * other, and files each one through findBucket. loadThumb fetches a micro thumbnail and calls
 * calculateImageRotationMatrix to build the matrix that scales and rotates it for display, while
 * purge recycles every loaded thumbnail. buckets is only ever appended to, so a second loadData
 * call adds each image again.
 */
package com.calravio.bollecommon.imagepicker;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Log;

import com.calravio.bollecommon.SharedData;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ImageCollection {

	/**
	 * Buckets appear in first-seen order; since rows come newest first, the bucket holding the
	 * most recently added image comes first.
	 */
	public ArrayList<ImageBucket> buckets;
	
	final static int THUMB_QUALITY = 100;
	/**
	 * Side length the display matrix scales thumbnails to; it is not final, so it can be changed
	 * before thumbnails are loaded.
	 */
	static int THUMB_SIZE = 75;
	
	private Activity parent;
	
	public ImageCollection(Activity parent) {
		
		this.buckets = new ArrayList<ImageBucket>();
		
		this.parent = parent;
	}
	
	/**
	 * Matches by id only, returning the existing bucket or appending a new one; name is used only
	 * on creation, so a different name for a known id is ignored.
	 */
	public ImageBucket findBucket(String id, String name) {

		ImageBucket temp;
		Iterator<ImageBucket> iter = this.buckets.iterator();
		
		while (iter.hasNext()) {
			
			temp = iter.next();
			
			if (temp.id.compareTo(id) == 0) {
				
				return temp;
			}
		}
		
		temp = new ImageBucket(id, name);	
		this.buckets.add(temp);
		
		return temp;
	}

	public void loadData(boolean panoramaOnly) {
	
		try {
			
			int loop;
			boolean useOldMethod;
			ImageBucket bucket;
			Image temp;
			
			Cursor cursor;
			
			int columnID;
			int columnPath;
			int columnSize;
			int columnBucketID;
			int columnBucketName;
			int columnWidth = -1;
			int columnHeight = -1;
			
		    int count;
		    
			// Falls back to the internal table only when the external query returns null.
			cursor = this.parent.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, new String(MediaStore.Images.Media.DATE_ADDED) + " DESC");
			if (cursor == null) {
				cursor = this.parent.managedQuery(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, null, null, new String(MediaStore.Images.Media.DATE_ADDED) + " DESC");
			}
			
			// A missing required column throws here, and the outer catch swallows it, leaving
			// buckets unchanged.
			columnID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			columnPath = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			columnSize = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
			columnBucketID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
			columnBucketName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			
			// The width and height columns may be missing
			try {
				// Both stay -1 when the width column is absent, which sends the panorama check to
				// decoding the file.
				columnWidth = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
				columnHeight = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
			} catch (Exception ex) {
				
			}
			
			count = cursor.getCount();
			
			try {
				
				for (loop = 0; loop < count; loop++) {
					
					cursor.moveToPosition(loop);
					
					useOldMethod = false;
					
					temp = new Image();
		
					temp.id = cursor.getString(columnID);
					temp.path = cursor.getString(columnPath);
					temp.size = cursor.getLong(columnSize);
		
					if (panoramaOnly) {
						
						temp.width = 0;
						temp.height = 0;
						
						if (columnWidth != -1) {
							
							temp.width = cursor.getInt(columnWidth);
							temp.height = cursor.getInt(columnHeight);
							
							// Keeps only images whose long side is at least twice the short side:
							// 4000x1500 is kept since 4000 >= 3000, while 3000x2000 is skipped
							// since 3000 < 4000 and 2000 < 6000.
							if (temp.width < temp.height * 2 && temp.height < temp.width * 2)
								continue;
							
							// A zero side never passes the skip test above (0 < 0 is false), so
							// such rows fall through to measuring the file.
							if (temp.width == 0 || temp.height == 0)
								useOldMethod = true;
						}
						else {
							
							useOldMethod = true;
						}
						
						if (useOldMethod) {
							
							try {
								
								Rect rect = new Rect();
								BitmapFactory.Options options = new BitmapFactory.Options();
								// inJustDecodeBounds reads only the header, filling outWidth and
								// outHeight without allocating pixels.
								options.inJustDecodeBounds = true;
								FileInputStream stream = new FileInputStream(new File(temp.path));
								BitmapFactory.decodeStream(stream, rect, options);
								stream.close();
								
								temp.width = options.outWidth;
								temp.height = options.outHeight;
								
								// If opening or decoding the file throws, the empty catch keeps
								// the image rather than skipping it.
								if (temp.width < temp.height * 2 && temp.height < temp.width * 2)
									continue;
							}
							catch (Exception ex) {
							}
						}
					}
					
					temp.bucketID = cursor.getString(columnBucketID);
					temp.bucketName = cursor.getString(columnBucketName);
					
					bucket = this.findBucket(temp.bucketID, temp.bucketName);
					
					bucket.addImage(temp);
				}
				
				// The activity requeries its managed cursors when it restarts, so this one leaves them first.
				this.parent.stopManagingCursor(cursor);
				cursor.close();
			}
			catch (Exception ex) {
				// A failure on any row ends the loop; images filed before it stay in their
				// buckets.
				ex.printStackTrace();
			}
			
			Log.d("bolle", "Final list of buckets:");
			for (loop = 0; loop < this.buckets.size(); loop++) {
				
				Log.d("bolle", "\t:" + this.buckets.get(loop).id + " (" + this.buckets.get(loop).name + "), " + this.buckets.get(loop).images.size() + " images");			
			}
		}
		catch (Exception ex) {
			
		}
		catch (Error ex) {
		
		}
	}
   
	/**
	 * Scales the thumbnail so its longer side becomes THUMB_SIZE, then rotates it by the EXIF
	 * angle about the origin and shifts it back into the THUMB_SIZE square. The flipped
	 * orientations are treated as their plain rotation: FLIP_VERTICAL as 180, TRANSPOSE as 90 and
	 * TRANSVERSE as -90.
	 */
	public static void calculateImageRotationMatrix(Image image) {
		
		String filename;
		ExifInterface exifInterface;
		int orientation = 0;
		Matrix m;
		int angle = 0;
		int width = 0;
		int height = 0;
		int newWidth;
		int newHeight;
		float scale;
		
		filename = image.path;
		
		try {
			
			exifInterface = new ExifInterface(filename);
	        	    
		    // A file without the orientation tag reads as normal
		    orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		    
		    // Needs thumb already loaded; loadThumb fetches it just before calling this.
		    width = image.thumb.getWidth();
		    height = image.thumb.getHeight();
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    }
		
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL)
	    	angle = 180;
	    
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSPOSE)
	    	angle = 90;
	    
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_TRANSVERSE)
	    	angle = -90;
			
		// Create a matrix for the manipulation
        newWidth = THUMB_SIZE;
        newHeight = THUMB_SIZE;
        
        m = new Matrix();
        
        // A 96x72 thumb gives scale 75/96, about 0.78, drawing it at roughly 75x56.
        if (width > height)
        	scale = (float)newWidth / (float)width;
        else
        	scale = (float)newHeight / (float)height;
        
        m.setScale(scale, scale);
        
        if (angle != 0) {
        
        	// Rotating about the origin moves the image to negative coordinates, and each
        	// translate brings it back. For example, at 90 degrees a 75x56 image spans x from -56
        	// to 0, and shifting by 75 moves that to 19 to 75.
        	m.postRotate(angle, 0, 0);
        	
        	if (angle > 0) {
        		if (angle >= 180)
        			m.postTranslate(newWidth, newHeight);
        		else
        			m.postTranslate(newWidth, 0);
        	}
        	else
        		m.postTranslate(0, newHeight);
        }
        
        image.matrix = m;
	}
    
	public static boolean loadThumb(Image image) {
		
		// Returns true only when this call fetched a non-null thumbnail; an image whose thumb is
		// already loaded returns false.
		if (image.thumb == null) {
    		
    		// thumbName is set even when the fetch below fails.
    		image.thumbName = image.bucketID + "_" + image.id + "_" + image.size + "_" + image.dateModified + ".thumb";    			
	    		
			try {
				
				// image.id is parsed as the MediaStore row id; a non-numeric id throws and the
				// method returns false.
				image.thumb = MediaStore.Images.Thumbnails.getThumbnail(SharedData.main.getContentResolver(), Long.parseLong(image.id), MediaStore.Images.Thumbnails.MICRO_KIND, null);
				
				calculateImageRotationMatrix(image);
				
				return image.thumb != null;
			} 
			catch (Exception ex) 
			{
				
			}
    	}
    	
		return false;
	}
	
	/**
	 * Recycles every loaded thumbnail and nulls the reference, so a later loadThumb fetches it
	 * again; System.gc runs once per freed bitmap.
	 */
	public void purge() {
		
		int loop;
		int loop2;
		ImageBucket bucket;
		Image image;
		
		for (loop = 0; loop < this.buckets.size(); loop++) {
			
			bucket = this.buckets.get(loop);
			
			for (loop2 = 0; loop2 < bucket.images.size(); loop2++) {

				image = bucket.images.get(loop2);
				
				if (image.thumb != null) {
					image.thumb.recycle();
					image.thumb = null;
					System.gc();
				}
			}
		}
	}	
}
