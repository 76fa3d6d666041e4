/*
 * Groups images sharing one bucket id in insertion order; the first non-null thumbnail added
 * becomes the bucket's own thumb.
 */
package com.calravio.bollecommon.imagepicker;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ImageBucket {

	public String id;
	public String name;
	
	public List<Image> images;
	public Bitmap thumb;

	ImageBucket(String id, String name) {
		this.id = id;
		this.name = name;
		
		this.images = new ArrayList<Image>();
		this.thumb = null;
	}
	
	public void addImage(Image image) {
		
		images.add(image);
		
		if (this.thumb == null)
			this.thumb = image.thumb;
	}
}
