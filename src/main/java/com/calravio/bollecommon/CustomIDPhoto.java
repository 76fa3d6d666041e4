package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lets the user enter an ID photo size, shows how many photos of that size fit one 1800x1200 print
 * at 300 dpi, and builds a rectangular template with one layer per photo for TemplateSelectPhoto.
 */
public class CustomIDPhoto extends Activity implements View.OnClickListener, TextWatcher {

	private static final int PRINT_WIDTH = 1800;
	private static final int PRINT_HEIGHT = 1200;
	private static final float DPI = 300;
	/**
	 * The preview shows the print at one fifth of its size.
	 */
	private static final int PREVIEW_SCALE = 5;

	private static final int UNIT_INCHES = 0;
	private static final int UNIT_CM = 1;
	private static final int UNIT_MM = 2;
	private int unit = UNIT_INCHES;

	private EditText txtWidth, txtHeight;
	private Button btnInches, btnCM, btnMM;

	// Size of one photo in print pixels and the grid of photos that fits the print.
	private int photoWidth, photoHeight, columns, rows;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.id_photo_custom_size);

		txtWidth = (EditText) findViewById(R.id.txtWidth);
		txtHeight = (EditText) findViewById(R.id.txtHeight);
		btnInches = (Button) findViewById(R.id.btnInches);
		btnCM = (Button) findViewById(R.id.btnCM);
		btnMM = (Button) findViewById(R.id.btnMM);

		txtWidth.addTextChangedListener(this);
		txtHeight.addTextChangedListener(this);
		btnInches.setOnClickListener(this);
		btnCM.setOnClickListener(this);
		btnMM.setOnClickListener(this);
		((Button) findViewById(R.id.btnDone)).setOnClickListener(this);

		// With empty fields the count starts at 0 and the preview is a blank white print.
		updateUnitButtons();
		updateCount();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (SharedData.goBackToHome)
			finish();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnInches)
			unit = UNIT_INCHES;
		else if (v.getId() == R.id.btnCM)
			unit = UNIT_CM;
		else if (v.getId() == R.id.btnMM)
			unit = UNIT_MM;
		else if (v.getId() == R.id.btnDone)
		{
			done();
			return;
		}
		// A unit change converts the same typed numbers again, so 2 read as inches (600 px)
		// becomes 2 mm (23 px).
		updateUnitButtons();
		updateCount();
	}

	private void updateUnitButtons() {
		btnInches.setSelected(unit == UNIT_INCHES);
		btnCM.setSelected(unit == UNIT_CM);
		btnMM.setSelected(unit == UNIT_MM);
	}

	/**
	 * Converts a size typed in the current unit to print pixels; an empty or unreadable text gives
	 * -1 and a size below one pixel gives 0.
	 */
	private int toPixels(EditText field) {
		String text = field.getText().toString().trim();
		if (text.length() == 0)
			return -1;
		float value;
		try
		{
			value = Float.parseFloat(text);
		} catch (NumberFormatException e)
		{
			return -1;
		}
		if (unit == UNIT_CM)
			value = value / 2.54f;
		else if (unit == UNIT_MM)
			value = value / 25.4f;
		// For example, 3.5 cm is 3.5 / 2.54 * 300 = 413 pixels. A negative entry clamps to 0.
		return Math.max(0, (int) (value * DPI));
	}

	/**
	 * Works out the grid for the entered size and shows its count and preview.
	 */
	private void updateCount() {
		photoWidth = toPixels(txtWidth);
		photoHeight = toPixels(txtHeight);
		columns = 0;
		rows = 0;
		if (photoWidth > 0 && photoHeight > 0)
		{
			// Integer division drops partial photos: 413 x 531 gives 4 columns and 2 rows, 8
			// photos. A side larger than the print gives 0.
			columns = PRINT_WIDTH / photoWidth;
			rows = PRINT_HEIGHT / photoHeight;
		}

		((TextView) findViewById(R.id.txtNumPhotos)).setText(String.valueOf(columns * rows));

		// The grid is centred on the print; the preview draws each cell as a grey frame on white.
		Bitmap preview = Bitmap.createBitmap(PRINT_WIDTH / PREVIEW_SCALE, PRINT_HEIGHT / PREVIEW_SCALE, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(preview);
		c.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < columns; x++)
			{
				int left = cellLeft(x), top = cellTop(y);
				// The far edges stop one preview pixel short so adjacent frames stay apart.
				c.drawRect((float) left / PREVIEW_SCALE, (float) top / PREVIEW_SCALE,
						(float) (left + photoWidth) / PREVIEW_SCALE - 1, (float) (top + photoHeight) / PREVIEW_SCALE - 1, paint);
			}
		SharedData.customIDPhotoPreview = preview;
		((ImageView) findViewById(R.id.customIDPreview)).setImageBitmap(preview);
	}

	private int cellLeft(int column) {
		// The leftover width is split evenly: 4 columns of 413 leave 148, so the first cell starts
		// at 74.
		return (PRINT_WIDTH - columns * photoWidth) / 2 + column * photoWidth;
	}

	private int cellTop(int row) {
		return (PRINT_HEIGHT - rows * photoHeight) / 2 + row * photoHeight;
	}

	private void done() {
		// Recomputed so the checks below use the current text and unit.
		updateCount();

		// An empty field shows the size error, and a zero size, or one too large for the print,
		// shows the zero error.
		if (photoWidth < 0 || photoHeight < 0)
		{
			Toast.makeText(this, getResources().getString(R.string.cm_error), Toast.LENGTH_SHORT).show();
			return;
		}
		// This is zero when either side is larger than the print.
		if (columns * rows == 0)
		{
			Toast.makeText(this, getResources().getString(R.string.zero_error), Toast.LENGTH_SHORT).show();
			return;
		}

		TemplateSet.Template t = new TemplateSet().new Template();
		t.title = getResources().getString(R.string.custom);
		t.subTitle = "";
		t.coverName = "";
		t.thumbName = "";
		t.width = PRINT_WIDTH;
		t.height = PRINT_HEIGHT;
		t.isRectangular = true;
		// The template takes exactly one photo while it has one layer per grid cell.
		t.minPhotos = 1;
		t.maxPhotos = 1;
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < columns; x++)
			{
				TemplateSet.Template.Layer l = t.new Layer();
				l.width = photoWidth;
				l.height = photoHeight;
				l.actualWidth = photoWidth;
				l.actualHeight = photoHeight;
				// Corners go clockwise from the top left. The centre uses integer halves, so a
				// width of 413 puts it 206 in.
				l.topLeft.set(cellLeft(x), cellTop(y));
				l.topRight.set(l.topLeft.x + photoWidth, l.topLeft.y);
				l.bottomLeft.set(l.topLeft.x, l.topLeft.y + photoHeight);
				l.bottomRight.set(l.topLeft.x + photoWidth, l.topLeft.y + photoHeight);
				l.center.set(l.topLeft.x + photoWidth / 2, l.topLeft.y + photoHeight / 2);
				t.layers.add(l);
			}
		SharedData.selectedTemplate = t;

		// CropPhoto composes onto this white print, loading it again because the cached bitmap
		// is cleared.
		Bitmap template = Bitmap.createBitmap(PRINT_WIDTH, PRINT_HEIGHT, Bitmap.Config.ARGB_8888);
		template.eraseColor(Color.WHITE);
		// Written under defaultTemplateName, the file CreatePhoto copies covers to, so it replaces
		// any earlier cover.
		SharedData.saveBitmapAsJpeg(template, getFilesDir().getAbsolutePath() + "/" + SharedData.defaultTemplateName, 90);
		// Recycled at once, since an 1800 x 1200 ARGB_8888 bitmap holds 8,640,000 bytes.
		template.recycle();
		SharedData.tempBitmapForSimpleComposition = null;

		Intent i = new Intent();
		i.setClass(this, TemplateSelectPhoto.class);
		startActivity(i);
	}

	public void afterTextChanged(Editable s) {
		updateCount();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
