// Stand-in for the native library BolleCommon (libBolleCommon.so), which isn't available here:
// a Robolectric shadow of SharedData doing the natives the app calls with android.graphics.
// Being a shadow makes SharedData instrumented, and Robolectric then turns its
// System.loadLibrary("BolleCommon") into a no-op; the other natives stay unimplemented.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.calravio.bollecommon.SharedData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

// SharedData is the app's Application, so this extends ShadowApplication (shadowOf(app) stays usable).
@Implements(SharedData.class)
public class ShadowSharedData extends ShadowApplication {

	private static String editSource;
	private static String editTarget;

	// preparePrint(out, partition, width, height, path0..3, orientation0..3)
	@Implementation
	protected static void preparePrint(String out, int partition, int width, int height, String path0, String path1, String path2, String path3, int orientation0, int orientation1, int orientation2, int orientation3) {
		Bitmap print = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(print);
		c.drawColor(Color.WHITE);
		if (partition == 0) {
			drawCropped(c, load(path0, orientation0), new Rect(0, 0, width, height));
		} else if (partition == 1) {
			if (width >= height) {
				drawCropped(c, load(path0, orientation0), new Rect(0, 0, width / 2, height));
				drawCropped(c, load(path1, orientation1), new Rect(width / 2, 0, width, height));
			} else {
				drawCropped(c, load(path0, orientation0), new Rect(0, 0, width, height / 2));
				drawCropped(c, load(path1, orientation1), new Rect(0, height / 2, width, height));
			}
		} else {
			drawCropped(c, load(path0, orientation0), new Rect(0, 0, width / 2, height / 2));
			drawCropped(c, load(path1, orientation1), new Rect(0, height / 2, width / 2, height));
			drawCropped(c, load(path2, orientation2), new Rect(width / 2, 0, width, height / 2));
			drawCropped(c, load(path3, orientation3), new Rect(width / 2, height / 2, width, height));
		}
		save(print, out, Bitmap.CompressFormat.JPEG);
	}

