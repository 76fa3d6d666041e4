/*
 * Lists image buckets one row per bucket, showing the bucket name with its image count and the
 * bucket's thumb as the icon. The adapter reads from the list it was given, so rows follow that
 * list's current contents.
 */
package com.calravio.bollecommon.imagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.bollecommon.R;

import java.util.ArrayList;
import java.util.List;

class BucketArrayAdapter extends ArrayAdapter<ImageBucket> {

	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	private TextView categoryName;
	private ImageView categoryIcon;
	
    public BucketArrayAdapter(Context context, int textViewResourceId, List<ImageBucket> objects) {
    	
        super(context, textViewResourceId, objects);
        
        // Keeps the caller's list itself, so getCount and getItem see whatever is later added to
        // it.
        buckets = objects;
    }

    public int getCount() {
    	
    	int count;
    	
    	count = this.buckets.size();
    	
        return count;
    }

    public ImageBucket getItem(int index) {
    	
        return buckets.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.category_item, parent, false);
        }

        ImageBucket b = this.getItem(position);
        
        this.categoryName = (TextView) row.findViewById(R.id.category_name);
        // A bucket named Camera holding 12 images shows as "Camera (12)".
        this.categoryName.setText(b.name + " (" + b.images.size() + ")");
        
        this.categoryIcon = (ImageView) row.findViewById(R.id.category_icon);
        this.categoryIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // thumb is only set in addImage from the first image with a thumbnail, so it can be null
        // and leave the icon empty.
        this.categoryIcon.setImageBitmap(b.thumb);
        
        return row;
    }    
}
