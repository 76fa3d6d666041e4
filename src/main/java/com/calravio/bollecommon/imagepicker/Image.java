/*
 * Data holder for one picture: MediaStore fields filled by ImageCollection.loadData, plus its
 * thumbnail, display matrix, selection flag and the grid view last bound to it.
 */
package com.calravio.bollecommon.imagepicker;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

public class Image {

	public String id;
	public String bucketID;
	public String bucketName;
	public String path;
	public String thumbName;
	public long size;
	public int width;
	public int height;
	public String dateModified;
	
	public ImageView thumbView = null;
	public boolean isSelected = false;
	public Bitmap thumb = null;
	public Matrix matrix;
	
	Image() {
		
	}
}
