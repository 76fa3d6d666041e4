package com.calravio.bollecommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class UploadToTwitter {
	/**
	 * Written by the thread in initializeTwitterAuth and read later by doUpload, which pairs it
	 * with oauthVerifier to obtain the access token.
	 */
	private RequestToken rToken;
	String oauthVerifier = "";
	private Activity parent;
	ProgressDialog pd;
	Handler mainHandler;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this object, and the dialogs it shows need that to be the UI thread. doUpload sends what 1
	 * on success and 0 on a TwitterException; other values are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				pd.dismiss();
				showAlert(SharedData.main.getString(R.string.cancel),
						SharedData.main
								.getString(R.string.failed_to_upload_photo), "");
			} else if (msg.what == 1) {
				pd.dismiss();
				showAlert(SharedData.main.getString(R.string.done),
						SharedData.main.getString(R.string.success), SharedData.main.getString(R.string.photo_uploaded));
			}
		};
	};

	public void initializeTwitterAuth(String urlPhoto, Activity parent, Handler mainHandler) {
		this.parent = parent;
		this.mainHandler = mainHandler;

		pd = ProgressDialog.show(parent,
				parent.getString(R.string.uploading_photo), "", true, false);

		// A separate Twitter instance from the one doUpload builds; only rToken carries the auth
		// state between them.
		final Twitter twitter = new TwitterFactory().getInstance();
		// The request token is a network call, which the main thread may not make.
		new Thread() {
			@Override
			public void run() {
				try {
					twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
							"YOUR_TWITTER_CONSUMER_SECRET");
		
					String myCallBackUrl = "bollecommon://callback";
					// The returned token's authentication URL sends the user to the sign-in page,
					// which then redirects to this callback URL with an oauth_verifier parameter.
					rToken = twitter.getOAuthRequestToken(myCallBackUrl);

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(rToken
							.getAuthenticationURL()));
					// NO_HISTORY keeps the browser page off the back stack once the user leaves it
					// for the app.
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					parent.startActivity(i);
				} catch (IllegalStateException iex) {
					iex.printStackTrace();
					if (!twitter.getAuthorization().isEnabled()) {
						// OAuth consumer key/secret is not set.
						System.out
								.println("OAuth consumer key/secret is not set.");
					}
					// Dialogs have to be shown on the UI thread, so failures on this worker thread
					// are posted back to it.
					parent.runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							showAlert(SharedData.main.getString(R.string.cancel), SharedData.main.getString(R.string.failed_to_upload_photo),
									SharedData.main.getString(R.string.login_failed));
						}
					});
				} catch (Exception e) {
					// Any other failure, such as a network error while fetching the token, ends
					// with the failed_to_connect message instead of login_failed.
					parent.runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							showAlert(SharedData.main.getString(R.string.cancel), SharedData.main.getString(R.string.failed_to_upload_photo),
									SharedData.main.getString(R.string.failed_to_connect));
						}
					});
				}
			}
		}.start();
		
		
	}


	/**
	 * Builds a one-button alert. Pressing the button sends what 0 to mainHandler whatever outcome
	 * the alert reports, then closes the dialog.
	 */
	private void showAlert(String button, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		AlertDialog alert = builder.create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mainHandler.sendEmptyMessage(0);
				dialog.dismiss();
			}
		});

		alert.show();

	}

	/**
	 * Expects the intent delivered to the callback URL. The dialog from initializeTwitterAuth is
	 * replaced by a fresh one for the upload; if the intent has no data, doUpload isn't called and
	 * the new dialog stays up.
	 */
	public void onNewIntent(Intent intent) {
		pd.dismiss();
		pd = ProgressDialog.show(parent,
				SharedData.main.getString(R.string.uploading_photo), "", true, false);
		Uri uri = intent.getData();
		if (uri != null) {
			oauthVerifier = uri.getQueryParameter("oauth_verifier");
			doUpload();
		} 

	}
	
	
	/**
	 * Every step here is a network call, so it all runs on a new thread.
	 */
	void doUpload(){
		new Thread() {
			@Override
			public void run() {
				Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
						"YOUR_TWITTER_CONSUMER_SECRET");
			
				try {
					AccessToken accesstoken = twitter.getOAuthAccessToken(rToken,
							oauthVerifier);
					twitter.setOAuthAccessToken(accesstoken);
					
					// The photo is the file named by SharedData.defaultTemplateName in the app's
					// private files directory.
					String sourceName = parent.getFilesDir().getAbsolutePath() + "/" + SharedData.defaultTemplateName ;
					File imageFile = new File(sourceName);
					
					ConfigurationBuilder cb = new ConfigurationBuilder();
					cb.setMediaProviderAPIKey("YOUR_MEDIA_PROVIDER_API_KEY");
					Configuration conf = cb.build();
					ImageUploadFactory factory = new ImageUploadFactory(conf);
					// The uploader signs with twitter's authorization, which holds the access
					// token only after setOAuthAccessToken, so that call must come first.
					ImageUpload upload = factory.getInstance(MediaProvider.TWITPIC, twitter.getAuthorization());
					String response = upload.upload(imageFile);
					
					// The tweet text is the hashtag followed by the link string that upload
					// returned for the image.
					twitter.updateStatus(new StatusUpdate( "#BollePhoto " + response));
					pd.dismiss();
					handler.sendEmptyMessage(1);

				} catch (TwitterException te) {
					te.printStackTrace();
					pd.dismiss();
					handler.sendEmptyMessage(0);
				}
				
			}
		}.start();
	}

}
