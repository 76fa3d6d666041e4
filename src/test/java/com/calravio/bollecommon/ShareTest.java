package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import twitter4j.TwitterFactory;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@After
	public void end() {
		AsyncFacebookRunner.error = null;
	}

	/** Shows a red photo in Preview, as the image selector opens it, and taps its share button. */
	private Share share() throws Exception {
		File red = photo(pictures(), "Camera/red.jpg", 1200, 800, Color.RED);
		Preview preview = (Preview) open(new Intent(start(), Preview.class).putExtra("URI", uri(red))).get();
		preview.findViewById(R.id.button_share).performClick();
		return (Share) open(next(preview)).get();
	}

	/** Runs what the screen posted and checks the title and message of the latest alert. */
	private static void assertAlert(int title, String message) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(alert).getTitle().toString());
		assertEquals(message, shadowOf(alert).getMessage().toString());
	}

	@Test
	public void emailOffersThePhotoThroughAChooser() throws Exception {
		Share share = share();
		share.findViewById(R.id.btnShareEmail1).performClick();

		Intent chooser = next(share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, streams.size());
		assertTrue(near(Color.RED, pixel(new File(streams.get(0).getPath()), 900, 600)));
	}

	@Test
	public void facebookStoresTheUploadOrShowsTheFailure() throws Exception {
		Share share = share();
		share.findViewById(R.id.btnShareFacebook1).performClick();
		assertAlert(R.string.success, share.getString(R.string.photo_uploaded));
		File[] uploads = share.getFilesDir().listFiles((dir, name) -> name.startsWith("facebook_"));
		assertTrue(uploads.length > 0);
		assertArrayEquals(Files.readAllBytes(new File(share.getFilesDir(), SharedData.defaultTemplateName).toPath()),
				Files.readAllBytes(uploads[0].toPath()));

		ShadowAlertDialog.reset();
		AsyncFacebookRunner.error = "refused";
		share.findViewById(R.id.btnShareFacebook1).performClick();
		assertAlert(R.string.failed_to_upload_photo, "");
	}

	@Test
	public void twitterWithoutItsServiceShowsTheFailure() throws Exception {
		assertTrue(new TwitterFactory().getInstance().getConfiguration().getOAuthRequestTokenURL().startsWith("http://127.0.0.1:9/"));
		Share share = share();
		share.findViewById(R.id.btnShareTwitter1).performClick();
		assertAlert(R.string.failed_to_upload_photo, share.getString(R.string.failed_to_connect));
	}
}
