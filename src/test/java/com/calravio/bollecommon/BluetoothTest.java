/*
 * Robolectric tests of BTHandler's printer search, with Main from Jobs.start as its context. The
 * first test pairs a printer and a headset, broadcasts three found devices and the end of
 * discovery, and expects only the two printers, each listed once. It then cancels the handler and
 * checks that a later find is ignored. The second test turns Bluetooth support off and expects
 * DISCOVERY_DONE with an empty list.
 */
package com.calravio.bollecommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.calravio.bollecommon.bt.BTHandler;
import com.calravio.bollephoto.Main;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * Each call makes a new shadowed device object, so the same address can appear both bonded and
	 * found.
	 */
	private static BluetoothDevice device(String name, String address, int bondState) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	// Nothing in the app creates BTHandler yet, so the test runs it on Main as its owner would.
	@Test
	public void listsPairedAndDiscoveredPrintersOnly() {
		Main main = Jobs.start();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
				device("MCSLogic 1", "00:11:22:33:44:01", BluetoothDevice.BOND_BONDED),
				device("Headset", "00:11:22:33:44:02", BluetoothDevice.BOND_BONDED))));

		BTHandler bt = new BTHandler(null, main);
		bt.execute();
		for (BluetoothDevice found : Arrays.asList(device("MCSLogic 2", "00:11:22:33:44:03", BluetoothDevice.BOND_NONE),
				device("Phone", "00:11:22:33:44:04", BluetoothDevice.BOND_NONE),
				device("MCSLogic 1", "00:11:22:33:44:01", BluetoothDevice.BOND_BONDED)))
			main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Broadcasts are delivered on the main looper, so idling it runs the queued receivers
		// before the asserts read the list.
		shadowOf(Looper.getMainLooper()).idle();

		// MCSLogic 1 is both bonded and found again yet appears once, and each entry is the name,
		// a newline, then the address.
		assertEquals(Arrays.asList("MCSLogic 1\n00:11:22:33:44:01", "MCSLogic 2\n00:11:22:33:44:03"), bt.btDeviceList);
		assertEquals(BTHandler.BT_STATE.DISCOVERY_DONE, bt.btState);
		bt.cancelTask();

		// cancelled, it hears no more of the search
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				device("MCSLogic 3", "00:11:22:33:44:05", BluetoothDevice.BOND_NONE)));
		shadowOf(Looper.getMainLooper()).idle();
		// The size stays 2 because the found broadcast sent after cancelTask is not added.
		assertEquals(2, bt.btDeviceList.size());
	}

	@Test
	public void phoneWithoutBluetoothFindsNothing() {
		Main main = Jobs.start();
		// Support is switched off after Jobs.start and before BTHandler exists, so the handler
		// sees no adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);

		BTHandler bt = new BTHandler(null, main);
		bt.execute();

		// No broadcast or looper idle happens first, so execute itself must leave the state at
		// DISCOVERY_DONE.
		assertEquals(BTHandler.BT_STATE.DISCOVERY_DONE, bt.btState);
		assertEquals(0, bt.btDeviceList.size());
		bt.cancelTask();
	}
}
