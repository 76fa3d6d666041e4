/*
 * Shows three share buttons. Facebook and Twitter hand off to upload helpers along with this
 * activity's handler, which finishes the activity when it receives a message with what equal to 0.
 * The twitter field tracks a pending Twitter sign-in across onClick, onNewIntent and onResume, so
 * only one such flow runs at a time. Email copies the template image from internal storage to a
 * public folder and opens a mail chooser with that image attached.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Share extends Activity implements View.OnClickListener{

	/**
	 * Holds this instance so the handler can finish the activity.
	 */
	Share share;
	UploadToTwitter twitter = null;

	private Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            // Messages with any other what value are ignored.
            if(msg.what == 0) share.finish();
        }  
    };
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        share = this;
        setContentView(R.layout.share); 
        ((Button) this.findViewById(R.id.btnShareFacebook1)).setOnClickListener(this); 
        ((Button) this.findViewById(R.id.btnShareTwitter1)).setOnClickListener(this); 
        ((Button) this.findViewById(R.id.btnShareEmail1)).setOnClickListener(this); 
	}
	
	public void onResume()
	{
		super.onResume();
		
		// Android calls onNewIntent before onResume, so when the sign-in callback arrived, the
		// field is already null here. Otherwise this dismisses the helper's pd dialog and clears
		// the field so the button can start a new flow.
		if(twitter != null)
		{
			twitter.pd.dismiss();
			twitter = null;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		System.gc();
		super.onBackPressed();
	}
	
	public void onClick(View v) {
    	if(v.getId() == R.id.btnShareFacebook1)		
    	{
    		new UploadToFacebook("", this, this.handler);
    	}
    	else if(v.getId() == R.id.btnShareTwitter1)		
    	{
    			// A second tap while a Twitter flow is pending does nothing.
    			if(twitter == null)
    			{
    				twitter = new UploadToTwitter();
    				twitter.initializeTwitterAuth("", this, this.handler);  
    			}
    	}
    	else if(v.getId() == R.id.btnShareEmail1)		
    	{
    		// The target is <external storage>/<appName>/share.jpg; mkdirs creates any missing
    		// folders, and each email tap overwrites the file.
    		String imageDirectoryString = Environment.getExternalStorageDirectory() + "/" + SharedData.appName + "/";
    	    
    		File imageDirectory = new File(imageDirectoryString);
    	    imageDirectory.mkdirs();

    	    String filename = "share";
    	    filename = imageDirectoryString + filename + ".jpg";
    	    System.out.println("Filename: " + filename);
 	       
	        File file = new File(filename);
            String tempCoverFilename = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultTemplateName;
	        File original = new File(tempCoverFilename);
	     
	        try 
	        {  			        	
	        	// Copies in 1 KB chunks. Try-with-resources closes both streams before the chooser
	        	// opens, so the attachment is complete.
	        	try (InputStream in = new FileInputStream(original);
	        			OutputStream out = new FileOutputStream(file))
	        	{
	        		byte[] buf = new byte[1024];
	        		int len;
	        		while ((len = in.read(buf)) > 0)
	        		{
	        			out.write(buf, 0, len);
	        		}
	        	}

	        	String photoBy = getString(R.string.photo_by_bolle_photo);
	    		// Replaces the brand name in both string resources with SharedData.shareName.
	    		photoBy = photoBy.replace("Bolle Photo", SharedData.shareName);
	    		String coolPhoto = getString(R.string.cool_photo_with_bolle_photo);
	    		coolPhoto = coolPhoto.replace("Bolle Photo", SharedData.shareName);
	    		
	    	    email(this, "", "", photoBy, coolPhoto, filename);
	        }
	        catch(Exception ex) {  			        	  
	        	// Any failure, such as a missing template file, shows the exception in a toast and
	        	// sends no email.
	        	ex.printStackTrace(); 
	        	Toast.makeText(getBaseContext(), "Exception: " + ex.toString(), Toast.LENGTH_SHORT).show();
	        }
    	}
	}
    
    public void onNewIntent(Intent intent)
	{
    	super.onNewIntent(intent);
    	// Passes the sign-in callback intent to the pending flow and clears the field.
    	if(twitter != null)
		{
    		twitter.onNewIntent(intent);
    		twitter = null;
		}
	}
    
    public void email(Context context, String emailTo, String emailCC, String subject, String emailText,
            String filePath) {
        // ACTION_SEND_MULTIPLE is used with a one-item list, so EXTRA_STREAM is an ArrayList of
        // Uri.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
    
        ArrayList<Uri> uris = new ArrayList<Uri>();

        //convert from paths to Android friendly Parcelable Uri's
        File fileIn = new File(filePath);
        Uri u = Uri.fromFile(fileIn);
        uris.add(u);
        
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The chooser lets the user pick which mail app sends the message.
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
}
