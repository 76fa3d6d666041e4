/*
 * Robolectric tests of the panorama preview. A 3600 x 1200 photo, red on its left half and blue on
 * its right, is picked from the panorama entry of Categories. It is printed over Wi-Fi as one, two
 * and three pages, and the page sizes, the page order and the file lengths are checked. One test
 * leaves the screen while its page workers run and prints after returning. end() destroys the
 * screen and closes the printer after every test.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.widget.GridView;

import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollephoto.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {

	private Printer printer;
	private ActivityController<?> panorama;

	@After
	public void end() {
		if (panorama != null)
			panorama.pause().stop().destroy();
		if (printer != null)
			printer.close();
	}

	/** A 3:1 photo, its left half red and its right half blue. */
	private static File wide(File dir) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(3600, 1200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// Columns 0 to 1799 stay red and columns 1800 to 3599 turn blue.
		c.drawRect(1800, 0, 3600, 1200, blue);
		File file = new File(dir, "Camera/wide.jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	@Test
	public void startedWithoutAPictureCloses() {
		// An activity built without an intent extra must finish during create.
		assertTrue(Robolectric.buildActivity(PanoramaPreview.class).create().get().isFinishing());
	}

	@Test
	public void leavingWhileThePagesArePreparedAndComingBackPrints() throws Exception {
		File wide = wide(pictures());
		// The panorama flow is run with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();
		choose((ImageSelector) tap(categories(main, com.nordavex.photocubeair.R.id.btnPanorama), 0), wide);
		panorama = open(next(main));
		settle();

		panorama.get().findViewById(R.id.button_print).performClick();
		panorama.pause().stop();
		// The test waits until no thread is running PanoramaPreview's inner classes, so the page
		// work has ended while the screen is stopped.
		waitForWorkers(PanoramaPreview.class);
		assertFalse(panorama.get().isFinishing());
		panorama.restart().resume();
		// The old dialog's title view is cleared, so pickPrinter() waits for the dialog of this
		// new print.
		Connection.alertTitleView = null;
		panorama.get().findViewById(R.id.button_print).performClick();
		pickPrinter();
		waitForTitle(R.string.success);
		waitFor("the print job", () -> printer.jobs.size() == 1);
		// The print after returning sends three pages, the count that this flow produces without
		// choosing a type.
		assertEquals(3, printer.jobs.get(0).files.size());
		dialogButton().performClick();
	}

	@Test
	public void panoramaPrintsOneTwoAndThreePages() throws Exception {
		File dir = pictures();
		photo(dir, "Camera/normal.jpg", 1200, 800, Color.GREEN);
		File wide = wide(dir);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();

		ImageSelector selector = (ImageSelector) tap(categories(main, com.nordavex.photocubeair.R.id.btnPanorama), 0);
		choose(selector, wide);
		// The 1200 x 800 green photo does not appear in the panorama grid; only the wide photo
		// does.
		assertEquals(1, ((GridView) selector.findViewById(R.id.gridview)).getAdapter().getCount());
		panorama = open(next(main));
		settle();

		// Each pair holds a popup button id and the number of pages it should print.
		int[][] types = { { R.id.panorama_onepage, 1 }, { R.id.panorama_twopage, 2 }, { R.id.panorama_threepage, 3 } };
		for (int[] type : types) {
			panorama.get().findViewById(R.id.button_panoramatypes).performClick();
			popupButton(type[0]);
			int before = printer.jobs.size();
			// The title view is cleared so each print waits for a fresh dialog and not the
			// previous success.
			Connection.alertTitleView = null;
			settle();
			panorama.get().findViewById(R.id.button_print).performClick();
			pickPrinter();
			waitForTitle(R.string.success);
			waitFor("the print job", () -> printer.jobs.size() > before);
			Printer.Job job = printer.jobs.get(before);
			assertEquals(type[1], job.files.size());
			for (int i = 0; i < job.files.size(); i++) {
				File page = job.files.get(i);
				// Each page's length on disk must match the size the printer recorded for it.
				assertEquals(job.sizes[i], page.length());
				BitmapFactory.Options size = new BitmapFactory.Options();
				size.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(page.getAbsolutePath(), size);
				// Every page comes out 1800 x 1200, whatever the number of pages.
				assertEquals(1800, size.outWidth);
				assertEquals(1200, size.outHeight);
			}
			dialogButton().performClick();
			settle();
		}
		// the pages go rightmost first
		Printer.Job three = printer.jobs.get(2);
		// In the three-page job, page 0 comes from the rightmost third (x 2400 to 3599), which is
		// all blue.
		assertTrue(near(Color.BLUE, pixel(three.files.get(0), 1700, 600)));
		// Page 2 comes from the leftmost third (x 0 to 1199), which is all red.
		assertTrue(near(Color.RED, pixel(three.files.get(2), 100, 600)));
	}
}
