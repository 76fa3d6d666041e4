/*
 * Launches Main from the package's launch intent and checks, through Robolectric's shadows, which
 * activity each button starts and with which extras. It also checks the version in the info
 * dialog, and that a camera result opens Preview with the photo's URI. start() and click() are
 * shared by both tests.
 */
package com.calravio.bollephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;


import com.calravio.bollecommon.Categories;
import com.calravio.bollecommon.Help;
import com.calravio.bollecommon.Preview;
import com.calravio.bollecommon.SharedData;
import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollecommon.wifiset;
import com.nordavex.photocubeair.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Main start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.nordavex.photocubeair");
		// Checks that Main is the package's launcher activity.
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Main.class, launch).setup().get();
	}

	private Intent click(Activity main, int id) {
		main.findViewById(id).performClick();
		// The activity the click started, or null if none was started.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void eachButtonOpensWhatItNames() {
		Main main = start();
		// Main must register itself in SharedData and have Wi-Fi enabled once set up.
		assertTrue(SharedData.main == main && SharedData.wifiEnabled);

		assertEquals(ImageSelector.class.getName(), click(main, R.id.btnChosePoto).getComponent().getClassName());
		Intent panorama = click(main, R.id.btnPanorama);
		assertEquals(Categories.class.getName(), panorama.getComponent().getClassName());
		assertTrue(panorama.getBooleanExtra("panorama", false));
		Intent create = click(main, R.id.btnCreatePoto);
		assertEquals(Categories.class.getName(), create.getComponent().getClassName());
		// Create must not set panorama, or must set it to false.
		assertTrue(!create.getBooleanExtra("panorama", false));
		Intent test = click(main, R.id.TestPrintButton);
		assertEquals(Preview.class.getName(), test.getComponent().getClassName());
		assertTrue(test.getStringExtra("TEST") != null);
		assertEquals(wifiset.class.getName(), click(main, R.id.Setting_button).getComponent().getClassName());
		assertEquals(Help.class.getName(), click(main, R.id.HelpMain).getComponent().getClassName());

		main.findViewById(R.id.Info_button).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("1.0", ((TextView) info.findViewById(R.id.txt_version)).getText().toString());
	}

	@Test
	public void cameraResultOpensPreviewWithThePhoto() throws Exception {
		Main main = start();
		main.findViewById(R.id.bthTakePoto).performClick();
		// The camera is started for a result, so it is read from the for-result list.
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 40 by 30 JPEG to the EXTRA_OUTPUT path, as the camera app would.
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, f);
		}
		// The result intent is null, so the app must find the photo through the URI it passed out.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(Preview.class.getName(), preview.getComponent().getClassName());
		// Preview must get the same URI as text in its "URI" extra.
		assertEquals(out.toString(), preview.getStringExtra("URI"));
	}
}
