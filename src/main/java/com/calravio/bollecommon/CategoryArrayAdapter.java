/*
 * Feeds a list view with Category rows. The constructor keeps the caller's list, and getCount and
 * getItem read straight from it. getView reuses a recycled row or inflates category_item, then
 * sets the name text and decodes the icon bitmap for that row.
 */
package com.calravio.bollecommon;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one row per category, showing its name and the icon named by its raw resource.
 */
class CategoryArrayAdapter extends ArrayAdapter<Category> {

	/**
	 * The constructor replaces this empty list with the caller's list object, so later changes to
	 * that list show up in getCount and getItem.
	 */
	private List<Category> categories = new ArrayList<Category>();
	/**
	 * These two fields hold only the views of the row last drawn. Each getView call overwrites
	 * them, so they carry no per-row state.
	 */
	private TextView categoryName;
	private ImageView categoryIcon;

    public CategoryArrayAdapter(Context context, int textViewResourceId, List<Category> objects) {

        super(context, textViewResourceId, objects);

        categories = objects;
    }

    public int getCount() {

        return this.categories.size();
    }

    public Category getItem(int index) {

        return categories.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A null convertView means there is no recycled row to reuse. Inflating with attachToRoot
        // false leaves it to the list to add the row.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.category_item, parent, false);
        }

        Category c = this.getItem(position);

        this.categoryName = (TextView) row.findViewById(R.id.category_name);
        this.categoryName.setText(c.name);

        this.categoryIcon = (ImageView) row.findViewById(R.id.category_icon);
        // The icon is a raw resource found by name; an unknown name leaves the icon empty.
        int resID = this.getContext().getResources().getIdentifier(c.iconName, "raw", this.getContext().getPackageName());
        // The bitmap is decoded again on each getView call, so a row scrolled back into view
        // decodes its icon once more.
        this.categoryIcon.setImageBitmap(resID == 0 ? null : BitmapFactory.decodeResource(this.getContext().getResources(), resID));

        return row;
    }
}
