/*
 * A Robolectric test that selects three coloured photos in the image selector's multi-select mode
 * and prints them over Wi-Fi to a printer started in the app's files directory. It checks that
 * each print job carries the right colour in grid order. A fourth, older photo is left unselected.
 * end() tears down the print screen and closes the printer.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.ListView;

import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollephoto.Main;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class MultiPrintTest {

	/**
	 * Both fields are released in end() even when an assertion fails midway.
	 */
	private Printer printer;
	private ActivityController<?> multiPrint;

	@After
	public void end() {
		if (multiPrint != null)
			multiPrint.pause().stop().destroy();
		if (printer != null)
			printer.close();
	}

	@Test
	public void everySelectedPhotoIsPrinted() throws Exception {
		File dir = pictures();
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		File[] photos = new File[colors.length];
		for (int i = 0; i < colors.length; i++) {
			photos[i] = photo(dir, "Camera/photo" + i + ".jpg", 1200, 800, colors[i]);
			// newest first: the grid, and so the print order, is photo0, photo1, photo2
			photos[i].setLastModified(1700000000000L - i * 60000);
		}
		// The black photo is older than the three selected ones, so it appears last in the grid
		// and is never tapped.
		photo(dir, "Camera/unselected.jpg", 1200, 800, Color.BLACK).setLastModified(1600000000000L);
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();

		main.findViewById(com.nordavex.photocubeair.R.id.btnChosePoto).performClick();
		ImageSelector selector = (ImageSelector) open(next(main)).get();
		ListView albums = selector.findViewById(R.id.imageBucketList);
		// All photos are in Camera, so exactly one album is expected.
		waitFor("the album", () -> albums.isShown() && albums.getAdapter().getCount() == 1);
		shadowOf(albums).performItemClick(0);
		// The selection-mode button lets several photos be tapped before OK.
		selector.findViewById(R.id.btnImageSelectionMode).performClick();
		choose(selector, photos);
		selector.findViewById(R.id.btnImageSelectionOK).performClick();
		multiPrint = open(next(main));
		pickPrinter();
		waitFor("three prints", () -> printer.jobs.size() == 3);
		// The success title is awaited after the third job, so the dialog has finished the run.
		waitForTitle(R.string.success);

		for (int i = 0; i < colors.length; i++)
			assertTrue(near(colors[i], pixel(printer.jobs.get(i).files.get(0), 900, 600)));
		assertEquals(3, printer.jobs.size());
	}
}
