/*
 * Manages one USB accessory link through static state shared by every caller. registerPermission
 * gets the UsbManager from SharedData.main and registers a single receiver for permission answers
 * and detach events. checkAccessories must run after it, because it uses mUsbManager and
 * mPermissionIntent; it either asks for permission or opens the accessory into a fresh USBData and
 * starts it. A permission grant only clears waitingForPermission, so the open happens on a later
 * checkAccessories call. On detach the receiver closes the link, destroys Connection.conn,
 * unregisters itself and clears usbData. The activity itself finishes as soon as it is created.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

public class AccessoryHandler extends Activity {
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	public static UsbManager mUsbManager;
	public static PendingIntent mPermissionIntent;
	public static BroadcastReceiver mUsbReceiver;
	/**
	 * Set to true while a permission request is pending; the receiver clears it whether the answer
	 * is yes or no.
	 */
	public static boolean waitingForPermission = false;

	/**
	 * Current accessory connection; it is null until the first open and again after a detach.
	 */
	static USBData usbData = null;

	public static boolean permissionSet = false;

	private synchronized static void stop() {
		if (usbData != null) {

			// running is cleared before close() and stop(), so running() reports false during
			// teardown.
			usbData.running = false;
			usbData.close();
			usbData.stop();
		}
	}

	private static void openAccessory(UsbAccessory accessory) {
		// A connection that is still running is kept; a new one is only opened when there is none
		// or the old one has stopped.
		if (usbData == null || !usbData.running) {

			try {
				Log.d("test", "openAccessory: " + accessory);
				
				// The previous USBData is stopped before its reference is dropped, so only one
				// instance stays active.
				if (usbData != null) {
					usbData.stop();
				}
				usbData = null;
				System.gc();				
				
				usbData = new USBData();
				

				usbData.pfd = mUsbManager.openAccessory(accessory);
				usbData.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	public static void registerPermission() {
		try {

			// Registration only happens while no connection exists; once usbData is set, a call
			// does nothing.
			if (usbData == null) {

				mUsbManager = (UsbManager) SharedData.main
						.getSystemService(Context.USB_SERVICE);

				mUsbReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (UsbManager.ACTION_USB_ACCESSORY_DETACHED
								.equals(action)) {
							Log.d("test", "Accessory detached");
							try {
								close();
							} catch (Exception e) {
							}

							try {
								// Each teardown step has its own try block, so a failure in one
								// does not skip the later steps.
								if (Connection.conn != null) {
									Connection.conn.destroy();
									Connection.conn = null;
								}
							} catch (Exception e) {
							}

							try {
								SharedData.main.unregisterReceiver(mUsbReceiver);
							} catch (Exception e) {
							}

							stop();
							usbData = null;
							System.gc();

							Log.d("test", "Detach successful");
						} else if (ACTION_USB_PERMISSION.equals(action)) {
							synchronized (this) {
								UsbAccessory accessory = intent
										.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
								if (intent.getBooleanExtra(
										UsbManager.EXTRA_PERMISSION_GRANTED,
										false)) {
									// Both answers clear the flag; a denial is only logged, and
									// nothing is opened here.
									waitingForPermission = false;
								} else {
									waitingForPermission = false;
									Log.d("test", "permission denied for accessory "
											+ accessory);
								}
							}
						}
					}
				};

				mPermissionIntent = PendingIntent.getBroadcast(
						SharedData.main,
						0,
						new Intent(
								ACTION_USB_PERMISSION),
								0);
				IntentFilter filter = new IntentFilter(
						ACTION_USB_PERMISSION);
				// The same receiver handles the permission answer and detach, so a single
				// registration covers both.
				filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
				SharedData.main.registerReceiver(mUsbReceiver, filter);

				permissionSet = true;
			}
		} catch (Exception ex) {
		}catch(Error err){}
	}

	public static void checkAccessories() {
		try {

			// Needs registerPermission() first, since mUsbManager is set there; only the first
			// listed accessory is considered, and only when its manufacturer is "Calravio".
			UsbAccessory[] accessory = mUsbManager.getAccessoryList();
			if (accessory.length > 0) {
				if (accessory[0].getManufacturer().compareTo("Calravio") == 0) {

					if (!mUsbManager.hasPermission(accessory[0])) {
						waitingForPermission = true;
						mUsbManager.requestPermission(accessory[0],
								mPermissionIntent);
					} else {
						openAccessory(accessory[0]);
					}
				}
			}
		} catch (Exception e) {
		}catch(Error err){}
	}

	/**
	 * The activity only exists to be launched; it finishes straight away and shows nothing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	public static boolean running() {
		if (usbData != null)
			return usbData.running;

		return false;
	}

	public synchronized static void close() {
		Log.d("test", "AccessoryHandler close()");
		// Only closes the link: usbData stays set and is not stopped, unlike in stop().
		if (usbData != null)
			usbData.close();
	}

	public synchronized static void connectToServer() {
		try {
			// Any exception is swallowed, including a NullPointerException when no connection has
			// been opened.
			usbData.connectToServer();
		} catch (Exception e) {
		}
	}

}
