/*
 * Shows the list of photo template categories and starts the matching screen when one is tapped.
 * The panorama intent extra chooses a two-entry list; otherwise the entries depend on the package
 * name and on SharedData.enableCalisma. Panorama clicks are routed by list position, the others by
 * the entry's template name: plain templates store that name in SharedData.selectedTemplateXMLName
 * before CreatePhoto starts, while custom, color, sharpen and logo entries go to their own
 * screens. onResume closes the list when another screen has set SharedData.goBackToHome.
 */
package com.calravio.bollecommon;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calravio.bollecommon.imagepicker.ImageSelector;

import java.util.ArrayList;

public class Categories extends ListActivity {

	/**
	 * Read once in onCreate and used again in onListItemClick to choose between position-based and
	 * name-based routing.
	 */
	boolean panorama = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		panorama = getIntent().getBooleanExtra("panorama", false);

		if (panorama) {
			ArrayList<Category> categoryList = new ArrayList<Category>();

			Category c1 = new Category(getResources().getString(
					R.string.choose_panorama), "null", "choose_pano_icon");
			Category c2 = new Category(
					getResources().getString(R.string.panorama_collage),
					"pano_collage", "collage_pano_icon");
			categoryList.add(c1);
			categoryList.add(c2);

			CategoryArrayAdapter cAA = new CategoryArrayAdapter(
					getApplicationContext(), R.layout.category_item,
					categoryList);
			setListAdapter(cAA);
		} else {
			String packageName = getApplicationContext().getPackageName();

			ArrayList<Category> categoryList = new ArrayList<Category>();

			Category c1 = new Category(getResources().getString(
					R.string.id_photo), "idphoto", "thumb_idphoto");
			Category c2 = new Category(
					getResources().getString(R.string.collage), "collage",
					"collage_pano_icon");
			Category c3 = new Category(getResources().getString(
					R.string.birthday), "birthday", "birthday_icon");

			Category c4, c5, c6, c7, c8;

			// Packages containing "nordavex" get their own holiday entries with fixed
			// English names and different template names.
			if (packageName.contains("nordavex")) {
				c4 = new Category("Thanksgiving", "thanksgiving",
						"thanksgiving_icon");
				c5 = new Category("Christmas", "christmas", "christmas_icon");
				c6 = new Category("New Year", "new_year", "new_year_icon");
				c7 = new Category(getResources().getString(R.string.color),
						"color", "color_icon");
				c8 = new Category(getResources().getString(R.string.sharpen),
						"sharpness", "sharpen_icon");

				categoryList.add(c1);
				categoryList.add(c2);
				categoryList.add(c3);
				categoryList.add(c4);
				categoryList.add(c5);
				categoryList.add(c6);
				categoryList.add(c7);
				categoryList.add(c8);
			} else {
				c4 = new Category(getResources()
						.getString(R.string.christmas), "christmas",
						"christmas_icon");
				c5 = new Category(getResources().getString(R.string.new_year),
						"newyr", "newyear_icon");
				c6 = new Category(getResources().getString(R.string.color),
						"color", "color_icon");
				c7 = new Category(getResources().getString(R.string.sharpen),
						"sharpness", "sharpen_icon");

				categoryList.add(c1);
				categoryList.add(c2);
				categoryList.add(c3);
				categoryList.add(c4);
				categoryList.add(c5);
				categoryList.add(c6);
				categoryList.add(c7);
			}

			// Custom comes after the variant-specific entries, so its position differs between the
			// two lists; the click handler therefore matches names, not positions.
			categoryList.add(new Category(getResources().getString(R.string.custom), "custom", "thumb_idphoto"));

			// When enabled the logo entry is always last, giving 10 entries in the first variant
			// and 9 in the second.
			if (SharedData.enableCalisma) {
				c8 = new Category(getResources().getString(R.string.logos),
						"calisma", "category_calisma_icon");
				categoryList.add(c8);
			}

			CategoryArrayAdapter cAA = new CategoryArrayAdapter(
					getApplicationContext(), R.layout.category_item,
					categoryList);
			setListAdapter(cAA);
		}
	}

	protected void onResume() {
		super.onResume();

		// The flag is cleared here, so it closes this list once and does not stay set for later
		// screens.
		if (SharedData.goBackToHome == true) {
			SharedData.goBackToHome = false;
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (panorama) {
			// Position 1 is the panorama collage; its template name goes to CreatePhoto through
			// SharedData.
			if (position == 1) {
				Category o = (Category) this.getListAdapter().getItem(position);

				SharedData.selectedTemplateXMLName = o.xmlName;

				Intent i = new Intent();
				i.setClass(getBaseContext(), CreatePhoto.class);
				startActivity(i);
			} else if (position == 0) {
				// Check if external volume exists.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					Toast.makeText(Categories.this, "No SDCard", Toast.LENGTH_SHORT).show();

				} else {
					Intent i = new Intent();
					i.setClass(this, ImageSelector.class);
					i.putExtra("panoramaimagesonly", true);
					startActivity(i);
				}
			} else {
				Toast.makeText(getBaseContext(), "Coming soon",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Category o = (Category) this.getListAdapter().getItem(position);

			// compareTo returning 0 means an exact, case-sensitive match on the template name.
			if (o.xmlName.compareTo("custom") == 0) {
				SharedData.selectedTemplateXMLName = "";

				try {
					Intent i = new Intent();
					i.setClass(getBaseContext(), CustomIDPhoto.class);
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (o.xmlName.compareTo("color") == 0
					|| o.xmlName.compareTo("sharpness") == 0) {
				// Color and sharpen share one image-selection screen and differ only in the DoEdit
				// mode.
				int editMode = ImageSelector.EDIT_MODE_COLOR;
				if (o.xmlName.compareTo("sharpness") == 0) {
					editMode = ImageSelector.EDIT_MODE_SHARPEN;
				}

				Intent i = new Intent();
				i.setClass(this, ImageSelector.class);
				i.putExtra("DoEdit", editMode);
				startActivity(i);
			} else if (o.xmlName.compareTo("calisma") == 0) {
				Intent i = new Intent();
				i.setClass(this, ImageSelector.class);
				i.putExtra("DoEdit", ImageSelector.EDIT_MODE_CALISMA);
				startActivity(i);
			} else {
				// Any name not handled above is treated as a template name, so adding a plain
				// category needs no change here.
				SharedData.selectedTemplateXMLName = o.xmlName;

				try {
					Intent i = new Intent();
					i.setClass(getBaseContext(), CreatePhoto.class);
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
