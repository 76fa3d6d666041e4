/*
 * Settings screen with Bluetooth and NFC toggles. The Bluetooth toggle starts from
 * SharedData.btEnabled and, on change, calls the static enableBT or disableBT. These record the
 * choice in SharedData.btEnabled and switch the default adapter on or off. They fetch the adapter
 * lazily, so they also work when this activity was never created. The NFC section is hidden when
 * the device has no NFC adapter; otherwise its toggle starts checked and calls enableNFC or
 * disableNFC.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class BtSet extends Activity {
	private static final int REQUEST_ENABLE_BT = 1;
	private static BluetoothAdapter mBluetoothAdapter = null;
	private static NfcAdapter mNfcAdapter = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		setContentView(R.layout.btsettings);

		ToggleButton btEnabled = (ToggleButton) findViewById(R.id.btToggle);
		ToggleButton nfcEnabled=(ToggleButton) findViewById(R.id.nfcToggle);
		// setChecked runs before the listener is attached, so it fires no callback; that is why
		// enableBT is called explicitly.
		if (SharedData.btEnabled) {
			btEnabled.setChecked(true);
			enableBT();
		} else {
			btEnabled.setChecked(false);
		}

		btEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					enableBT();
				} else {
					disableBT();
				}
			}
		});
		
		mNfcAdapter= NfcAdapter.getDefaultAdapter(this);
		
		if(mNfcAdapter==null)
		{
			findViewById(R.id.nfcSection).setVisibility(View.GONE);
			findViewById(R.id.nfclimiter).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.nfcSection).setVisibility(View.VISIBLE);
			findViewById(R.id.nfclimiter).setVisibility(View.VISIBLE);
			
			
			 // As with Bluetooth, the toggle is checked before its listener exists, so enableNFC
			 // is called directly.
			 nfcEnabled.setChecked(true);
			 enableNFC();
			nfcEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						enableNFC();
					} else {
						disableNFC();
					}
				}
			});
		}
	}

	public static void enableBT() {
		if (mBluetoothAdapter == null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// The preference is stored even when there is no adapter, so a device without Bluetooth
		// still keeps the user's choice.
		SharedData.btEnabled = true;
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter != null) {
			// enable() is only requested when the adapter is off, and disableBT likewise only
			// disables an adapter that is on.
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		}
	}

	public static void disableBT() {
		if (mBluetoothAdapter == null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		SharedData.btEnabled = false;
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.disable();
			}
		}
	}
	
	public void enableNFC()
	{
		
	}
	public void disableNFC()
	{
		
	}
}
