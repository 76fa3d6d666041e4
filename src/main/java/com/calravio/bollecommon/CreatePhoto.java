package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.bollecommon.imagepicker.ImageSelector;

/**
 * Shows the templates of the selected set as a row of thumbs with the title and subtitle of the
 * selected one; a tap on a thumb goes on with that template.
 */
public class CreatePhoto extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private Bitmap[] thumbs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_template);

		// Loads the set named by selectedTemplateXMLName into SharedData.set, which the adapter
		// and both listeners index by position.
		SharedData.set = TemplateSet.loadTemplateSet(this, SharedData.selectedTemplateXMLName);

		// Thumbs are decoded once here; a missing raw resource leaves its entry empty.
		thumbs = new Bitmap[SharedData.set.templates.size()];
		for (int i = 0; i < thumbs.length; i++)
		{
			int resID = getResources().getIdentifier(SharedData.set.templates.get(i).thumbName, "raw", getPackageName());
			if (resID != 0)
				thumbs[i] = BitmapFactory.decodeResource(getResources(), resID);
		}

		Gallery coverflow = (Gallery) findViewById(R.id.coverflow);
		coverflow.setAdapter(new ThumbAdapter());
		coverflow.setOnItemClickListener(this);
		coverflow.setOnItemSelectedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The go-home flag is left set, so Categories is where that return stops.
		if (SharedData.goBackToHome)
			finish();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Positions match template indexes because thumbs was built from the same list in the same
		// order.
		TemplateSet.Template t = SharedData.set.templates.get(position);
		((TextView) findViewById(R.id.itemdescription)).setText(t.title);
		((TextView) findViewById(R.id.itemdescription1)).setText(t.subTitle);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SharedData.selectedTemplate = SharedData.set.templates.get(position);
		TemplateSet.Template t = SharedData.selectedTemplate;

		if (SharedData.selectedTemplateXMLName.equals("collage") || SharedData.selectedTemplateXMLName.equals("pano_collage"))
		{
			// The type follows the template's print size: a collage is landscape or portrait, and
			// a panorama collage has as many pages as 1800-wide pages fit its width (3364 is two,
			// 4928 is three).
			if (SharedData.selectedTemplateXMLName.equals("collage"))
				SharedData.collageType = t.height > t.width ? SharedData.COLLAGE_GENERAL_PORTRAIT : SharedData.COLLAGE_GENERAL_LANDSCAPE;
			else
				SharedData.collageType = t.width > 3364 ? SharedData.COLLAGE_PANORAMA_3PAGE : SharedData.COLLAGE_PANORAMA_2PAGE;

			// The selector starts from an empty photo list for the new collage.
			SharedData.imagesToPrint.clear();

			Intent i = new Intent();
			i.setClass(this, ImageSelector.class);
			i.putExtra("collage", true);
			// These are the bounds on how many photos the collage takes.
			i.putExtra("minphotos", t.minPhotos);
			i.putExtra("maxphotos", t.maxPhotos);
			startActivity(i);
		}
		else
		{
			// The cover is a raw resource, so a ".jpg" ending in the XML is dropped as for thumbs.
			String cover = t.coverName.endsWith(".jpg") ? t.coverName.substring(0, t.coverName.length() - 4) : t.coverName;
			SharedData.copyFileFromRawToDataDirectory(cover, SharedData.defaultTemplateName);
			// Cleared so the next screen loads the newly copied cover instead of a bitmap kept
			// from an earlier template.
			SharedData.tempBitmapForSimpleComposition = null;

			Intent i = new Intent();
			i.setClass(this, TemplateSelectPhoto.class);
			startActivity(i);
		}
	}

	/**
	 * One ImageView per template, showing its thumb.
	 */
	class ThumbAdapter extends BaseAdapter {

		public int getCount() {
			return thumbs.length;
		}

		public Object getItem(int position) {
			return SharedData.set.templates.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused. New ones are 180 x 120 dp, for example 360 x 240 pixels at density
			// 2.
			ImageView thumb = (ImageView) convertView;
			if (thumb == null)
			{
				float density = getResources().getDisplayMetrics().density;
				thumb = new ImageView(CreatePhoto.this);
				thumb.setLayoutParams(new Gallery.LayoutParams((int) (180 * density), (int) (120 * density)));
				thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			// A thumb whose raw resource was missing is null and shows nothing.
			thumb.setImageBitmap(thumbs[position]);
			return thumb;
		}
	}
}
