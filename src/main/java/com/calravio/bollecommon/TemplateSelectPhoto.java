/*
 * Lets the user pick the photo for the selected template, either from the camera or from the
 * ImageSelector gallery, and then opens CropPhoto with the image URI. Both sources return through
 * onActivityResult, which points SharedData at the template's first layer and resets several flags
 * before cropping. Shared flags also steer onResume: goBackToHome closes this screen, and
 * returning from CropPhoto after a gallery pick reopens the picker. Camera shots go to one fixed
 * temp file, so each capture replaces the last.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.calravio.bollecommon.imagepicker.ImageSelector;

import java.io.File;

public class TemplateSelectPhoto extends Activity implements View.OnClickListener{

	private static final int REQ_CAMERA_SELECT = 100;
	private static final int REQ_IMAGE_SELECT = 101;
	private static final int TAKE_PHOTO_CODE = 1;
	
	public static String finalname;

	@Override
	public void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.choose_template_photo);

			ImageView preview = (ImageView)findViewById(R.id.imgPreview);
			try{
				// A non-empty thumbName is looked up as a raw resource of this package; an empty
				// name shows the custom bitmap instead. Any failure leaves the preview blank.
				if(SharedData.selectedTemplate.thumbName.compareTo("") != 0)
				{
					int resID = this.getResources().getIdentifier(SharedData.selectedTemplate.thumbName, "raw", this.getPackageName());
					preview.setImageDrawable(getResources().getDrawable(resID));
				} else{
					preview.setImageBitmap(SharedData.customIDPhotoPreview);
				}
			}catch(Exception ee){}
			preview.setOnClickListener(this);
			((Button) this.findViewById(R.id.btnTakePhoto)).setOnClickListener(this); 
			((Button) this.findViewById(R.id.btnChoosePhoto)).setOnClickListener(this); 
		} catch (Exception|Error ee)
		{
			SharedData.goBackToHome = true;
			finish();
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		// goBackToHome takes priority. A lastDirectory of -1 means the last photo came from the
		// camera, so the gallery reopens only after a gallery pick; the flag is cleared first so a
		// later resume does not reopen it again.
		if(SharedData.goBackToHome)
			finish();
		else if(SharedData.backFromCropPhoto && SharedData.lastDirectory != -1){
			SharedData.backFromCropPhoto = false;

			Intent i = new Intent();
			i.setClass(this, ImageSelector.class);
			i.putExtra("GetResult", true);
			startActivityForResult(i, REQ_IMAGE_SELECT);
		}
	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.btnTakePhoto) 
		{
			try
			{
				// if SD Card exists
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					Toast.makeText(this, "No SDCard", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// -1 marks the camera as the photo source, which onResume checks after
					// cropping.
					SharedData.lastDirectory = -1;
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT set, the camera writes the image to the temp file, so
					// onActivityResult builds the URI from that file rather than from data.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(this)));
					startActivityForResult(intent, REQ_CAMERA_SELECT);
				}
			}catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		else 
		{
			// Any other clicked view, including the preview image, opens the gallery picker.
			try
			{
				System.gc();
				Intent i = new Intent();
				i.setClass(this, ImageSelector.class);
				i.putExtra("GetResult", true);
				startActivityForResult(i, REQ_IMAGE_SELECT);
			}catch(Exception ee){ee.printStackTrace();}
		}
	}
	
	 private void takePhoto()
	    {
	    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(this)));
	    	startActivityForResult(intent, TAKE_PHOTO_CODE);
	    }
	 
	 private File getTempFile(Context context){
	        // returns <external storage>/<app name>/image.tmp
	        final File path = new File( Environment.getExternalStorageDirectory(), SharedData.appName);
	        if(!path.exists()){
	                // mkdir creates only the last folder level, under external storage.
	                path.mkdir();
	        }
	        return new File(path, "image.tmp");
	    }

	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 switch(requestCode) {
		 case REQ_CAMERA_SELECT:
		 case REQ_IMAGE_SELECT:
			 if(resultCode == RESULT_OK){  
				 String curImgURI = null;
				 if(requestCode == REQ_IMAGE_SELECT)
					 curImgURI = data.getData().toString();
				 else
				 {
					 File file = getTempFile(this);
					 try{
						 curImgURI = Uri.fromFile(file).toString();
					 }catch(Exception ee){ee.printStackTrace();}catch(Error ee){ee.printStackTrace();}
				 }
				 try{				 
					 // If the template has no layers, get(0) throws, and the catch below shows the
					 // exception in a toast without opening the crop screen.
					 SharedData.currentLayer = SharedData.selectedTemplate.layers.get(0);
					 SharedData.layerToApplyCroppedImage = -1;
					 SharedData.pngUsed = false;
					 SharedData.recreateImages = false;
					 System.gc();
					 Intent i = new Intent();
					 i.setClass(getBaseContext(), CropPhoto.class);
					 i.putExtra("URI", curImgURI);
					 startActivity(i);
				 }catch(Exception ee){Toast.makeText(getBaseContext(), "::"+ee, Toast.LENGTH_SHORT).show();}
			 }
			 // Cancelled results, and any request code other than 100 or 101, do nothing.
			 break;
		 }
	 }
}
