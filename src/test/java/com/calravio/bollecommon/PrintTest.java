/*
 * Follows a photo from its source to the Printer object over Wi-Fi. A photo can be picked from the
 * image selector's albums, shared or opened from another app, or printed across a stop and restart
 * of Preview. The tests also check the selector on its own: a folder with no images, a close
 * caused by low memory, and the panorama picker after a pick in another album. Printed files are
 * sampled at x 900, y 600. end() releases the preview and printer after each test, which is why a
 * test that tears the preview down itself sets the field to null.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollephoto.Main;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

	private Printer printer;
	private ActivityController<?> preview;

	@After
	public void end() {
		if (preview != null)
			preview.pause().stop().destroy();
		if (printer != null)
			printer.close();
	}

	@Test
	public void choosePhotoAndPrintOverWifi() throws Exception {
		File red = photo(pictures(), "Camera/red.jpg", 1200, 800, Color.RED);
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();

		main.findViewById(com.nordavex.photocubeair.R.id.btnChosePoto).performClick();
		ImageSelector selector = (ImageSelector) open(next(main)).get();
		ListView albums = selector.findViewById(R.id.imageBucketList);
		// Only the Camera folder exists, so the list must show exactly one album before it is
		// clicked, and the grid then holds the one photo.
		waitFor("the album", () -> albums.isShown() && albums.getAdapter().getCount() == 1);
		shadowOf(albums).performItemClick(0);
		GridView grid = selector.findViewById(R.id.gridview);
		waitFor("the photo", () -> grid.getChildCount() == 1);
		shadowOf(grid).performItemClick(0);
		// Picking a photo makes Main start Preview, with the photo's URI given as the string extra
		// named URI.
		Intent show = next(main);
		assertEquals(uri(red), show.getStringExtra("URI"));

		preview = open(show);
		settle();
		preview.get().findViewById(R.id.button_print).performClick();
		// The print is done step by step here: print button, printer choice, then the success
		// title.
		pickPrinter();
		waitForTitle(R.string.success);

		// One photo makes exactly one job, and its first file is red at the sampled point.
		assertEquals(1, printer.jobs.size());
		File printed = printer.jobs.get(0).files.get(0);
		assertTrue(near(Color.RED, pixel(printed, 900, 600)));
	}

	@Test
	public void photoSharedOrOpenedWithTheAppPrintsOverWifi() throws Exception {
		// The cache directory lies outside the pictures folder, so these photos reach the app only
		// through the intents.
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		printer = new Printer("Photo printer", new File(dir, "printer")).startWifi();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo(dir, "sent.jpg", 1200, 800, Color.BLUE)));
		Intent view = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(photo(dir, "opened.jpg", 1200, 800, Color.GREEN)), "image/jpeg");
		// colors[n] is the colour of the photo in shared[n]: blue for the send, green for the
		// view.
		int[] colors = { Color.BLUE, Color.GREEN };
		Intent[] shared = { send, view };
		for (int n = 0; n < shared.length; n++) {
			// as in a fresh process, where only Main sets these
			SharedData.main = null;
			SharedData.wifiEnabled = false;
			// The package manager resolves each intent from the manifest filters, which shows that
			// both the send and the view land on Main; Main is then started with that class set
			// explicitly.
			ActivityInfo to = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(shared[n], PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
			assertEquals(Main.class.getName(), to.name);
			Main main = start(shared[n].setClassName(to.packageName, to.name));
			preview = open(next(main));
			File printed = print(preview.get(), printer).files.get(0);
			assertTrue(near(colors[n], pixel(printed, 900, 600)));
			// Torn down inside the loop so the second intent gets a fresh Preview. Setting the
			// field to null keeps end() from destroying it a second time.
			preview.pause().stop().destroy();
			preview = null;
		}
	}

	@Test
	public void leavingWhileThePrintIsPreparedAndComingBackPrints() throws Exception {
		File red = photo(pictures(), "Camera/red.jpg", 1200, 800, Color.RED);
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();
		preview = preview(main, red);
		settle();

		preview.get().findViewById(R.id.button_print).performClick();
		// Pause and stop come right after the print press, as when the user leaves the app.
		// waitForWorkers then lets Preview's background workers finish while the screen is
		// stopped.
		preview.pause().stop();
		waitForWorkers(Preview.class);
		preview.restart().resume();
		// After restart and resume, printing still gives the red photo.
		assertTrue(near(Color.RED, pixel(print(preview.get(), printer).files.get(0), 900, 600)));
	}

	@Test
	public void emptyAlbumListsNothing() throws Exception {
		File empty = new File(pictures(), "Empty");
		empty.mkdirs();
		// The text file makes the folder exist on storage without any image in it.
		new File(empty, "notes.txt").createNewFile();
		Main main = start();

		main.findViewById(com.nordavex.photocubeair.R.id.btnChosePoto).performClick();
		ImageSelector selector = (ImageSelector) open(next(main)).get();
		ListView albums = selector.findViewById(R.id.imageBucketList);
		waitFor("the album list", albums::isShown);
		// No album is listed for it, and the grid stays hidden because no album was opened.
		assertEquals(0, albums.getAdapter().getCount());
		assertTrue(!selector.findViewById(R.id.gridview).isShown());
	}

	@Test
	public void pickerOpensAgainAfterLowMemoryClosedIt() throws Exception {
		File red = photo(pictures(), "Camera/red.jpg", 1200, 800, Color.RED);
		Main main = start();

		main.findViewById(com.nordavex.photocubeair.R.id.btnChosePoto).performClick();
		ImageSelector selector = (ImageSelector) open(next(main)).get();
		choose(selector);
		GridView grid = selector.findViewById(R.id.gridview);
		waitFor("the photo", () -> grid.getChildCount() == 1);
		// onLowMemory alone must finish the selector, checked right away without running the
		// looper.
		selector.onLowMemory();
		assertTrue(selector.isFinishing());

		// A second tap must open a working selector that returns the red photo's URI to Main.
		main.findViewById(com.nordavex.photocubeair.R.id.btnChosePoto).performClick();
		choose((ImageSelector) open(next(main)).get(), red);
		assertEquals(uri(red), next(main).getStringExtra("URI"));
	}

	@Test
	public void panoramaPickerOpensAfterAPickInALaterAlbum() throws Exception {
		File dir = pictures();
		photo(dir, "Camera/normal.jpg", 1200, 800, Color.GREEN);
		File wide = photo(dir, "Wide/wide.jpg", 3600, 1200, Color.BLUE);
		// The wide photo's modification time is set to a fixed value before Main starts, instead
		// of the moment it was created.
		wide.setLastModified(1600000000000L);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = start();

		// the wide photo from the second album
		main.findViewById(com.nordavex.photocubeair.R.id.btnChosePoto).performClick();
		ImageSelector selector = (ImageSelector) open(next(main)).get();
		ListView albums = selector.findViewById(R.id.imageBucketList);
		// The click on index 1 relies on the Wide album being listed second of the two.
		waitFor("the albums", () -> albums.isShown() && albums.getAdapter().getCount() == 2);
		shadowOf(albums).performItemClick(1);
		choose(selector, wide);
		// Takes the intent this pick started in Main, so the later next call returns the one from
		// the panorama pick.
		next(main);

		// the panorama selector has one album only
		choose((ImageSelector) tap(categories(main, com.nordavex.photocubeair.R.id.btnPanorama), 0), wide);
		// The wide photo still reaches Main after the earlier album choice in the other selector.
		assertEquals(uri(wide), next(main).getStringExtra("URI"));
	}
}
