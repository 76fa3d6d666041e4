/*
 * Finds Bluetooth devices whose names contain MCSLogic and holds the state for connecting to one.
 * Although it is an AsyncTask, doInBackground does nothing: the work happens on the UI thread in
 * onPreExecute, which lists bonded matches, registers mReceiver and starts discovery. mReceiver
 * adds unbonded matches as discovery finds them and sets btState to DISCOVERY_DONE when the scan
 * ends. A caller reads btDeviceList, passes the chosen address to btDeviceSelected and calls
 * cancelTask to stop discovery and unregister the receiver.
 */
package com.calravio.bollecommon.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.calravio.bollecommon.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BTHandler extends AsyncTask<String, Integer, String> {
	/**
	 * btState becomes DISCOVERY in doDiscovery, then DISCOVERY_DONE when the scan ends or can't
	 * start, and CONNECT_INIT in btDeviceSelected; cancelTask closes the socket only in CONNECTING
	 * or HELLO_SENT.
	 */
	public enum BT_STATE {INIT, DISCOVERY, DISCOVERY_DONE, CONNECT_INIT, CONNECTING, CONNECTED, HELLO_SENT 
	}
	
	
	public static final String MCS_TAG = "MCSLogic";
	
	// BT Parameters
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private Connection btConnection;
	private Activity parent;
	private BluetoothAdapter btAdapter;
	private BluetoothDevice blueToothDevice;
	// Well known SPP UUID
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private boolean isRunning = true;
	public BT_STATE btState;
	private BluetoothSocket btSocket = null;
	private InputStream btInputStream = null;
	private OutputStream btOutputStream = null;

	public BTHandler(Connection c, Activity parent) {
		btConnection = c;
		this.parent = parent;
		btState = BT_STATE.INIT;
	}

	public BluetoothAdapter getBtAdapter() {
		return btAdapter;
	}

	public void setBtAdapter(BluetoothAdapter btAdapter) {
		this.btAdapter = btAdapter;
	}

	public static UUID getSppUuid() {
		return SPP_UUID;
	}

	/**
	 * Each entry is a device name and its address joined by a newline. Finding the same device
	 * again yields the same string, so the contains checks keep it listed once.
	 */
	public List<String> btDeviceList = new ArrayList<String>();

	/**
	 * Runs on the UI thread. The receiver registered twice here is unregistered by cancelTask.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Register the BroadcastReceiver
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter intentFilter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		parent.registerReceiver(mReceiver, intentFilter);
		// Register for broadcasts when discovery has finished
		intentFilter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		parent.registerReceiver(mReceiver, intentFilter);

		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = btAdapter == null ? Collections.<BluetoothDevice>emptySet() : btAdapter.getBondedDevices();

		// With no adapter the set is empty and this loop is skipped; doDiscovery then handles the
		// missing adapter.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				String device_name_add = device.getName() + "\n"
						+ device.getAddress();
				// Devices with no name are skipped before contains is called on the name.
				if (device.getName() != null && device.getName().contains("MCSLogic")) {
					if (!btDeviceList.contains(device_name_add)) {
						btDeviceList.add(device_name_add);

					}
				}
			}
		}

		// Runs after the bonded devices are listed, and found-device broadcasts are delivered on
		// this same main thread only after onPreExecute returns, so bonded matches always come
		// first in the list.
		doDiscovery();

	}

	@Override
	protected String doInBackground(String... arg0) {
		// Returns at once, so the task completes right after onPreExecute while discovery and
		// mReceiver keep running until cancelTask.
		return null;
	}

	/**
	 * A single unregisterReceiver call removes mReceiver for both of its filters. Discovery is
	 * stopped first, and only when btState is still DISCOVERY.
	 */
	public void cancelTask() {
		cancelDiscovery();
		if (btState == BT_STATE.CONNECTING || btState == BT_STATE.HELLO_SENT) {
			closebtScoket();
		}
		try {
			parent.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			// not registered: the task never ran or was cancelled before
		}
		isRunning = false;
	}

	private void closebtScoket() {
		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException e2) {
				Log.e("BT", "unable to close() socket during connection failure", e2);
			}
		}
	}

	/**
	 * Runs on the main thread, the same thread as onPreExecute, so both add to btDeviceList from
	 * one thread.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// If it's already paired, skip it, because it's been listed
				// alreadys
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					String device_name_add = device.getName() + "\n"
							+ device.getAddress();
					if (device.getName() != null && device.getName().contains("MCSLogic")) {
						if (!btDeviceList.contains(device_name_add)) {
							btDeviceList.add(device_name_add);
						}
					}

				}

				// When discovery is finished, update the state
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {

				System.out
						.println("---------------------- DISCOVERY FINISHED------------------------");

				btState = BT_STATE.DISCOVERY_DONE;

			}
		}
	};

	

	/**
	 * Either ends in DISCOVERY_DONE, when there is no adapter or it is off, or leaves DISCOVERY
	 * set after asking the adapter to start a scan.
	 */
	private void doDiscovery() {

		btState = BT_STATE.DISCOVERY;
		// If there's no Bluetooth
		if (btAdapter == null) {
			btState = BT_STATE.DISCOVERY_DONE;
			return;
		}
		// If BT is disabled
		if (!btAdapter.isEnabled()) {
			btState = BT_STATE.DISCOVERY_DONE;
			return;
		}
		// If we're already discovering, stop it
		if (btAdapter.isDiscovering()) {
			// A scan already in progress is cancelled so that startDiscovery begins a fresh one.
			btAdapter.cancelDiscovery();
		}
		// Request discover from BluetoothAdapter
		btAdapter.startDiscovery();
		System.out
				.println("-------------------------BT DISCOVERY STARTED----------------");

	}

	public void cancelDiscovery() {
		// This state check also guards against a null adapter, because doDiscovery never leaves
		// DISCOVERY set when btAdapter is null.
		if (btState == BT_STATE.DISCOVERY) {
			if (btAdapter.isDiscovering()) {
				btAdapter.cancelDiscovery();
			}
		}
	}

	
	/**
	 * addr must be a bare hardware address, such as the part after the newline in a btDeviceList
	 * entry; getRemoteDevice rejects a malformed one with IllegalArgumentException. Nothing
	 * connects here: it only records the device and sets CONNECT_INIT.
	 */
	public void btDeviceSelected(String addr)
	{
		blueToothDevice = btAdapter.getRemoteDevice(addr);
		btState = BT_STATE.CONNECT_INIT;
	}

	// ------------------ BT Protocol ------------------

	final byte PPVP_CMD_ACK = (byte) 0x01;

	final byte PPVP_CMD_HELLO = (byte) 0x02;

	final byte PPVP_CMD_REQUEST_STATUS = (byte) 0x03;
	final byte PPVP_CMD_STATUS = (byte) 0x04;

	final byte PPVP_CMD_NEW_PRINT = (byte) 0x05;
	final byte PPVP_CMD_READY_TO_SEND = (byte) 0x07;
	final byte PPVP_CMD_REQUEST_PARTIAL_DATA = (byte) 0x08;
	final byte PPVP_CMD_SEND_PARTIAL_DATA = (byte) 0x09;
	final byte PPVP_CMD_CANCEL_PRINT = (byte) 0x0A;
	final byte PPVP_CMD_RESUME_PRINT = (byte) 0x0B;

	// 16 - 31 Firmware update
	final byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE = (byte) 0x10;
	final byte PPVP_CMD_GET_FIRMWARE_CHUNK = (byte) 0x11;
	final byte PPVP_CMD_SEND_FIRMWARE_CHUNK = (byte) 0x12;
	final byte PPVP_CMD_FIRMWARE_UPDATE_STATUS = (byte) 0x13;

	// 32- 47 Printer Logs
	final byte PPVP_CMD_GET_LOGS = (byte) 0x20;
	final byte PPVP_CMD_SEND_LOGS = (byte) 0x21;

	// 48 - 63 Printer Commands
	final byte PPVP_CMD_RESET_PRINTER = (byte) 0x30;

	final byte PPVP_CMD_CHARGING_STATUS = (byte) 0x31;

	/**
	 * The two settings replies sit just above the 48–63 printer-command range, with failure at
	 * 0x40 and success at 0x41.
	 */
	final byte PPVP_CMD_SETTINGS_ACK = (byte) 0x41;
	final byte PPVP_CMD_SETTINGS_ACK_FAILED = (byte) 0x40;

	byte ppvpData[];

}
