/*
 * Drives the photo preview screen under Robolectric and checks what reaches a Printer object. It
 * covers photos placed in 2-up and 4-up partitions, the chosen number of copies, the
 * low-resolution alert and the saved composition. Each test makes photos of a given size and
 * colour with the Jobs helpers, opens Main and then a Preview controller, and reads colours back
 * from the printed or saved file at chosen pixels. The preview and printer fields are shared
 * between a test and end(); replaceCell and latestAlert are the common steps for changing a cell
 * and finding the last alert.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollephoto.Main;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class PreviewPrintTest {

	private Printer printer;
	private ActivityController<?> preview;

	/**
	 * Runs after every test, passed or failed. The activity goes down in lifecycle order before
	 * the printer is closed, and each field is checked for null because a test can stop before
	 * setting it.
	 */
	@After
	public void end() {
		if (preview != null)
			preview.pause().stop().destroy();
		if (printer != null)
			printer.close();
	}

	private Main startWithPrinter() throws Exception {
		Main main = start();
		// The printer's folder lies under Main's files directory, so Main must exist before the
		// Printer is built; startWifi returns the printer, so the field holds it already started.
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();
		return main;
	}

	/** Touches the preview at a fraction of its size and gives the cell the photo chosen in the image selector. */
	private void replaceCell(float fx, float fy, File photo) throws Exception {
		Activity p = preview.get();
		View image = p.findViewById(R.id.mainLayout);
		// The fractions pick the cell. In 2-up, (0.75, 0.5) lands in the middle of the right half;
		// in 4-up, (0.75, 0.25) and (0.75, 0.75) land in the top-right and bottom-right quarters.
		touch(image, MotionEvent.ACTION_DOWN, image.getWidth() * fx, image.getHeight() * fy);
		// The touch makes the preview start the image selector for a result. The intent is kept so
		// the result can be routed back to the same request.
		Intent pick = next(p);
		ImageSelector selector = (ImageSelector) open(pick).get();
		choose(selector, photo);
		// The selector finishes by itself after a choice, and its result code and intent are read
		// only after that.
		waitFor("the selector to return", selector::isFinishing);
		// The selector's result is handed to the preview by hand through the shadow, for the
		// request started by the touch.
		shadowOf(p).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
	}

	/** The alert dialog shown last, progress dialogs left out. */
	private static AlertDialog latestAlert() {
		AlertDialog latest = null;
		// ProgressDialog extends AlertDialog, so it has to be left out explicitly. The loop keeps
		// the last match, giving the most recently shown alert, or null when none was shown.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				latest = (AlertDialog) d;
		return latest;
	}

	@Test
	public void twoUpAndFourUpPrintEachPhotoInItsCell() throws Exception {
		File dir = pictures();
		File red = photo(dir, "Camera/red.jpg", 1200, 800, Color.RED);
		File green = photo(dir, "Camera/green.jpg", 1200, 800, Color.GREEN);
		File blue = photo(dir, "Camera/blue.jpg", 1200, 800, Color.BLUE);
		File yellow = photo(dir, "Camera/yellow.jpg", 1200, 800, Color.YELLOW);
		Main main = startWithPrinter();
		preview = preview(main, red);
		settle();

		printsRedThenGreenIn2up(green);
		settle();

		preview.get().findViewById(R.id.button_partition).performClick();
		popupButton(R.id.partition_4up);
		settle();
		replaceCell(0.75f, 0.25f, blue);
		replaceCell(0.75f, 0.75f, yellow);
		// In 4-up the two photos placed earlier take the left column, red on top and green below,
		// so only the right column's cells were replaced. Points at y 300 and 900 fall in the top
		// and bottom rows, and x 450 and 1350 fall in the left and right columns.
		File fourUp = print(preview.get(), printer).files.get(0);
		assertTrue(near(Color.RED, pixel(fourUp, 450, 300)));
		assertTrue(near(Color.GREEN, pixel(fourUp, 450, 900)));
		assertTrue(near(Color.BLUE, pixel(fourUp, 1350, 300)));
		assertTrue(near(Color.YELLOW, pixel(fourUp, 1350, 900)));
	}

	/** Chooses 2-up, puts the green photo in the right cell and checks the print: red, then green. */
	private void printsRedThenGreenIn2up(File green) throws Exception {
		// Before this step the red photo fills the only cell, so 2-up puts it on the left and only
		// the right cell needs a new photo.
		preview.get().findViewById(R.id.button_partition).performClick();
		popupButton(R.id.partition_2up);
		settle();
		replaceCell(0.75f, 0.5f, green);
		File twoUp = print(preview.get(), printer).files.get(0);
		// x 450 and 1350 are a quarter and three quarters of 1800, the middles of the left and
		// right cells for a print of that width, both sampled at height 600.
		assertTrue(near(Color.RED, pixel(twoUp, 450, 600)));
		assertTrue(near(Color.GREEN, pixel(twoUp, 1350, 600)));
	}

	@Test
	public void sharedPhotoPrintsInTheChosenPartition() throws Exception {
		File dir = pictures();
		File red = photo(dir, "Camera/red.jpg", 1200, 800, Color.RED);
		File green = photo(dir, "Camera/green.jpg", 1200, 800, Color.GREEN);
		// Main is started with a share intent carrying the red photo's file URI, as another app
		// would send it, instead of through the picker.
		Main main = start(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), Main.class)
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(red)));
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();
		// The share makes Main start Preview by itself, and next picks up that intent.
		preview = open(next(main));
		settle();

		printsRedThenGreenIn2up(green);
	}

	@Test
	public void chosenCopiesReachThePrinter() throws Exception {
		File red = photo(pictures(), "Camera/red.jpg", 1200, 800, Color.RED);
		Main main = startWithPrinter();
		preview = preview(main, red);
		settle();

		preview.get().findViewById(R.id.button_copies).performClick();
		popupButton(R.id.copies_3);
		// The chosen 3 is read from the job the printer received, not from the screen.
		assertEquals(3, print(preview.get(), printer).copies);
	}

	@Test
	public void smallPhotosShowTheQualityAlert() throws Exception {
		File dir = pictures();
		File small = photo(dir, "Camera/small.jpg", 800, 600, Color.RED);
		File smaller = photo(dir, "Camera/smaller.jpg", 640, 480, Color.GREEN);
		Main main = startWithPrinter();
		preview = preview(main, small);
		// An 800 by 600 photo raises the alert as soon as Preview opens, before any settle.
		AlertDialog first = latestAlert();
		assertEquals("Resolution too low for good quality print", shadowOf(first).getMessage().toString());
		// The alert is dismissed with its negative button before the next photo is chosen.
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();

		replaceCell(0.5f, 0.5f, smaller);
		AlertDialog second = latestAlert();
		// The smaller 640 by 480 photo must bring a new dialog object, not the first one again.
		assertNotSame(first, second);
		assertTrue(second.isShowing());
		assertEquals("Quality Alert", shadowOf(second).getTitle().toString());
		second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		// After the second alert is dismissed, the print still holds the green replacement at x
		// 900, y 600.
		assertTrue(near(Color.GREEN, pixel(print(preview.get(), printer).files.get(0), 900, 600)));
	}

	@Test
	public void saveWritesTheCompositionToThePictures() throws Exception {
		File red = photo(pictures(), "Camera/red.jpg", 1200, 800, Color.RED);
		Main main = start();
		// Goes through the create path instead of the picker: index 6 of the btnCreatePoto
		// categories opens a selector, the photo goes to Edit, and doneClick leads on to Preview.
		Activity selector = tap(categories(main, com.nordavex.photocubeair.R.id.btnCreatePoto), 6);
		choose((ImageSelector) selector, red);
		Edit edit = (Edit) open(next(main)).get();
		settle();
		// The null view argument works only as long as doneClick does not read it.
		edit.doneClick(null);
		preview = open(next(edit));
		settle();

		preview.get().findViewById(R.id.button_save).performClick();
		// The label shows the saved string right after the click with no settle in between, so
		// saving completes within the click.
		assertEquals(preview.get().getString(R.string.saved), ((TextView) preview.get().findViewById(R.id.label_save)).getText().toString());
		File[] saved = new File(Environment.getExternalStorageDirectory(), SharedData.appName).listFiles((d, name) -> name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		// Exactly one .jpg may be in the appName folder of external storage, and it must match the
		// file named defaultTemplateName in the app's files byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(main.getFilesDir(), SharedData.defaultTemplateName).toPath()), Files.readAllBytes(saved[0].toPath()));
		assertTrue(near(Color.RED, pixel(saved[0], 100, 100)));
	}
}
