package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollephoto.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Printer;

/**
 * Each test starts from a fresh Main, so the screens list starts empty for every test.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplatePhotoTest {

	/** The photo's top-left quarter, and the rest of it. */
	private static final int A = Color.rgb(200, 40, 40), B = Color.rgb(40, 40, 200);

	/**
	 * Only set by the tests that print; end() closes it when it is non-null.
	 */
	private Printer printer;
	/**
	 * Set by crop() and by the test that cycles the crop screen; end() destroys it.
	 */
	private ActivityController<?> preview;
	/** The screens opened after Main, in order (for the way back). */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/**
	 * Closing the printer stops its threads and frees its sockets, port 631 among them, before the
	 * next test binds again.
	 */
	@After
	public void end() {
		if (preview != null)
			preview.pause().stop().destroy();
		if (printer != null)
			printer.close();
	}

	@Test
	public void rectangularTemplatesDrawTheCroppedPhotoInEveryLayer() throws Exception {
		Main main = start();
		Categories categories = categories(main, com.nordavex.photocubeair.R.id.btnCreatePoto);
		// entry and thumb: birthday's two-layer template, thanksgiving, christmas, new year
		int[][] templates = { { 2, 1 }, { 3, 0 }, { 4, 0 }, { 5, 0 } };
		// Each round reuses the same Main and Categories screens; only the screens from
		// CreatePhoto on are opened anew.
		for (int[] t : templates) {
			TemplateSelectPhoto select = template(categories, t[0], t[1]);
			takePhoto(select);
			crop(select);

			File shown = new File(main.getFilesDir(), SharedData.defaultTemplateName);
			// A point 85% across and down each layer lies in A only if the zoom worked: unzoomed,
			// the A quarter would end at 50% of each side, so a layer at x 100, 600 wide, is
			// sampled at x 610 and would show B.
			for (TemplateSet.Template.Layer l : SharedData.selectedTemplate.layers)
				assertTrue(near(A, pixel(shown, l.topLeft.x + l.width * 85 / 100, l.topLeft.y + l.height * 85 / 100)));
			// 20, 20 must show the cover's own colour, so the cover is still drawn where no layer
			// lies.
			assertTrue(near(cover(), pixel(shown, 20, 20)));
			preview.pause().stop().destroy();
			// Nulled so that end() does not destroy this preview a second time.
			preview = null;
		}
	}

	@Test
	public void doneOpensPreviewAfterTheCropScreenWasLeftMeanwhile() throws Exception {
		TemplateSelectPhoto select = template(categories(start(), com.nordavex.photocubeair.R.id.btnCreatePoto), 5, 0);
		takePhoto(select);
		CropPhoto crop = (CropPhoto) screen(select);
		// Done is tapped before the crop screen goes through a stop and restart, as when the user
		// switches apps while the crop is being made.
		crop.findViewById(R.id.btnDone).performClick();
		// away to another app while the crop is made, and back
		screens.get(screens.size() - 1).pause().stop().restart().resume();
		// Passes only if Preview was started despite the lifecycle cycle in between.
		preview = open(next(crop));
	}

	@Test
	public void idPhotoPrintsThePhotoInItsFourCellsAsAnIdPhoto() throws Exception {
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();
		TemplateSelectPhoto select = template(categories(main, com.nordavex.photocubeair.R.id.btnCreatePoto), 0, 0);
		takePhoto(select);
		crop(select);

		Printer.Job job = print(preview.get(), printer);
		// idPhoto is the third argument byte of the NEW_PRINT frame the printer received.
		assertEquals(1, job.idPhoto);
		for (TemplateSet.Template.Layer l : SharedData.selectedTemplate.layers)
			assertTrue(near(A, pixel(job.files.get(0), l.topLeft.x + l.width * 85 / 100, l.topLeft.y + l.height * 85 / 100)));
		assertTrue(near(cover(), pixel(job.files.get(0), 20, 20)));
	}

	@Test
	public void birthdayTiltsTheChosenPhotoIntoItsFrameWithBorderAndBanner() throws Exception {
		File photo = new File(pictures(), "Camera/photo.jpg");
		quarters(photo);
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();
		TemplateSelectPhoto select = template(categories(main, com.nordavex.photocubeair.R.id.btnCreatePoto), 2, 0);
		select.findViewById(R.id.btnChoosePhoto).performClick();
		Intent choose = next(select);
		ImageSelector selector = (ImageSelector) open(choose).get();
		choose(selector, photo);
		// The selector finishes after the choice, so its result is only read once it is finishing.
		waitFor("the photo to be chosen", selector::isFinishing);
		// Hands the selector's result back to the template screen, as the system would on return.
		shadowOf(select).receiveResult(choose, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		crop(select);

		File printed = print(preview.get(), printer).files.get(0);
		// Both points lie inside the tilted frame, where the cropped A quarter must show.
		assertTrue(near(A, pixel(printed, 880, 600)));
		assertTrue(near(A, pixel(printed, 1250, 880)));
		// the white border on the top edge, the cover above the tilted corner, the banner
		assertTrue(near(Color.WHITE, pixel(printed, 875, 220)));
		assertTrue(near(cover(), pixel(printed, 480, 205)));
		// The banner pixel must match the birthday_overlay resource at 350, 110.
		assertTrue(near(raw("birthday_overlay").getPixel(350, 110), pixel(printed, 1400, 1060)));
	}

	@Test
	public void customIdPhotoFillsItsGridOfCells() throws Exception {
		Main main = start();
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startWifi();
		Categories categories = categories(main, com.nordavex.photocubeair.R.id.btnCreatePoto);
		@SuppressWarnings("unchecked")
		ArrayAdapter<Category> entries = (ArrayAdapter<Category>) categories.getListAdapter();
		CustomIDPhoto custom = (CustomIDPhoto) tap(categories, entries.getCount() - 1);
		// 5 x 5 cm is 590 pixels at 300 dpi: three across and two down, centred on 1800 x 1200
		custom.findViewById(R.id.btnCM).performClick();
		((TextView) custom.findViewById(R.id.txtWidth)).setText("5");
		((TextView) custom.findViewById(R.id.txtHeight)).setText("5");
		// 3 across and 2 down gives 6 photos.
		assertEquals("6", ((TextView) custom.findViewById(R.id.txtNumPhotos)).getText().toString());
		custom.findViewById(R.id.btnDone).performClick();
		TemplateSelectPhoto select = (TemplateSelectPhoto) open(next(custom)).get();
		takePhoto(select);
		crop(select);

		File printed = print(preview.get(), printer).files.get(0);
		// The print is 1800 wide and three cells take 1770, so they start at 15; two rows take
		// 1180 of 1200, so they start at 10. Each point is 500 pixels into its cell, where the
		// cropped A quarter must show.
		for (int x : new int[] { 15 + 500, 15 + 590 + 500, 15 + 1180 + 500 })
			for (int y : new int[] { 10 + 500, 10 + 590 + 500 })
				assertTrue(near(A, pixel(printed, x, y)));
		// 5, 5 lies in the 15 by 10 pixel margin, which stays white.
		assertTrue(near(Color.WHITE, pixel(printed, 5, 5)));
	}

	@Test
	public void customIdPhotoRefusesEmptyAndZeroSizes() throws Exception {
		Categories categories = categories(start(), com.nordavex.photocubeair.R.id.btnCreatePoto);
		@SuppressWarnings("unchecked")
		ArrayAdapter<Category> entries = (ArrayAdapter<Category>) categories.getListAdapter();
		CustomIDPhoto custom = (CustomIDPhoto) tap(categories, entries.getCount() - 1);
		TextView width = custom.findViewById(R.id.txtWidth), height = custom.findViewById(R.id.txtHeight);

		// Width set but height still empty must give the cm_error toast.
		width.setText("2");
		custom.findViewById(R.id.btnDone).performClick();
		assertEquals(custom.getString(R.string.cm_error), ShadowToast.getTextOfLatestToast());
		height.setText("0");
		custom.findViewById(R.id.btnDone).performClick();
		assertEquals(custom.getString(R.string.zero_error), ShadowToast.getTextOfLatestToast());
		// 2 x 5 inches is 600 x 1500 pixels, taller than the print
		height.setText("5");
		// No cm unit was tapped here, so the sizes are taken as inches.
		assertEquals("0", ((TextView) custom.findViewById(R.id.txtNumPhotos)).getText().toString());
		custom.findViewById(R.id.btnDone).performClick();
		assertEquals(custom.getString(R.string.zero_error), ShadowToast.getTextOfLatestToast());
		// None of the three refused taps may have started an activity.
		assertEquals(null, shadowOf(custom).getNextStartedActivity());
	}

	@Test
	public void homeInPreviewUnwindsToTheHomeScreen() throws Exception {
		Main main = start();
		main.findViewById(com.nordavex.photocubeair.R.id.btnCreatePoto).performClick();
		TemplateSelectPhoto select = template((Categories) screen(main), 5, 0);
		takePhoto(select);
		crop(select);

		preview.get().findViewById(R.id.button_home).performClick();
		// Home finishes the preview at once; the screens below finish only when they come back.
		assertTrue(preview.get().isFinishing());
		// the screens below come back in turn: CropPhoto, TemplateSelectPhoto, CreatePhoto, Categories
		for (int i = screens.size() - 1; i >= 0; i--) {
			// Resuming each screen is what lets it see the way home and finish.
			screens.get(i).pause().stop().restart().resume();
			assertTrue(screens.get(i).get().isFinishing());
		}
		// The flag is expected cleared once the way home has reached Main.
		assertFalse(SharedData.goBackToHome);
		assertFalse(main.isFinishing());
	}

	// --- the way through the screens

	/** Opens the screen that the activity started, and keeps it. */
	private Activity screen(Activity from) throws Exception {
		// Kept in screens so that the home test can bring the screens back from the newest down.
		ActivityController<?> screen = open(next(from));
		screens.add(screen);
		return screen.get();
	}

	/** Taps the category entry and the template's thumb in CreatePhoto's coverflow. */
	private TemplateSelectPhoto template(Categories categories, int entry, int thumb) throws Exception {
		// Clicks the list row at position entry; the entry numbers in the tests pick the category.
		shadowOf(categories.getListView()).performItemClick(entry);
		CreatePhoto created = (CreatePhoto) screen(categories);
		Gallery coverflow = created.findViewById(R.id.coverflow);
		// The coverflow needs at least thumb + 1 children laid out for getChildAt(thumb) to give a
		// view.
		coverflow.performItemClick(coverflow.getChildAt(thumb), thumb, thumb);
		return (TemplateSelectPhoto) screen(created);
	}

	/** Takes the photo with the camera, which writes it where the intent says. */
	private static void takePhoto(TemplateSelectPhoto select) throws Exception {
		// Storage is marked mounted before the tap, and the photo is written to the path the
		// camera intent's EXTRA_OUTPUT names before RESULT_OK is handed back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select.findViewById(R.id.btnTakePhoto).performClick();
		Intent camera = next(select);
		quarters(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	/**
	 * In CropPhoto, zooms the photo twice as big and drags it to its top-left corner, so that its
	 * top-left quarter (A) fills the layer; done opens Preview.
	 */
	private void crop(Activity from) throws Exception {
		CropPhoto crop = (CropPhoto) screen(from);
		View photo = crop.findViewById(R.id.imgPreview);
		// Touch points are placed relative to the view's layout size.
		float w = photo.getLayoutParams().width, h = photo.getLayoutParams().height;
		touch(photo, MotionEvent.ACTION_DOWN, w / 2 - 20, h / 2);
		// The second finger gets pointer index 1. The fingers start 40 pixels apart and end 80
		// apart, a factor of 2 that doubles the photo.
		touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 2 - 20, h / 2, w / 2 + 20, h / 2);
		touch(photo, MotionEvent.ACTION_MOVE, w / 2 - 40, h / 2, w / 2 + 40, h / 2);
		touch(photo, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 2 - 40, h / 2, w / 2 + 40, h / 2);
		touch(photo, MotionEvent.ACTION_UP, w / 2 - 40, h / 2);
		// Dragging from 10, 10 to w - 10, h - 10 moves the photo right and down, bringing its
		// top-left quarter into view.
		touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
		touch(photo, MotionEvent.ACTION_MOVE, w - 10, h - 10);
		touch(photo, MotionEvent.ACTION_UP, w - 10, h - 10);
		crop.findViewById(R.id.btnDone).performClick();
		preview = open(next(crop));
	}

	/** A 1200 x 800 JPEG: A in its top-left quarter, B elsewhere. */
	private static void quarters(File file) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(B);
		// The clip limits the second fill to 0..600 by 0..400, the top-left quarter of 1200 by
		// 800.
		c.clipRect(0, 0, 600, 400);
		c.drawColor(A);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 95 JPEG changes colours slightly, so pixel checks compare with near() rather
			// than exact values.
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/** The colour of the selected template's cover at 20, 20. */
	private static int cover() {
		// The raw resource is named by the cover file name without ".jpg".
		return raw(SharedData.selectedTemplate.coverName.replace(".jpg", "")).getPixel(20, 20);
	}
}