	// preparePanorama(path, dir, transX, transY, scale, minZoom, overlap, type): transX/transY are the
	// preview matrix offsets already multiplied by canvas width / preview bitmap width, scale the
	// preview matrix scale; pano1.jpg is the leftmost page.
	@Implementation
	protected static void preparePanorama(String path, String dir, float transX, float transY, float scale, float minZoom, int overlap, int type) {
		int pages = (type == 0) ? 1 : type;
		int width = pages * 1800 - (pages - 1) * overlap;
		Bitmap photo = load(path, SharedData.getOrientation(path));
		Bitmap canvasBitmap = Bitmap.createBitmap(width, 1200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(canvasBitmap);
		c.drawColor(Color.WHITE);
		if (photo != null) {
			// the preview bitmap covers a frame of the canvas's aspect: undo its scale to that frame
			float cover = Math.max((float) width / photo.getWidth(), 1200f / photo.getHeight());
			float toFrame = cover * photo.getWidth() / width;
			Matrix m = new Matrix();
			m.setScale(scale * cover, scale * cover);
			m.postTranslate(transX * toFrame, transY * toFrame);
			c.drawBitmap(photo, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		for (int i = 0; i < pages; i++) {
			Bitmap page = Bitmap.createBitmap(canvasBitmap, i * (1800 - overlap), 0, 1800, 1200);
			save(page, dir + "/pano" + (i + 1) + ".jpg", Bitmap.CompressFormat.JPEG);
		}
	}

	@Implementation
	protected static void DoTransform(String template, String cropped, String overlay, int w, int h, int TLx, int TLy, int TRx, int TRy, int BRx, int BRy, int BLx, int BLy, int border, int r, int g, int b, int alpha, int overlayX, int overlayY) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inMutable = true;
		Bitmap target = BitmapFactory.decodeFile(template, opts);
		Bitmap photo = BitmapFactory.decodeFile(cropped);
		Canvas c = new Canvas(target);
		Path quad = new Path();
		quad.moveTo(TLx, TLy);
		quad.lineTo(TRx, TRy);
		quad.lineTo(BRx, BRy);
		quad.lineTo(BLx, BLy);
		quad.close();
		if (photo != null) {
			Matrix m = new Matrix();
			m.setPolyToPoly(new float[] {0, 0, photo.getWidth(), 0, photo.getWidth(), photo.getHeight(), 0, photo.getHeight()}, 0,
					new float[] {TLx, TLy, TRx, TRy, BRx, BRy, BLx, BLy}, 0, 4);
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
			p.setAlpha(255 - alpha);
			c.drawBitmap(photo, m, p);
		}
		if (border > 0) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(border);
			p.setColor(Color.rgb(r, g, b));
			c.drawPath(quad, p);
		}
		if (overlay != null && new File(overlay).exists()) {
			Bitmap over = BitmapFactory.decodeFile(overlay);
			if (over != null)
				c.drawBitmap(over, overlayX, overlayY, null);
		}
		save(target, template, "image/png".equals(opts.outMimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
	}

	@Implementation
	protected static void loadImageForEdit(String src, String dst) {
		editSource = src;
		editTarget = dst;
	}

	// amount > 0 sharpens (unsharp mask of strength amount), amount < 0 blends towards the 3x3 box
	// blur (-2 is the blur itself), 0 keeps the pixels.
	@Implementation
	protected static void sharpen(float amount) {
		Bitmap src = BitmapFactory.decodeFile(editSource);
		if (src == null)
			return;
		int w = src.getWidth(), h = src.getHeight();
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		float t = (amount < 0) ? amount / 2 : amount;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int[] sum = new int[3];
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int px = in[Math.min(h - 1, Math.max(0, y + dy)) * w + Math.min(w - 1, Math.max(0, x + dx))];
						sum[0] += (px >> 16) & 0xff;
						sum[1] += (px >> 8) & 0xff;
						sum[2] += px & 0xff;
					}
				}
				int px = in[y * w + x];
				int[] v = {(px >> 16) & 0xff, (px >> 8) & 0xff, px & 0xff};
				for (int k = 0; k < 3; k++)
					v[k] = Math.min(255, Math.max(0, Math.round(v[k] + t * (v[k] - sum[k] / 9f))));
				out[y * w + x] = Color.rgb(v[0], v[1], v[2]);
			}
		}
		save(Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888), editTarget, Bitmap.CompressFormat.JPEG);
	}

	@Implementation
	protected static void finishEdit() {
		editSource = null;
		editTarget = null;
	}

	// Decodes a photo and turns it upright by its EXIF orientation code, the way
	// SharedData.getScaledAndRotatedBitmap does (3/4: 180, 5/6: 90 clockwise, 7/8: 90 counter-clockwise).
	private static Bitmap load(String path, int orientation) {
		if (path == null)
			return null;
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp == null)
			return null;
		int angle = (orientation == 3 || orientation == 4) ? 180 : (orientation == 5 || orientation == 6) ? 90 : (orientation == 7 || orientation == 8) ? 270 : 0;
		if (angle == 0)
			return bmp;
		Matrix m = new Matrix();
		m.setRotate(angle);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}

	// Scales the bitmap to fill dst and crops the overflow evenly from both sides.
	private static void drawCropped(Canvas c, Bitmap bmp, Rect dst) {
		if (bmp == null)
			return;
		float scale = Math.max((float) dst.width() / bmp.getWidth(), (float) dst.height() / bmp.getHeight());
		int sw = Math.round(dst.width() / scale), sh = Math.round(dst.height() / scale);
		int sx = (bmp.getWidth() - sw) / 2, sy = (bmp.getHeight() - sh) / 2;
		c.drawBitmap(bmp, new Rect(sx, sy, sx + sw, sy + sh), dst, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	private static void save(Bitmap bmp, String path, Bitmap.CompressFormat format) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			bmp.compress(format, 95, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
