/*
 * Lets the user place one of two logo bitmaps over a photo, drag it, resize it by a corner handle,
 * and save the composite at full size. onResume sizes the view, sets up a full-size coordinate
 * space (maxWidth by maxHeight, swapped for portrait photos) and starts loadImages, whose success
 * message makes the handler call placeImages to draw the preview. The logo position x, y is kept
 * in full-size coordinates and mapped to the screen through scale and zoomScale in matrix m, so
 * onTouch, placeImages and doneClick share these fields. doneClick renders at full size on a
 * worker thread and the handler then opens Preview.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class Calisma extends Activity implements View.OnTouchListener {

	/**
	 * Margin, in full-size coordinates, kept between the logo and the photo edges by the initial
	 * placement and the drag clamps.
	 */
	private final static int PADDING = 50;

	private static final int SIZERSIZE = 32;

	/**
	 * Becomes 32 dp converted to pixels in onResume; it sets both the drawn handle size and its
	 * touch box.
	 */
	private int sizerSize = SIZERSIZE;

	/**
	 * Full-size output space that x and y live in; onResume resets it to 1800 by 1200 and swaps
	 * the two for portrait photos.
	 */
	int maxWidth = 1800;
	int maxHeight = 1200;

	ImageButton calisma1;
	ImageButton calisma2;

	private ProgressDialog pd = null;
	private Uri imageUri = null;

	private Bitmap bitmap = null;
	private Bitmap original = null;

	private boolean portraitMode = false;

	/**
	 * The logo currently placed; its pixel size times zoomScale is its size in full-size
	 * coordinates.
	 */
	private Bitmap calismaBitmap = null;
	private Bitmap sizer = null;

	private int width;
	private int height;

	private ImageView imageView = null;

	/**
	 * scale maps full-size coordinates to view pixels; zoomScale is the user's resize factor, kept
	 * between 0.5 and 2 by onTouch.
	 */
	float scale = 1, zoomScale = 1;
	/**
	 * Top-left corner of the logo in full-size coordinates.
	 */
	float x, y;

	/**
	 * Difference between the decoded preview bitmap and the requested view size, set in loadImages
	 * and used to shift the drag limits.
	 */
	int paddingX = PADDING, paddingY = PADDING;
	/**
	 * Logo position at touch down; moves are computed from it rather than added up event by event.
	 */
	float originalX, originalY;
	Matrix m;

	float originalScale = 1;
	float oldDistance, newDistance;

	float maxX, maxY;

	/**
	 * View pixel where the current gesture started.
	 */
	private Point lastTouch = new Point();
	boolean selected = false;

	boolean sizing = false;

	public View.OnClickListener buttonClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Frees the current logo before decoding the other one; the new logo keeps the present
			// x, y and zoomScale when placeImages redraws.
			calismaBitmap.recycle();

			if (v == calisma1) {
				calismaBitmap = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("calisma1", "raw",
								getPackageName()));
			} else {
				calismaBitmap = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("calisma2", "raw",
								getPackageName()));
			}
			placeImages();
		}
	};

	/**
	 * Decodes the photo off the UI thread and reports back through the handler: -2 on success, -3
	 * when it fails, by an exception or an Error such as out of memory. It holds the activity's lock
	 * while it works, which onPause takes before it frees the bitmaps.
	 */
	private void loadImages() {
		if (pd == null) {
			pd = ProgressDialog.show(this, "", "", true, false);
		}

		new Thread(new Runnable() {
			public void run() {
				synchronized (Calisma.this) {
				try {
					if (bitmap == null) {
						bitmap = SharedData.getScaledAndRotatedBitmap(imageUri,
								width, height, true);
						paddingX = bitmap.getWidth() - width;
						paddingY = bitmap.getHeight() - height;

						x = (maxWidth - calismaBitmap.getWidth() - PADDING)
								+ paddingX;
						y = (maxHeight - calismaBitmap.getHeight() - PADDING)
								+ paddingY;

						Log.d("test", "Padding: " + paddingX + ", " + paddingY);
					}
					if (original == null) {
						original = SharedData.getScaledAndRotatedBitmap(
								imageUri, width, height, true);
					}
					handler.sendEmptyMessage(-2);
				} catch (Exception e) {
					handler.sendEmptyMessage(-3);
				} catch (Error e) {
					// User needs to know not good to continue on
					handler.sendEmptyMessage(-3);
				}
				}
			}
		}).start();
	}

	private void placeImages() {
		if (bitmap != null && calismaBitmap != null) {
			Canvas c = new Canvas(bitmap);
			Paint paint = new Paint();

			// Copying the untouched photo over the whole canvas first erases the logo drawn at its
			// previous position.
			c.drawBitmap(original, 0, 0, paint);

			c.save();

			// Under m, which scales by scale times zoomScale, drawing at x / zoomScale puts the
			// logo at x * scale view pixels with its size times scale * zoomScale.
			c.setMatrix(m);

			c.drawBitmap(calismaBitmap, x / zoomScale, y / zoomScale, paint);

			if (selected) {
				paint.setColor(Color.GREEN);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(5);
				c.drawRect(x / zoomScale - 2, y / zoomScale - 2, x / zoomScale
						+ calismaBitmap.getWidth() + 2, y / zoomScale
						+ calismaBitmap.getHeight() + 2, paint);

				if (sizer != null) {
					// Back to the identity matrix so the handle is drawn at its fixed pixel size
					// on the logo's top-left corner in view pixels, whatever the zoom.
					c.restore();
					c.drawBitmap(sizer, (x * scale) - sizerSize / 2, (y * scale)
							- sizerSize / 2, paint);
				}
			}

			if (imageView != null) {
				imageView.invalidate();
			}
		}
	}

	@Override
	protected void onCreate(final android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageUri = null;
		String uriString = getIntent().getStringExtra("URI");

		if (uriString != null) {
			imageUri = Uri.parse(uriString);
		}

		setContentView(R.layout.collage);
	}

	/**
	 * Both photo bitmaps are freed on pause and set to null, which makes loadImages decode them
	 * again on the next resume; a load still running finishes first.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		synchronized (this) {
		try {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if (original != null) {
				original.recycle();
				original = null;
			}
			if (imageView != null) {
				imageView.setImageBitmap(null);
			}
		} catch (Exception e) {
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (SharedData.goBackToHome) {
			finish();
			return;
		}

		// Orientation is taken from the photo itself and decides both the view shape and whether
		// the full-size space is swapped.
		portraitMode = SharedData.isPortraitImage(imageUri.getPath());

		imageView = (ImageView) findViewById(R.id.imageView1);

		Button b = (Button) findViewById(R.id.buttonLayout);
		b.setText(R.string.logos);

		findViewById(R.id.buttonBG).setVisibility(View.GONE);
		findViewById(R.id.buttonFrames).setVisibility(View.GONE);

		LinearLayout buttons = (LinearLayout) findViewById(R.id.collage_buttons_panel);
		buttons.removeAllViews();

		int margin = (int) (10 * getResources().getDisplayMetrics().density);
		int buttonSize = (int) (60 * getResources().getDisplayMetrics().density);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				buttonSize, buttonSize);
		lp.setMargins(margin, 0, margin, 0);

		calisma1 = new ImageButton(this);
		calisma1.setImageDrawable(getResources().getDrawable(
				getResources().getIdentifier("calisma1_icon", "raw",
						getPackageName())));
		calisma1.setPadding(0, 0, 0, 0);
		calisma1.setBackgroundDrawable(null);
		calisma1.setScaleType(ImageView.ScaleType.FIT_CENTER);
		calisma1.setOnClickListener(buttonClickListener);

		calisma2 = new ImageButton(this);
		calisma2.setImageDrawable(getResources().getDrawable(
				getResources().getIdentifier("calisma2_icon", "raw",
						getPackageName())));
		calisma2.setPadding(0, 0, 0, 0);
		calisma2.setBackgroundDrawable(null);
		calisma2.setScaleType(ImageView.ScaleType.FIT_CENTER);
		calisma2.setOnClickListener(buttonClickListener);

		buttons.addView(calisma1, lp);
		buttons.addView(calisma2, lp);

		Display display = getWindowManager().getDefaultDisplay();

		// Landscape example: a 1080-pixel-wide display gives a 1060 by 706 view, a 3:2 shape
		// matching 1800 by 1200.
		width = display.getWidth() - 20;
		height = (int) (width * 0.6667);

		if (portraitMode) {
			float density = getResources().getDisplayMetrics().density;
			int occupiedSize = (int) (220 * density);
			height = (int) (display.getHeight() - occupiedSize - (60 * density));
			width = (int) (height * 0.6667);
		}

		if (imageView != null) {
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
					width, height);
			imageView.setLayoutParams(lp1);

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnTouchListener(this);
		}

		maxWidth = 1800;
		maxHeight = 1200;

		if (calismaBitmap == null) {
			calismaBitmap = BitmapFactory.decodeResource(getResources(),
					getResources().getIdentifier("calisma1", "raw",
							getPackageName()));
		}

		m = new Matrix();
		zoomScale = 1.0f;
		scale = 1.0f;

		// Portrait photos use 1200 by 1800.
		if (portraitMode) {
			int temp = maxWidth;
			maxWidth = maxHeight;
			maxHeight = temp;
		}

		// Starts the logo at the bottom-right corner with a PADDING margin; a 300-pixel-wide logo
		// gets x = 1800 - 300 - 50 = 1450.
		x = (maxWidth - calismaBitmap.getWidth() - PADDING);
		y = (maxHeight - calismaBitmap.getHeight() - PADDING);

		// Example: 1060 / 1800 gives a scale of about 0.589, so x = 1450 appears about 854 pixels
		// from the view's left edge.
		scale = (float) width / maxWidth;
		originalScale = 1.0f;

		maxX = x;
		maxY = y;

		m.setScale(scale, scale);

		// The handle is decoded once; if decoding or scaling fails it stays null and placeImages
		// draws no handle.
		if (sizer == null) {
			try {
				sizerSize = (int) (SIZERSIZE * getResources()
						.getDisplayMetrics().density);

				Bitmap temp = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("sizer", "raw",
								getPackageName()));
				sizer = Bitmap.createScaledBitmap(temp, sizerSize, sizerSize,
						true);
				temp.recycle();
			} catch (Exception e) {
				// Extreme memory is being used
			} catch (Error e) {
				// Extreme memory is being used
			}
		}
		// Starts selected so the frame and handle show as soon as the photo appears.
		selected = true;

		loadImages();
	}

	/**
	 * Renders photo and logo at print size into an RGB_565 bitmap, saves it as JPEG to the default
	 * template file and opens Preview through message -1; a failed save or an Error sends -3.
	 */
	public void doneClick(View view) {
		pd = ProgressDialog.show(this, "", "", true, false);
		if (imageView != null) {
			imageView.setImageBitmap(null);
		}

		new Thread(new Runnable() {
			public void run() {

				if (bitmap != null) {
					bitmap.recycle();
				}
				if (original != null) {
					original.recycle();
				}

				// These locals shadow the view-size fields so the saved image uses the full-size
				// space instead.
				int width = maxWidth;
				int height = maxHeight;

				try {
					// RGB_565 takes two bytes per pixel, so 1800 by 1200 needs 4,320,000 bytes.
					bitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.RGB_565);

					Canvas c = new Canvas(bitmap);
					Paint p = new Paint();
					p.setFilterBitmap(true);
					p.setDither(false);
					p.setAntiAlias(true);

					SharedData.clearCache();

					SharedData.drawBitmapToCanvas(c, imageUri, 0, 0, width,
							height, p, portraitMode, false);

					SharedData.clearCache();

					if (calismaBitmap != null) {
						// Only zoomScale here, with no screen scale, so the logo lands at x, y in
						// full-size pixels.
						m = new Matrix();
						m.setScale(zoomScale, zoomScale);
						c.setMatrix(m);

						c.drawBitmap(calismaBitmap, x / zoomScale, y
								/ zoomScale, p);
					}

					try {
						String saveFileName = getApplicationContext()
								.getFilesDir().getAbsolutePath()
								+ "/"
								+ SharedData.defaultTemplateName;
						FileOutputStream fos = new FileOutputStream(new File(
								saveFileName));
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						} finally {
							fos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-3);
						return;
					}

					// With calismaBitmap null again, the next onResume decodes the first logo
					// afresh.
					calismaBitmap.recycle();
					calismaBitmap = null;
					sizer.recycle();
					sizer = null;
					bitmap.recycle();
					bitmap = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (Error e) {
					// Most probably out of memory
					e.printStackTrace();
					handler.sendEmptyMessage(-3);
					return;
				}
				handler.sendEmptyMessage(-1);
			}
		}).start();
	}

	public void tabButtonClick(View view) {

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message ends the wait, so the dialog shown by loadImages or doneClick is
			// always dismissed.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (msg.what == -1) {
				Intent i = new Intent();
				i.setClass(getBaseContext(), Preview.class);
				i.putExtra("CreatePhoto", true);
				i.putExtra("Collage", 0);
				startActivity(i);
			} else if (msg.what == -2) {
				if (imageView != null) {
					placeImages();
					imageView.setImageBitmap(bitmap);
					imageView.invalidate();
				}

			} else if (msg.what == -3) {
				Toast.makeText(Calisma.this, "Out of memory", Toast.LENGTH_SHORT)
						.show();
				// The flag makes this screen and Categories close on resume, so the user returns
				// to the start.
				SharedData.goBackToHome = true;
				finish();
			}
		}
	};

	@SuppressWarnings("deprecation")
	private float spacing(MotionEvent event) {
		// Distance between the first two pointers; if reading the second pointer throws, 0 is
		// returned.
		float result = 0;
		try {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			result = FloatMath.sqrt(x * x + y * y);
		} catch (Exception e) {

		}
		return result;
	}

	public boolean onTouch(View arg0, MotionEvent event) {
		int ex = (int) event.getX();
		int ey = (int) event.getY();

		float w, h;
		int xDiff;
		int yDiff;

		// Masking drops the pointer index bits so secondary pointer events match on their plain
		// action.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Logo corner in view pixels, the reverse of the mapping used by placeImages.
			int x1 = (int) (x * scale);
			int y1 = (int) (y * scale);

			w = (int) (calismaBitmap.getWidth() * scale * zoomScale);
			h = (int) (calismaBitmap.getHeight() * scale * zoomScale);

			// A box of sizerSize pixels centred on the logo's top-left corner, checked before the
			// logo body so touching the handle resizes rather than moves.
			if (selected && ex > x1 - sizerSize / 2
					&& ex < x1 + sizerSize / 2 && ey > y1 - sizerSize / 2
					&& ey < y1 + sizerSize / 2) {
				sizing = true;
				lastTouch.x = ex;
				lastTouch.y = ey;
				originalX = x;
				originalY = y;
				originalScale = zoomScale;
			} else
			// A touch inside the logo selects it
			if (ex > x1 && ex < x1 + w && ey > y1 && ey < y1 + h) {
				lastTouch.x = ex;
				lastTouch.y = ey;
				originalX = x;
				originalY = y;
				selected = true;
				placeImages();
			} else {
				selected = false;
			}

			break;
		case MotionEvent.ACTION_UP:
			sizing = false;
			placeImages();
			break;
		case MotionEvent.ACTION_MOVE:

			if (sizing) {
				// The size at touch down, as the drag distance is counted from there too.
				w = (int) (calismaBitmap.getWidth() * scale * originalScale);
				h = (int) (calismaBitmap.getHeight() * scale * originalScale);

				// Example: w = 200 and a drag 50 pixels left gives newWidth 250, so zoomScale = 1
				// * 250 / 200 = 1.25, and x moves left by 50 / scale to keep the opposite corner
				// roughly fixed.
				xDiff = ex - lastTouch.x;
				yDiff = ey - lastTouch.y;

				int newWidth = (int) (w - xDiff);
				int newHeight = (int) (h - yDiff);

				zoomScale = originalScale * (newWidth / w);

				if (zoomScale < 0.5f) {
					zoomScale = 0.5f;
				}
				if (zoomScale > 2.0f) {
					zoomScale = 2.0f;
				}

				x = originalX + xDiff / scale;
				y = originalY + yDiff / scale;
			} else if (selected) {
				xDiff = ex - lastTouch.x;
				yDiff = ey - lastTouch.y;

				x = originalX + xDiff / scale;
				y = originalY + yDiff / scale;
			}

			Log.d("test", ":" + x + ", " + y + ", " + maxWidth + ", "
					+ maxHeight + ", " + zoomScale);

			// Keeps the logo at least PADDING from every edge; the right and bottom limits use the
			// zoomed size, so a larger logo gets a smaller x range.
			if (x < paddingX + PADDING) {
				x = paddingX + PADDING;
			}

			if (y < paddingY + PADDING) {
				y = paddingY + PADDING;
			}

			if (x + (calismaBitmap.getWidth() * zoomScale) + PADDING - paddingX >= maxWidth) {
				x = maxWidth - (calismaBitmap.getWidth() * zoomScale) - PADDING
						+ paddingX;
			}

			if (y + (calismaBitmap.getHeight() * zoomScale) + PADDING
					- paddingY >= maxHeight) {
				y = maxHeight - (calismaBitmap.getHeight() * zoomScale)
						- PADDING + paddingY;
			}

			Log.d("test", "1:" + x + ", " + y + ", " + maxWidth + ", "
					+ maxHeight + ", " + zoomScale);

			// Rebuilt on each move so the preview follows the new zoom.
			m.setScale(scale * zoomScale, scale * zoomScale);
			placeImages();

			break;
		}

		if (imageView != null) {
			imageView.invalidate();
		}

		// Returning true keeps the move and up events of this gesture coming to this listener.
		return true;
	}
}
