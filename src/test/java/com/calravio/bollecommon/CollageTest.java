package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollephoto.Main;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class CollageTest {

	private Printer printer;
	private File a, b;
	private ActivityController<?> preview, screen;

	@After
	public void end() {
		// A test may leave a Preview open and a printer running.
		if (preview != null)
			preview.pause().stop().destroy();
		if (printer != null)
			printer.close();
	}

	/** Picks the fixed layout (the layout tab's button 2), background 3 and frame 1. */
	private static void fixedLayoutBackground3Frame1(Collage collage) {
		collage.findViewById(2).performClick();
		settle();
		collage.findViewById(R.id.buttonBG).performClick();
		collage.findViewById(3).performClick();
		settle();
		collage.findViewById(R.id.buttonFrames).performClick();
		collage.findViewById(1).performClick();
		settle();
	}

	@Test
	public void landscapeCollageWithFixedLayoutBackgroundAndFrame() throws Exception {
		Main main = twoPhotos();
		Collage collage = collage(tap(categories(main, com.nordavex.photocubeair.R.id.btnCreatePoto), 1), 0);
		fixedLayoutBackground3Frame1(collage);

		File printed = done(collage).files.get(0);
		// the fixed cells, the background between them, the frame's border and corner
		assertTrue(near(colour(0), pixel(printed, 457, 600)));
		assertTrue(near(colour(1), pixel(printed, 1341, 600)));
		// The background tiles every 120 pixels, so 899, 600 shows the tile's pixel at 59, 0.
		assertTrue(near(raw("bg_pattern_big_3").getPixel(899 % 120, 600 % 120), pixel(printed, 899, 600)));
		// The top border repeats every 120 pixels along x, so 900 is 60 into a tile.
		assertTrue(near(raw("frame_1_border").getPixel(900 % 120, 20), pixel(printed, 900, 20)));
		assertTrue(near(raw("frame_1_corner").getPixel(20, 20), pixel(printed, 20, 20)));
	}

	@Test
	public void backgroundAndFrameStayWhenTheScreenComesBack() throws Exception {
		Collage collage = collage(tap(categories(twoPhotos(), com.nordavex.photocubeair.R.id.btnCreatePoto), 1), 0);
		fixedLayoutBackground3Frame1(collage);
		// away to another app and back
		screen.pause().stop().restart().resume();
		settle();

		File printed = done(collage).files.get(0);
		assertTrue(near(raw("bg_pattern_big_3").getPixel(899 % 120, 600 % 120), pixel(printed, 899, 600)));
		assertTrue(near(raw("frame_1_corner").getPixel(20, 20), pixel(printed, 20, 20)));
	}

	@Test
	public void portraitCollageMovesTurnsAndScalesAPhoto() throws Exception {
		Main main = twoPhotos();
		Collage collage = collage(tap(categories(main, com.nordavex.photocubeair.R.id.btnCreatePoto), 1), 1);
		View view = collage.findViewById(R.id.imageView1);
		// the free layout on 165 x 248 pixels (scale 0.1375): the first photo, 141 x 94 turned -6
		// degrees about 82, 63, is dragged 57 pixels down (413 on the print)
		touch(view, MotionEvent.ACTION_DOWN, 82, 63);
		touch(view, MotionEvent.ACTION_MOVE, 82, 120);
		touch(view, MotionEvent.ACTION_UP, 82, 120);
		settle();
		touch(view, MotionEvent.ACTION_DOWN, 82, 120);
		touch(view, MotionEvent.ACTION_UP, 82, 120);
		settle();
		// its turn handle (bottom-right corner, about 157, 159) goes out along the diagonal to
		// 294, 261: upright and twice as big
		touch(view, MotionEvent.ACTION_DOWN, 157, 159);
		touch(view, MotionEvent.ACTION_MOVE, 294, 261);
		touch(view, MotionEvent.ACTION_UP, 294, 261);
		settle();

		// on 1200 x 1800: 2046 x 1364 about 600, 870, so its top edge is level at 188
		File printed = done(collage).files.get(0);
		assertTrue(near(colour(0), pixel(printed, 600, 870)));
		// 2046 wide about 600 spans -423 to 1623, so x 40 is still inside the photo.
		assertTrue(near(colour(0), pixel(printed, 40, 870)));
		// 1364 / 2 = 682 above 870 gives 188. The same top at x 100 and 1100, within 15, shows the
		// photo is level.
		assertEquals(188, top(printed, 100, 870), 15);
		assertEquals(188, top(printed, 1100, 870), 15);
	}

	@Test
	public void panoramaCollagesPrintTheirPages() throws Exception {
		Main main = twoPhotos();
		Categories panoramas = categories(main, com.nordavex.photocubeair.R.id.btnPanorama);
		for (int pages = 2; pages <= 3; pages++) {
			// Thumb 0 is the two-page set and thumb 1 the three-page one.
			Collage collage = collage(tap(panoramas, 1), pages - 2);
			// the background tab comes first: background 2
			collage.findViewById(2).performClick();
			settle();

			Printer.Job job = done(collage);
			assertEquals(pages, job.panoramaMode);
			assertEquals(pages, job.files.size());
			// each photo's centre on its page; pages overlap by 236 and go rightmost first
			String set = pages == 2 ? "pano_collage_2page_free" : "pano_collage_3page_free";
			List<TemplateSet.Template.Layer> layers = TemplateSet.loadTemplateSet(main, set).templates.get(0).layers;
			for (int i = 0; i < 2; i++) {
				// Pages start every 1564 pixels, and the last page takes everything beyond. For
				// example, x 2000 is at 436 on page 1.
				int x = layers.get(i).center.x, page = Math.min(x / 1564, pages - 1);
				assertTrue(near(colour(i), pixel(job.files.get(pages - 1 - page), x - page * 1564, 600)));
			}
			// The leftmost page, which is the last file, shows background 2 at its corner.
			assertTrue(near(raw("bg_pattern_big_2").getPixel(10, 10), pixel(job.files.get(pages - 1), 10, 10)));
			// Closed here because each pass opens a new Preview, and @After ends only the last.
			preview.pause().stop().destroy();
			preview = null;
		}
	}

	@Test
	public void collageWaitsForItsFewestPhotos() throws Exception {
		ImageSelector selector = selector(tap(categories(twoPhotos(), com.nordavex.photocubeair.R.id.btnCreatePoto), 1), 0);
		View ok = selector.findViewById(R.id.btnImageSelectionOK);
		choose(selector, a);
		// One photo is too few for this template, so OK stays hidden.
		assertEquals(View.GONE, ok.getVisibility());
		choose(selector, b);
		assertEquals(View.VISIBLE, ok.getVisibility());
		stopLoading();
	}

	// --- the way through the screens

	/** Two photos in the media store, red and blue; Main started, with the printer on. */
	private Main twoPhotos() throws Exception {
		File pictures = pictures();
		a = photo(pictures, "Camera/a.jpg", 1200, 800, Color.rgb(200, 40, 40));
		b = photo(pictures, "Camera/b.jpg", 1200, 800, Color.rgb(40, 40, 200));
		Main main = start();
		// This printer is reached over Wi-Fi.
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();
		return main;
	}

	/** Taps the template's thumb in CreatePhoto: the image selector for its photos. */
	private static ImageSelector selector(Activity created, int thumb) throws Exception {
		Gallery coverflow = created.findViewById(R.id.coverflow);
		// The item id passed is the position, which is what ThumbAdapter.getItemId returns.
		coverflow.performItemClick(coverflow.getChildAt(thumb), thumb, thumb);
		return (ImageSelector) open(next(created)).get();
	}

	/** Chooses both photos for the template, OK: the collage screen, drawn. */
	private Collage collage(Activity created, int thumb) throws Exception {
		ImageSelector selector = selector(created, thumb);
		choose(selector, a, b);
		stopLoading();
		selector.findViewById(R.id.btnImageSelectionOK).performClick();
		screen = open(next(selector));
		settle();
		return (Collage) screen.get();
	}

	/** Done, then Preview, and its print. */
	private Printer.Job done(Collage collage) throws Exception {
		view(collage, "button_done").performClick();
		preview = open(next(collage));
		return print(preview.get(), printer);
	}

	/** The colour of the chosen photo in the collage's order. */
	private static int colour(int i) {
		// imagesToPrint holds the chosen files in collage order, which need not be a then b.
		return pixel(new File(SharedData.imagesToPrint.get(i)), 10, 10);
	}

	/** The first row above y whose colour is no longer the photo's at x, y. */
	private static int top(File picture, int x, int y) {
		Bitmap bmp = BitmapFactory.decodeFile(picture.getAbsolutePath());
		int colour = bmp.getPixel(x, y);
		// Climbs while the pixel above is near. The result is the highest matching row, or 0 at
		// the top edge.
		while (y > 0 && near(colour, bmp.getPixel(x, y - 1)))
			y--;
		return y;
	}
}
