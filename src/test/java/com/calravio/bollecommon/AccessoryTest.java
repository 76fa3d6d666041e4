/*
 * Robolectric tests of the USB accessory path. The first attaches a Printer through
 * ShadowDockUsbManager, runs the app's handler for the attach intent, takes a photo through Main
 * and prints it from Preview. The second drives AccessoryHandler directly against a local server
 * socket. After each test, end tears down Preview, detaches the dock and closes the printer, so
 * none of them carries into the next test.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.calravio.bollephoto.Main;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Printer;
import standin.ShadowDockUsbManager;

@RunWith(RobolectricTestRunner.class)
public class AccessoryTest {

	private Printer printer;
	private ActivityController<?> preview;

	@After
	public void end() {
		if (preview != null)
			preview.pause().stop().destroy();
		ShadowDockUsbManager.detach();
		if (printer != null)
			printer.close();
	}

	@Test
	public void takePhotoAndPrintThroughTheDock() throws Exception {
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer"));
		Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setPackage(main.getPackageName())
				.putExtra(UsbManager.EXTRA_ACCESSORY, ShadowDockUsbManager.attach(printer));
		ResolveInfo handler = main.getPackageManager().resolveActivity(attached, 0);
		// The attach intent's handler is found by resolving the intent, not by naming a class, and
		// the test requires it to finish itself once handled.
		assertTrue(open(attached.setClassName(main, handler.activityInfo.name)).get().isFinishing());

		main.findViewById(com.nordavex.photocubeair.R.id.bthTakePoto).performClick();
		Intent camera = next(main);
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// No camera runs, so the test itself writes a 1200 by 800 blue photo to the path Main
		// passed as EXTRA_OUTPUT, then feeds RESULT_OK back.
		photo(shot.getParentFile(), shot.getName(), 1200, 800, Color.BLUE);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		preview = open(next(main));
		settle();
		preview.get().findViewById(R.id.button_print).performClick();
		waitForTitle(R.string.success);

		// Exactly one job must reach the printer, and its first file must show the photo's blue at
		// 900, 600.
		assertEquals(1, printer.jobs.size());
		assertTrue(near(Color.BLUE, pixel(printer.jobs.get(0).files.get(0), 900, 600)));
	}

	// The dock's bridge joins the app's server as Connection's search does; two frames the server
	// writes at once, which the bridge reads together, both reach the printer.
	@Test
	public void framesReadTogetherAllReachThePrinter() throws Exception {
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer"));
		ShadowDockUsbManager.attach(printer);
		// The bridge must connect to port 56065 for accept to return. Try-with-resources closes
		// the socket and server even when waitFor fails.
		try (ServerSocket server = new ServerSocket(56065)) {
			AccessoryHandler.registerPermission();
			AccessoryHandler.checkAccessories();
			AccessoryHandler.connectToServer();
			try (Socket bridge = server.accept()) {
				// A ten-second read timeout makes a missing greeting fail the test instead of
				// hanging it.
				bridge.setSoTimeout(10000);
				new DataInputStream(bridge.getInputStream()).readFully(new byte[8]); // the printer's HELLO
				byte[] settings = "mode=dhcp".getBytes(StandardCharsets.UTF_8);
				// Both frames go into one buffer and one write, so the bridge receives them
				// together. The buffer holds 8 plus 4 header bytes, a 4-byte big-endian length and
				// the 9 settings bytes: 16 + 9 = 25.
				ByteBuffer frames = ByteBuffer.allocate(16 + settings.length).put(new byte[] { 2, 1, 37, 0, 0, 0, 0, 0 })
						.put(new byte[] { 65, 0, 0, 0 }).putInt(settings.length).put(settings);
				bridge.getOutputStream().write(frames.array());
				// Passes only if the bridge also forwarded the second frame and the printer parsed
				// its settings.
				waitFor("the Wi-Fi settings", () -> printer.settings != null);
			}
		}
	}
}
