// Stand-in for the Facebook Android SDK's sign-in/upload service, which can't be reached here.
package com.facebook.android;

import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Answers "photos.upload" by saving the picture under the app's files dir and replying with its id.
 */
public class AsyncFacebookRunner {

	/** When set, request() answers a JSON object carrying this error, as the service does when it refuses an upload. */
	public static String error;
	/** When set, request() answers this text as it is, as a failing service may answer a page that isn't JSON. */
	public static String answer;

	private Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * Answers at once on the calling thread, unlike the SDK's runner, which makes the request on a
	 * new thread.
	 */
	public void request(String graphPath, Bundle parameters, String httpMethod,
			RequestListener listener, Object state) {
		if (!"photos.upload".equals(parameters.getString("method"))) {
			listener.onFacebookError(new FacebookError("Unsupported method"), state);
			return;
		}
		if (answer != null) {
			listener.onComplete(answer, state);
			return;
		}
		if (error != null) {
			listener.onComplete("{\"error\":{\"message\":\"" + error + "\"}}", state);
			return;
		}
		String id = String.valueOf(System.currentTimeMillis());
		try {
			FileOutputStream out = new FileOutputStream(new File(fb.context.getFilesDir(), "facebook_" + id + ".jpg"));
			try {
				out.write(parameters.getByteArray("picture"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			listener.onIOException(e, state);
			return;
		}
		listener.onComplete("{\"id\":\"" + id + "\"}", state);
	}

	public static interface RequestListener {

		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
