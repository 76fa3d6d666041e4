package com.calravio.bollecommon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.bollephoto.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.MediaStoreProvider;
import standin.Printer;

/**
 * Test support: drives the app as a user goes, from Main, with the stand-ins of stubs/host.
 * Static fields of the app's classes live on between tests, so start() sets what the jobs rely on.
 */
public final class Jobs {

	/** Starts Main from the manifest's launcher intent, with the loopback Wi-Fi setting. */
	public static Main start() {
		SharedData.goBackToHome = false;
		SharedData.lastDirectory = -1;
		SharedData.imagesToPrint.clear();
		SharedData.showStartMessage = false;
		Connection.alertTitleView = null;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		Printer.useLoopbackWifi();
		return main;
	}

	/** A folder of the media store stand-in, registered for this test. */
	public static File pictures() {
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
		folder.mkdirs();
		MediaStoreProvider.install(folder);
		return folder;
	}

	/** Writes a JPEG of one colour. */
	public static File photo(File dir, String name, int width, int height, int color) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bmp).drawColor(color);
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	public static String uri(File file) {
		return Uri.fromFile(file).toString();
	}

	/** Starts the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> open(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Waits, bounded, for the activity to start another one and returns its intent. */
	public static Intent next(Activity from) {
		waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Runs the main looper while background threads work, until the condition holds (30 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The connection dialog's title, or "" while it isn't up. */
	public static String title() {
		TextView t = Connection.alertTitleView;
		return t == null ? "" : t.getText().toString();
	}

	public static void waitForTitle(int stringId) {
		String want = RuntimeEnvironment.getApplication().getString(stringId);
		waitFor("the dialog to say " + want, () -> want.contentEquals(title()));
	}

	/** Picks the first printer of the Wi-Fi search's list. */
	public static void pickPrinter() {
		waitFor("the connection dialog", () -> Connection.alertTitleView != null);
		ListView list = Connection.alertTitleView.getRootView().findViewById(R.id.wifi_listview);
		waitFor("the printer list", () -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
	}

	/** The connection dialog's button (cancel, done or resume). */
	public static View dialogButton() {
		return Connection.alertTitleView.getRootView().findViewById(R.id.connection_cancel_button);
	}

	/** The colour at a point of a picture file, as Color.red/green/blue read it. */
	public static int pixel(File picture, int x, int y) {
		return BitmapFactory.decodeFile(picture.getAbsolutePath()).getPixel(x, y);
	}

	/** True when the colour is within 24 levels of the other in each channel (JPEG). */
	public static boolean near(int color, int other) {
		return Math.abs(Color.red(color) - Color.red(other)) < 24 && Math.abs(Color.green(color) - Color.green(other)) < 24
				&& Math.abs(Color.blue(color) - Color.blue(other)) < 24;
	}
}
