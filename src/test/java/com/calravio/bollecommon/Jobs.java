package com.calravio.bollecommon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.bollecommon.imagepicker.Image;
import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollephoto.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.MediaStoreProvider;
import standin.Printer;

/**
 * Test support: drives the app as a user goes, from Main, with the stand-ins of stubs/host.
 * Static fields of the app's classes live on between tests, so start() sets what the jobs rely on.
 */
public final class Jobs {

	/** Starts Main from the manifest's launcher intent, with the loopback Wi-Fi setting. */
	public static Main start() {
		// The same intent the launcher uses, so Main starts as it does on a device.
		return start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** Starts Main from the intent, with the loopback Wi-Fi setting. */
	public static Main start(Intent launch) {
		SharedData.goBackToHome = false;
		SharedData.lastDirectory = -1;
		SharedData.imagesToPrint.clear();
		SharedData.showStartMessage = false;
		// Cleared so a wait for the connection dialog sees only one that opens from now on.
		Connection.alertTitleView = null;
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
		// The intent must name its component, or getComponent() returns null here.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Waits, bounded, for the activity to start another one and returns its intent. */
	public static Intent next(Activity from) {
		// Peek first; getNextStartedActivity removes the intent, so each start is returned only
		// once.
		waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Runs the main looper while background threads work, until the condition holds (30 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Wall-clock bound. On timeout the assertion names what was awaited.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Background work posts its results to the main looper, which runs only when idled
			// here.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep gives background threads time to run between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits, bounded, until no thread runs the code of the activity type's inner classes (its workers), then runs what they posted. */
	public static void waitForWorkers(Class<? extends Activity> type) {
		// The "$" keeps the activity's own frames out, so only its nested classes count as
		// workers.
		String inner = type.getName() + "$";
		waitFor("the workers of " + type.getSimpleName(), () -> Thread.getAllStackTraces().values().stream()
				.flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().startsWith(inner)));
		// Runs what the workers posted after the last check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The connection dialog's title, or "" while it isn't up. */
	public static String title() {
		TextView t = Connection.alertTitleView;
		// "" lets callers compare the text with no null check.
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
		// The Wi-Fi search fills the list over time, so an empty or hidden list means it is still
		// searching.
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
		// Strictly under 24 levels in each channel, to allow for JPEG loss. Alpha is not compared.
		return Math.abs(Color.red(color) - Color.red(other)) < 24 && Math.abs(Color.green(color) - Color.green(other)) < 24
				&& Math.abs(Color.blue(color) - Color.blue(other)) < 24;
	}

	/** Opens Categories as Main's button does (btnCreatePoto, or btnPanorama for the panorama entries). */
	public static Categories categories(Main main, int button) throws ClassNotFoundException {
		main.findViewById(button).performClick();
		return (Categories) open(next(main)).get();
	}

	/** Taps the entry of a list of Categories and opens the screen it starts. */
	public static Activity tap(Categories categories, int position) throws ClassNotFoundException {
		shadowOf(categories.getListView()).performItemClick(position);
		return open(next(categories)).get();
	}

	/**
	 * Stops the image selector's grid loader, which runs until a choice cancels it, and waits for
	 * its end: OK cancels it and recycles the thumbs while the loader recycles them too.
	 */
	public static void stopLoading() throws ReflectiveOperationException {
		// A private static field, so it is read by reflection with a null receiver. If it is
		// unset, the cancel call fails.
		Field field = ImageSelector.class.getDeclaredField("bucketImageLoader");
		field.setAccessible(true);
		AsyncTask<?, ?, ?> loader = (AsyncTask<?, ?, ?>) field.get(null);
		// true also interrupts the loader thread if it is running.
		loader.cancel(true);
		waitFor("the grid loader to end", () -> loader.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The view of a layout id that no code names, whose number R.java therefore doesn't pin. */
	public static View view(Activity activity, String id) {
		return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	/** The picture of a raw resource (template covers, overlays, backgrounds, frames, logos). */
	public static Bitmap raw(String name) {
		Context app = RuntimeEnvironment.getApplication();
		return BitmapFactory.decodeStream(app.getResources().openRawResource(app.getResources().getIdentifier(name, "raw", app.getPackageName())));
	}

	/** Sends one touch event to the view, with a pointer for each x, y pair. */
	public static void touch(View view, int action, float... xy) {
		// An odd count leaves the last value out.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids run from 0 in the order of the pairs.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Prints what Preview shows over Wi-Fi on the printer, taps Done as the user does when it
	 * succeeded, waits for Preview's connection to end and returns the job the printer received.
	 */
	public static Printer.Job print(Activity preview, Printer printer) {
		int before = printer.jobs.size();
		// Cleared so pickPrinter waits for this print's dialog, not an earlier one.
		Connection.alertTitleView = null;
		// The print button is ignored while a progress dialog shows.
		settle();
		preview.findViewById(R.id.button_print).performClick();
		pickPrinter();
		try {
			waitForTitle(R.string.success);
		} catch (AssertionError e) {
			// The failure adds what the dialog says and how many jobs came in.
			throw new AssertionError(e.getMessage() + "; it says " + title() + ", the printer has " + printer.jobs.size() + " jobs");
		}
		dialogButton().performClick();
		// The next print waits for Preview to drop this connection.
		waitFor("the connection to end", () -> ((Preview) preview).conn == null);
		waitFor("the print job", () -> printer.jobs.size() > before);
		// The first job that arrived after this print started.
		return printer.jobs.get(before);
	}

	/** Taps the photos in the image selector, opening the first album unless the selector reopened the last one. */
	public static void choose(ImageSelector selector, File... photos) {
		ListView albums = selector.findViewById(R.id.imageBucketList);
		GridView grid = selector.findViewById(R.id.gridview);
		// Either the grid is already up, because the selector reopened the last album, or the
		// album list has entries.
		waitFor("the album", () -> grid.isShown() || albums.isShown() && albums.getAdapter().getCount() > 0);
		if (!grid.isShown())
			shadowOf(albums).performItemClick(0);
		for (File photo : photos) {
			// Thumbs load in the background, so each photo is awaited before it is tapped.
			waitFor("the photo " + photo.getName(), () -> indexOf(grid, photo) >= 0);
			shadowOf(grid).performItemClick(indexOf(grid, photo));
		}
	}

	private static int indexOf(GridView grid, File photo) {
		// A null adapter counts as an empty grid, giving -1.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			if (((Image) grid.getAdapter().getItem(i)).path.equals(photo.getAbsolutePath()))
				return i;
		return -1;
	}

	/** From Main's "choose photo": chooses the photo and opens the Preview the image selector starts. */
	public static ActivityController<Preview> preview(Main main, File photo) throws ClassNotFoundException {
		main.findViewById(com.nordavex.photocubeair.R.id.btnChosePoto).performClick();
		choose((ImageSelector) open(next(main)).get(), photo);
		return open(next(main));
	}

	/** Clicks a button of the popup window shown last (copies, partition, panorama types). */
	public static void popupButton(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** Waits until the progress dialog shown last is gone (a screen ignores its buttons while it shows). */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Only the latest dialog is checked. An older progress dialog still showing is not seen.
		waitFor("the progress dialog to go", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}
}
