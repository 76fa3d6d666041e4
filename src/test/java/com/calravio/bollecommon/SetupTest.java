/*
 * Checks the printer setup screens. These are the Wi-Fi form that sends settings to a
 * dock-connected Printer, the first-start notice with its choice, and the Bluetooth screen with
 * its NFC section. save opens the form from Main, fills it in, picks static addressing only when
 * an IP is given, and presses the form's last button. The screen field holds the controller the
 * test builds, so end() can tear it down before closing the printer.
 */
package com.calravio.bollecommon;

import static com.calravio.bollecommon.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calravio.bollephoto.Main;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.Printer;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private Printer printer;
	private ActivityController<?> screen;

	@After
	public void end() {
		if (screen != null)
			screen.pause().stop().destroy();
		if (printer != null)
			printer.close();
	}

	/** Opens the printer's Wi-Fi setup from Main, fills it in and saves it with the printer in the dock. */
	private wifiset save(String ssid, String password, String name, String ip, String mask) throws Exception {
		Main main = start();
		// Started on the dock, so the settings reach the printer without Wi-Fi.
		printer = new Printer("Photo printer", new File(main.getFilesDir(), "printer")).startDock();
		main.findViewById(com.nordavex.photocubeair.R.id.Setting_button).performClick();
		screen = open(next(main));
		wifiset setup = (wifiset) screen.get();
		((EditText) setup.findViewById(R.id.SSIDtextvie)).setText(ssid);
		((EditText) setup.findViewById(R.id.WifiPass)).setText(password);
		((EditText) setup.findViewById(R.id.PrinterName)).setText(name);
		// With a null ip the static radio is never clicked and mask is ignored; the printer then
		// reports mode dhcp.
		if (ip != null) {
			setup.findViewById(R.id.radioButtonStatic).performClick();
			((EditText) setup.findViewById(R.id.editIPAddress)).setText(ip);
			((EditText) setup.findViewById(R.id.editSubnetMask)).setText(mask);
		}
		ViewGroup form = (ViewGroup) setup.findViewById(R.id.SSIDtextvie).getParent();
		// This depends on the save button staying the last child of the SSID field's parent.
		form.getChildAt(form.getChildCount() - 1).performClick(); // save, the form's last button
		return setup;
	}

	@Test
	public void wifiSetupReachesThePrinter() throws Exception {
		wifiset setup = save("Home", "secret", "Kitchen printer", null, null);
		waitForTitle(R.string.success);
		// The form's values reach the printer's settings map under ssid, password and name, and
		// with no static address the mode is dhcp.
		Map<String, String> settings = printer.settings;
		assertEquals("Home", settings.get("ssid"));
		assertEquals("secret", settings.get("password"));
		assertEquals("Kitchen printer", settings.get("name"));
		assertEquals("dhcp", settings.get("mode"));
		dialogButton().performClick();
		// Closing the success dialog finishes the setup screen.
		waitFor("the setup to close", setup::isFinishing);
	}

	@Test
	public void wifiSetupThePrinterRefusesShowsTheFailure() throws Exception {
		// 300 is above 255, the largest value one part of a dotted IPv4 address can hold. This
		// form is expected to end in the failure title with the reconnect_power message.
		wifiset setup = save("Home", "secret", "Kitchen printer", "192.168.1.300", "255.255.255.0");
		waitForTitle(R.string.failed_to_connect);
		assertEquals(setup.getString(R.string.reconnect_power), Connection.alertMessageView.getText().toString());
		dialogButton().performClick();
		// Idling the main looper runs anything the button posted before isFinishing is checked;
		// the failure must leave the form open for another try.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(setup.isFinishing());
	}

	@Test
	public void doNotShowAgainKeepsTheFirstStartNoticeAway() {
		// Forces the notice on for the first launch. Each launch is set up and destroyed at once,
		// and its dialog is checked afterwards.
		SharedData.showStartMessage = true;
		Robolectric.buildActivity(Main.class).setup().destroy();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		// The negative button only closes the notice, so the second launch shows it again.
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// reset clears the latest alert, so each check sees only the dialog of the launch that
		// follows.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(Main.class).setup().destroy();
		notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		// After the positive button, the third launch shows no alert at all.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(Main.class).setup().destroy();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void bluetoothToggleAndNfcSection() throws Exception {
		// The app flag and the shadow adapter both start off, so one click must turn both on and
		// the next must turn both off.
		SharedData.btEnabled = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// Both the NFC hardware and the FEATURE_NFC system feature are reported present before the
		// screen is built.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		screen = Robolectric.buildActivity(BtSet.class).setup();
		BtSet settings = (BtSet) screen.get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.nfcSection).getVisibility());

		settings.findViewById(R.id.btToggle).performClick();
		assertTrue(adapter.isEnabled() && SharedData.btEnabled);
		settings.findViewById(R.id.btToggle).performClick();
		assertFalse(adapter.isEnabled() || SharedData.btEnabled);

		// Only the hardware flag is turned off here; FEATURE_NFC stays on, and the section is
		// still hidden.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		// This second screen is not kept in screen, so end() tears down only the first one.
		BtSet noNfc = Robolectric.buildActivity(BtSet.class).setup().get();
		assertEquals(View.GONE, noNfc.findViewById(R.id.nfcSection).getVisibility());
	}
}
