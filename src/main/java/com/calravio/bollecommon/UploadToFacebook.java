/*
 * Logs the user into Facebook and then posts one image file from the app's files directory through
 * the photos.upload method. The constructor registers mSessionListener with SessionEvents and
 * starts authorize. LoginDialogListener reports the outcome to SessionEvents, whose success call
 * reaches onAuthSucceed and so uploadImage. Outcomes are posted as codes to the private handler,
 * which shows an alert; pressing its button, or a failed show, sends empty message 0 to
 * mainHandler.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.calravio.bollecommon.FacebookConnect.BaseRequestListener;
import com.calravio.bollecommon.FacebookConnect.SessionEvents;
import com.calravio.bollecommon.FacebookConnect.SessionStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONException;

public class UploadToFacebook {

	private Context context;
	Handler mainHandler;

	/**
	 * What-codes read by handler; LOGIN_CANCEL and LOGIN_FAIL show the same alert.
	 */
	static final int LOGIN_CANCEL = 1;
	static final int LOGIN_FAIL = 2;
	static final int UPLOADING = 3;
	static final int UPLOAD_SUCCESS = 4;
	static final int UPLOAD_FAIL = 5;

	public UploadToFacebook(String albumName, Activity context, Handler mainHandler) {

		this.context=context;
		this.mainHandler=mainHandler;
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		// The listener is registered before authorize(), so a successful login immediately
		// triggers the upload; it is removed once this login ends.
		SessionEvents.addAuthListener(mSessionListener);

		// An empty permission array asks for no extra permissions; the result arrives in
		// LoginDialogListener.
		mFacebook.authorize(context, new String[] {}, new LoginDialogListener());  
	}

	/**
	 * Created during field initialization, so it is bound to the Looper of the thread that
	 * constructs this object; login and upload callbacks send codes here instead of building
	 * dialogs on their own thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==LOGIN_FAIL){
				showAlert(SharedData.main.getString(R.string.cancel) , SharedData.main.getString(R.string.failed_to_upload_photo), SharedData.main.getString(R.string.login_failed));
			}else if(msg.what==LOGIN_CANCEL ){
				showAlert(SharedData.main.getString(R.string.cancel), SharedData.main.getString(R.string.failed_to_upload_photo), SharedData.main.getString(R.string.login_failed));
			}else if(msg.what==UPLOADING)
			{
				showAlert(SharedData.main.getString(R.string.uploading_photo), null, null);
			}else if(msg.what==UPLOAD_FAIL)
			{
				showAlert(SharedData.main.getString(R.string.cancel), SharedData.main.getString(R.string.failed_to_upload_photo), "");
			}else if(msg.what==UPLOAD_SUCCESS)
			{
				showAlert(SharedData.main.getString(R.string.done), SharedData.main.getString(R.string.success), SharedData.main.getString(R.string.photo_uploaded));
			}
		}
	};

	/**
	 * A null title and message, as for UPLOADING, give a dialog with just the button; pressing it
	 * sends empty message 0 to mainHandler before dismissing.
	 */
	private void showAlert(String button, String title, String message){
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		alertDialog.setButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				mainHandler.sendEmptyMessage(0);

				dialog.dismiss();
			}
		});
		try{
			alertDialog.show();
		}catch (Exception e) {
			// If show throws, mainHandler still gets message 0, as on a button press.
			mainHandler.sendEmptyMessage(0);
		}
	}

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;

	/**
	 * Reads the whole file named by SharedData.defaultTemplateName into memory, sizing the buffer
	 * by available(), and posts it asynchronously. A missing file or other exception here shows
	 * the upload failure alert, while request results arrive in SampleUploadListener.
	 */
	private void uploadImage() {
		try {
			String tempCoverFilename = context.getFilesDir().getAbsolutePath()+"/"+SharedData.defaultTemplateName;
			File original = new File (tempCoverFilename);
			InputStream in = new FileInputStream(original);

			byte[] data=new byte[in.available()];
			in.read(data);
			in.close();

			Bundle params = new Bundle();
			params.putString("method", "photos.upload");
			params.putByteArray("picture", data);

			mAsyncRunner.request(null,params,"POST",new SampleUploadListener(), null);
		} catch (Exception e) {
			handler.sendEmptyMessage(UPLOAD_FAIL);
		}

	}

	public class SampleUploadListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {
			try {
				// parseJson throws on an error response or one that isn't JSON, which shows the
				// failure alert.
				Util.parseJson(response);
				handler.sendEmptyMessage(UPLOAD_SUCCESS);

			} catch (JSONException e) {
				Log.w("bolle", "JSON Error in response");
				handler.sendEmptyMessage(UPLOAD_FAIL);
			} catch (FacebookError e) {
				Log.w("bolle", "Facebook Error: " + e.getMessage());
				handler.sendEmptyMessage(UPLOAD_FAIL);
			}
		}
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Success is reported before the listener is removed, so onAuthSucceed still runs.
			SessionEvents.onLoginSuccess();
			SessionEvents.removeAuthListener(mSessionListener);
		}

		public void onFacebookError(FacebookError error) {
			// Reported before removal, so onAuthFail can show the login-failed alert.
			SessionEvents.onLoginError(error.getMessage());
			SessionEvents.removeAuthListener(mSessionListener);
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
			SessionEvents.removeAuthListener(mSessionListener);
		}

		public void onCancel() {
			SessionEvents.removeAuthListener(mSessionListener);
			// A cancel is reported as a login error to the other listeners and here as a cancel
			// alert.
			SessionEvents.onLoginError("Action Canceled");
			handler.sendEmptyMessage(LOGIN_CANCEL);
		}
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
		public void onAuthSucceed() {
			// UPLOADING is queued first, so the uploading alert opens before any result alert
			// posted by the upload.
			handler.sendEmptyMessage(UPLOADING);
			uploadImage();
		}

		public void onAuthFail(String error) {
			handler.sendEmptyMessage(LOGIN_FAIL);
		}

		public void onLogoutBegin() {}

		public void onLogoutFinish() {
			// Logout wipes the stored session for this context.
			SessionStore.clear(context);
		}
	}

	/**
	 * Initialized with the other fields before the constructor body runs, so it exists when the
	 * constructor registers it even though it is declared last.
	 */
	private SessionListener mSessionListener = new SessionListener();
}
