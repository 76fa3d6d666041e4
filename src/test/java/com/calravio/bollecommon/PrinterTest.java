/*
 * Covers printing through the dock connection and the printer's answers. The cases are the dock
 * prompt when Wi-Fi is not available, the bundled test print, a camera photo, a firmware update,
 * and error titles and messages. Connection holds the context and the dialog views as static
 * fields, which text, message and printOnDock read. printOnDock clears Connection's title view and
 * waits until a new dialog sets it, so each press is checked against its own dialog. Per test, the
 * Printer is started over Wi-Fi, over the dock, or left unstarted.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.calravio.bollephoto.Main;

import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

	private Printer printer;
	private ActivityController<?> preview;

	@After
	public void end() {
		if (preview != null)
			preview.pause().stop().destroy();
		if (printer != null)
			printer.close();
	}

	/**
	 * Connection.context must be set before this is called, or the call throws
	 * NullPointerException.
	 */
	private static String text(int id) {
		return Connection.context.getString(id);
	}

	private static String message() {
		// Throws NullPointerException when Connection has no message view set.
		return Connection.alertMessageView.getText().toString();
	}

	/** Opens the test print's Preview from Main. */
	private ActivityController<?> testPrint(Main main) throws ClassNotFoundException {
		main.findViewById(com.nordavex.photocubeair.R.id.TestPrintButton).performClick();
		ActivityController<?> test = open(next(main));
		settle();
		return test;
	}

	/** Presses print; the dock printer connects to the app's server by itself. */
	private void printOnDock() {
		// Cleared first so the wait below ends only on the dialog raised by this press, not on a
		// view left from an earlier one.
		Connection.alertTitleView = null;
		settle();
		preview.get().findViewById(R.id.button_print).performClick();
		waitFor("the connection dialog", () -> Connection.alertTitleView != null);
	}

	@Test
	public void noWifiPrinterAsksForTheDockAndPrintsThere() throws Exception {
		File red = photo(pictures(), "Camera/red.jpg", 1200, 800, Color.RED);
		Main main = start();
		// The printer is built without startWifi or startDock, so nothing answers when print is
		// pressed.
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer"));
		preview = preview(main, red);
		settle();

		printOnDock();
		waitForTitle(R.string.connect_the_device);
		assertEquals(text(R.string.wifi_not_available), message());
		// No job exists while only the dock prompt is showing.
		assertTrue(printer.jobs.isEmpty());

		// Starting the dock while the prompt is open lets the same print go on to success without
		// another press.
		printer.startDock();
		waitForTitle(R.string.success);
		assertEquals(1, printer.jobs.size());
		assertTrue(near(Color.RED, pixel(printer.jobs.get(0).files.get(0), 900, 600)));
	}

	@Test
	public void testPrintSendsTheTestImage() throws Exception {
		Main main = start();
		// Started only on the dock, so the test print has to go through the dock connection.
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startDock();
		preview = testPrint(main);
		printOnDock();
		waitForTitle(R.string.success);

		Bitmap asset;
		try (InputStream in = main.getAssets().open("testprint.jpg")) {
			asset = BitmapFactory.decodeStream(in);
		}
		File printed = printer.jobs.get(0).files.get(0);
		// Four points along y 300 are compared with the same points of the testprint.jpg asset,
		// using near rather than exact equality.
		for (int[] block : new int[][] { { 180, 300 }, { 540, 300 }, { 720, 300 }, { 1620, 300 } })
			assertTrue(near(asset.getPixel(block[0], block[1]), pixel(printed, block[0], block[1])));
	}

	@Test
	public void takenPhotoIsPrinted() throws Exception {
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();
		main.findViewById(com.nordavex.photocubeair.R.id.bthTakePoto).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(new File(out.getPath()).getParentFile(), new File(out.getPath()).getName(), 1200, 800, Color.GREEN);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

		preview = open(next(main));
		settle();
		assertTrue(near(Color.GREEN, pixel(print(preview.get(), printer).files.get(0), 900, 600)));
	}

	@Test
	public void oldFirmwareIsUpdatedOnTheDock() throws Exception {
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer"));
		printer.firmwareMinor = 78;
		// firmwareMinor is changed before startDock, so the printer already holds this value when
		// the test print connects.
		printer.startDock();
		preview = testPrint(main);
		printOnDock();
		waitForTitle(R.string.success);

		byte[] firmware;
		try (InputStream in = main.getAssets().open("firmware_cnxn.png")) {
			firmware = in.readAllBytes();
		}
		// After success, the dialog's last message is the wait text, and the printer holds exactly
		// the bytes of the firmware_cnxn.png asset.
		assertEquals(text(R.string.wait), message());
		assertArrayEquals(firmware, printer.firmware);
	}

	@Test
	public void printerErrorsShowTheirMessage() throws Exception {
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startDock();
		preview = testPrint(main);
		// status code, title, message (0: none)
		int[][] cases = { { 4, R.string.paper_jammed, 0 }, { 1, R.string.replace_cartridge, 0 }, { 41, R.string.error, R.string.battery_low } };
		for (int[] c : cases) {
			// The first argument stays 4 for every case; only the status code changes.
			printer.failNext(4, c[0]);
			printOnDock();
			waitForTitle(c[1]);
			// A zero in the message column means an empty message. For example, { 41, error,
			// battery_low } expects the error title with the battery_low text, while paper_jammed
			// and replace_cartridge come with an empty message.
			assertEquals(c[2] == 0 ? "" : text(c[2]), message());
			// Closing the dialog and settling lets the next printOnDock start with no dialog open.
			dialogButton().performClick();
			settle();
		}
		// Each failed print still counts as a job, so the three cases leave three.
		assertEquals(3, printer.jobs.size());
	}

	@Test
	public void insertedCartridgeResumesThePrint() throws Exception {
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startDock();
		preview = testPrint(main);
		// Status 20 leads to the insert_cartridge title, and the dialog's button then reads
		// resume_print.
		printer.failNext(4, 20);
		printOnDock();
		waitForTitle(R.string.insert_cartridge);
		assertEquals(text(R.string.resume_print), ((TextView) dialogButton()).getText().toString());

		dialogButton().performClick();
		waitForTitle(R.string.success);
		// Resuming finishes the same print, so there is one job in the end, not two.
		assertEquals(1, printer.jobs.size());
	}
}
