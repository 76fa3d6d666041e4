/*
 * Runs the home screen. onCreate sets up shared state and USB, gives eight buttons one click
 * handler, and forwards a shared or opened photo to Preview. A take-photo click asks the camera to
 * write into a fixed file, and onActivityResult then passes that file's URI to Preview. onResume
 * clears the go-home flag, and onDestroy releases USB and shared state in reverse order of setup.
 */
package com.calravio.bollephoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calravio.bollecommon.Categories;
import com.calravio.bollecommon.Help;
import com.calravio.bollecommon.Preview;
import com.calravio.bollecommon.SharedData;
import com.calravio.bollecommon.imagepicker.ImageSelector;
import com.calravio.bollecommon.wifiset;
import com.nordavex.photocubeair.R;

import java.io.File;

/**
 * The home screen: take, choose, panorama and create photos, test print, printer settings, info and help.
 */
public class Main extends Activity implements View.OnClickListener {

	/**
	 * Request code that lets onActivityResult recognise the camera's answer.
	 */
	private static final int REQ_CAMERA_SELECT = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SharedData.main = this;
		SharedData.wifiEnabled = true;
		// Shared state starts before USB registration, and onDestroy unregisters USB before
		// shutdown, the reverse of this order.
		SharedData.startup();
		SharedData.registerUSB(this);

		int[] buttons = { R.id.bthTakePoto, R.id.btnChosePoto, R.id.btnPanorama, R.id.btnCreatePoto,
				R.id.TestPrintButton, R.id.Setting_button, R.id.Info_button, R.id.HelpMain };
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);

		// A photo shared with the app, or opened with it, goes on to Preview once the app is set up.
		Intent shared = getIntent();
		// Runs only on a fresh start, so a recreated activity does not open Preview a second time.
		// Copying the intent keeps its action, data and extras, while setClass retargets it at
		// Preview.
		if (savedInstanceState == null && (Intent.ACTION_SEND.equals(shared.getAction()) || Intent.ACTION_VIEW.equals(shared.getAction())))
			startActivity(new Intent(shared).setClass(this, Preview.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared each time home shows again, so screens that finish on this flag in onResume stay
		// open when started afresh.
		SharedData.goBackToHome = false;
	}

	@Override
	protected void onDestroy() {
		SharedData.unregisterUSB(this);
		SharedData.shutdown();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent i = new Intent();
		if (id == R.id.bthTakePoto) {
			i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes its shot to this file, so onActivityResult rebuilds the same path
			// instead of reading the result intent's data.
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
			startActivityForResult(i, REQ_CAMERA_SELECT);
			// Returns early so the shared startActivity at the end does not also run for this
			// intent.
			return;
		} else if (id == R.id.btnChosePoto) {
			i.setClass(this, ImageSelector.class);
		} else if (id == R.id.btnPanorama) {
			i.setClass(this, Categories.class);
			i.putExtra("panorama", true);
		} else if (id == R.id.btnCreatePoto) {
			i.setClass(this, Categories.class);
		} else if (id == R.id.TestPrintButton) {
			i.setClass(this, Preview.class);
			i.putExtra("TEST", "TEST");
		} else if (id == R.id.Setting_button) {
			i.setClass(this, wifiset.class);
		} else if (id == R.id.Info_button) {
			showInfo();
			return;
		} else {
			// Any other id reaches here, and among the registered buttons that is only HelpMain.
			i.setClass(this, Help.class);
		}
		startActivity(i);
	}

	private void showInfo() {
		Dialog info = new Dialog(this);
		info.requestWindowFeature(Window.FEATURE_NO_TITLE);
		info.setContentView(R.layout.info);
		// If the version lookup fails, the stack trace is printed and the dialog still shows.
		try {
			((TextView) info.findViewById(R.id.txt_version)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info.show();
	}

	/**
	 * Camera shots go to one fixed file, so each new shot overwrites the last.
	 */
	private File getTempFile() {
		File path = new File(Environment.getExternalStorageDirectory(), SharedData.appName);
		path.mkdirs();
		return new File(path, "camera.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed shot opens nothing.
		if (requestCode == REQ_CAMERA_SELECT && resultCode == RESULT_OK) {
			Intent i = new Intent();
			i.setClass(this, Preview.class);
			i.putExtra("URI", Uri.fromFile(getTempFile()).toString());
			startActivity(i);
		}
	}
}
