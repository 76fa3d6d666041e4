/*
 * Fills a grid with the thumbnails of one bucket's images, reusing rows through a holder that
 * caches the thumbnail and overlay views. Each bind records the grid's visible range in
 * ImageSelector's static fields and links the image to the view showing it. The overlay's
 * visibility and check state follow the hosting ImageSelector's selection mode and each image's
 * isSelected flag, so the activity holding this adapter must be an ImageSelector.
 */
package com.calravio.bollecommon.imagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.calravio.bollecommon.R;

import java.util.List;

class BucketImagesAdapter extends ArrayAdapter<Image> {

	/**
	 * getView casts this to ImageSelector to read the selection mode, so any other context fails
	 * there.
	 */
	private Context context;
	private List<Image> images;
	
    public BucketImagesAdapter(Context context, int textViewResourceId, List<Image> objects) {
    	
        super(context, textViewResourceId, objects);
        
        this.context = context;
        
        images = objects;
    }


    public int getCount() {
        return images.size();
    }

    public Image getItem(int index) {
        return images.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder viewHolder;
               
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.image_grid_item, parent, false);

            viewHolder = new ViewHolder();
            
            viewHolder.imageView = (ImageView) row.findViewById(R.id.image_grid_thumb);
            viewHolder.overlayView = (ImageView) row.findViewById(R.id.image_grid_ovelay);
            
            // Storing the holder as the tag lets a reused row skip the findViewById lookups.
            row.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolder) row.getTag();
        }
        
        // The cast assumes the adapter backs a GridView; the visible range is refreshed on every
        // cell bind.
        ImageSelector.gridStartLocation = ((GridView) parent).getFirstVisiblePosition();
        ImageSelector.gridEndLocation = ((GridView) parent).getLastVisiblePosition();
        
        // With row reuse the same view can end up linked from several images; only this image's
        // link is updated here.
        this.getItem(position).thumbView = viewHolder.imageView;
        
        viewHolder.imageView.setImageBitmap(this.getItem(position).thumb);
        // The matrix built by calculateImageRotationMatrix scales and rotates the thumbnail, and
        // MATRIX scale type makes the view apply it unchanged.
        viewHolder.imageView.setImageMatrix(this.getItem(position).matrix);
        viewHolder.imageView.setScaleType(ImageView.ScaleType.MATRIX);
        
        // Mode 0 hides the overlay; any other value shows it, checked or unchecked per image.
        if (((ImageSelector)this.context).currentImageSelectionMode == 0) {
        	
            viewHolder.overlayView.setVisibility(View.GONE);
        }
        else {
        	
            viewHolder.overlayView.setVisibility(View.VISIBLE);
            
            if (this.images.get(position).isSelected)
            	viewHolder.overlayView.setImageResource(R.drawable.image_select_overlay_checked);
            else
            	viewHolder.overlayView.setImageResource(R.drawable.image_select_overlay_unchecked);
        }
        
        return row;
    }

    /**
     * Holds the two child views found once per inflated row.
     */
    static class ViewHolder {
    	
        ImageView imageView;
        ImageView overlayView;
    }
}
