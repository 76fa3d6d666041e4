/*
 * Checks the Share screen reached from Preview's share button. The paths are email through a
 * chooser, an upload through AsyncFacebookRunner, whose static error and answer fields decide the
 * outcome, and a Twitter sign-in that goes through a browser redirect and back into the running
 * Share. share() builds the way in with a red photo, and assertAlert and shown read the alerts the
 * screen posts to the main looper. end() clears the two static fields and closes the
 * TwitterService.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.TwitterService;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private TwitterService twitter;

	@After
	public void end() throws Exception {
		// Static fields outlive the test instance, so they are set back to null whatever the test
		// left in them.
		AsyncFacebookRunner.error = null;
		AsyncFacebookRunner.answer = null;
		if (twitter != null)
			twitter.close();
	}

	/** Shows a red photo in Preview, as the image selector opens it, and taps its share button. */
	private ActivityController<Share> share() throws Exception {
		File red = photo(pictures(), "Camera/red.jpg", 1200, 800, Color.RED);
		// Preview is opened directly with the URI extra, as the image selector starts it; start()
		// supplies Main as the intent's context.
		Preview preview = (Preview) open(new Intent(start(), Preview.class).putExtra("URI", uri(red))).get();
		preview.findViewById(R.id.button_share).performClick();
		// The share button makes Preview start Share, and open turns that intent into a
		// controller.
		return open(next(preview));
	}

	/** Runs what the screen posted and checks the title and message of the latest alert. */
	private static void assertAlert(int title, String message) {
		// Dialogs come from posted work, so the main looper runs first; without that, the latest
		// alert could still be the previous one.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(alert).getTitle().toString());
		assertEquals(message, shadowOf(alert).getMessage().toString());
	}

	/** How many alerts with this title were shown. */
	private static long shown(int title) {
		String text = RuntimeEnvironment.getApplication().getString(title);
		// Counts over every shown dialog, not only the latest. String.valueOf turns a null title
		// into a string that fails the equals check instead of throwing.
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
	}

	@Test
	public void emailOffersThePhotoThroughAChooser() throws Exception {
		Share share = share().get();
		share.findViewById(R.id.btnShareEmail1).performClick();

		Intent chooser = next(share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send: ACTION_SEND_MULTIPLE with one stream, whose file is red
		// at x 900, y 600.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, streams.size());
		assertTrue(near(Color.RED, pixel(new File(streams.get(0).getPath()), 900, 600)));
	}

	@Test
	public void facebookStoresTheUploadOrShowsTheFailure() throws Exception {
		Share share = share().get();
		share.findViewById(R.id.btnShareFacebook1).performClick();
		assertAlert(R.string.success, share.getString(R.string.photo_uploaded));
		// The upload is also written to the app's files under a name starting with facebook_, and
		// the first such file must match the defaultTemplateName file byte for byte.
		File[] uploads = share.getFilesDir().listFiles((dir, name) -> name.startsWith("facebook_"));
		assertTrue(uploads.length > 0);
		assertArrayEquals(Files.readAllBytes(new File(share.getFilesDir(), SharedData.defaultTemplateName).toPath()),
				Files.readAllBytes(uploads[0].toPath()));

		// The success alert is cleared so that assertAlert below sees only this tap's alert.
		ShadowAlertDialog.reset();
		// With error set, the next upload must end in the failure title with an empty message.
		AsyncFacebookRunner.error = "refused";
		share.findViewById(R.id.btnShareFacebook1).performClick();
		assertAlert(R.string.failed_to_upload_photo, "");
		assertEquals(1, shown(R.string.failed_to_upload_photo)); // the first tap's uploader stays out of this sign-in

		// error is still set from the step above when answer gets a service-unavailable page, and
		// this third tap must add exactly one more failure alert.
		AsyncFacebookRunner.answer = "<html>Service Unavailable</html>";
		share.findViewById(R.id.btnShareFacebook1).performClick();
		assertAlert(R.string.failed_to_upload_photo, "");
		assertEquals(2, shown(R.string.failed_to_upload_photo));
	}

	@Test
	public void twitterSignsInThroughTheBrowserThenShowsTheRefusedUpload() throws Exception {
		twitter = new TwitterService();
		ActivityController<Share> controller = share();
		Share share = controller.get();
		share.findViewById(R.id.btnShareTwitter1).performClick();
		Intent browser = next(share);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser URL carries the first request token the TwitterService handed out.
		assertEquals(TwitterService.URL + "/oauth/authenticate?oauth_token=" + twitter.requestTokens.get(0), browser.getDataString());

		// the browser opens the sign-in page and takes its redirect
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read; that
		// Location is the callback the app must accept.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
		ActivityInfo to = share.getPackageManager().resolveActivity(callback, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
		assertEquals(Share.class.getName(), to.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, to.launchMode); // so the system hands it to the Share that is there
		// newIntent delivers the callback to the Share already on screen, as the single-task
		// launch mode has the system do.
		controller.newIntent(callback.setClassName(to.packageName, to.name));

		// The upload runs behind a progress dialog, so the wait ends once the latest alert is no
		// longer a ProgressDialog.
		waitFor("the upload's end", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The app must verify exactly once, with the oauth_verifier from the callback, and the
		// upload host on port 443 must be refused once, ending in the failure alert with an empty
		// message.
		assertEquals(List.of(callback.getData().getQueryParameter("oauth_verifier")), twitter.verified);
		assertEquals(List.of("twitpic.com:443"), twitter.refused);
		assertAlert(R.string.failed_to_upload_photo, "");
	}
}
