/*
 * Robolectric tests of the paged help screens and the Products pager. helpScreens() opens the help
 * screens of Main, the image selector and Preview. These screens are then checked for arrow and
 * dot paging, and for the Korean pictures under a Korean default locale. lit() decides whether an
 * arrow or dot is on from the colour of a pixel in its background. The Products test opens the
 * screen with a page count and checks which dots are visible and how the arrows stop at the ends.
 * The locale is a JVM-wide setting, so end() restores the one captured when the test object was
 * made.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.calravio.bollephoto.Main;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * The locale is captured before any test changes it, so end() can put it back for the tests
	 * that follow.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void end() {
		Locale.setDefault(locale);
	}

	/** The three help screens, opened from Main's help, the image selector's help and Preview's help. */
	private Activity[] helpScreens() throws Exception {
		// Preview needs the URI of a picture to open, so a red photo is written first.
		File red = photo(pictures(), "Camera/red.jpg", 1200, 800, Color.RED);
		Main main = start();
		main.findViewById(com.nordavex.photocubeair.R.id.HelpMain).performClick();
		Activity help = open(next(main)).get();
		main.findViewById(com.nordavex.photocubeair.R.id.btnChosePoto).performClick();
		Activity selector = open(next(main)).get();
		selector.findViewById(R.id.btnImageHelp).performClick();
		Activity choose = open(next(selector)).get();
		// Preview is started directly with the URI extra, without going through the selector.
		Activity preview = open(new Intent(main, Preview.class).putExtra("URI", uri(red))).get();
		preview.findViewById(R.id.helpPreview).performClick();
		// The order of help, choose and preview matches the rows of views and pictures in
		// koreanHelpPictures.
		return new Activity[] { help, choose, open(next(preview)).get() };
	}

	/** True when the button shows its "on" picture (the on arrows and dots are blue, the off ones grey). */
	private static boolean lit(Activity screen, int id) {
		// Pixel 1, 1 is compared exactly with opaque blue; a background that is not a
		// BitmapDrawable throws ClassCastException.
		return ((BitmapDrawable) screen.findViewById(id).getBackground()).getBitmap().getPixel(1, 1) == 0xff1e88e5;
	}

	private static boolean[] dots(Activity screen) {
		return new boolean[] { lit(screen, R.id.maindot1), lit(screen, R.id.maindot2), lit(screen, R.id.maindot3) };
	}

	private static boolean shows(Drawable drawable, Activity screen, int picture) {
		// sameAs compares size and every pixel, so the view must show exactly the resource bitmap.
		return ((BitmapDrawable) drawable).getBitmap().sameAs(((BitmapDrawable) screen.getDrawable(picture)).getBitmap());
	}

	@Test
	public void helpScreensPageWithArrowsAndDots() throws Exception {
		for (Activity help : helpScreens()) {
			// The Preview help screen uses its own flipper id; the other two screens share
			// viewFlipMAIn.
			ViewFlipper pages = help.findViewById(help instanceof Helppreview ? R.id.viewFlipPreview : R.id.viewFlipMAIn);
			View left = help.findViewById(R.id.button1), right = help.findViewById(R.id.button2);
			// The left arrow on the first page leaves it at page 0, so paging does not wrap
			// around.
			left.performClick();
			assertEquals(0, pages.getDisplayedChild());
			right.performClick();
			assertEquals(1, pages.getDisplayedChild());
			// On the middle page both arrows are lit.
			assertTrue(lit(help, R.id.button1) && lit(help, R.id.button2));
			assertArrayEquals(new boolean[] { false, true, false }, dots(help));
			right.performClick();
			// The second click is past the last page and leaves the flipper on page 2.
			right.performClick();
			assertEquals(2, pages.getDisplayedChild());
			assertFalse(lit(help, R.id.button2));
			assertArrayEquals(new boolean[] { false, false, true }, dots(help));
			left.performClick();
			left.performClick();
			assertEquals(0, pages.getDisplayedChild());
			assertFalse(lit(help, R.id.button1));
			// A dot jumps straight to its page, here from 0 to 2, skipping page 1.
			help.findViewById(R.id.maindot3).performClick();
			assertEquals(2, pages.getDisplayedChild());
			assertArrayEquals(new boolean[] { false, false, true }, dots(help));
		}
	}

	@Test
	public void koreanHelpPictures() throws Exception {
		// The locale is set before the screens are created, since they choose their pictures when
		// they open.
		Locale.setDefault(Locale.KOREA);
		Activity[] screens = helpScreens();
		int[][] views = { { R.id.imagehelpmainView1, R.id.imagehelpmainView2, R.id.imagehelpmainView3 },
				{ R.id.imagehelpmainView1, R.id.imagehelpmainView2, R.id.imagehelpmainView3 },
				{ R.id.imagehelppreviewView1, R.id.imagehelppreviewView2, R.id.imagehelppreviewView3 } };
		int[][] pictures = { { R.drawable.wifi_setting_manual_kr_1, R.drawable.wifi_setting_manual_kr_2, R.drawable.wifi_setting_manual_kr_3 },
				{ R.drawable.choose_manual_kr_1, R.drawable.choose_manual_kr_2, R.drawable.choose_manual_kr_3 },
				{ R.drawable.wifi_printing_manual_kr_1, R.drawable.wifi_printing_manual_kr_2, R.drawable.wifi_printing_manual_kr_3 } };
		for (int i = 0; i < 3; i++)
			for (int page = 0; page < 3; page++)
				assertTrue(shows(((ImageView) screens[i].findViewById(views[i][page])).getDrawable(), screens[i], pictures[i][page]));
	}

	@Test
	public void productsShowNumPagesAndTheArrowsStopAtTheEnds() {
		// A start() call creates the Main activity that serves as the intent's context; NumPages
		// of 3 decides how many pages and dots show.
		Intent intent = new Intent(start(), Products.class).putExtra("NumPages", 3);
		Products products = Robolectric.buildActivity(Products.class, intent).setup().get();
		ViewFlipper pages = products.findViewById(R.id.viewFlipMAIn);
		assertEquals(View.VISIBLE, products.findViewById(R.id.maindot3).getVisibility());
		// With 3 pages the fourth dot is hidden.
		assertEquals(View.GONE, products.findViewById(R.id.maindot4).getVisibility());

		View left = products.findViewById(R.id.button1), right = products.findViewById(R.id.button2);
		// Three clicks from page 0 reach page 2 with one extra click, showing that the right arrow
		// stops at the last page.
		for (int i = 0; i < 3; i++)
			right.performClick();
		assertEquals(2, pages.getDisplayedChild());
		assertTrue(lit(products, R.id.maindot3) && lit(products, R.id.button1) && !lit(products, R.id.button2));
		for (int i = 0; i < 3; i++)
			left.performClick();
		assertEquals(0, pages.getDisplayedChild());
		assertTrue(lit(products, R.id.maindot1) && !lit(products, R.id.button1) && lit(products, R.id.button2));
		// Dot 2 moves the pager from page 0 to page 1, where both arrows light up again.
		products.findViewById(R.id.maindot2).performClick();
		assertEquals(1, pages.getDisplayedChild());
		assertTrue(lit(products, R.id.maindot2) && lit(products, R.id.button1) && lit(products, R.id.button2));
	}
}
