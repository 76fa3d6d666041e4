/*
 * Robolectric tests of the photo editing screens reached from Categories. Each test starts Main,
 * picks a generated JPEG in the image selector and edits it with seek bars or touches. It then
 * presses Done and reads back the file named by SharedData.defaultTemplateName in the app's files
 * directory. The colour test also samples the live view through shown(). The logo tests turn on
 * the logo screen with a static flag that end() turns off again. The last test checks that both
 * screens close when their photo disappears while they are stopped.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollephoto.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

	/**
	 * Set by done() to the Preview it opens, so end() can take that activity down after each test
	 * that saved.
	 */
	private ActivityController<?> preview;

	@After
	public void end() {
		// SharedData fields are static and outlive a test, so the flag that the logo tests set
		// must not leak into the next test.
		SharedData.enableCalisma = false;
		if (preview != null)
			preview.pause().stop().destroy();
	}

	@Test
	public void colourEditChangesTheSavedImageAndBeforeAndAfterSwitchTheView() throws Exception {
		// The colour has unequal channels, so a saturation of 0 visibly changes it to grey.
		File photo = photo(pictures(), "Camera/photo.jpg", 1200, 800, Color.rgb(200, 100, 40));
		// The cast relies on entry 6 of the create-photo list opening an Edit screen.
		Edit edit = (Edit) edit(start(), 6, photo);
		// brightness +50, contrast 1.5, saturation 0: grey 0.213 R + 0.715 G + 0.072 B = 117, then 1.5 x 117 + 50
		int edited = Color.rgb(225, 225, 225);
		((SeekBar) edit.findViewById(R.id.seekBar1)).setProgress(75);
		((SeekBar) edit.findViewById(R.id.seekBar2)).setProgress(75);
		((SeekBar) edit.findViewById(R.id.seekBar3)).setProgress(0);
		// shown() reads what the view draws, so this checks the live preview before anything is
		// saved.
		assertTrue(near(edited, shown(edit)));
		edit.findViewById(R.id.buttonBefore).performClick();
		assertTrue(near(Color.rgb(200, 100, 40), shown(edit)));
		edit.findViewById(R.id.buttonAfter).performClick();
		assertTrue(near(edited, shown(edit)));

		// 900, 600 is the middle of an 1800 x 1200 picture, the saved size that the logo test's
		// comment gives for this 1200 x 800 photo.
		assertTrue(near(edited, pixel(done(edit), 900, 600)));
	}

	@Test
	public void sharpenMakesTheSavedEdgeSteeper() throws Exception {
		// grey 80 on the left half, 170 on the right
		Bitmap bmp = Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.rgb(170, 170, 170));
		// Only the left 900 columns take the next colour, so the edge lies between x = 899 and x =
		// 900.
		c.clipRect(0, 0, 900, 1200);
		c.drawColor(Color.rgb(80, 80, 80));
		File photo = new File(pictures(), "Camera/edge.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Quality 95 still blurs the edge a little, so the assertion measures the source's own
			// step rather than assuming 90.
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		Edit edit = (Edit) edit(start(), 7, photo);
		SeekBar sharpness = edit.findViewById(R.id.seekBar2);
		// A press and release at the right end of the track sets the sharpness bar to its maximum;
		// this uses the width that setup's layout gave the bar.
		touch(sharpness, MotionEvent.ACTION_DOWN, sharpness.getWidth() - 1, sharpness.getHeight() / 2);
		touch(sharpness, MotionEvent.ACTION_UP, sharpness.getWidth() - 1, sharpness.getHeight() / 2);
		// Done is pressed only after any progress dialog from the sharpening is gone.
		settle();

		File saved = done(edit);
		int before = Color.red(pixel(photo, 900, 600)) - Color.red(pixel(photo, 899, 600));
		int after = Color.red(pixel(saved, 900, 600)) - Color.red(pixel(saved, 899, 600));
		// The step across the edge, about 90 levels in the source, must grow by more than 60 in
		// the saved image.
		assertTrue(before + " before, " + after + " after", after > before + 60);
	}

	/** Opens the logo screen on a green 1200 x 800 photo and places the second logo. */
	private static Calisma logoPlacedOnAGreenPhoto() throws Exception {
		File photo = photo(pictures(), "Camera/photo.jpg", 1200, 800, Color.rgb(40, 160, 60));
		// The flag must be on before the entry is tapped, because the logo screen is opened with
		// it set.
		SharedData.enableCalisma = true;
		Calisma calisma = (Calisma) edit(start(), 9, photo);
		// Clicking the second logo places it at its default spot, which the next test's comment
		// gives as 1450, 1000.
		calisma.calisma2.performClick();
		return calisma;
	}

	@Test
	public void logoIsPlacedDraggedAndResized() throws Exception {
		Calisma calisma = logoPlacedOnAGreenPhoto();
		View view = calisma.findViewById(R.id.imageView1);
		// on 300 x 200 (1800 x 1200 at 1/6) the 300 x 150 logo is at 1450, 1000: 241, 166 on screen;
		// dragged by -150, -100 to 550, 400, then its corner handle by -25, -12: 1.5 times as big at 400, 328
		touch(view, MotionEvent.ACTION_DOWN, 260, 175);
		// The press at 260, 175 falls inside the logo's 50 x 25 area on screen, so the whole logo
		// moves instead of being resized.
		touch(view, MotionEvent.ACTION_MOVE, 110, 75);
		touch(view, MotionEvent.ACTION_UP, 110, 75);
		// 550 / 6 and 400 / 6 are about 91.7 and 66.7, so this press lands on the moved logo's
		// top-left corner handle.
		touch(view, MotionEvent.ACTION_DOWN, 92, 67);
		touch(view, MotionEvent.ACTION_MOVE, 67, 55);
		touch(view, MotionEvent.ACTION_UP, 67, 55);

		File saved = done(calisma);
		Bitmap logo = raw("calisma2");
		// Logo pixel 75, 37 at 1.5 times lands at 400 + 112 and 328 + 55, which is 512, 383 in the
		// saved image.
		assertTrue(near(logo.getPixel(75, 37), pixel(saved, 400 + 75 * 3 / 2, 328 + 37 * 3 / 2)));
		assertTrue(near(logo.getPixel(150, 18), pixel(saved, 400 + 150 * 3 / 2, 328 + 18 * 3 / 2)));
		// The logo's old spot shows the green photo again, so the logo was moved and not copied.
		assertTrue(near(Color.rgb(40, 160, 60), pixel(saved, 1450 + 75, 1000 + 37)));
	}

	@Test
	public void logoResizedInTwoMovesTakesTheSizeOfTheWholeDrag() throws Exception {
		Calisma calisma = logoPlacedOnAGreenPhoto();
		View view = calisma.findViewById(R.id.imageView1);
		// the handle at 241, 166 goes by -10, -5, then on to -30, -15: 1.6 times as big at 1270, 910
		touch(view, MotionEvent.ACTION_DOWN, 241, 166);
		touch(view, MotionEvent.ACTION_MOVE, 231, 161);
		// This move is measured from the press, not from the first move, so the final size depends
		// on the whole drag: -30 on screen is -180 in the image, and 480 / 300 = 1.6.
		touch(view, MotionEvent.ACTION_MOVE, 211, 151);
		touch(view, MotionEvent.ACTION_UP, 211, 151);

		File saved = done(calisma);
		// Logo pixel 290, 75 at 8/5 lands at 1270 + 464 and 910 + 120, which is 1734, 1030.
		assertTrue(near(raw("calisma2").getPixel(290, 75), pixel(saved, 1270 + 290 * 8 / 5, 910 + 75 * 8 / 5)));
	}

	@Test
	public void colourAndLogoScreensEndWhenTheirPhotoIsGoneOnReturn() throws Exception {
		// Entry 9 opens the logo screen only with this flag on, so it is set once before both
		// passes.
		SharedData.enableCalisma = true;
		for (int entry : new int[] { 6, 9 }) {
			// Each pass writes the file again, because the previous pass deleted it.
			File photo = photo(pictures(), "Camera/photo.jpg", 1200, 800, Color.rgb(40, 160, 60));
			ImageSelector selector = (ImageSelector) tap(categories(start(), com.nordavex.photocubeair.R.id.btnCreatePoto), entry);
			choose(selector, photo);
			// The controller is kept, instead of using edit(), so that the test can stop and
			// restart the activity itself.
			ActivityController<?> edit = open(next(selector));
			settle();
			// deleted while the app is away
			edit.pause().stop();
			// The assertion makes sure the photo is really gone before the screen comes back.
			assertTrue(photo.delete());
			edit.restart().resume();
			settle();
			assertTrue(edit.get().isFinishing());
		}
	}

	/** Categories' entry, the photo chosen in the image selector: the screen it opens, loaded. */
	private static Activity edit(Main main, int entry, File photo) throws Exception {
		ImageSelector selector = (ImageSelector) tap(categories(main, com.nordavex.photocubeair.R.id.btnCreatePoto), entry);
		choose(selector, photo);
		// settle() then waits for the loading dialog that the new screen may show.
		Activity edit = open(next(selector)).get();
		settle();
		return edit;
	}

	/** Done: the image that Preview shows. */
	private File done(Activity edit) throws Exception {
		// The Done button is looked up by name because its id has no fixed number in R.
		view(edit, "button_done").performClick();
		// The Preview that Done starts is stored in the field, so end() destroys it.
		preview = open(next(edit));
		return new File(edit.getFilesDir(), SharedData.defaultTemplateName);
	}

	/** The colour in the middle of the edit view as it draws. */
	private static int shown(Activity edit) {
		View view = edit.findViewById(R.id.imageView1);
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		// The middle pixel is read, which assumes that the picture covers the view's centre at its
		// laid-out size.
		return bmp.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}
}
