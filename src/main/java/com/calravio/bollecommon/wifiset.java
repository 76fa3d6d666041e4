package com.calravio.bollecommon;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * The printer's Wi-Fi setup. Save sends the settings to the docked printer through a Connection
 * as plain text, one key=value line each: ssid, password, name, mode (dhcp or static), and for
 * static also ip and mask.
 */
public class wifiset extends Activity {
	Connection conn = null;
	EditText ssid;
	EditText password;
	EditText printerName;
	RadioButton dhcp;
	RadioButton staticAddress;
	EditText ipAddress;
	EditText subnetMask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		ssid = (EditText)findViewById(R.id.SSIDtextvie);
		password = (EditText)findViewById(R.id.WifiPass);
		printerName = (EditText)findViewById(R.id.PrinterName);
		dhcp = (RadioButton)findViewById(R.id.radioButtonDHCP);
		staticAddress = (RadioButton)findViewById(R.id.radioButtonStatic);
		ipAddress = (EditText)findViewById(R.id.editIPAddress);
		subnetMask = (EditText)findViewById(R.id.editSubnetMask);

		// Sets the fields' initial enabled state from the radio buttons. The view argument is
		// unused.
		radioClick(null);
	}

	/**
	 * The address and mask can be edited only for a static address.
	 */
	public void radioClick(View view)
	{
		boolean enabled = staticAddress.isChecked();
		ipAddress.setEnabled(enabled);
		subnetMask.setEnabled(enabled);
		((TextView)findViewById(R.id.txtIPAddress)).setEnabled(enabled);
		((TextView)findViewById(R.id.txtSubnetMask)).setEnabled(enabled);
	}

	/**
	 * With saveBtnPress set, the Connection skips the Wi-Fi search and waits for the docked
	 * printer; ClientHandler then sends fileData as SETTINGS_ACK and shows the printer's answer.
	 */
	public void saveClick(View view)
	{
		// Values are sent as typed, for example ssid=Home, then password, name and mode=dhcp, each
		// ending in a newline.
		String settings = "ssid=" + ssid.getText() + "\n"
				+ "password=" + password.getText() + "\n"
				+ "name=" + printerName.getText() + "\n";
		if (dhcp.isChecked())
			settings += "mode=dhcp\n";
		else
			settings += "mode=static\n" + "ip=" + ipAddress.getText() + "\n" + "mask=" + subnetMask.getText() + "\n";

		conn = new Connection();
		conn.wifisetforADB = this;
		conn.fileData = settings.getBytes(StandardCharsets.UTF_8);
		conn.saveBtnPress = true;
		conn.startConnection(this, handler);
	}

	/**
	 * Code 2 comes when the dialog is closed; after a successful save the screen closes too.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 2 && conn != null)
			{
				// Only a finished print without a Wi-Fi failure counts as saved. Otherwise the
				// screen stays open.
				boolean saved = conn.printComplete && !conn.WifiFail;
				// Cleared first so a repeated code 2 is ignored.
				conn = null;
				if (saved)
					finish();
			}
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stopping the screen ends any running connection, and the null makes a later code 2 do
		// nothing.
		if (conn != null)
		{
			conn.destroy();
			conn = null;
		}
	}
}
